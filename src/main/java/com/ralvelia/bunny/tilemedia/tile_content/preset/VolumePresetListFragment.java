/*
 * Shows the saved volume presets as a reorderable list with a trailing add row, and writes the
 * list back when the fragment pauses. onViewCreated loads the presets through DatabaseUtil into
 * the inner adapter, which appends a placeholder for the add row and receives drag events from
 * RecyclerViewDragDropManager in onMoveItem. Tapping a preset or the add row asks BaseActivity to
 * switch fragments, passing the tapped position or -1, and long-pressing a preset opens a dialog
 * that removes it from the in-memory list. onPause saves that list without the placeholder, so
 * reorders and removals are persisted only then.
 */
package com.ralvelia.bunny.tilemedia.tile_content.preset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.activity.BaseActivity;
import com.ralvelia.bunny.tilemedia.tile_content.preset.model.VolumePresetItem;
import com.ralvelia.bunny.tilemedia.util.data.DatabaseUtil;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class VolumePresetListFragment extends Fragment {
    private final String TAG = "PresetListFragment";
    /**
     * Activity captured in onCreateView; onViewCreated, row binding and the remove dialog all read
     * it later.
     */
    private Context context;
    private DragRecyclerAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        return LayoutInflater.from(context).inflate(R.layout.volume_preset_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView topRecycler = (RecyclerView) view.findViewById(R.id.recyclerPresetList);
        topRecycler.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(context, R.drawable.divider_dark), false));
        // Drags start on touch down rather than after a long press; onCheckCanStartDrag limits
        // this to the drag handle, leaving a long press on the rest of a row free for the remove
        // dialog.
        RecyclerViewDragDropManager dragDropManager = new RecyclerViewDragDropManager();
        dragDropManager.setInitiateOnTouch(true);
        topRecycler.setLayoutManager(new LinearLayoutManager(context));
        // The adapter keeps the list returned from the database itself and appends the add
        // placeholder to that same list.
        adapter = new DragRecyclerAdapter(new DatabaseUtil(context).getVolumePresetItemList());
        // The recycler gets the wrapper, not the raw adapter, so the manager can intercept moves
        // and call onMoveItem and the range and drop checks.
        RecyclerView.Adapter adapterWrapper = dragDropManager.createWrappedAdapter(adapter);
        topRecycler.setAdapter(adapterWrapper);
        dragDropManager.attachRecyclerView(topRecycler);
    }

    @Override
    public void onPause() {
        try {
            // getList drops the placeholder before saving; any exception from saving is ignored so
            // the pause still completes.
            new DatabaseUtil(context).setVolumePresetItemList(adapter.getList());
        } catch (Exception e){
        }
        super.onPause();
    }

    /**
     * Keeps presets plus one trailing placeholder in a single list: every position but the last is
     * a preset row (view type 0), and the last is the add row (view type 1).
     */
    private class DragRecyclerAdapter extends RecyclerView.Adapter<DragRecyclerAdapter.ViewHolder> implements DraggableItemAdapter<DragRecyclerAdapter.ViewHolder> {
        private List<VolumePresetItem> list;

        DragRecyclerAdapter(List<VolumePresetItem> list) {
            // Stable ids come from each item's index, so the placeholder's id is the number of
            // real presets at construction time, e.g. 3 for three presets.
            setHasStableIds(true);
            this.list = list;
            // Trailing placeholder entry rendered as the "add" row
            this.list.add(new VolumePresetItem(list.size(), "ADD", null));
        }

        /**
         * Returns a new list without the last entry, which holds the placeholder because drags
         * stop before it and removal is offered only on preset rows; e.g. [A, B, +] gives [A, B].
         */
        public List<VolumePresetItem> getList() {
            List<VolumePresetItem> listCopy = new ArrayList<>();
            listCopy.addAll(list);
            listCopy.remove(listCopy.size()-1);
            return listCopy;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public long getItemId(int position) {
            return list.get(position).index;
        }

        @Override
        public int getItemViewType(int position) {
            // With three presets the list has four entries, so only position 3 yields type 1 and
            // gets the add layout.
            return (position == list.size() - 1) ? 1 : 0;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new ViewHolderAdd(LayoutInflater.from(parent.getContext()).inflate(R.layout.volume_preset_list_fragment_add, parent, false));
            } else {
                return new ViewHolderItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.volume_preset_list_fragment_item, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The add row needs no binding; its click listener is set once in its holder's
            // constructor.
            if (holder instanceof ViewHolderItem) {
                // Listeners are set again on every bind; they keep the holder rather than this
                // position and read the position when tapped.
                VolumePresetItem item = list.get(position);
                ((ViewHolderItem) holder).itemView.setOnClickListener(new OnItemClickListener(holder));
                ((ViewHolderItem) holder).itemView.setOnLongClickListener(new OnItemLongClickListener(holder));
                ((ViewHolderItem) holder).textView.setText(item.name);

                // Highlights the row only while it is the one being dragged; every other case sets
                // transparent, which also clears an old highlight from a recycled view.
                int dragState = holder.getDragStateFlags();
                if (((dragState & DraggableItemConstants.STATE_FLAG_IS_UPDATED) != 0)) {
                    if ((dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
                        ((ViewHolderItem) holder).layout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccentAlpha));
                    } else {
                        ((ViewHolderItem) holder).layout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent));
                    }
                } else {
                    ((ViewHolderItem) holder).layout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent));
                }
            }
        }

        /**
         * Common base so both row kinds fit the draggable adapter's single holder type.
         */
        class ViewHolder extends AbstractDraggableItemViewHolder {
            ViewHolder(View itemView) {
                super(itemView);
            }
        }

        class ViewHolderAdd extends ViewHolder {
            ViewHolderAdd(View itemView) {
                super(itemView);
                // The add row passes -1 where a preset row passes its position.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseActivity) getActivity()).switchFragment(2, 1, new int[]{-1}, true);
                    }
                });
            }
        }

        class ViewHolderItem extends ViewHolder {
            RelativeLayout layout;
            TextView textView;
            View viewDrag;

            ViewHolderItem(View itemView) {
                super(itemView);
                layout = (RelativeLayout) itemView.findViewById(R.id.layoutPresetItem);
                textView = (TextView) itemView.findViewById(R.id.textViewPresetName);
                // viewDrag is the handle whose x offset decides where a drag may begin.
                viewDrag = itemView.findViewById(R.id.imageViewDrag);
            }
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            // Dropping a row where it started changes nothing, so no move is reported.
            if (fromPosition == toPosition)
                return;
            // Remove then insert shifts the rows in between; e.g. moving 0 to 2 on [A, B, C, +]
            // gives [B, C, A, +].
            list.add(toPosition, list.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
            // Only preset rows drag, and only when the touch x is at or right of the handle's x,
            // so touches left of it fall through to click and long press.
            if ((holder instanceof ViewHolderItem) && x >= ((ViewHolderItem) holder).viewDrag.getX())
                return true;
            return false;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
            // Upper bound size - 2 is the last preset; e.g. four entries allow 0 to 2, which keeps
            // the add row last.
            return new ItemDraggableRange(0, list.size() - 2);
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            // Any drop inside the draggable range is accepted.
            return true;
        }

        // Both listeners read the row's position when tapped, since a drag moves rows without
        // rebinding them; a row being removed (no position) does nothing.
        private class OnItemClickListener implements View.OnClickListener {
            private ViewHolder holder;

            OnItemClickListener(ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    ((BaseActivity) getActivity()).switchFragment(2, 1, new int[]{holder.getAdapterPosition()}, true);
            }
        }

        private class OnItemLongClickListener implements View.OnLongClickListener {
            private ViewHolder holder;

            OnItemLongClickListener(ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public boolean onLongClick(View v) {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    new RemoveDialog(context, holder.getAdapterPosition()).show();
                // Returns true in every case so the long press is consumed and no click follows
                // it.
                return true;
            }
        }

        private class RemoveDialog extends AlertDialog {
            /**
             * Position captured at long-press time and used as is when OK is pressed.
             */
            private int position;

            RemoveDialog(Context context, int position) {
                super(context);
                this.position = position;
                setTitle(R.string.remove);
                setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; the list is untouched.
                        dialog.cancel();
                    }
                });
                setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int position = RemoveDialog.this.position;
                        // Removal changes only the in-memory list, which onPause writes out; e.g.
                        // removing position 1 from [A, B, C, +] leaves [A, C, +] and the range
                        // call below rebinds positions 1 to 2.
                        list.remove(RemoveDialog.this.position);
                        notifyItemRemoved(position);
                        try {
                            // Rebinds the rows after the removed one, which have shifted up.
                            notifyItemRangeChanged(position, list.size() - position);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    }
}
