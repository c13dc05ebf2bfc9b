/*
 * Lets the user choose, preview and save the shortcut assigned to one numbered custom tile.
 * Construction reads the stored ShortcutItem through DatabaseUtil, or builds an empty apps-mode
 * default, and inflates an editor with a mode spinner, icon preview, name field, list and hidden
 * icon grid. Each spinner choice starts a background ListLoadTask that builds the adapter for that
 * mode, fills default value, name and icon into the shared shortcut object, then wires list clicks
 * on the UI thread. The OK, Open and Cancel buttons then save, launch or back out of the same
 * shortcut object, and the isExist flag decides whether stored values or defaults seed the first
 * load.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.tile_action.shortcut.cyanogenmod.CyanogenmodUtil;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.AppsConstant;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.AppListAdapter;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.IconGridAdapter;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.OthersListAdapter;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.SettingsListAdapter;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.WebLinkListAdapter;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutItem;
import com.ralvelia.bunny.tilemedia.util.IntentUtil;
import com.ralvelia.bunny.tilemedia.util.TileUtil;
import com.ralvelia.bunny.tilemedia.util.ToastUtil;
import com.ralvelia.bunny.tilemedia.util.data.DatabaseUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The single shortcut field is the model that the loader, the list and grid listeners and the
 * three buttons all read and write. Only its mode is set at once by the spinner; value, name and
 * icon follow from the load and from later clicks.
 */
public class ShortcutDialog extends AlertDialog
{
    private final String TAG = "ShortcutDialog";

    /**
     * Mode codes kept in ShortcutItem.getMode(); positionToMode and modeToPosition convert them to
     * and from spinner rows.
     */
    private final int MODE_APPS     = 0;
    private final int MODE_SETTINGS = 1;
    private final int MODE_WEB      = 2;
    private final int MODE_OTHERS   = 3;

    /**
     * Codes stored as the shortcut value in others mode, written as decimal strings such as "2".
     * Checks elsewhere read only the first character or parse the whole value, so each code has to
     * stay a single digit.
     */
    private final int OTHERS_CAMERA     = 0;
    private final int OTHERS_VIDEO      = 1;
    private final int OTHERS_SCREENSHOT = 2;
    private final int OTHERS_CM         = 3;

    private Context context;
    /**
     * Tile slot this dialog edits; it is the key for the database read and the number given to a
     * new default item.
     */
    private int number;
    private AppListAdapter appListAdapter;
    private SettingsListAdapter settingsListAdapter;
    private WebLinkListAdapter webLinkListAdapter;
    private OthersListAdapter othersListAdapter;
    private IconGridAdapter iconGridAdapter;
    /**
     * Working copy of the tile's shortcut; replaced only in getShortcutView, then mutated in place
     * until OK saves it.
     */
    private ShortcutItem shortcut;
    /**
     * True only when the database returned a stored shortcut and no load has yet consumed it.
     */
    private boolean isExist;

    private LinearLayout layoutShortcutAdd;
    /**
     * Most recent load, kept so that a later mode change can cancel it.
     */
    private ListLoadTask listLoadTask;

    private View alertView;
    private ImageView imageView;
    private EditText editText;
    private ListView listViewAdd;
    private GridView gridViewAdd;
    private ProgressBar progressBarAdd;

    /**
     * The view is built and set before the dialog is shown. Building it reads the database and
     * attaches the spinner listener that starts the first list load.
     */
    public ShortcutDialog(Context context, int number)
    {
        super(context);

        this.context = context;
        this.number = number;

        // Back presses and outside touches are ignored, so the dialog closes only through its
        // buttons.
        setCancelable(false);
        setView(getView());
        setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.open), new OnOpenClickListener());
        // No handler here; the real Cancel behaviour is attached to the button view once it exists
        // in onShow.
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);

        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnOkClickListener());

        // Button views exist only after show, so this is the earliest point the Cancel view's
        // listener can be replaced. Setting a View.OnClickListener takes over the button's default
        // dismiss, which lets Cancel close the icon grid first.
        setOnShowListener(new OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // Any failure here is swallowed; the Cancel listener below is still attached.
                try
                {
                    getButton(BUTTON_NEUTRAL).setEnabled(true);
                    getButton(BUTTON_NEGATIVE).setEnabled(true);
                    getButton(BUTTON_POSITIVE).setEnabled(true);
                }
                catch (Exception e)
                {
                }

                ((AlertDialog) dialog).getButton(BUTTON_NEGATIVE).setOnClickListener(new OnCancelClickListener());
            }
        });
    }

    /**
     * Returns the constructor's context, so inner listener classes can use it despite their own
     * onClick parameters.
     */
    private Context getThisContext()
    {
        return context;
    }

    /**
     * Builds the outer dialog layout and puts the shortcut editor into its layoutShortcut
     * container. The button calls run before the dialog is created, and any failure from them is
     * swallowed.
     */
    private View getView()
    {
        View view = View.inflate(context, R.layout.dialog_custom_tile, null);

        LinearLayout layoutShortcut = (LinearLayout) view.findViewById(R.id.layoutShortcut);
        layoutShortcut.addView(getShortcutView());

        try
        {
            getButton(BUTTON_NEUTRAL).setEnabled(true);
            getButton(BUTTON_NEGATIVE).setEnabled(true);
            getButton(BUTTON_POSITIVE).setEnabled(true);
        }
        catch (Exception e)
        {
        }

        return view;
    }

    /**
     * Loads or creates the shortcut for number, inflates the editor and wires its controls. The
     * list, grid and progress bar are looked up before the spinner's selection is set, because
     * ListLoadTask uses them as soon as a load starts.
     */
    private View getShortcutView()
    {
        DatabaseUtil db = new DatabaseUtil(context);
        shortcut = db.getCustomTile(context, number);

        // A stored row marks isExist, so the first load preselects its stored value instead of
        // writing defaults.
        if (shortcut != null)
        {
            isExist = true;
        }
        else
        {
            // New tiles start in apps mode with empty name, value and icon; the first load then
            // fills in the all-apps entry.
            shortcut = new ShortcutItem(number, "", MODE_APPS, "", "", "");
        }

        View customView = View.inflate(context, R.layout.dialog_custom_tile_add, null);

        layoutShortcutAdd = (LinearLayout) customView.findViewById(R.id.layoutCustomAdd);

        imageView = (ImageView) customView.findViewById(R.id.imageViewCustomIcon);
        // Tapping the preview closes the keyboard and swaps the editor for the icon grid.
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard(context, editText);
                openGrid();
            }
        });

        editText = (EditText) customView.findViewById(R.id.editTextCustomIcon);

        //Spinner

        Spinner spinner = (Spinner) customView.findViewById(R.id.spinnerCustom);

        ArrayList<String> actionList = new ArrayList<>();
        // Spinner rows come from the custom_mode string array; their order has to match
        // positionToMode.
        Collections.addAll(actionList, context.getResources().getStringArray(R.array.custom_mode));
        ArrayAdapter actionAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, actionList);
        spinner.setAdapter(actionAdapter);

        spinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only the finger-up event hides the keyboard, once per tap.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    hideKeyboard(context, editText);
                }

                // Returning false leaves the touch unconsumed, so the spinner still opens its
                // dropdown.
                return false;
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The mode is set at once, while value, name and icon are replaced later by the
                // load unless a stored shortcut is being shown.
                shortcut.setMode(positionToMode(position));
                showList(positionToMode(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        listViewAdd = (ListView) customView.findViewById(R.id.listViewCustom);

        gridViewAdd = (GridView) customView.findViewById(R.id.gridViewCustom);

        progressBarAdd = (ProgressBar) customView.findViewById(R.id.progressBarCustom);

        // Selects the row for the stored or default mode; for a stored web shortcut, mode 2 maps
        // to row 2, and the listener set above then loads that mode's list.
        spinner.setSelection(modeToPosition(shortcut.getMode()));

        return customView;
    }

    private void showList(int type)
    {
        // A load still running for the previous mode is cancelled, so its onPostExecute never
        // sets its adapter or re-enables the buttons while this one loads. The stored value
        // belongs to the first load's mode, so a later mode starts from its defaults.
        if (listLoadTask != null)
        {
            listLoadTask.cancel(false);
            isExist = false;
        }
        // An AsyncTask instance can be executed only once, so each mode change creates a fresh
        // task.
        listLoadTask = new ListLoadTask();
        listLoadTask.execute(type);
    }

    /**
     * Builds the list for one mode off the UI thread and then shows it. The single parameter is
     * the mode code. The result is that mode, or -1 for an unknown code, in which case no list or
     * click handler is set but the progress bar is still hidden and the controls are re-enabled.
     */
    private class ListLoadTask extends AsyncTask<Integer, Integer, Integer>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Icon, name, Open and OK are locked while the shortcut is half-built; Cancel stays
            // usable.
            imageView.setEnabled(false);
            editText.setEnabled(false);
            getButton(BUTTON_NEUTRAL).setEnabled(false);
            getButton(BUTTON_POSITIVE).setEnabled(false);

            progressBarAdd.setVisibility(View.VISIBLE);
            listViewAdd.setVisibility(View.GONE);
            // The old adapter is dropped so rows from the previous mode never show under the new
            // one.
            listViewAdd.setAdapter((BaseAdapter) null);
            try
            {
                listViewAdd.removeHeaderView(alertView);
                alertView = null;
            }
            catch (Exception e)
            {
            }
        }

        @Override
        protected Integer doInBackground(Integer... params)
        {
            int mode = params[0];

            // All four adapters are cleared, so after this load only the current mode's adapter is
            // non-null.
            initList();

            if (mode == MODE_APPS)
            {
                // isExist is read here, but only cleared in onPostExecute or by the next showList.
                // The stored value is therefore used to preselect a row only on the first load
                // after the dialog opens.
                if (isExist)
                {
                    // The stored package name is handed to the adapter so that its row starts
                    // selected.
                    appListAdapter = new AppListAdapter(context, getAppList(), shortcut.getValue());
                }
                else
                {
                    appListAdapter = new AppListAdapter(context, getAppList(), null);
                    appListAdapter.setSelected(0);
                    // ALL_APPS is the marker for list row 0, the all-apps entry.
                    shortcut.setValue(AppsConstant.ALL_APPS);
                    shortcut.setName(context.getString(R.string.all_apps));
                    shortcut.setIcon("");
                }
            }
            else if (mode == MODE_SETTINGS)
            {
                if (isExist)
                {
                    // The stored settings action is handed to the adapter to preselect its row.
                    settingsListAdapter = new SettingsListAdapter(context, getSettingsList(), shortcut.getValue());
                }
                else
                {
                    // Without a stored value the first row of the sorted settings list becomes the
                    // default selection.
                    settingsListAdapter = new SettingsListAdapter(context, getSettingsList(), "");
                    settingsListAdapter.setSelected(0);
                    shortcut.setValue(settingsListAdapter.getItem(0));
                    // The default name is the label of the activity that the chosen action
                    // resolves to.
                    shortcut.setName(new Intent(shortcut.getValue()).resolveActivityInfo(context.getPackageManager(), PackageManager.GET_META_DATA).loadLabel(context.getPackageManager()).toString());
                    shortcut.setIcon("");
                }
            }
            else if (mode == MODE_WEB)
            {
                if (isExist)
                {
                    webLinkListAdapter = new WebLinkListAdapter(context, getWebLinkList(), shortcut.getValue());
                }
                else
                {
                    // A new web shortcut starts with this address as its value and the
                    // custom_bookmarks text as its name; the adapter receives that value.
                    shortcut.setValue("www.google.com");
                    shortcut.setName(context.getString(R.string.custom_bookmarks));
                    shortcut.setIcon("");

                    webLinkListAdapter = new WebLinkListAdapter(context, getWebLinkList(), shortcut.getValue());
                }
            }
            else if (mode == MODE_OTHERS)
            {
                if (isExist)
                {
                    // Only the first character of the stored value is parsed and passed to the
                    // adapter; a stored "2" passes 2.
                    othersListAdapter = new OthersListAdapter(context, getOthersList(), Integer.parseInt(shortcut.getValue().substring(0, 1)));
                }
                else
                {
                    // The adapter is built without a preselection argument and row 0 is selected
                    // explicitly.
                    othersListAdapter = new OthersListAdapter(context, getOthersList());
                    othersListAdapter.setSelected(0);
                    // "0" is the OTHERS_CAMERA code, and the default name is taken from row 0 of
                    // the list.
                    shortcut.setValue("0");
                    shortcut.setName(othersListAdapter.getItem(0));
                    shortcut.setIcon("");
                }
            }
            else
            {
                // Unknown modes build no adapter.
                return -1;
            }

            return mode;
        }

        @Override
        protected void onPostExecute(Integer mode)
        {
            // Runs on the UI thread, so it may touch the views that doInBackground must not.
            super.onPostExecute(mode);

            if (mode == MODE_APPS)
            {
                // With a stored shortcut, an empty icon name means the mode's default preview; any
                // other icon name is resolved as a drawable in this package and tinted black.
                // isExist is cleared so later loads write defaults.
                if (isExist)
                {
                    isExist = false;

                    if (shortcut.getIcon().equals(""))
                    {
                        // The all-apps entry uses the drawer image; a single app uses its name
                        // drawn as a black text bitmap.
                        if (shortcut.getValue().equals(AppsConstant.ALL_APPS))
                        {
                            imageView.setImageResource(R.drawable.ic_drawer_black_24dp);
                        }
                        else
                        {
                            imageView.setImageBitmap(TileUtil.textToBitmap(shortcut.getName(), Color.BLACK));
                        }
                    }
                    else
                    {
                        // getIdentifier turns the stored icon name into a resource id of this
                        // package's drawable type.
                        Drawable d = context.getResources().getDrawable(context.getResources().getIdentifier(shortcut.getIcon(), "drawable", context.getPackageName()), null);
                        d.setTint(Color.BLACK);
                        imageView.setImageDrawable(d);
                    }
                }
                else
                {
                    // A fresh apps shortcut is the all-apps entry, so the drawer image is shown.
                    imageView.setImageResource(R.drawable.ic_drawer_black_24dp);
                }

                // The name field always mirrors the shortcut's current name; OK later reads it
                // back.
                editText.setText(shortcut.getName());

                listViewAdd.setAdapter(appListAdapter);
                // Row 0 is the all-apps entry; other rows are installed apps. The preview is only
                // redrawn while no custom icon is chosen, so a picked icon survives changing the
                // app.
                listViewAdd.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        hideKeyboard(context, editText);

                        appListAdapter.setSelected(position);

                        if (position == 0)
                        {
                            shortcut.setName(context.getString(R.string.all_apps));
                            shortcut.setValue(AppsConstant.ALL_APPS);

                            if (shortcut.getIcon().equals(""))
                            {
                                imageView.setImageResource(R.drawable.ic_drawer_black_24dp);
                            }

                            editText.setText(shortcut.getName());
                        }
                        else
                        {
                            // The name is the app's label and the value its package name, which
                            // Open later passes to IntentUtil.getAppsIntent.
                            shortcut.setName(appListAdapter.getItem(position).loadLabel(context.getPackageManager()).toString());
                            shortcut.setValue(appListAdapter.getItem(position).packageName);

                            if (shortcut.getIcon().equals(""))
                            {
                                imageView.setImageBitmap(TileUtil.textToBitmap(shortcut.getName(), Color.BLACK));
                            }

                            editText.setText(shortcut.getName());
                        }
                    }
                });
            }
            else if (mode == MODE_SETTINGS)
            {
                // Same stored-versus-default icon rule as apps mode, with the settings image as
                // the default.
                if (isExist)
                {
                    isExist = false;

                    if (shortcut.getIcon().equals(""))
                    {
                        imageView.setImageDrawable(getTintDrawable(R.drawable.ic_settings_shortcut_black_24dp, Color.BLACK));
                    }
                    else
                    {
                        Drawable d = context.getResources().getDrawable(context.getResources().getIdentifier(shortcut.getIcon(), "drawable", context.getPackageName()), null);
                        d.setTint(Color.BLACK);
                        imageView.setImageDrawable(d);
                    }
                }
                else
                {
                    imageView.setImageDrawable(getTintDrawable(R.drawable.ic_settings_shortcut_black_24dp, Color.BLACK));
                }

                editText.setText(shortcut.getName());

                listViewAdd.setAdapter(settingsListAdapter);
                // A click stores the chosen action and its label. The preview is left alone
                // because settings mode has a single default image.
                listViewAdd.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        hideKeyboard(context, editText);

                        settingsListAdapter.setSelected(position);

                        shortcut.setValue(settingsListAdapter.getItem(position));
                        shortcut.setName(IntentUtil.getSettingsLabel(context, shortcut.getValue()));

                        editText.setText(shortcut.getName());
                    }
                });
            }
            else if (mode == MODE_WEB)
            {
                // Same icon rule, with the link image as the default.
                if (isExist)
                {
                    isExist = false;

                    if (shortcut.getIcon().equals(""))
                    {
                        imageView.setImageDrawable(getTintDrawable(R.drawable.ic_link_black_24dp, Color.BLACK));
                    }
                    else
                    {
                        Drawable d = context.getResources().getDrawable(context.getResources().getIdentifier(shortcut.getIcon(), "drawable", context.getPackageName()), null);
                        d.setTint(Color.BLACK);
                        imageView.setImageDrawable(d);
                    }
                }
                else
                {
                    imageView.setImageDrawable(getTintDrawable(R.drawable.ic_link_black_24dp, Color.BLACK));
                }

                editText.setText(shortcut.getName());

                listViewAdd.setAdapter(webLinkListAdapter);
                // Web mode has no row choice; the address is read from the adapter's getUrl when
                // OK or Open is pressed. Passing null removes any listener left from the previous
                // mode.
                listViewAdd.setOnItemClickListener(null);
            }
            else if (mode == MODE_OTHERS)
            {
                if (isExist)
                {
                    isExist = false;

                    if (shortcut.getIcon().equals(""))
                    {
                        // The default image is picked by the value's first character; for example
                        // "3" shows the cyanogenmod image, and a value matching no code leaves the
                        // preview unchanged.
                        if (shortcut.getValue().startsWith(String.valueOf(OTHERS_CAMERA)))
                        {
                            imageView.setImageDrawable(getTintDrawable(R.drawable.ic_photo_camera_black_24dp, Color.BLACK));
                        }
                        else if (shortcut.getValue().startsWith(String.valueOf(OTHERS_VIDEO)))
                        {
                            imageView.setImageDrawable(getTintDrawable(R.drawable.ic_videocam_black_24dp, Color.BLACK));
                        }
                        else if (shortcut.getValue().startsWith(String.valueOf(OTHERS_SCREENSHOT)))
                        {
                            imageView.setImageDrawable(getTintDrawable(R.drawable.ic_wallpaper_black_24dp, Color.BLACK));
                        }
                        else if (shortcut.getValue().startsWith(String.valueOf(OTHERS_CM)))
                        {
                            imageView.setImageDrawable(getTintDrawable(R.drawable.ic_cyanogenmod_black_24dp, Color.BLACK));
                        }
                    }
                    else
                    {
                        // A custom icon name is resolved in this package and tinted black, as in
                        // the other modes.
                        Drawable d = context.getResources().getDrawable(context.getResources().getIdentifier(shortcut.getIcon(), "drawable", context.getPackageName()), null);
                        d.setTint(Color.BLACK);
                        imageView.setImageDrawable(d);
                    }
                }
                else
                {
                    // Matches the default value "0", the camera code.
                    imageView.setImageDrawable(getTintDrawable(R.drawable.ic_photo_camera_black_24dp, Color.BLACK));
                }

                editText.setText(shortcut.getName());

                listViewAdd.setAdapter(othersListAdapter);
                // The clicked row is identified by comparing its text, ignoring case, with the
                // string resources. A row matching none leaves the value unchanged but still
                // becomes the name.
                listViewAdd.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        hideKeyboard(context, editText);

                        othersListAdapter.setSelected(position);

                        String other = othersListAdapter.getItem(position);

                        if (other.equalsIgnoreCase(context.getString(R.string.others_camera)))
                        {
                            shortcut.setValue(String.valueOf(OTHERS_CAMERA));

                            if (shortcut.getIcon().equals(""))
                            {
                                imageView.setImageDrawable(getTintDrawable(R.drawable.ic_photo_camera_black_24dp, Color.BLACK));
                            }
                        }
                        else if (other.equalsIgnoreCase(context.getString(R.string.others_video)))
                        {
                            shortcut.setValue(String.valueOf(OTHERS_VIDEO));

                            if (shortcut.getIcon().equals(""))
                            {
                                imageView.setImageDrawable(getTintDrawable(R.drawable.ic_videocam_black_24dp, Color.BLACK));
                            }
                        }
                        else if (other.equalsIgnoreCase(context.getString(R.string.others_screenshot)))
                        {
                            shortcut.setValue(String.valueOf(OTHERS_SCREENSHOT));

                            if (shortcut.getIcon().equals(""))
                            {
                                imageView.setImageDrawable(getTintDrawable(R.drawable.ic_wallpaper_black_24dp, Color.BLACK));
                            }
                        }
                        else if (other.equalsIgnoreCase(context.getString(R.string.others_cyanogenmod)))
                        {
                            shortcut.setValue(String.valueOf(OTHERS_CM));

                            if (shortcut.getIcon().equals(""))
                            {
                                imageView.setImageDrawable(getTintDrawable(R.drawable.ic_cyanogenmod_black_24dp, Color.BLACK));
                            }
                        }

                        shortcut.setName(other);

                        editText.setText(shortcut.getName());
                    }
                });
            }

            // Runs for every result, including -1, so the progress bar never stays visible after a
            // load.
            progressBarAdd.setVisibility(View.GONE);
            listViewAdd.setVisibility(View.VISIBLE);
            imageView.setEnabled(true);
            editText.setEnabled(true);
            getButton(BUTTON_NEUTRAL).setEnabled(true);
            getButton(BUTTON_POSITIVE).setEnabled(true);
        }
    }

    /**
     * Called at the start of doInBackground, so an adapter from an earlier mode cannot be read by
     * mistake.
     */
    private void initList()
    {
        appListAdapter     = null;
        settingsListAdapter = null;
        webLinkListAdapter = null;
        othersListAdapter  = null;
    }

    /**
     * Hides the editor, shows a grid of icons built for the current shortcut and disables OK and
     * Open until a pick or Cancel closes it.
     */
    private void openGrid()
    {
        layoutShortcutAdd.setVisibility(View.GONE);

        iconGridAdapter = new IconGridAdapter(context, shortcut);
        gridViewAdd.setAdapter(iconGridAdapter);
        gridViewAdd.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The picked icon name is stored first; the preview is then redrawn from it.
                shortcut.setIcon(iconGridAdapter.getIconName(position));

                // Row 0 restores the mode's default preview, using the same choices as
                // onPostExecute for an empty icon; other rows load the named drawable tinted
                // black.
                if (position == 0)
                {
                    switch (shortcut.getMode())
                    {
                        case MODE_APPS:

                            if (shortcut.getValue().equals(AppsConstant.ALL_APPS))
                            {
                                imageView.setImageResource(R.drawable.ic_drawer_black_24dp);
                            }
                            else
                            {
                                imageView.setImageBitmap(TileUtil.textToBitmap(shortcut.getName(), Color.BLACK));
                            }

                            break;

                        case MODE_SETTINGS:
                            imageView.setImageDrawable(getTintDrawable(R.drawable.ic_settings_shortcut_black_24dp, Color.BLACK));
                            break;

                        case MODE_WEB:
                            imageView.setImageDrawable(getTintDrawable(R.drawable.ic_link_black_24dp, Color.BLACK));
                            break;

                        case MODE_OTHERS:

                            // Here the whole value is parsed, so a value that is not a plain
                            // integer throws at this point.
                            switch (Integer.parseInt(shortcut.getValue()))
                            {
                                case OTHERS_CAMERA:
                                    imageView.setImageDrawable(getTintDrawable(R.drawable.ic_photo_camera_black_24dp, Color.BLACK));
                                    break;

                                case OTHERS_VIDEO:
                                    imageView.setImageDrawable(getTintDrawable(R.drawable.ic_videocam_black_24dp, Color.BLACK));
                                    break;

                                case OTHERS_SCREENSHOT:
                                    imageView.setImageDrawable(getTintDrawable(R.drawable.ic_wallpaper_black_24dp, Color.BLACK));
                                    break;

                                case OTHERS_CM:
                                    imageView.setImageDrawable(getTintDrawable(R.drawable.ic_cyanogenmod_black_24dp, Color.BLACK));
                                    break;
                            }

                            break;
                    }
                }
                else
                {
                    Drawable d = context.getResources().getDrawable(context.getResources().getIdentifier(shortcut.getIcon(), "drawable", context.getPackageName()), null);
                    d.setTint(Color.BLACK);
                    imageView.setImageDrawable(d);
                }

                // Any pick returns to the editor.
                closeGrid();
            }
        });

        gridViewAdd.setVisibility(View.VISIBLE);

        try
        {
            // OK and Open stay off while the grid covers the editor; closeGrid turns them back on.
            getButton(BUTTON_POSITIVE).setEnabled(false);
            getButton(BUTTON_NEUTRAL).setEnabled(false);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Hides and releases the icon grid, shows the editor again and re-enables OK and Open. It is
     * reached after a pick or when Cancel is pressed with the grid showing.
     */
    private void closeGrid()
    {
        gridViewAdd.setVisibility(View.GONE);
        gridViewAdd.setAdapter((BaseAdapter) null);
        iconGridAdapter = null;

        layoutShortcutAdd.setVisibility(View.VISIBLE);

        try
        {
            getButton(BUTTON_POSITIVE).setEnabled(true);
            getButton(BUTTON_NEUTRAL).setEnabled(true);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Runs on the background thread. It keeps only installed packages that have a launch intent
     * and sorts them by label with the locale's Collator.
     */
    private ArrayList<ApplicationInfo> getAppList()
    {
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList<ApplicationInfo> appList = new ArrayList<>();

        for (ApplicationInfo info : apps)
        {
            try
            {
                // A package whose lookup throws is skipped rather than stopping the scan.
                if (null != context.getPackageManager().getLaunchIntentForPackage(info.packageName))
                {
                    appList.add(info);
                }
            }
            catch (Exception e)
            {
                continue;
            }
        }

        Comparator<ApplicationInfo> comparator = new Comparator<ApplicationInfo>()
        {
            @Override
            public int compare(ApplicationInfo lhs, ApplicationInfo rhs)
            {
                // Labels are loaded fresh for each comparison; Collator orders them by the current
                // locale's rules.
                return Collator.getInstance().compare(lhs.loadLabel(context.getPackageManager()).toString(), rhs.loadLabel(context.getPackageManager()).toString());
            }
        };
        Collections.sort(appList, comparator);

        return appList;
    }

    /**
     * Builds the settings actions offered in settings mode from a fixed candidate list filtered
     * against this device, then sorts them by display label.
     */
    private ArrayList<String> getSettingsList()
    {
        ArrayList<String> settingsList = new ArrayList<>();

        ArrayList<String> temp = new ArrayList<>();

        // The list order here does not matter because the result is sorted at the end.
        temp.add(android.provider.Settings.ACTION_SETTINGS);
        temp.add(android.provider.Settings.ACTION_VPN_SETTINGS);

        temp.add(Settings.ACTION_SETTINGS);
        temp.add(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        temp.add(Settings.ACTION_ADD_ACCOUNT_SETTINGS);
        temp.add(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        temp.add(Settings.ACTION_APN_SETTINGS);
        temp.add(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        temp.add(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        temp.add(Settings.ACTION_APPLICATION_SETTINGS);
        temp.add(Settings.ACTION_BATTERY_SAVER_SETTINGS);
        temp.add(Settings.ACTION_BLUETOOTH_SETTINGS);
        temp.add(Settings.ACTION_CAPTIONING_SETTINGS);
        // Added as a literal action string rather than a Settings constant.
        temp.add("android.settings.CAST_SETTINGS");
        temp.add(Settings.ACTION_DATA_ROAMING_SETTINGS);
        temp.add(Settings.ACTION_DATE_SETTINGS);
        temp.add(Settings.ACTION_DEVICE_INFO_SETTINGS);
        temp.add(Settings.ACTION_DISPLAY_SETTINGS);
        temp.add(Settings.ACTION_DREAM_SETTINGS);
        temp.add(Settings.ACTION_HARD_KEYBOARD_SETTINGS);
        temp.add(Settings.ACTION_HOME_SETTINGS);
        temp.add(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
        temp.add(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        temp.add(Settings.ACTION_INPUT_METHOD_SETTINGS);
        temp.add(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS);
        temp.add(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
        temp.add(Settings.ACTION_LOCALE_SETTINGS);
        temp.add(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        temp.add(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
        temp.add(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        temp.add(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
        temp.add(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        temp.add(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        temp.add(Settings.ACTION_MEMORY_CARD_SETTINGS);
        temp.add(Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
        temp.add(Settings.ACTION_NFCSHARING_SETTINGS);
        temp.add(Settings.ACTION_NFC_PAYMENT_SETTINGS);
        temp.add(Settings.ACTION_NFC_SETTINGS);
        temp.add(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        temp.add(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        temp.add(Settings.ACTION_PRINT_SETTINGS);
        temp.add(Settings.ACTION_PRIVACY_SETTINGS);
        temp.add(Settings.ACTION_QUICK_LAUNCH_SETTINGS);
        temp.add(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        temp.add(Settings.ACTION_SEARCH_SETTINGS);
        temp.add(Settings.ACTION_SECURITY_SETTINGS);
        temp.add(Settings.ACTION_SETTINGS);
        temp.add(Settings.ACTION_SHOW_REGULATORY_INFO);
        temp.add(Settings.ACTION_SOUND_SETTINGS);
        temp.add(Settings.ACTION_SYNC_SETTINGS);
        temp.add(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        temp.add(Settings.ACTION_USER_DICTIONARY_SETTINGS);
        temp.add(Settings.ACTION_VOICE_INPUT_SETTINGS);
        temp.add(Settings.ACTION_VPN_SETTINGS);
        temp.add(Settings.ACTION_VR_LISTENER_SETTINGS);
        temp.add(Settings.ACTION_WEBVIEW_SETTINGS);
        temp.add(Settings.ACTION_WIFI_IP_SETTINGS);
        temp.add(Settings.ACTION_WIFI_SETTINGS);
        temp.add(Settings.ACTION_WIRELESS_SETTINGS);

        temp.add(Intent.ACTION_POWER_USAGE_SUMMARY);

        // Each action is kept only if it resolves to an activity with a non-empty label. Actions
        // that don't resolve make resolveActivityInfo return null, and the resulting exception
        // drops them. An action already kept is skipped, so duplicates in temp list once.
        for (String tempSetting : temp)
        {
            try
            {
                Intent intent = new Intent(tempSetting);

                CharSequence chLabel = intent.resolveActivityInfo(context.getPackageManager(), PackageManager.GET_META_DATA).loadLabel(context.getPackageManager());

                if (chLabel == null || chLabel.equals("") || settingsList.contains(tempSetting))
                {
                    continue;
                }

                settingsList.add(tempSetting);
            }
            catch (Exception e)
            {
            }
        }

        // Added after the filter, so this entry is listed without the resolve check the others
        // pass.
        settingsList.add("com.android.settings.TetherSettings");

        // Ordered by the labels IntentUtil.getSettingsLabel gives, ignoring case, so the list
        // reads alphabetically by label rather than by action string.
        Comparator<String> comparator = new Comparator<String>()
        {
            @Override
            public int compare(String lhs, String rhs)
            {
                String label1 = IntentUtil.getSettingsLabel(context, lhs);
                String label2 = IntentUtil.getSettingsLabel(context, rhs);

                return label1.compareToIgnoreCase(label2);
            }
        };
        Collections.sort(settingsList, comparator);

        return settingsList;
    }

    /**
     * Web mode shows a single "URL" row; the adapter also receives the current address.
     */
    private ArrayList<String> getWebLinkList()
    {
        ArrayList<String> list = new ArrayList<>();

        list.add("URL");

        return list;
    }

    /**
     * Copies the others_list resource in order and drops the cyanogenmod entry unless
     * CyanogenmodUtil reports that the device runs it.
     */
    private ArrayList<String> getOthersList()
    {
        ArrayList<String> list = new ArrayList<>();
        String[] others = context.getResources().getStringArray(R.array.others_list);

        for (String other : others)
        {
            // The cyanogenmod row is recognised by its text, ignoring case, the same way the click
            // handler recognises it.
            if (other.equalsIgnoreCase(context.getResources().getString(R.string.others_cyanogenmod)))
            {
                if (CyanogenmodUtil.isCyanogenmod(context))
                {
                    list.add(other);
                }
            }
            else
            {
                list.add(other);
            }
        }

        return list;
    }

    /**
     * Loads a drawable resource and applies a tint; every caller here passes black.
     */
    private Drawable getTintDrawable(int id, @ColorInt int color)
    {
        Drawable d = ContextCompat.getDrawable(context, id);

        d.setTint(color);

        return d;
    }

    /**
     * Saves the edited shortcut for its tile number and reports success or failure in a toast.
     */
    private class OnOkClickListener implements OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
            hideKeyboard(getThisContext(), editText);

            // A blank name field saves an empty name rather than keeping the label chosen from the
            // list.
            if (editText.getText() != null && !editText.getText().toString().equals(""))
            {
                shortcut.setName(editText.getText().toString());
            }
            else
            {
                shortcut.setName("");
            }

            try
            {
                // In web mode the value is taken from the adapter only now, so the address typed
                // in its row is what gets saved.
                if (shortcut.getMode() == MODE_WEB)
                {
                    shortcut.setValue(webLinkListAdapter.getUrl());
                }

                DatabaseUtil db = new DatabaseUtil(getThisContext());
                // The database call's boolean result picks the toast; any exception, such as one
                // from the adapter or database, shows the failure toast instead.
                if (db.setCustomTile(shortcut, shortcut.getNumber(), false))
                {
                    ToastUtil.showToast(getThisContext(), R.string.message_success);
                }
                else
                {
                    ToastUtil.showToast(getThisContext(), R.string.message_failure);
                }
            }
            catch (Exception e)
            {
                ToastUtil.showToast(getThisContext(), R.string.message_failure);
            }
        }
    }

    /**
     * Launches the current shortcut without saving it, choosing the intent by mode.
     */
    private class OnOpenClickListener implements OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
            try
            {
                switch (shortcut.getMode())
                {
                    case MODE_APPS:

                        // The all-apps entry has no intent here; it is only logged.
                        if (shortcut.getValue().equals(AppsConstant.ALL_APPS))
                        {
                            Log.e(TAG, "ALL_APPS");
                        }
                        else
                        {
                            getThisContext().startActivity(IntentUtil.getAppsIntent(getThisContext(), shortcut.getValue()));
                        }

                        break;

                    case MODE_SETTINGS:
                        getThisContext().startActivity(IntentUtil.getSettingsIntent(shortcut.getValue()));
                        break;

                    case MODE_WEB:

                        // The address is re-read from the adapter, so Open uses what is currently
                        // typed, and that value also replaces the shortcut's value.
                        shortcut.setValue(webLinkListAdapter.getUrl());

                        Intent bookmark = IntentUtil.getBookmarksIntent(shortcut.getValue());

                        // A null bookmarks intent, or a failed start, shows an error toast naming
                        // the address.
                        if (bookmark != null)
                        {
                            try
                            {
                                getThisContext().startActivity(IntentUtil.getBookmarksIntent(shortcut.getValue()));
                            }
                            catch (Exception e)
                            {
                                ToastUtil.showToast(getThisContext(), shortcut.getValue(), ToastUtil.ERROR_OPEN);
                            }
                        }
                        else
                        {
                            ToastUtil.showToast(getThisContext(), shortcut.getValue(), ToastUtil.ERROR_OPEN);
                        }

                        break;

                    case MODE_OTHERS:

                        // Each OTHERS code has its own fallback toast with its label when the
                        // start fails. Errors outside these inner blocks reach the outer catch,
                        // which shows the failure toast.
                        switch (Integer.parseInt(shortcut.getValue()))
                        {
                            case OTHERS_CAMERA:

                                try
                                {
                                    getThisContext().startActivity(IntentUtil.getOthersIntent(getThisContext(), OTHERS_CAMERA));
                                }
                                catch (Exception e)
                                {
                                    ToastUtil.showToast(getThisContext(), R.string.others_camera, ToastUtil.ERROR_OPEN);
                                }

                                break;

                            case OTHERS_VIDEO:

                                try
                                {
                                    getThisContext().startActivity(IntentUtil.getOthersIntent(getThisContext(), OTHERS_VIDEO));
                                }
                                catch (Exception e)
                                {
                                    ToastUtil.showToast(getThisContext(), R.string.others_video, ToastUtil.ERROR_OPEN);
                                }

                                break;

                            case OTHERS_SCREENSHOT:

                                try
                                {
                                    getThisContext().startActivity(IntentUtil.getOthersIntent(getThisContext(), OTHERS_SCREENSHOT));
                                }
                                catch (Exception e)
                                {
                                    ToastUtil.showToast(getThisContext(), R.string.others_screenshot, ToastUtil.ERROR_OPEN);
                                }

                                break;

                            case OTHERS_CM:

                                try
                                {
                                    getThisContext().startActivity(IntentUtil.getOthersIntent(getThisContext(), OTHERS_CM));
                                }
                                catch (Exception e)
                                {
                                    ToastUtil.showToast(getThisContext(), R.string.others_cyanogenmod, ToastUtil.ERROR_OPEN);
                                }

                                break;
                        }

                        break;
                }
            }
            catch (Exception e)
            {
                ToastUtil.showToast(getThisContext(), R.string.message_failure);
            }
        }
    }

    /**
     * Replaces the Cancel button's default dismiss. With the grid showing, the first tap only
     * closes the grid; otherwise the dialog is cancelled.
     */
    private class OnCancelClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                if (gridViewAdd.getVisibility() == View.VISIBLE)
                {
                    closeGrid();
                }
                else
                {
                    cancel();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Hides the soft keyboard using the name field's window token; any failure, such as a missing
     * service, is swallowed.
     */
    private void hideKeyboard(Context context, EditText editText)
    {
        try
        {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Maps spinner rows 0 to 3 to the mode codes; any other row gives -1, which ListLoadTask turns
     * into an empty load.
     */
    private int positionToMode(int position)
    {
        int mode = -1;

        switch (position)
        {
            case 0:
                mode = MODE_APPS;
                break;

            case 1:
                mode = MODE_SETTINGS;
                break;

            case 2:
                mode = MODE_WEB;
                break;

            case 3:
                mode = MODE_OTHERS;
                break;
        }

        return mode;
    }

    /**
     * Inverse of positionToMode; an unknown stored mode gives -1, which is then passed to the
     * spinner's setSelection.
     */
    private int modeToPosition(int mode)
    {
        int position = -1;

        switch (mode)
        {
            case MODE_APPS:
                position = 0;
                break;

            case MODE_SETTINGS:
                position = 1;
                break;

            case MODE_WEB:
                position = 2;
                break;

            case MODE_OTHERS:
                position = 3;
                break;
        }

        return position;
    }
}
