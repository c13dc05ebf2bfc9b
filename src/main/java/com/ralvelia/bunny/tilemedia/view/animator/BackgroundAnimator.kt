package com.ralvelia.bunny.tilemedia.view.animator

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.view.View

import com.daimajia.androidanimations.library.BaseViewAnimator

class BackgroundAnimator(private val color: Int) : BaseViewAnimator() {

    /**
     * The ARGB evaluator is set on any ValueAnimators already present; the one added below uses
     * ofArgb, which already blends colours as ARGB.
     */
    override fun prepare(target: View) {
        animatorAgent?.apply {
            childAnimations.forEach {
                if (it is ValueAnimator) {
                    it.setEvaluator(ArgbEvaluator())
                }
            }
        }
        // The background fades from transparent to the colour and back, so it ends clear whatever it
        // was before.
        animatorAgent?.playTogether(ObjectAnimator.ofArgb(target, "backgroundColor", Color.TRANSPARENT, color, Color.TRANSPARENT))
    }
}
