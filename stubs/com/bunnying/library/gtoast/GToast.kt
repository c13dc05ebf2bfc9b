/*
 * Stand-in for GToast of the maker's own library com.bunnying.library, which no registry serves;
 * written from this app's calls: a builder whose shot() shows a real android.widget.Toast.
 */
package com.bunnying.library.gtoast

import android.content.Context
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

object GToast {

    class Builder(private val context: Context?) {
        private var text: CharSequence? = null
        private var gravity: Int? = null

        @JvmOverloads
        fun info(@StringRes res: Int, gravity: Int? = null) = message(res, gravity)

        @JvmOverloads
        fun success(@StringRes res: Int, gravity: Int? = null) = message(res, gravity)

        fun success(text: String?, gravity: Int?) = message(text, gravity)

        /** A plain toast has no icon; the kind of message is in its text. */
        fun normal(text: String?, @DrawableRes icon: Int, gravity: Int?) = message(text, gravity)

        @JvmOverloads
        fun error(@StringRes res: Int, gravity: Int? = null) = message(res, gravity)

        @JvmOverloads
        fun heart(@StringRes res: Int, gravity: Int? = null) = message(res, gravity)

        /** A plain toast has no icon; the kind of message is in its text. */
        fun setIcon(@DrawableRes icon: Int) = this

        fun setIconColor(color: Int) = this

        fun setGravity(gravity: Int) = apply { this.gravity = gravity }

        fun shot() {
            val context = context ?: return
            Toast.makeText(context, text, Toast.LENGTH_SHORT).apply {
                gravity?.let { setGravity(it, 0, 0) }
            }.show()
        }

        private fun message(@StringRes res: Int, gravity: Int?) = message(context?.getString(res), gravity)

        private fun message(text: CharSequence?, gravity: Int?) = apply {
            this.text = text
            if (gravity != null) this.gravity = gravity
        }
    }
}
