/*
 * Shows a fixed set of screen timeout values in milliseconds as labelled rows and highlights the
 * row whose value equals the stored selection. Unlike the position-based list adapters, selected
 * holds a timeout value rather than a row index, both when passed to the constructor and through
 * setSelected. isItem and getItemName let callers check whether a value is one of the offered
 * choices and turn it into its display text.
 */
package com.ralvelia.bunny.tilemedia.tile_content.sleep;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelia.bunny.tilemedia.R;

class SleepListAdapter extends BaseAdapter {

    private Context context;
    private int[] sleepTime;
    /**
     * A timeout in milliseconds compared with each row's value; a value not in the array leaves
     * every row unhighlighted.
     */
    private int selected;

    SleepListAdapter(Context context, int[] sleepTime, int selected) {
        this.context = context;
        this.sleepTime = sleepTime;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return sleepTime.length;
    }

    @Override
    public Object getItem(int position) {
        // The int is boxed to Integer here and unboxed again in getView.
        return (sleepTime[position]);
    }

    /**
     * Linear scan that stops at the first equal entry; returns false for an empty array.
     */
    boolean isItem(int value) {
        boolean itemIs = false;
        for (int aSleepTime : sleepTime) {
            if (aSleepTime == value) {
                itemIs = true;
                break;
            }
        }
        return itemIs;
    }

    /**
     * Only the listed timeout values have a label, e.g. 120000 gives "2" plus the minutes string;
     * any other value gives "".
     */
    String getItemName(int time) {
        switch (time) {
            case 15000:
                return ("15" + context.getString(R.string.time_second));
            case 30000:
                return ("30" + context.getString(R.string.time_second));
            case 60000:
                return ("1" + context.getString(R.string.time_minute));
            case 120000:
                return ("2" + context.getString(R.string.time_minutes));
            case 300000:
                return ("5" + context.getString(R.string.time_minutes));
            case 600000:
                return ("10" + context.getString(R.string.time_minutes));
            case 1800000:
                return ("30" + context.getString(R.string.time_minutes));
            default:
                return "";
        }
    }

    @Override
    public long getItemId(int position) {
        return (position);
    }

    /**
     * Takes a timeout value such as 60000, not a position, and redraws so the row with that value
     * gets the highlight.
     */
    void setSelected(int selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.dialog_sleep_list_item, null);

            holder.name = (TextView) convertView.findViewById(R.id.textViewPower);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        int time = (Integer) getItem(position);
        holder.name.setText(getItemName(time));
        // Comparing values rather than positions keeps the highlight on the same timeout
        // regardless of where it sits in the array.
        if (time == selected)
            convertView.setBackgroundResource(R.drawable.shape_accent_item);
        else
            convertView.setBackground(null);
        return (convertView);
    }

    private class ViewHolder {
        public TextView name;
    }
}
