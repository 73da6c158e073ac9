/*
 * Writes each Int value from the animator into the start margin and requests a layout, so the
 * margin changes frame by frame.
 */
package app.presets.list.ui

import android.animation.ValueAnimator
import android.view.View
import android.widget.RelativeLayout

class MarginAnimatorListener(
    private val params: RelativeLayout.LayoutParams,
    private val view: View
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        params.marginStart = animator.animatedValue as Int
        view.requestLayout()
    }
}
