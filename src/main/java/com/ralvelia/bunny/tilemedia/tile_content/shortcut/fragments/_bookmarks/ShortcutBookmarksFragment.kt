/*
 * Lets the user pick a bookmark URL for a shortcut. The input field is prefilled from the shortcut
 * passed to newInstance, the button opens UrlSelectorActivity, and the returned URL and page title
 * update the field and the host's OnShortcutChangedListener. The host context is taken as that
 * listener in onAttach, before onViewCreated reports to it. createShortcutSimpleData reads the
 * field through the url getter at call time, so it reflects whatever the user last typed or
 * picked.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._bookmarks

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.model.Constants
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.ShortcutSimpleData
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.ShortcutListener.OnShortcutChangedListener
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments.BaseShortcutFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType

class ShortcutBookmarksFragment : BaseShortcutFragment(), View.OnClickListener {
	companion object {
		val TAG = ShortcutBookmarksFragment::class.java.simpleName

		/**
		 * A null data leaves the argument Bundle empty; otherwise the shortcut is stored as Gson
		 * JSON under the shortcut-data extra key.
		 */
		fun newInstance(data: ShortcutData?) = ShortcutBookmarksFragment().apply {
			arguments = Bundle().apply {
				data?.let { putString(Constants.Extras.TileExtras.EXTRA_STRING_SHORTCUT_DATA, gson.toJson(it)) }
			}
		}
	}

	private val url: String
		get() {
			var output = view?.findViewById<TextInputEditText>(R.id.input)?.text?.toString().orEmpty()
			output = output.replace(" ", "")
			if (false == URLUtil.isValidUrl(output) && (output.startsWith("http://").not() || output.startsWith("https://").not())) output = "https://${output}"

			return output
		}

	private var onShortcutChangedListener: OnShortcutChangedListener? = null

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// A host that does not implement the listener throws on the cast and leaves the field
		// null, so every later listener callback is skipped.
		onShortcutChangedListener = try {
			context as OnShortcutChangedListener
		} catch (e: Exception) {
			null
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.fragment_shortcut_bookmarks, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Only an existing BOOKMARKS shortcut keeps its stored URL and label; a missing or
		// other-type shortcut falls back to the search page and announces the default bookmark
		// label.
		var showWeb = true
		val url = shortcutDataExtra?.type?.let {
			when (it) {
				ShortcutType.BOOKMARKS -> {
					showWeb = false
					shortcutDataExtra?.data
				}
				else -> "https://www.google.com"
			}
		} ?: "https://www.google.com"
		view.findViewById<TextInputEditText>(R.id.input)?.setText(url)
		view.findViewById<MaterialButton>(android.R.id.button1)?.setOnClickListener(this)

		if (showWeb) onShortcutChangedListener?.onShortcutChanged(ShortcutType.BOOKMARKS, getString(
			ShortcutType.BOOKMARKS.defaultLabelRes))
		// Called on every path, after any label update.
		onShortcutChangedListener?.onLoadFinished()
	}

	override fun onClick(v: View?) {
		when (v?.id ?: 0) {
			// The request code must match the one checked in onActivityResult.
			android.R.id.button1 -> startActivityForResult(
				Intent(context, UrlSelectorActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
				3249)
		}
	}

	override fun createShortcutSimpleData(): ShortcutSimpleData {
		return ShortcutSimpleData(ShortcutType.BOOKMARKS, url)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == 3249) {// URL 검색화면 결과
			if (resultCode == Activity.RESULT_OK) {
				val webUrl = data?.getStringExtra("EXTRA_STRING_WEB_URL")
				val webTitle = data?.getStringExtra("EXTRA_STRING_WEB_TITLE")

				// URL and title are applied independently, so a blank title keeps the current
				// label while a non-blank URL still replaces the field.
				webUrl?.takeIf { it.isBlank().not() }?.let {
					view?.findViewById<TextInputEditText>(R.id.input)?.setText(webUrl)
				}

				webTitle?.takeIf { it.isBlank().not() }?.let {
					onShortcutChangedListener?.onShortcutChanged(ShortcutType.BOOKMARKS, webTitle)
				}
			}
		} else super.onActivityResult(requestCode, resultCode, data)
	}
}
