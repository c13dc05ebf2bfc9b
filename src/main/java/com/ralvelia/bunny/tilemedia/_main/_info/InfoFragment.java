/*
 * Shows the app's information page as a grid list and acts on taps on its cards. onCreateView
 * inflates the view, then onViewCreated sizes the grid by orientation, builds the adapter with
 * this fragment as its click listener and schedules a read of the stored pro flag that sets the
 * adapter's ad state. onCardItemClick routes each tapped card item to an outside link, a billing
 * dialog, the license dialog or the theme picker. Purchase results rerun the ad-state read and
 * rotations reset the span count; the context, adapter and layout manager fields carry state
 * between these callbacks.
 */
package com.ralvelia.bunny.tilemedia._main._info;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;
import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia._info._info.control.adapter.InfoRecyclerAdapter;
import com.ralvelia.bunny.tilemedia._info._info.control.listener.InfoListener;
import com.ralvelia.bunny.tilemedia._info._info.model.constant.InfoCardItemType;
import com.ralvelia.bunny.tilemedia._info._info.model.constant.InfoCardType;
import com.ralvelia.bunny.tilemedia._main._info.billing.DonateDialogFragment;
import com.ralvelia.bunny.tilemedia._main._info.billing.MoreItemDialogFragment;
import com.ralvelia.bunny.tilemedia._main._info.billing.ProDialogFragment;
import com.ralvelia.bunny.tilemedia._main._info.billing.RestoreDialogFragment;
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil;
import com.ralvelia.bunny.tilemedia.model.enums.Theme;
import com.ralvelia.bunny.tilemedia.view.base.BaseThemeActivity;

import de.psdev.licensesdialog.LicensesDialog;

//======================================================================
//	Program:	InfoFragment
//	Function:	Fragment to show information
//----------------------------------------------------------------------
public class InfoFragment extends Fragment implements InfoListener.CardItemClickListener {
	/**
	 * Besides naming the fragment, it is set as the root view's tag in onCreateView.
	 */
	public static final String TAG = "InfoFragment";

	/**
	 * The hosting activity, taken in onCreateView; every later callback uses it for resources,
	 * preferences and starting activities.
	 */
	private Context context;
	/**
	 * Created in onViewCreated; the posted billing read, the theme picker and onDestroyView all
	 * call into it, so they depend on that having run.
	 */
	private InfoRecyclerAdapter adapter;
	/**
	 * Created on the first setLayout call and reused afterward, with only its span count changed.
	 */
	private GridLayoutManager layoutManager;

	//============================================================
	//	Constructor
	//------------------------------------------------------------
	public InfoFragment() {

	}
	//	newInstance
	public static InfoFragment newInstance() {
		// No arguments bundle is set, so rebuilding the fragment needs no saved arguments.
		return new InfoFragment();
	}

	//============================================================
	//	▼▼▼▼▼ Initialize method ▼▼▼▼▼
	//------------------------------------------------------------
	//	onCreateView
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		//	Initialize variables
		context = getActivity();

		// The tag lets MainActivity's page transformer fade this page's toolbar.
		View view = inflater.inflate(R.layout.item_recycler_view, container, false);
		view.setTag(TAG);
		return view;
	}
	//	onViewCreated
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		//	Initialize variables
		Configuration configuration = getResources().getConfiguration();
		// Must come before setLayoutManager, because the first call is what creates layoutManager.
		setLayout(configuration.orientation);

		RecyclerView recyclerView = view.findViewById(R.id.recyclerItem);
		recyclerView.setLayoutManager(layoutManager);
		// The fragment itself is the click listener, so taps on card items arrive in
		// onCardItemClick.
		adapter = new InfoRecyclerAdapter(context, this);
		//	アダプター登録
		recyclerView.setAdapter(adapter);

		//	アイテムの購入状態を反映させる
		setBillingState();
	}

	//============================================================
	//	▼▼▼▼▼ Billing method ▼▼▼▼▼
	//------------------------------------------------------------
	//	setBillingState
	private void setBillingState() {
		// Posted to this thread's looper so the adapter update runs after the current callback
		// returns, such as a forwarded purchase result that a billing dialog handles after this
		// fragment; the stored pro flag, which the billing dialogs keep, decides the ad.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The flag is read when the task runs, not when it is posted; 3 goes to the
					// adapter when it is set and 0 otherwise, and any exception here is dropped so
					// the list keeps its current ad state.
					boolean isPurchased = PreferenceUtil.INSTANCE.isPro(context);
					if ( isPurchased ) {
						adapter.setAdView(3);
					} else {
						adapter.setAdView(0);
					}
				} catch ( Exception ignored ) {
				}
			}
		});
	}

	//============================================================
	//	▼▼▼▼▼ Interface ▼▼▼▼▼
	//------------------------------------------------------------
	//	onCardItemClick
	@Override
	public void onCardItemClick(InfoCardType cardType, InfoCardItemType cardItemType) {
		// Dispatches on the card first and then on the item within it; item types not listed under
		// a card, and cards other than these two, do nothing.
		switch ( cardType ) {
			case CARD_APP:
				//	----------------------------------------
				//	アプリ情報
				//----------------------------------------
				switch ( cardItemType ) {
					case MENU_STORE:
					// startActivity throws when no installed app can handle the view intent, for
					// example no store or browser, which lands in the catch and shows a short
					// Snackbar instead of failing.
					try {
						//	Google Playでアプリのページを開く
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(context.getResources().getString(R.string.url_store)));
						context.startActivity(intent);
					} catch ( Exception ignored ) {
						Snackbar.make(requireView(), "Failed to open Play Store", Snackbar.LENGTH_SHORT).show();
					}
					break;
					case MENU_TILE:
						//	タイルの購入画面を開く
						showTilePurchaseDialog();
						break;
					case MENU_ADS:
						//	広告削除の購入画面を開く
						showRemoveAdsDialog();
						break;
					case MENU_DONATE:
						//	寄付画面を開く
						showDonateDialog();
						break;
					case MENU_LICENSE:
					{
						//	オープンソースライセンスダイアログを開く
						new LicensesDialog.Builder(context)
								.setTitle(context.getResources().getString(R.string.title_license))
								.setNotices(R.raw.notices)
								.build()
								.show();
					}
					break;
					case MENU_THEME:
						//	テーマの選択画面を開く
						showThemeDialog();
						break;
					case MENU_RESTORE:
						//	購入の復元画面を開く
						RestoreDialogFragment.Companion.newInstance().show(getParentFragmentManager(), RestoreDialogFragment.Companion.getTAG());
						break;
					default:
						break;
				}
				break;
			case CARD_DEV:
				//	----------------------------------------
				//	開発者
				//----------------------------------------
				switch ( cardItemType ) {
					// The web and translation items open their resource URLs the same way as the
					// store item, with the same Snackbar fallback.
					case MENU_WEB:
						try {
							//	開発者のWebサイトを開く
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(context.getResources().getString(R.string.url_web)));
							context.startActivity(intent);
						} catch ( Exception ignored ) {
							Snackbar.make(requireView(), "Failed to open Web browser", Snackbar.LENGTH_SHORT).show();
						}
						break;
					case MENU_TRANSLATION:
						//	多言語化のWebページを開く
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(context.getResources().getString(R.string.url_translation)));
							context.startActivity(intent);
						} catch ( Exception ignored ) {
							Snackbar.make(requireView(), "Failed to open Web browser", Snackbar.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
				}
				break;
			default:
		}
	}

	//============================================================
	//	▼▼▼▼▼ Override method ▼▼▼▼▼
	//------------------------------------------------------------
	//	onDestroyView
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		//	アダプタの広告解放
		try {
			// Passes the same value as the purchased branch of setBillingState; if onViewCreated
			// never ran, the adapter is null, the call throws and the exception is dropped.
			adapter.setAdView(3);
		} catch ( Exception ignored ) {
		}
	}

	//============================================================
	//	▼▼▼▼▼ Dialog / layout method ▼▼▼▼▼
	//------------------------------------------------------------
	// The billing dialogs are shown in the activity's fragment manager, whose fragments
	// MainActivity hands the purchase result to.
	/*
		showTilePurchaseDialog
	 */
	public void showTilePurchaseDialog() {
		MoreItemDialogFragment.Companion.newInstance().show(getParentFragmentManager(), MoreItemDialogFragment.Companion.getTAG());
	}
	/*
		showRemoveAdsDialog
	 */
	public void showRemoveAdsDialog() {
		ProDialogFragment.Companion.newInstance(false).show(getParentFragmentManager(), ProDialogFragment.Companion.getTAG());
	}
	/*
		showDonateDialog
	 */
	public void showDonateDialog() {
		DonateDialogFragment.Companion.newInstance().show(getParentFragmentManager(), DonateDialogFragment.Companion.getTAG());
	}
	/*
		showThemeDialog
	 */
	public void showThemeDialog() {
		// Items follow the order of Theme: device, light, dark.
		new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.title_theme))
				.setSingleChoiceItems(R.array.list_theme, PreferenceUtil.INSTANCE.getTheme(context).ordinal(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The preselected row is the stored theme's ordinal and the tapped row
						// maps back by index, e.g. tapping the second row gives Theme.values()[1],
						// so the string array and the enum must keep the same length and order.
						Theme theme = Theme.values()[i];
						// Stores the enum name rather than the index under key_info_theme.
						PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_info_theme", theme.name()).apply();
						dialogInterface.dismiss();
						//	テーマ名の表示を更新し、テーマが変わればアクティビティを再生成する
						adapter.notifyItemChanged(0);
						// Hosts that are not a BaseThemeActivity only get the saved preference and
						// the refreshed row.
						if ( getActivity() instanceof BaseThemeActivity ) {
							((BaseThemeActivity) getActivity()).notifyThemeChanged(theme);
						}
					}
				})
				.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Cancelling leaves the stored theme unchanged.
						dialogInterface.cancel();
					}
				})
				.show();
	}
	/*
		setLayout()
	 */
	private void setLayout(int orientation) {
		// Portrait gives 1 column and landscape 2; any other orientation value, such as undefined,
		// keeps the default of 1.
		int span = 1;
		switch ( orientation ) {
			//	縦画面
			case Configuration.ORIENTATION_PORTRAIT:
				span = 1;
				break;
			//	横画面
			case Configuration.ORIENTATION_LANDSCAPE:
				span = 2;
				break;
			default:
		}

		if (layoutManager == null) {
			layoutManager = new GridLayoutManager(context, span);
		} else {
			// The span is changed only when it differs, e.g. turning from portrait to landscape
			// moves it from 1 to 2.
			if (layoutManager.getSpanCount() != span) {
				layoutManager.setSpanCount(span);
			}
		}
	}

	//============================================================
	//	▼▼▼▼▼ Result method ▼▼▼▼▼
	//------------------------------------------------------------
	//	onActivityResult
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// MainActivity hands the purchase result to every fragment; the billing dialog that
		// started the purchase stores it, and the shown state follows.
		setBillingState();
		super.onActivityResult(requestCode, resultCode, data);
	}
	//	onConfigurationChanged
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes the span for the new orientation on the existing layout manager, so the grid
		// reflows without rebuilding the adapter.
		setLayout(newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}
}
