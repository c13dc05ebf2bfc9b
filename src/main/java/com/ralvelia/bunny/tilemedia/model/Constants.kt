/*
 * Shared constant values used across the app: a start delay, a dialog fragment tag, intent extra
 * keys for screenshot, tile and billing data, broadcast action names, notification channel and
 * notification ids, and identifiers for system settings screens. Each nested object only groups
 * related keys.
 */
package com.ralvelia.bunny.tilemedia.model

object Constants {
    const val DELAY_START = 400

    object Tags {
        const val TAG_MAIN_DIALOG_FRAGMENT = "TAG_MAIN_DIALOG_FRAGMENT"
    }

    object Extras {
        object ScreenshotExtras {
            const val EXTRA_INTEGER_RESULT_CODE = "EXTRA_INTEGER_RESULT_CODE"
            const val EXTRA_PARCELABLE_INTENT_DATA = "EXTRA_PARCELABLE_INTENT_DATA"
            const val EXTRA_IMAGE_FILE_PATH = "EXTRA_IMAGE_FILE_PATH"
        }

        object TileExtras {
            const val EXTRA_STRING_SHORTCUT_DATA = "EXTRA_STRING_SHORTCUT_DATA"
            const val EXTRA_STRING_TILE = "EXTRA_STRING_TILE"
        }

        object BillingExtras {
            const val EXTRA_STRING_BILLING_ITEM = "EXTRA_STRING_BILLING_ITEM"
        }
    }

    object Actions {
        /**
         * Action names carry the app package as a prefix, so they cannot clash with other apps'
         * broadcast actions.
         */
        const val ACTION_SCREENSHOT_SHARE = "com.ralvelia.bunny.tilemedia.actions.ACTION_SCREENSHOT_SHARE"
        const val ACTION_SCREENSHOT_DELETE = "com.ralvelia.bunny.tilemedia.actions.ACTION_SCREENSHOT_DELETE"
    }

    object Notification {
        const val CHANNEL_FOREGROUND_SERVICE = "CHANNEL_FOREGROUND_SERVICE"
        const val CHANNEL_SCREENSHOT = "CHANNEL_SCREENSHOT"
        /**
         * The two notification ids must stay distinct, because posting a notification with an id
         * already in use replaces the existing one.
         */
        const val ID_SERVICE_SCREENSHOT = 7080
        const val ID_SCREENSHOT = 7081
    }

    object Settings {
        /**
         * These are three kinds of identifier: a package name, an intent action and a class name,
         * so each fits a different intent field.
         */
        const val SETTINGS = "com.android.settings"
        const val SETTINGS_BATTERY = "android.intent.action.POWER_USAGE_SUMMARY"
        const val SETTINGS_TETHER = "com.android.settings.TetherSettings"
    }
}
