/*
 * Draws the given drawable as a divider below each visible RecyclerView child except the last,
 * inset on both sides by the same dimension resource.
 */
package app.dialog

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import com.galrera.motiv.video.R

class RecyclerDivider(
    private val context: Context,
    private val divider: Drawable?) : RecyclerView.ItemDecoration() {
    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val startX = context.resources.getDimensionPixelSize(R.dimen.recycler_divider_width)
        val endX = context.resources.getDimensionPixelSize(R.dimen.recycler_divider_width)
        val right = parent.width - endX
        val childCount = parent.childCount

        // The range ends at childCount - 2 so that no divider follows the last visible child; with
        // zero or one child the range is empty and nothing is drawn.
        for (item in 0..(childCount - 2)) {
            val child = parent.getChildAt(item)
            val params = child.layoutParams as RecyclerView.LayoutParams

            // The divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height.
            val top = child.bottom + params.bottomMargin
            val bottom = top + divider!!.intrinsicHeight

            divider.setBounds(startX, top, right, bottom)
            divider.draw(canvas)
        }
    }
}
