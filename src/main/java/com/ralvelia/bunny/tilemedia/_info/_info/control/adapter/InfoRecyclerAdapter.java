/*
 * Feeds a RecyclerView with exactly two cards: position 0 is the app card and position 1 is the
 * dev card, which also holds an AdView. Each holder builds a ListView with a non-selectable title
 * header in its constructor. onBindViewHolder then gives that ListView a fresh InfoCardListAdapter
 * and an InfoCardItemClickListener that forwards picks to the CardItemClickListener passed in. The
 * ad state lives in adViewMode. The public setAdView(int) records a new mode and rebinds position
 * 1, and that bind applies the mode to the AdView through the private setAdView.
 */
package com.ralvelia.bunny.tilemedia._info._info.control.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView.Adapter;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia._info._info.control.listener.InfoCardItemClickListener;
import com.ralvelia.bunny.tilemedia._info._info.control.listener.InfoListener.CardItemClickListener;
import com.ralvelia.bunny.tilemedia._info._info.model.constant.InfoCardType;

public class InfoRecyclerAdapter extends Adapter<ViewHolder> {

    private static final String TAG = "InfoRecyclerAdapter";

    private Context context;
    private CardItemClickListener itemClickListener;

    /**
     * Holds the current ad action, in the codes of the private setAdView: 0 load, 1 resume, 2
     * pause, 3 hide and destroy.
     */
    private int adViewMode;

    public InfoRecyclerAdapter(Context context, CardItemClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;

        // Starting at 3 means the first bind of the dev card hides and destroys the ad until a
        // caller picks another mode.
        adViewMode = 3;
    }

    @Override
    public int getItemViewType(int position) {

        int viewType;

        // The view type equals the position for the two rows. super returns 0 for any other
        // position, but getItemCount never yields one.
        if (position == 0) {
            viewType = 0;
        } else {
            if (position == 1) {
                viewType = 1;
            } else {
                viewType = super.getItemViewType(position);
            }
        }

        return viewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        ViewHolder holder;

        // Any type other than 0 gets the dev card.
        if (type == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.info_card_app, parent, false);
            holder = new HolderApp(view);
            
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.info_card_dev, parent, false);
            holder = new HolderDev(view);
            
        }

        return holder;

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // A new list adapter and click listener are made on every bind, including the rebinds that
        // setAdView(int) requests.
        if (holder instanceof HolderApp) {

            ((HolderApp) holder).listView.setAdapter(new InfoCardListAdapter(context, InfoCardType.CARD_APP));
            ((HolderApp) holder).listView.setOnItemClickListener(new InfoCardItemClickListener(InfoCardType.CARD_APP, itemClickListener));

        } else {

            if (holder instanceof HolderDev) {

                ((HolderDev) holder).listView.setAdapter(new InfoCardListAdapter(context, InfoCardType.CARD_DEV));
                ((HolderDev) holder).listView.setOnItemClickListener(new InfoCardItemClickListener(InfoCardType.CARD_DEV, itemClickListener));

                // Passing false keeps this bind from requesting another change of position 1 while
                // it is being bound.
                setAdView(((HolderDev) holder).adView, adViewMode, false);
            }
        }

    }

    @Override
    public int getItemCount() {
        // Fixed at two rows: the app card and the dev card.
        return 2;
    }
    
    
    private class HolderApp extends ViewHolder {

        private ListView listView;

        HolderApp(View itemView) {
            super(itemView);

            listView = itemView.findViewById(R.id.listViewInfoApp);

            View headerApp = View.inflate(context, R.layout.info_card_list_header, null);
            ((TextView) headerApp.findViewById(R.id.textViewInfoCardTitle)).setText(context.getString(R.string.app_name));
            // The header is not selectable and takes ListView position 0, which is why
            // InfoCardItemClickListener subtracts one from the position.
            listView.addHeaderView(headerApp, null, false);
        }
    }

    private class HolderDev extends ViewHolder {

        private ListView listView;
        private AdView adView;

        HolderDev(View itemView) {
            super(itemView);

            listView = itemView.findViewById(R.id.listViewInfoAuthor);

            View headerAuthor = View.inflate(context, R.layout.info_card_list_header, null);
            ((TextView) headerAuthor.findViewById(R.id.textViewInfoCardTitle)).setText(context.getString(R.string.card_dev));
            listView.addHeaderView(headerAuthor, null, false);

            // This is the adapter's only AdView, and it lives in the row at position 1.
            adView = itemView.findViewById(R.id.adViewInfo);

        }
    }
    
    // action: 0 load, 1 resume, 2 pause, 3 hide and destroy
    private void setAdView(AdView adView, final int action, boolean isUpdate) {

        // Exceptions from the AdView calls or from notifyItemChanged are caught and ignored, so a
        // failing step leaves the rest of the bind unaffected.
        try {

            // An action outside 0–3 matches no case and leaves the ad as it is.
            switch (action) {

                case 0:

                    adView.setVisibility(View.VISIBLE);

                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    // Each call with action 0 sends a new request, so every rebind of position 1
                    // while the mode is 0 loads the ad again.
                    adView.loadAd(adRequest);
                    break;

                case 1:

                    // The view may have been hidden by an earlier action 3, so resuming shows it
                    // again.
                    if (adView.getVisibility() != View.VISIBLE) {
                        adView.setVisibility(View.VISIBLE);
                    }

                    adView.resume();
                    break;

                case 2:

                    adView.pause();
                    break;

                case 3:

                    adView.setVisibility(View.GONE);
                    adView.destroy();
                    break;
            }

            if (isUpdate) {
                notifyItemChanged(1);
            }
        } catch (Exception e) {
            // do nothing
        }

    }

    public void setAdView(int action) {

        try {
            // Repeating the current mode does nothing. For example, two calls with 1 in a row
            // cause only one rebind.
            if (adViewMode != action) {

                adViewMode = action;

                // Rebinding position 1 is the only way the new mode reaches the AdView, since
                // onBindViewHolder passes adViewMode to the private setAdView.
                notifyItemChanged(1);
            }
        } catch (Exception e) {
            //do nothing
        }
    }
}
