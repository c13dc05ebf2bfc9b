/*
 * Lists settings screens, each string being either an intent action or the tethering class name,
 * and shows each one with its resolved label followed by a short code derived from the string.
 * Highlighting follows the same rule as the app list. An optional value given at construction is
 * matched case-insensitively while rows are drawn, becomes a stored position on its first match
 * and is then cleared. After that, setSelected and getSelected work with positions only.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.util.IntentUtil;

import java.util.ArrayList;

public class SettingsListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> settingsList;
    private int selected;
    private String currentValue;

    /**
     * Without a current value, nothing is highlighted until setSelected is called.
     */
    public SettingsListAdapter(Context context, ArrayList<String> settingsList) {
        this.context = context;
        this.settingsList = settingsList;
        this.selected = -1;
    }

    public SettingsListAdapter(Context context, ArrayList<String> settingsList, String currentValue) {
        this.context = context;
        this.settingsList = settingsList;
        this.selected = -1;
        this.currentValue = currentValue;
    }

    @Override
    public int getCount() {
        return (settingsList.size());
    }

    @Override
    public String getItem(int position) {
        return (settingsList.get(position));
    }

    @Override
    public long getItemId(int position) {
        return (position);
    }

    public void setSelected(int position) {
        this.selected = position;
        notifyDataSetChanged();
    }

    /**
     * Returns -1 while nothing has been chosen or matched; a constructor value only becomes a
     * position once its row has been drawn.
     */
    public int getSelected() {
        return (selected);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.dialog_settings_list_item, null);

            holder.name = (TextView) convertView.findViewById(R.id.textViewSetting);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        String setting = getItem(position);

        String label = IntentUtil.getSettingsLabel(context, setting);
        // The suffix is the text after the last dot, upper-cased, with underscores turned into
        // spaces; e.g. android.settings.WIFI_SETTINGS gets " (WIFI SETTINGS)". A string without a
        // dot uses the whole string, since lastIndexOf gives -1 and substring starts at 0.
        label += " (" + setting.substring(setting.lastIndexOf(".") + 1).replace("_", " ").toUpperCase() + ")";

        holder.name.setText(label);
        if (currentValue != null
                && !currentValue.equals("")
                && currentValue.equalsIgnoreCase(setting)) {
            // Storing the position and clearing the string makes later redraws and setSelected
            // rely on the position alone.
            selected = position;
            currentValue = null;
            // The highlight goes on the text view here rather than on the whole row view.
            holder.name.setBackgroundResource(R.drawable.shape_accent_item);
        } else {
            if (position == selected)
                holder.name.setBackgroundResource(R.drawable.shape_accent_item);
            else
                holder.name.setBackground(null);
        }

        return (convertView);
    }

    private class ViewHolder {
        public TextView name;
    }
}
