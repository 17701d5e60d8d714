/* Stand-in for BadgeView (q.rorbin.badgeview), which no registry serves: see QBadgeView. */
package q.rorbin.badgeview

import android.view.View

interface Badge {
    fun interface OnDragStateChangedListener {
        fun onDragStateChanged(dragState: Int, badge: Badge, targetView: View)
    }

    fun bindTarget(targetView: View): Badge
    fun setBadgeText(text: String): Badge
    fun setShowShadow(showShadow: Boolean): Badge
    fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean): Badge
    fun setBadgePadding(padding: Float, isDpValue: Boolean): Badge
    fun setOnDragStateChangedListener(listener: OnDragStateChangedListener): Badge
    fun hide(animate: Boolean)
}
