/*
 * Shows ringer mode models as tinted icons that can be dragged into a new order and tapped to turn
 * one of them off. The list given to the constructor is kept and changed in place. Drags reorder
 * it through onMoveItem and taps flip the enabled flags, so whoever reads getList sees the user's
 * edits. Binding and taps assume ids 0, 1 and 2 and a list of at least three items.
 */
package com.ralvelia.bunny.tilemedia._info._settings.control._ringer_mode;

import android.content.Context;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.tile_content.ringer.RingerModeModel;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;

public class DraggableRecyclerAdapter
        extends RecyclerView.Adapter<DraggableRecyclerAdapter.Holder>
        implements DraggableItemAdapter<DraggableRecyclerAdapter.Holder> {

    private final String TAG = "DraggableAdapter";

    private Context context;

    private ArrayList<RingerModeModel> list;

    /**
     * Item ids come from each model's getId, so ids must not repeat within the list if stable ids
     * are to hold.
     */
    public DraggableRecyclerAdapter(Context context, ArrayList<RingerModeModel> list) {
        this.context = context;
        this.list = list;
        setHasStableIds(true);
    }

    /**
     * Returns the very list this adapter mutates, so it reflects every drag and tap so far.
     */
    public ArrayList<RingerModeModel> getList() {
        return list;
    }

    @Override
    public long getItemId(int position) {
        return list.get(position).getId();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_preference_ringer_mode_item, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final RingerModeModel item = list.get(position);
        if (item.getId() == 0)
            holder.imageView.setImageResource(R.drawable.ic_vibration_white_24dp);
        else if (item.getId() == 1)
            holder.imageView.setImageResource(R.drawable.ic_volume_off_white_24dp);
        else if (item.getId() == 2)
            holder.imageView.setImageResource(R.drawable.ic_volume_up_white_24dp);
        // The id is stored on the view so the click handler can tell which model was tapped
        // without capturing a position.
        holder.imageView.setTag(item.getId());
        int dragState = holder.getDragStateFlags();
        // Color precedence: a disabled item gets the light color even while dragged; otherwise the
        // dragged item gets the accent color and the rest the dark color.
        int color = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        // drag state flags updated and item is the one being dragged
        if (((dragState & DraggableItemConstants.STATE_FLAG_IS_UPDATED) != 0) && ((dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0))
            color = ContextCompat.getColor(context, R.color.colorAccent);
        if (!item.isEnabled()) color = ContextCompat.getColor(context, R.color.colorPrimaryLight);
        holder.imageView.getDrawable().setTint(color);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping an enabled icon disables it and re-enables the others; tapping the
                // disabled one re-enables it, so at most one item stays off. E.g. [on, on, off]
                // after tapping the first becomes [off, on, on]. Indexes 0 to 2 are read, so the
                // list needs three items.
                for (int i = 0; i < 3; i++) {
                    if (list.get(i).getId() == (int) view.getTag()) {
                        list.get(i).setEnabled(!list.get(i).isEnabled());
                    } else {
                        list.get(i).setEnabled(true);
                    }
                }
                // A full refresh is needed because any item's tint may have changed, not only the
                // tapped one.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Remove then insert shifts the items in between; e.g. [0, 1, 2] moving position 0 to 2
        // gives [1, 2, 0].
        RingerModeModel movedItem = list.remove(fromPosition);
        list.add(toPosition, movedItem);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanStartDrag(Holder holder, int position, int x, int y) {
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(Holder holder, int position) {
        return null;
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    class Holder extends AbstractDraggableItemViewHolder {

        ImageView imageView;

        Holder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageViewRingerModeItem);
        }
    }
}
