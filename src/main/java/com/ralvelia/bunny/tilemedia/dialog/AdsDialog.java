/*
 * Builds an AlertDialog titled with the app name whose body, inflated from the dialog_rate layout,
 * holds a banner ad and a translation link shown only for English. It has three buttons: info
 * opens the info screen, cancel closes the dialog, and review opens the store URL. The constructor
 * calls getView, which assigns adView. The show listener then resumes that ad view and the dismiss
 * listener destroys it, so the ad follows the dialog's visibility. Exceptions from ad calls, the
 * translation link and cancel are swallowed, so the dialog still builds and closes when those
 * fail.
 */
package com.ralvelia.bunny.tilemedia.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.util.IntentUtil;
import com.ralvelia.bunny.tilemedia.util.ToastUtil;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class AdsDialog extends AlertDialog {

    // Private Field

    private AdView adView;

    // The caller's context, kept so getView and every button action launch and inflate with it.
    private Context context;

    // Constructor

    public AdsDialog(Context context) {
        super(context);

        // Must be assigned before setView(getView()) below, because getView inflates with
        // this.context and would otherwise get null.
        this.context = context;

        setTitle(R.string.app_name);
        // getView also sets adView, which the show and dismiss listeners below depend on.
        setView(getView());
        setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.info), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getThisContext().startActivity(IntentUtil.getInfoIntent(getThisContext(), -1));
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.review), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent store = new Intent(Intent.ACTION_VIEW);
                // The store address comes from the url_store string resource.
                store.setData(Uri.parse(getThisContext().getResources().getString(R.string.url_store)));
                getThisContext().startActivity(store);
            }
        });
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                try {
                    // Resumes the ad on every show; any exception, such as a null adView, is
                    // swallowed so showing the dialog still works.
                    adView.resume();
                } catch (Exception e) {
                    // Do Nothing
                }
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // Cancel also leads to dismiss, so the ad view is destroyed however the dialog
                    // closes.
                    adView.destroy();
                } catch (Exception e) {
                    // Do Nothing
                }
            }
        });
    }

    // Private Method

    private Context getThisContext() {
        return this.context;
    }

    // Inflates the body, starts the ad load, and either wires or hides the translation row
    // depending on the language resource.
    @SuppressWarnings({"TryWithIdenticalCatches", "ConstantConditions"})
    private View getView() {
        // The layout must contain both layoutTranslation and adViewRate, or the lookups below yield
        // null and later calls throw.
        View view = View.inflate(this.context, R.layout.dialog_rate, null);

        RelativeLayout layoutTranslation = view.findViewById(R.id.layoutTranslation);

        adView = view.findViewById(R.id.adViewRate);
        // A default request with no extra options.
        AdRequest adRequest = new AdRequest.Builder().build();

        try {
            // Ad loading runs asynchronously; a failure here is ignored so the dialog still shows
            // without an ad.
            adView.loadAd(adRequest);
        } catch (Exception e) {
            // Ad loading failed
        }

        // The comparison ignores case, so "EN" also matches; any other value hides the row.
        if (this.context.getResources().getString(R.string.language).equalsIgnoreCase("en")) {
            layoutTranslation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent translation = new Intent(Intent.ACTION_VIEW);
                        translation.setData(Uri.parse(context.getResources().getString(R.string.url_translation)));
                        // NEW_TASK lets the start work when context is not an Activity.
                        translation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(translation);
                    } catch (Exception e) {
                        // Reached when no app can open the link; the user gets an error toast
                        // naming the browser instead.
                        ToastUtil.showToast(context, R.string.label_browser, ToastUtil.ERROR_OPEN);
                    }

                    try {
                        // The dialog closes after the attempt, whether or not the link opened.
                        cancel();
                    } catch (Exception e) {
                        // Do Nothing
                    }
                }
            });
        } else {
            // GONE also removes the row's space from the layout.
            layoutTranslation.setVisibility(View.GONE);
        }

        return view;
    }

}
