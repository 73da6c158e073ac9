/*
 * Sets a view's background colour to each Int value produced by the animator it is registered on.
 */
package app.model

import android.animation.ValueAnimator
import android.view.View

class ColorUpdateListener : ValueAnimator.AnimatorUpdateListener {
    val view: View?
    constructor(view: View?) {
        this.view = view
    }

    override fun onAnimationUpdate(animator: ValueAnimator) {
        view!!.setBackgroundColor(animator.animatedValue as Int)
    }
}
