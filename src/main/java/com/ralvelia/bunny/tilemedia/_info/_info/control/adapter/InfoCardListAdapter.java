/*
 * Builds the rows of one info card's ListView. The constructor takes the card's item array from
 * InfoCardListContent, and getView maps each item through that same content object to an icon, a
 * title, an optional sub text and a clickability flag. Rows are recycled through a ViewHolder kept
 * in the view's tag, so each bind has to reset every property it may have changed on an earlier
 * item. Adapter positions are indexes into the item array.
 */
package com.ralvelia.bunny.tilemedia._info._info.control.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia._info._info.model.constant.InfoCardItemType;
import com.ralvelia.bunny.tilemedia._info._info.model.constant.InfoCardType;
import com.ralvelia.bunny.tilemedia._info._info.model.content.InfoCardListContent;

class InfoCardListAdapter extends BaseAdapter {

    /**
     * Used both to inflate rows and to resolve the strings that InfoCardListContent reads.
     */
    private Context context;
    private InfoCardListContent infoCardListContent;
    /**
     * Fixed at construction and in display order, so its length is the row count and its indexes
     * are adapter positions. For example, position 3 of the app card is MENU_ADS.
     */
    private InfoCardItemType[] infoCardItemType;

    InfoCardListAdapter(Context context, InfoCardType infoCardType) {
        this.context = context;
        infoCardListContent = new InfoCardListContent();
        infoCardItemType = infoCardListContent.getMenu(infoCardType);
    }
    
    @Override
    public int getCount() {
        // The header that InfoRecyclerAdapter adds to the ListView is not counted here; the
        // ListView adds it on top.
        return infoCardItemType.length;
    }

    @Override
    public InfoCardItemType getItem(int position) {
        return infoCardItemType[position];
    }
    
    @Override
    public long getItemId(int position) {
        // Ids are not stable; each id is just the position.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewHolder viewHolder;
        
        // Child views are looked up only for a newly inflated row; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Passing false takes layout params from the parent but leaves attaching the row to
            // the ListView.
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.info_card_list_item, parent, false);
            viewHolder.imageViewInfoListItem = convertView.findViewById(R.id.imageViewInfoMenuListItem);
            viewHolder.textViewMenuInfoListItem = convertView.findViewById(R.id.textViewInfoMenuListItem);
            viewHolder.textViewMenuInfoListItemSub = convertView.findViewById(R.id.textViewInfoMenuListItemSub);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        viewHolder.imageViewInfoListItem.setImageResource(infoCardListContent.getIconId(infoCardItemType[position]));
        viewHolder.textViewMenuInfoListItem.setText(infoCardListContent.getText(context, infoCardItemType[position]));

        // getSubText returns "" for items with no sub text, such as MENU_STORE.
        String subText = infoCardListContent.getSubText(context, infoCardItemType[position]);

        // A recycled row may hold a previous item's sub text, so an empty one hides it again.
        if (!subText.equals("")) {
            viewHolder.textViewMenuInfoListItemSub.setText(subText);
            viewHolder.textViewMenuInfoListItemSub.setVisibility(View.VISIBLE);
        } else {
            viewHolder.textViewMenuInfoListItemSub.setVisibility(View.GONE);
        }

        // Setting a click listener on the row view consumes the touch, so the ListView's item
        // click never fires for version and dev rows; a recycled row is made unclickable again
        // for the others.
        if (!infoCardListContent.getClickable(infoCardItemType[position])) {
            convertView.setOnClickListener(null);
        } else {
            convertView.setClickable(false);
        }

        return convertView;
    }
    
    
    /**
     * Caches the three child views so findViewById runs once per inflated row rather than once per
     * bind.
     */
    private class ViewHolder {
        ImageView imageViewInfoListItem;
        TextView textViewMenuInfoListItem;
        TextView textViewMenuInfoListItemSub;
    }
}
