/*
 * Stand-in for BadgeView (q.rorbin.badgeview), which no registry serves: a red badge drawn over the
 * top-right corner of its target. bindTarget puts the target and the badge in a frame in the
 * target's place; setting a text shows the badge (an empty text is a dot), hide hides it.
 */
package q.rorbin.badgeview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class QBadgeView(context: Context?) : View(context), Badge {
    private var text = ""
    private var offsetX = 0f
    private var offsetY = 0f
    private var padding = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    init {
        visibility = GONE
    }

    override fun bindTarget(targetView: View): Badge {
        val parent = targetView.parent as ViewGroup
        val index = parent.indexOfChild(targetView)
        val params = targetView.layoutParams
        parent.removeView(targetView)
        val frame = FrameLayout(context)
        frame.addView(targetView, FrameLayout.LayoutParams(params.width, params.height))
        frame.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        parent.addView(frame, index, params)
        return this
    }

    override fun setBadgeText(text: String): Badge {
        this.text = text
        visibility = VISIBLE
        invalidate()
        return this
    }

    /**
     * The flag is ignored and no shadow is ever drawn, unlike BadgeView, which can draw one.
     */
    override fun setShowShadow(showShadow: Boolean) = this

    override fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean): Badge {
        this.offsetX = px(offsetX, isDpValue)
        this.offsetY = px(offsetY, isDpValue)
        return this
    }

    override fun setBadgePadding(padding: Float, isDpValue: Boolean): Badge {
        this.padding = px(padding, isDpValue)
        return this
    }

    // The badge is not draggable, so its drag state never changes.
    override fun setOnDragStateChangedListener(listener: Badge.OnDragStateChangedListener) = this

    override fun hide(animate: Boolean) {
        visibility = GONE
    }

    override fun onDraw(canvas: Canvas) {
        paint.textSize = resources.displayMetrics.density * 10
        val radius = padding + if (text.isEmpty()) 0f else paint.textSize * 0.7f
        val x = width - offsetX - radius
        val y = offsetY + radius
        paint.color = Color.RED
        canvas.drawCircle(x, y, radius, paint)
        paint.color = Color.WHITE
        canvas.drawText(text, x, y + paint.textSize / 3, paint)
    }

    private fun px(value: Float, isDpValue: Boolean) = if (isDpValue) value * resources.displayMetrics.density else value
}
