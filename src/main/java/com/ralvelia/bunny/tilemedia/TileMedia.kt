/*
 * Application entry point that, at process start, opens the Room database early and initializes
 * mobile ads, ignoring any exception from either step.
 */
package com.ralvelia.bunny.tilemedia

import android.app.Application

import com.google.android.gms.ads.MobileAds
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase

class TileMedia : Application() {

    override fun onCreate() {
        super.onCreate()
        // init Room DB
        try {
            // Querying through the writable database forces Room to open the database file now,
            // not on first use.
            AppDatabase.getInstance(this).openHelper.writableDatabase.query("SELECT COUNT(*) FROM room_master_table")
        } catch (ignored: Exception) {}
        // init google ads
        try {
            MobileAds.initialize(this, getString(R.string.ads_app_id))
        } catch (ignored: Exception) {}
    }

    companion object {
        val TAG = TileMedia::class.java.simpleName
    }
}
