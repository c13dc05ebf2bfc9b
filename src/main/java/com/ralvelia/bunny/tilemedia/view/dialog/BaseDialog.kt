/*
 * AlertDialog base that gives every instance the fade window animation and adds a helper for
 * launching activities from the dialog's context.
 */
package com.ralvelia.bunny.tilemedia.view.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AlertDialog

import com.ralvelia.bunny.tilemedia.R

abstract class BaseDialog : AlertDialog {
    companion object {
        val TAG: String = BaseDialog::class.java.simpleName
    }

    /**
     * Both constructors apply the animation, so it holds whichever one a subclass calls.
     */
    constructor(context: Context) : super(context) {
        window?.setWindowAnimations(R.style.AnimationFadeStyle)
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        window?.setWindowAnimations(R.style.AnimationFadeStyle)
    }

    /**
     * A null intent does nothing and launch errors are swallowed; with a non-Activity context the
     * cast throws and is caught, so the activity starts without the fade transition.
     */
    fun startActivity(intent: Intent?) {
        try {
            intent?.let {
                context.startActivity(it)
                try {
                    (context as Activity?)?.overridePendingTransition(android.R.anim.fade_in, R.anim.none)
                } catch (ignore: Exception) {
                }
            }
        } catch (ignore: Exception) {
        }
    }
}
