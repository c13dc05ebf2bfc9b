package com.ralvelia.bunny.tilemedia._info._info;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia._info.InfoActivity;
import com.ralvelia.bunny.tilemedia._info._info.control.adapter.InfoRecyclerAdapter;
import com.ralvelia.bunny.tilemedia._info._info.control.adapter.ProductListAdapter;
import com.ralvelia.bunny.tilemedia._info._info.control.listener.InfoListener;
import com.ralvelia.bunny.tilemedia._info._info.model.constant.InfoCardItemType;
import com.ralvelia.bunny.tilemedia._info._info.model.constant.InfoCardType;
import com.ralvelia.bunny.tilemedia._info._info.view.ViewPagerDialog;
import com.ralvelia.bunny.tilemedia._info.control.InfoActivityListener;
import com.ralvelia.bunny.tilemedia.util.data.DatabaseUtil;

import de.psdev.licensesdialog.LicensesDialog;

import java.util.ArrayList;
import java.util.List;

//======================================================================
//	Program:	InfoFragment
//	Function:	Fragment to show information
//----------------------------------------------------------------------
public class InfoFragment extends Fragment implements InfoListener.CardItemClickListener, BillingProcessor.IBillingHandler {
	private final String TAG = "InfoFragment";

	private Context context;
	private BillingProcessor bp;
	private InfoRecyclerAdapter adapter;
	private GridLayoutManager layoutManager;
	private InfoActivityListener.SnackbarListener snackbarListener;

	private int infoType;

	//============================================================
	//	Constructor
	//------------------------------------------------------------
	public InfoFragment() {

	}
	//	newInstance
	public static InfoFragment newInstance(Bundle bundle) {
		InfoFragment infoFragment = new InfoFragment();
		// Arguments are attached only when TYPE_INFO is 0; any other value leaves infoType at -1
		// when the view is created, so no dialog opens on its own.
		if ( bundle != null ) {
			int focusType = bundle.getInt("TYPE_INFO", -1);
			//	0: タイルの購入画面を表示する
			if ( focusType == 0 ) {
				infoFragment.setArguments(bundle);
			}
		}
		return infoFragment;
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
		// Without arguments infoType is -1, which never matches the 0 check in
		// onBillingInitialized.
		if ( getArguments() != null ) {
			infoType = getArguments().getInt("TYPE_INFO", -1);
		} else {
			infoType = -1;
		}
		Log.e(TAG, "infoType = " + infoType);
		// The cast fails when the host is not an InfoActivity; snackbarListener then stays null,
		// and every use checks for that.
		try {
			snackbarListener = (InfoActivityListener.SnackbarListener)((InfoActivity) context);
		} catch ( Exception ignored ) {
		}

		return inflater.inflate(R.layout.item_recycler_view, container, false);
	}
	//	onViewCreated
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		//	Initialize variables
		Configuration configuration = getResources().getConfiguration();
		setLayout(configuration.orientation);

		RecyclerView recyclerView = view.findViewById(R.id.recyclerItem);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new InfoRecyclerAdapter(context, this);
		//	アダプター登録
		recyclerView.setAdapter(adapter);

		//	購入処理を設定する
		setBilling();
	}
	//	setBilling
	public void setBilling() {
		// bp is created only when the billing service exists; otherwise it stays null, and each
		// later use either checks for null or sits inside a catch.
		if ( BillingProcessor.isIabServiceAvailable(context) ) {
			bp = new BillingProcessor(context, context.getString(R.string.license_key), context.getString(R.string.merchant_key), this);
		}
	}

	//============================================================
	//	▼▼▼▼▼ Billing method ▼▼▼▼▼
	//------------------------------------------------------------
	//	onBillingInitialized
	@Override
	public void onBillingInitialized() {
		// A type of 0 in the arguments opens the tile purchase list as soon as billing is ready,
		// then the stored purchase state is refreshed.
		if ( infoType == 0 ) {
			//	更に表示の場合、タイルの購入画面を表示する
			showTilePurchaseDialog();
		}
		//	アイテムの購入状態を反映させる
		setBillingState();
	}
	//	onPurchaseHistoryRestored
	@Override
	public void onPurchaseHistoryRestored() {}
	//	onProductPurchased
	@Override
	public void onProductPurchased(String productId, @Nullable TransactionDetails details) {
		try {
			DatabaseUtil databaseUtil = new DatabaseUtil(context);
			// Products are matched by id ignoring case; the first match wins, and anything other
			// than remove-ads or the volume preset falls through to the donation branch.
			if ( productId.equalsIgnoreCase(context.getString(R.string.p_remove_ads)) ) {
				//	広告削除
				databaseUtil.setPurchased(0, true);
				//	購入ステータスを反映させる
				adapter.setAdView(3);
				//	◇◇◇ アラート ◇◇◇
				new AlertDialog.Builder(context)
						.setMessage(R.string.remove_ads_o)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.cancel();
							}
						})
						.setCancelable(false)
						.show();
			}
			else if ( productId.equalsIgnoreCase(context.getString(R.string.p_volume_preset)) ) {
				//	ボリュームプリセット
				databaseUtil.setPurchased(1, true);
				new AlertDialog.Builder(context)
						.setMessage(getResources().getString(R.string.label_volume_preset) + getResources().getString(R.string.purchase_tile))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.cancel();
							}
						})
						.setCancelable(false)
						.show();
			}
			else {
				//	寄付
				try {
					String[] inAppList = context.getResources().getStringArray(R.array.list_product_id);
					// Only products listed in the donation id array are consumed, so the same
					// donation can be bought again; other unknown ids just show the thank-you
					// alert.
					for ( String id : inAppList ) {
						if ( id.equals(productId)) {
							//	アイテムの消費を行う
							bp.consumePurchase(productId);
							break;
						}
					}
					//	◇◇◇ アラート ◇◇◇
					new AlertDialog.Builder(context)
							.setMessage(context.getResources().getString(R.string.donate_o))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.cancel();
								}
							})
							.setCancelable(false)
							.show();

				} catch ( Exception ignored ) {
					//	◇◇◇ アラート ◇◇◇
					new AlertDialog.Builder(context)
							.setMessage(context.getResources().getString(R.string.donate_o))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.cancel();
								}
							})
							.setCancelable(false)
							.show();
				}
			}
		} catch ( Exception ignored ) {
		}
	}
	//	onBillingError
	@Override
	public void onBillingError(int errorCode, @Nullable Throwable error) {

	}
	//	setBillingState
	private void setBillingState() {
		// Posted to this thread's looper so the adapter update runs after the current callback
		// returns; any failure, such as bp being null, leaves the stored state as it was.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					DatabaseUtil databaseUtil = new DatabaseUtil(context);
					boolean isPurchased = bp.isPurchased(getResources().getString(R.string.p_remove_ads));
					Log.e(TAG, "isPurchased" + isPurchased);
					// The store is rewritten only when it differs from what billing reports, so
					// billing state always wins over the stored flag.
					if ( isPurchased != databaseUtil.getPurchased(0) ) {
						databaseUtil.setPurchased(0, isPurchased);
					}
					// Ad view mode 3 is used once ads are removed and mode 0 while they are still
					// shown; onDestroyView also sets 3 when the view goes away.
					if ( isPurchased ) {
						adapter.setAdView(3);
					} else {
						adapter.setAdView(0);
					}

					boolean isPreset = bp.isPurchased(getResources().getString(R.string.p_volume_preset));
					Log.e(TAG, "isPreset" + isPreset);
					if ( isPreset != databaseUtil.getPurchased(1) ) {
						databaseUtil.setPurchased(1, isPreset);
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
		switch ( cardType ) {
			case CARD_APP:
				//	----------------------------------------
				//	アプリ情報
				//----------------------------------------
				switch ( cardItemType ) {
					case MENU_STORE:
					try {
						//	Google Playでアプリのページを開く
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(context.getResources().getString(R.string.url_store)));
						context.startActivity(intent);
					} catch ( Exception ignored ) {
						if ( snackbarListener != null ) {
							snackbarListener.onSnackbarShow("Failed to open Play Store");
						}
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
					default:
						break;
				}
				break;
			case CARD_DEV:
				//	----------------------------------------
				//	開発者
				//----------------------------------------
				switch ( cardItemType ) {
					case MENU_WEB:
						try {
							//	開発者のWebサイトを開く
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(context.getResources().getString(R.string.url_web)));
							context.startActivity(intent);
						} catch ( Exception ignored ) {
							if ( snackbarListener != null ) {
								snackbarListener.onSnackbarShow("Failed to open Web browser");
							}
						}
						break;
					case MENU_TRANSLATION:
						//	多言語化のWebページを開く
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(context.getResources().getString(R.string.url_translation)));
							context.startActivity(intent);
						} catch ( Exception ignored ) {
							if ( snackbarListener != null ) {
								snackbarListener.onSnackbarShow("Failed to open Web browser");
							}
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
			// Sets the ads-removed mode on the adapter before the view goes; the catch covers an
			// adapter that was never made.
			adapter.setAdView(3);
		} catch ( Exception ignored ) {
		}
		//	Billingオブジェクトの破棄
		try {
			// bp is null when billing was unavailable; the catch keeps destruction going in that
			// case.
			bp.release();
		} catch ( Exception ignored ) {
		}
	}

	//============================================================
	//	▼▼▼▼▼ Dialog / layout method ▼▼▼▼▼
	//------------------------------------------------------------
	/*
		showTilePurchaseDialog
	 */
	public void showTilePurchaseDialog() {
		String[] productList = getResources().getStringArray(R.array.list_tile_id);
		TileLoadTask donateLoadTask = new TileLoadTask();
		donateLoadTask.execute(productList);
	}
	/*
		showRemoveAdsDialog
	 */
	public void showRemoveAdsDialog() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					String removeAdsID = getResources().getString(R.string.p_remove_ads);
					//	商品が利用可能か確認
					if ( bp == null || !bp.isInitialized() ) {
						if ( snackbarListener != null ) {
							snackbarListener.onSnackbarShow("Failed to load");
						}
						return;
					}
					//	商品詳細を取得
					SkuDetails skuDetails = bp.getPurchaseListingDetails(removeAdsID);
					if ( skuDetails == null ) {
						if ( snackbarListener != null ) {
							snackbarListener.onSnackbarShow("Failed to load");
						}
						return;
					}
					// If remove-ads is already owned, only the owned alert shows and no second
					// purchase flow starts.
					if ( !bp.isPurchased(skuDetails.productId) ) {
						//	広告削除の購入画面を開く
						bp.purchase(getActivity(), skuDetails.productId);
					} else {
						//	アラート：購入済み
						try {
							new AlertDialog.Builder(context)
									.setMessage(R.string.remove_ads_o)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											dialogInterface.cancel();
										}
									})
									.setCancelable(false)
									.show();
						} catch ( Exception ignored ) {
						}
					}
				} catch ( Exception ignored ) {
					if ( snackbarListener != null ) {
						snackbarListener.onSnackbarShow("Failed to load");
					}
				}
			}
		});
	}
	/*
		showDonateDialog
	 */
	public void showDonateDialog() {
		String[] productList = getResources().getStringArray(R.array.list_product_id);
		DonateLoadTask donateLoadTask = new DonateLoadTask();
		donateLoadTask.execute(productList);
	}
	/*
		setLayout()
	 */
	private void setLayout(int i) {
		int span = 1;
		switch ( i ) {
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

		// The manager is made once and reused; on rotation only its span count changes, 1 in
		// portrait and 2 in landscape, and any other orientation gives 1.
		if (layoutManager == null) {
			layoutManager = new GridLayoutManager(context, span);
		} else {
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
		// Billing gets the result first; the fragment's default handling runs only when bp is null
		// or did not take the request.
		if (!(bp != null && bp.handleActivityResult(requestCode, resultCode, data))) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	//	onConfigurationChanged
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The span is set before the superclass call so the grid follows the new orientation.
		setLayout(newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}


	//============================================================
	//	▼▼▼▼▼ Inner class ▼▼▼▼▼
	//------------------------------------------------------------
	//	[class] DonateLoadTask
	private class DonateLoadTask extends AsyncTask<String[], Void, List<SkuDetails>> {
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			//	プログレス表示
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(context.getResources().getString(R.string.donate_load));
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
		@Override
		protected final List<SkuDetails> doInBackground(String[]... params) {
			List<SkuDetails> skuDetailsList = new ArrayList<>();
			String[] productList = params[0];
			// Every id is looked up in turn on the background thread; a failed or null lookup is
			// skipped, so the list keeps the array's order minus the misses.
			for ( String productId : productList ) {
				try {
					SkuDetails skuDetails = bp.getPurchaseListingDetails(productId);
					if ( skuDetails != null ) {
						skuDetailsList.add(skuDetails);
					}
				} catch ( Exception ignored ) {
				}
			}
			return skuDetailsList;
		}
		@Override
		protected void onPostExecute(List<SkuDetails> skuDetailsList) {
			super.onPostExecute(skuDetailsList);
			//	ProgressDialog破棄
			if ( progressDialog != null && progressDialog.isShowing() ) {
				progressDialog.cancel();
				progressDialog = null;
			}

			// アラートダイアログの生成
			View contentView = View.inflate(context, R.layout.info_dialog_donate, null);
			ListView listView = contentView.findViewById(R.id.listViewDonate);
			listView.setAdapter(new ProductListAdapter(context, skuDetailsList));
			listView.setOnItemClickListener(new OnItemClickListener(skuDetailsList));

			new AlertDialog.Builder(context)
					.setTitle(context.getResources().getString(R.string.title_donate))
					.setView(contentView)
					.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.cancel();
								}
							})
					.show();
		}

		//	[class] OnItemClickListener
		private class OnItemClickListener implements AdapterView.OnItemClickListener {

			List<SkuDetails> skuDetailsList;

			OnItemClickListener(List<SkuDetails> skuDetailsList) {
				this.skuDetailsList = skuDetailsList;
			}

			//	onItemClick
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				//	寄付部分の処理
				if ( bp != null && bp.isInitialized() ) {
					// Position i indexes the same list given to the ProductListAdapter, so the row
					// and the purchased product match only while that list is unchanged.
					bp.purchase(getActivity(), skuDetailsList.get(i).productId);
				}
			}
		}
	}

	//============================================================
	//	[class] TileLoadTask
	private class TileLoadTask extends AsyncTask<String[], Void, List<SkuDetails>> {
		private ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(context.getResources().getString(R.string.donate_load));
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
		@Override
		protected final List<SkuDetails> doInBackground(String[]... params) {
			List<SkuDetails> skuDetailsList = new ArrayList<>();
			String[] productList = params[0];
			for ( String productId : productList ) {
				// Runs off the main thread, one listing lookup per id; an id whose lookup fails or
				// is already purchased is left out, so this list can be empty or shorter than the
				// id array.
				try {
					SkuDetails skuDetails = bp.getPurchaseListingDetails(productId);
					if ( skuDetails != null && !bp.isPurchased(skuDetails.productId) ) {
						skuDetailsList.add(skuDetails);
					}
				} catch ( Exception ignored ) {
				}
			}
			return skuDetailsList;
		}
		@Override
		protected void onPostExecute(List<SkuDetails> skuDetailsList) {
			super.onPostExecute(skuDetailsList);
			if ( progressDialog != null && progressDialog.isShowing() ) {
				progressDialog.cancel();
				progressDialog = null;
			}
			View contentView = View.inflate(context, R.layout.info_dialog_donate, null);
			ListView listView = contentView.findViewById(R.id.listViewDonate);

			//	アラートタイトル
			String alertTitle = getResources().getString(R.string.title_tile);
			// An empty list means every tile is owned or none could be loaded; the list is hidden
			// and the coming-soon text shown instead of an empty dialog.
			if ( skuDetailsList.size() == 0 ) {
				listView.setVisibility(View.GONE);
				contentView.findViewById(R.id.textViewComingSoon).setVisibility(View.VISIBLE);
			} else {
				alertTitle += getResources().getString(R.string.click_to_description);

				listView.setAdapter(new ProductListAdapter(context, skuDetailsList));
				listView.setOnItemClickListener(new OnMoreTileItemClickListener(context, skuDetailsList));
			}

			//	◇◇◇ アラートダイアログ ◇◇◇
			new AlertDialog.Builder(context)
					.setTitle(alertTitle)
					.setView(contentView)
					.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.cancel();
						}
					})
					.show();
		}
	}

	/*
		[class] OnMoreTileItemClickListener
	 */
	private class OnMoreTileItemClickListener implements AdapterView.OnItemClickListener {
		private Context context;
		private List<SkuDetails> skuDetailsList;
		OnMoreTileItemClickListener(Context context, List<SkuDetails> skuDetailsList) {
			this.context = context;
			this.skuDetailsList = skuDetailsList;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the first row opens the preview dialog; a tap on any later position does
			// nothing.
			switch ( position ) {
				case 0:
					//	スライダーダイアログを開く
					ViewPagerDialog viewPagerDialog = new ViewPagerDialog(context, 0, skuDetailsList.get(position));
					viewPagerDialog.setBuyListener(new ViewPagerDialog.BuyListener() {
						@Override
						public void onBuy(SkuDetails skuDetails) {
							if ( bp != null && bp.isInitialized() ) {
								bp.purchase(getActivity(), skuDetails.productId);
							}
						}
					});
					viewPagerDialog.show();
					break;
				default:
			}
		}
	}
}
