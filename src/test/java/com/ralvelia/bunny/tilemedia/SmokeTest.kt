package com.ralvelia.bunny.tilemedia

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun appName() {
        val c = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("TileMedia", c.getString(R.string.app_name))
    }
}
