/*
 * Feeds a list view with one extra first row for all apps, followed by one row per entry of the
 * supplied application list, each showing an icon and a label. Row highlighting has two sources: a
 * string value given at construction, and a position set later through setSelected. While rows are
 * drawn, the string is compared with the all-apps constant for the first row and with each app's
 * package name for the others. The first row that matches takes over the selected position and
 * clears the string, so from then on only the stored position decides which row is highlighted.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.control;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.AppsConstant;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ApplicationInfo> appList;
    /**
     * Adapter position of the highlighted row, where 0 is the all-apps row; -1 until a row is
     * chosen or matched.
     */
    private int selected;
    /**
     * Initial value to highlight, compared case-insensitively with the all-apps constant or a
     * package name; set to null after its first match.
     */
    private String currentValue;

    public AppListAdapter(Context context, ArrayList<ApplicationInfo> appList, String currentValue) {
        this.context = context;
        this.appList = appList;
        this.selected = -1;
        this.currentValue = currentValue;
    }

    @Override
    public int getCount() {
        // The all-apps row precedes the apps, so an empty list still yields a count of 1.
        return (appList.size() + 1);
    }

    @Override
    public ApplicationInfo getItem(int position) {
        // Position 0 has no application behind it and returns null; position n maps to list index
        // n-1, e.g. position 3 gives appList.get(2).
        if (position == 0)
            return (null);
        else
            return (appList.get(position - 1));
    }

    @Override
    public long getItemId(int position) {
        return (position);
    }

    public void setSelected(int position) {
        this.selected = position;
        // Redrawing every visible row removes the old highlight and applies the new one.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.dialog_app_list_item, null);

            holder.icon = convertView.findViewById(R.id.app_icon);
            holder.name = convertView.findViewById(R.id.app_name);
            // The holder is kept on the view so a recycled row reuses its looked-up children
            // instead of searching again.
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        ApplicationInfo app = getItem(position);

        if (position == 0) {
            holder.icon.setImageResource(R.drawable.ic_drawer_black_24dp);
            holder.name.setText(R.string.all_apps);
            if (currentValue != null
                    && !currentValue.equals("")
                    && currentValue.equalsIgnoreCase(AppsConstant.ALL_APPS)) {
                // Turning the match into a position and clearing the string leaves later
                // setSelected calls in charge; otherwise this row would re-highlight itself on
                // every redraw.
                selected = position;
                currentValue = null;
                convertView.setBackgroundResource(R.drawable.shape_accent_item);
            } else {
                // Recycled views may carry another row's highlight, so the background is cleared
                // explicitly when this row isn't selected.
                if (position == selected)
                    convertView.setBackgroundResource(R.drawable.shape_accent_item);
                else
                    convertView.setBackground(null);
            }
        } else {
            // A failure to load the icon or label is swallowed and the view keeps whatever it
            // showed before.
            try {
                holder.icon.setImageDrawable(app.loadIcon(context
                        .getPackageManager()));
            } catch (Exception e) {
                // Error
            }
            try {
                holder.name.setText(app.loadLabel(context.getPackageManager()));
            } catch (Exception e) {
                // Error
            }
            if (currentValue != null
                    && !currentValue.equals("")
                    && currentValue.equalsIgnoreCase(app.packageName)) {
                selected = position;
                currentValue = null;
                convertView.setBackgroundResource(R.drawable.shape_accent_item);
            } else {
                if (position == selected)
                    convertView.setBackgroundResource(R.drawable.shape_accent_item);
                else
                    convertView.setBackground(null);
            }
        }

        return (convertView);
    }

    private class ViewHolder {
        public ImageView icon;
        public TextView name;
    }
}
