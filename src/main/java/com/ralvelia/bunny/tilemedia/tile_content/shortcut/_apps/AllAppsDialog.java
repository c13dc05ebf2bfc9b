/*
 * Builds a dialog with a four-column grid of installed apps that have a launch intent, sorted by
 * label. The constructor builds the whole view at once: getAppList queries PackageManager, filters
 * and sorts, and the inner adapter binds each app's icon and label. Tapping a cell starts that app
 * and then cancels the dialog.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelia.bunny.tilemedia.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AllAppsDialog extends AlertDialog {
    private static final String TAG = "AllAppsDialog";
    private Context context;

    public AllAppsDialog(Context context) {
        super(context);
        this.context = context;
        setView(getAllAppsView());
        // The slide animation is applied only when the dialog has a window; otherwise it is
        // skipped.
        if (getWindow() != null) {
            getWindow().setWindowAnimations(R.style.DialogAnimationSlideTheme);
        }
    }

    private View getAllAppsView() {
        View view = View.inflate(context, R.layout.dialog_all_apps, null);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewAllApps);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(new AllAppsRecyclerAdapter(context, getAppList()));
        return view;
    }

    private ArrayList<ApplicationInfo> getAppList() {
        // GET_META_DATA adds each app's meta-data to the results; only the package name, label and
        // icon are read here.
        List<ApplicationInfo> list = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList<ApplicationInfo> listRetrieve = new ArrayList<>();
        for (ApplicationInfo appInfo : list) {
            try {
                // Keeps only apps that have a launch intent; an app whose lookup throws is skipped
                // rather than failing the whole list.
                if (context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                    listRetrieve.add(appInfo);
                }
            } catch (Exception e) {
            }
        }
        Comparator<ApplicationInfo> comparator = new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
                // Compares labels with the default locale's Collator, so order follows language
                // rules rather than raw character codes; each comparison loads both labels again
                // from PackageManager.
                return Collator.getInstance().compare(lhs.loadLabel(context.getPackageManager()).toString(), rhs.loadLabel(context.getPackageManager()).toString());
            }
        };
        Collections.sort(listRetrieve, comparator);
        return listRetrieve;
    }

    private class AllAppsRecyclerAdapter extends RecyclerView.Adapter<AllAppsRecyclerAdapter.Holder> {
        /**
         * Same context the dialog was built with.
         */
        private Context context;
        private ArrayList<ApplicationInfo> list;

        AllAppsRecyclerAdapter(Context context, ArrayList<ApplicationInfo> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(context).inflate(R.layout.all_apps_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Icon and label are loaded from PackageManager on every bind, with no caching.
            holder.imageView.setImageDrawable(list.get(position).loadIcon(context.getPackageManager()));
            holder.textView.setText(list.get(position).loadLabel(context.getPackageManager()));
            // The listener holds the position fixed at bind time; nothing here changes the list
            // after construction, so that position keeps pointing at the same app.
            holder.itemView.setOnClickListener(new OnItemClickListener(position));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView textView;

            Holder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.imageViewAppsIcon);
                textView = (TextView) itemView.findViewById(R.id.textViewAppsLabel);
            }
        }

        private class OnItemClickListener implements View.OnClickListener {
            private int position;

            OnItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                try {
                    // Launch and close sit in separate try blocks, so the dialog still closes if
                    // starting the app throws.
                    context.startActivity(context.getPackageManager().getLaunchIntentForPackage(list.get(position).packageName));
                } catch (Exception e){
                }
                try{
                    cancel();
                } catch (Exception e){
                }
            }
        }
    }
}
