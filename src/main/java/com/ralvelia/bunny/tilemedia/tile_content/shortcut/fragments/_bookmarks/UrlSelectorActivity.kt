/*
 * Provides an in-app browser for choosing a page, keeping the address field in sync with the
 * WebView as pages start and finish loading. Typed text goes through actionDone into loadUrl,
 * which turns it into a URL or a search query. Confirming with the toolbar OK item returns the
 * current page's title and URL as EXTRA_STRING_WEB_TITLE and EXTRA_STRING_WEB_URL with RESULT_OK.
 * The navigation button ends with RESULT_CANCELED, and back first walks the WebView history.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._bookmarks

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil
import com.ralvelia.bunny.tilemedia.view.base.BaseActivity
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
import com.ralvelia.bunny.tilemedia.view.custom.NestedWebView

class UrlSelectorActivity : BaseActivity(), Toolbar.OnMenuItemClickListener {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The theme is set before setContentView, so the inflated layout uses it.
		setTheme(ThemeUtil.getActivityTheme(applicationContext))
		setContentView(R.layout.activity_url_selector)

		findViewById<BaseToolbar>(R.id.toolbar)?.apply {
			setNavigationOnClickListener {
				setResult(Activity.RESULT_CANCELED)
				finish()
			}
			setOnMenuItemClickListener(this@UrlSelectorActivity)
		}

		findViewById<AppCompatEditText>(R.id.input)?.apply {
			// Enter acts only on key-down while the field has focus; returning false leaves the
			// key event to normal handling as well.
			setOnKeyListener { _, keyCode, event -> // 키 이벤트
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
					this@UrlSelectorActivity.findViewById<AppCompatEditText>(R.id.input)?.takeIf { it.hasFocus() }?.let { actionDone() }
				}

				false
			}
			// Returns true for every editor action, so the keyboard's own action handling is
			// always consumed.
			setOnEditorActionListener { _, actionId, _ -> // 검색
				if (actionId == EditorInfo.IME_ACTION_DONE) actionDone()
				true
			}
		}

		findViewById<ActionMenuView>(R.id.actionViewWeb)?.apply {
			menuInflater.inflate(R.menu.menu_web_bottom_bar, menu)
			setOnMenuItemClickListener {
				when (it?.itemId ?: 0) {
					R.id.action_back -> this@UrlSelectorActivity.findViewById<NestedWebView>(R.id.webView)?.goBack()
					R.id.action_forward -> this@UrlSelectorActivity.findViewById<NestedWebView>(R.id.webView)?.goForward()
					R.id.action_refresh -> refresh()
				}
				true
			}
		}

		initWebView()

		loadUrl("google.com")
	}

	override fun onMenuItemClick(item: MenuItem?): Boolean {
		when (item?.itemId ?: 0) {
			R.id.action_ok -> {
				// actionDone returns Unit, which is non-null, so the dialog appears only when the
				// address field is not focused; with focus, OK just loads the typed text.
				findViewById<AppCompatEditText>(R.id.input)?.takeIf { it.hasFocus() }?.let { actionDone() }
						?: findViewById<NestedWebView>(R.id.webView)?.let {
							// Title and URL are read again when OK is pressed, so the result
							// matches the page shown at that moment.
							MaterialAlertDialogBuilder(this)
								.setTitle(it.title)
								.setMessage(it.url)
								.setPositiveButton(android.R.string.ok) { _, _ ->
									setResult(Activity.RESULT_OK,
										Intent()
											.putExtra("EXTRA_STRING_WEB_TITLE", findViewById<NestedWebView>(R.id.webView)?.title)
											.putExtra("EXTRA_STRING_WEB_URL", findViewById<NestedWebView>(R.id.webView)?.url))
									finish()
								}
								.setNegativeButton(android.R.string.cancel, null)
								.show()
						}
			}
		}
		return true
	}

	@SuppressLint("SetJavaScriptEnabled")
	private fun initWebView() {
		findViewById<NestedWebView>(R.id.webView)?.apply {
			settings.apply {
				javaScriptEnabled = true
				javaScriptCanOpenWindowsAutomatically = false
				databaseEnabled = false
				domStorageEnabled = false
				allowFileAccess = false
				allowFileAccessFromFileURLs = false
				allowUniversalAccessFromFileURLs = false
				allowContentAccess = false
				setGeolocationEnabled(false)
				setAppCacheEnabled(true)
				layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING // 텍스트 크기 자동 조정
				setSupportZoom(true)//Zoom 가능하게
				builtInZoomControls = true//Build_in Zoom Control 뷰
				displayZoomControls = false//Zoom 컨트롤 숨김
				useWideViewPort = true//html view port 메타태그 지원
				loadWithOverviewMode = true//컨텐츠가 wideViewPort 를 초과할 때 Overview모드로 load
			}

			setInitialScale(1)//화면 조정(웹 페이지가 WebView의 너비에 맞춰지도록 0~100%)
			webViewClient = WebClient()
			webChromeClient = ChromeClient()
		}
	}

	private inner class WebClient : WebViewClient() {

		/**
		 * Both start and finish write the URL into the field, so after a redirect the final
		 * address is shown once loading ends.
		 */
		override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
			super.onPageStarted(view, url, favicon)
			url?.takeIf { it.isBlank().not() }?.let {
				findViewById<AppCompatEditText>(R.id.input)?.setText(url)
			}
		}

		override fun onPageFinished(view: WebView?, url: String?) {
			super.onPageFinished(view, url)
			url?.takeIf { it.isBlank().not() }?.let {
				findViewById<AppCompatEditText>(R.id.input)?.setText(url)
			}
		}

		@Suppress("DEPRECATION")
		override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = shouldOverrideUrlLoading(url)
		override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = shouldOverrideUrlLoading(request?.url?.toString())

		/**
		 * Returning false lets the WebView load every link itself instead of handing it to another
		 * app.
		 */
		private fun shouldOverrideUrlLoading(url: String?): Boolean {
			return false
		}
	}

	private inner class ChromeClient : WebChromeClient() {
		override fun onProgressChanged(view: WebView?, newProgress: Int) {
			super.onProgressChanged(view, newProgress)

			findViewById<ProgressBar>(R.id.progress)?.apply {
				// The bar is hidden at 0 and at 100, so it only shows while a load is partway,
				// e.g. at 40.
				visibility = if (1 > newProgress || 99 < newProgress) View.INVISIBLE else View.VISIBLE
				progress = newProgress
			}
		}
	}

	@Synchronized
	fun loadUrl(url: String?) {
		if (url.isNullOrBlank()) return
		// A URL equal to the current page is not loaded again.
		if (findViewById<NestedWebView>(R.id.webView)?.url != url) {
			findViewById<NestedWebView>(R.id.webView)?.let {
				val newUrl = if (URLUtil.isValidUrl(url)) url else if (url.contains(".")) "https://${url}" else "https://google.com/search?q=${Uri.encode(url)}"
				it.loadUrl(newUrl)
			}
		}
	}

	// 주소창 Done
	private fun actionDone() {
		findViewById<AppCompatEditText>(R.id.input)?.apply {
			// Focus is cleared and the keyboard hidden before loading, which also makes a later OK
			// show the confirm dialog.
			clearFocus()
			(context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
			loadUrl(text?.toString())
		}
	}

	private fun refresh() {
		// Reload goes through loadUrl as a javascript: URL rather than a WebView reload call.
		loadUrl("javascript:window.location.reload(true)")
	}

	override fun onBackPressed() {
		// Back walks the WebView history first and only leaves the activity when there is none.
		val block = if (findViewById<NestedWebView>(R.id.webView)?.canGoBack() == true) {
			findViewById<NestedWebView>(R.id.webView)?.goBack()
			true
		} else false

		if (block.not()) {
			super.onBackPressed()
		}
	}
}
