/*
 * Supplies a grid of tile icons to pick from for a shortcut. Cell 0 stands for the default icon,
 * and every other cell shows a drawable resource whose name starts with tile_icon_. The name list
 * is built once in the constructor by reflecting over the generated drawable resource class, with
 * an empty string at index 0 as the placeholder for the default. When cell 0 is drawn, the
 * shortcut item's mode chooses which built-in icon or generated text bitmap stands for the
 * default, and for mode 3 its value decides as well. Other cells turn their stored name back into
 * a drawable id at draw time.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.AppsConstant;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutItem;
import com.ralvelia.bunny.tilemedia.util.TileUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class IconGridAdapter extends BaseAdapter {

    private Context context;
    private ShortcutItem customTileItem;
    private ArrayList<String> iconList;

    public IconGridAdapter(Context context, ShortcutItem customTileItem) {
        this.context = context;
        this.customTileItem = customTileItem;
        iconList = getIconList();
    }

    /**
     * Reflection yields the field names of R.drawable, so icons are picked up by naming convention
     * alone; ic_link_black_24dp, for instance, is not listed because it lacks the prefix. A
     * failure skips that field or, at the outer level, returns what was collected so far, which
     * always includes the leading empty entry.
     */
    private ArrayList<String> getIconList() {
        ArrayList<String> list = new ArrayList<>();
        // Index 0 is reserved for the mode-dependent default icon, which keeps list indexes equal
        // to grid positions.
        list.add("");
        try {
            Field[] drawables = R.drawable.class.getFields();
            for (Field itemIcons : drawables) {
                try {
                    String itemIconName = itemIcons.getName();
                    if (itemIconName.startsWith("tile_icon_")) {
                        list.add(itemIconName);
                    }
                } catch (Exception e) {
                    // Error
                }
            }
        } catch (Exception e) {
            // Error
        }
        return (list);
    }

    @Override
    public int getCount() {
        // Never below 1 because of the placeholder entry.
        return (iconList.size());
    }

    @Override
    public String getItem(int position) {
        return (iconList.get(position));
    }

    @Override
    public long getItemId(int position) {
        return (position);
    }

    /**
     * Same lookup as getItem; position 0 returns the empty string that marks the default icon.
     */
    public String getIconName(int position) {
        return (iconList.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.dialog_icon_grid_item, null);

            holder.icon = (ImageView) convertView
                    .findViewById(R.id.imageViewGridIcon);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        if (position == 0) {
            // Default icon depends on the shortcut mode
            switch (customTileItem.getMode()) {
                // Mode 0 with the all-apps value gets the drawer icon; any other mode 0 value is
                // drawn as a black text bitmap of the shortcut's name.
                case 0:
                    if (customTileItem.getValue().equals(AppsConstant.ALL_APPS))
                        holder.icon.setImageResource(R.drawable.ic_drawer_black_24dp);
                    else
                        holder.icon.setImageBitmap(TileUtil.textToBitmap(customTileItem.getName(),
                                                        Color.BLACK));
                    break;
                case 1:
                    holder.icon.setImageResource(R.drawable.ic_settings_shortcut_black_24dp);
                    break;
                case 2:
                    holder.icon.setImageResource(R.drawable.ic_link_black_24dp);
                    break;
                case 3:
                    // Mode 3 keeps a numeric sub-type in its value string, which must be a decimal
                    // integer; 0 to 3 pick camera, video, wallpaper or the last icon, and any
                    // other number leaves the cell's current image as it was.
                    switch (Integer.parseInt(customTileItem.getValue())) {
                        case 0:
                            holder.icon.setImageResource(R.drawable.ic_photo_camera_black_24dp);
                            break;
                        case 1:
                            holder.icon.setImageResource(R.drawable.ic_videocam_black_24dp);
                            break;
                        case 2:
                            holder.icon.setImageResource(R.drawable.ic_wallpaper_black_24dp);
                            break;
                        case 3:
                            holder.icon.setImageResource(R.drawable.ic_cyanogenmod_black_24dp);
                            break;
                    }
                    break;
                case 4:
                    holder.icon.setImageResource(R.drawable.ic_shortcuts_black_24dp);
                    break;
            }
        } else {
            // The stored resource name is looked up as type drawable in this app's package to get
            // its id, and getDrawable with a null theme then loads it.
            int id = context.getResources().getIdentifier(
                    iconList.get(position), "drawable", context.getPackageName());
            Drawable drawable = context.getResources().getDrawable(id, null);
            holder.icon.setImageDrawable(drawable);
        }

        return (convertView);
    }

    private class ViewHolder {
        public ImageView icon;
    }

}
