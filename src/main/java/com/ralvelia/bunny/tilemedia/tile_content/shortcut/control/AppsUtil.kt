/*
 * Queries the package manager for launcher activities, optionally sorts them by their displayed
 * labels with a locale-aware collator, and reduces them to package names for callers such as the
 * app selector dialog. The icon helpers take the package name and icon resource id from an
 * ApplicationInfo or a ResolveInfo and build an android.resource Uri from them, which an image
 * loader can open directly. A null context gives an empty list, and a null or blank package name
 * gives a null Uri.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.control

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri

import java.text.Collator
import java.util.Collections
import java.util.Locale

object AppsUtil {

    /**
     * isSort defaults to true; with a null context pm is null, so the query is skipped and an
     * empty ArrayList is returned.
     */
    fun loadResolveInfoList(context: Context?, isSort: Boolean = true): List<ResolveInfo> {
        val pm = context?.packageManager

        val intent: Intent = Intent(Intent.ACTION_MAIN)
            .apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }

        // 실행 가능한 App 들을 추출하기 위한 Intent 설정
        val list: MutableList<ResolveInfo>? = pm?.queryIntentActivities(intent, 0)
        if (isSort) {
            // 실행 가능한 App 을 정렬 한다.
            if (!list.isNullOrEmpty()) {
                // Sorts the queried list in place; context is non-null here because list can only
                // be non-null when pm was.
                Collections.sort(list, ResolveInfoComparator(context!!.packageManager))
            }
        }

        return list ?: arrayListOf()
    }

    /**
     * Names keep the sorted launcher order, and no deduplication is done, so an app with several
     * launcher activities appears once per activity.
     */
    fun loadPackageNameList(context: Context?): MutableList<String> {
        val list: List<ResolveInfo> = loadResolveInfoList(
            context
        )

        return kotlin.run {
            val result: MutableList<String> = mutableListOf()
            list.forEach { resolveInfo ->
                resolveInfo.activityInfo?.applicationInfo?.packageName?.let {
                    result.add(it)
                }
            }

            result
        }
    }

    fun getIconUri(info: ApplicationInfo?): Uri? {
        // Uses the application-level icon resource id.
        return info?.packageName?.takeUnless { it.isNullOrBlank() }
            ?.let { packageName ->
                getIconUri(info.icon, packageName)
            }
    }

    /**
     * Uses ResolveInfo.iconResource, the icon id of the resolved match, rather than the
     * application's icon.
     */
    fun getIconUri(info: ResolveInfo?): Uri? {
        return info
            ?.activityInfo
            ?.applicationInfo
            ?.packageName
            ?.takeUnless { it.isNullOrBlank() }
            ?.let { packageName ->
                getIconUri(info.iconResource, packageName)
            }
    }

    private fun getIconUri(iconRes: Int, packageName: String?): Uri {
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(packageName)
            .path("$iconRes")
            .build()
    }

    private class ResolveInfoComparator(private val pm: PackageManager): Comparator<ResolveInfo> {
        /**
         * PRIMARY strength ignores case and accent differences, so "apple" and "Äpple" compare as
         * equal.
         */
        private val collator: Collator = Collator.getInstance(Locale.getDefault())
            .apply {
                strength = Collator.PRIMARY
            }

        /**
         * Labels are loaded through the package manager again on every comparison.
         */
        override fun compare(lhs: ResolveInfo?, rhs: ResolveInfo?): Int {
            // 실행 가능한 App 들의 이름을 이용해서, Locale 별로 정령
            return collator.compare(lhs?.loadLabel(pm)?.toString(), rhs?.loadLabel(pm).toString())
        }

    }
}
