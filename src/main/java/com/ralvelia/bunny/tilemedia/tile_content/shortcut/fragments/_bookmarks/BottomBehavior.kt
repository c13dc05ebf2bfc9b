package com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._bookmarks

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

import kotlin.math.abs

/**
 * Slides the child down out of view while the nested scroll content moves up, and back as it moves
 * down, keeping translationY in the range 0..height.
 */
class BottomBehavior<V : View> : CoordinatorLayout.Behavior<V> {
	constructor() : super()// 프로그래밍으로 생성
	constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)// AttributeSet이 필요한 경우 Xml로 부터 생성될 때 AttributeSet을 참조

    /**
     * A new [NestedScrollingChild] is starting a nested scroll.
     *
     * @param coordinatorLayout the CoordinatorLayout parent of the view this Behavior is associated with
     * @param child the child view of the CoordinatorLayout this Behavior is associated with
     * @param directTargetChild the child view of the CoordinatorLayout that either is or
     * contains the target of the nested scroll operation
     * @param target the descendant view of the CoordinatorLayout initiating the nested scroll
     * @param axes the axes that this nested scroll applies to. See
     * {@link ViewCompat#SCROLL_AXIS_HORIZONTAL},
     * {@link ViewCompat#SCROLL_AXIS_VERTICAL}
     * @param type the type of input which cause this scroll event
     * @return true if the Behavior wishes to accept this nested scroll
     *
     * @see NestedScrollingParent2.onStartNestedScroll
     */
	override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View, target: View, axes: Int, type: Int): Boolean = axes == ViewCompat.SCROLL_AXIS_VERTICAL // 세로 스크롤일 때만 true반환

    /**
     * Called when a nested scroll in progress is willing to consume a portion of the scroll
     * before the child view consumes it.
     *
     * @param coordinatorLayout the CoordinatorLayout parent of the view this Behavior is associated with
     * @param child the child view of the CoordinatorLayout this Behavior is associated with
     * @param target the descendant view of the CoordinatorLayout performing the nested scroll
     * @param dx the raw horizontal number of pixels that the user attempted to move
     * the view in this event
     * @param dy the raw vertical number of pixels that the user attempted to move the view in
     * this event
     * @param consumed out parameter. consumed[0] should be set to the distance of dx that
     * was consumed, consumed[1] should be set to the amount of dy
     * consumed.
     * @param type the type of input which cause this scroll event
     *
     * @see NestedScrollingParent2.onNestedPreScroll
     */
	override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
		super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)

		// Stops any running snap animation first, otherwise it would keep overwriting translationY
		// while the finger drags.
		child.clearAnimation()
		// Clamps to 0..height: with height 200, translationY 150 and dy 80 gives 200, so the child
		// never leaves its fully hidden or fully shown position.
		setTranslationY(child, 0f.coerceAtLeast(child.height.toFloat().coerceAtMost(child.translationY + dy)))
	}

    /**
     * Called when a nested scroll has ended.
     *
     * @param coordinatorLayout the CoordinatorLayout parent of the view this Behavior is associated with
     * @param child the child view of the CoordinatorLayout this Behavior is associated with
     * @param target the descendant view of the CoordinatorLayout performing the nested scroll
     * @param type the type of input which cause this scroll event
     *
     * @see NestedScrollingParent2.onStopNestedScroll
     */
	override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, type: Int) {
		super.onStopNestedScroll(coordinatorLayout, child, target, type)

		child.clearAnimation()
		child.apply { // 닫힐 떄 Animating
			when {
				// Moved halfway or less: with height 200, a translationY of 100 snaps back to 0.
				translationY > 0F && translationY <= height * 0.5F -> startAnimation(TransAnimation(this, translationY, 0F)) // 50% 이하로 이동하면 위로 원복
				// Beyond halfway but not fully hidden: 150 of 200 snaps on to 200; values of 0 or
				// exactly height need no animation.
				translationY > 0F && translationY < floatHeight -> startAnimation(TransAnimation(this, translationY, floatHeight)) // 50% 넘게 이동하면 아래로 이동
			}
		}
	}

	private val View.floatHeight get() = height.toFloat()

	private fun setTranslationY(view: View?, translationY: Float) {
		view?.translationY = translationY
	}

	private inner class TransAnimation(private val view: View?, private val fromY: Float, private val toY: Float) : Animation() {
		init {
			// Keeps speed constant at a full height per 600 ms: moving 50 of 200 px takes 150 ms.
			duration = view?.let { (600.0f / it.height * abs(toY - fromY)).toLong() } ?: 300L
		}

		override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
			super.applyTransformation(interpolatedTime, t)

			// Sets translationY directly instead of using a transformation matrix, so the view's
			// real position, and later drags, follow the animation.
			setTranslationY(view, fromY + (toY - fromY) * interpolatedTime)
		}
	}
}
