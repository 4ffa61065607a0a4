/*
 * Draws dividers for the top stories list. The first adapter item gets a module divider above it,
 * and each row gets a divider below it chosen by its view holder type. getItemOffsets reserves
 * space with the same rules that onDraw uses, so each divider is painted into the gap set aside
 * for it.
 */
package com.cylara.news.newnav.section.topstories

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.newnav.section.SectionAdapter
import kotlin.math.roundToInt

class TopStoriesItemDecoration(
    private val moduleDivider: Drawable,
    private val itemDivider: Drawable
) : RecyclerView.ItemDecoration() {

    /**
     * One Rect is reused for every child on every frame, so drawing allocates nothing.
     */
    private val bounds = Rect()

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)
        canvas.save()

        // Dividers run the full width of the parent, inset by each child's start and end padding.
        val right = parent.width

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            parent.getDecoratedBoundsWithMargins(child, bounds)
            // Only adapter position 0 gets the top divider. A child that is being removed reports
            // NO_POSITION, which is -1, so it never matches.
            if (parent.getChildAdapterPosition(child) == 0) {
                val top = bounds.top - child.translationY.roundToInt()
                // Its height equals the top offset that getItemOffsets reserves for position 0.
                val bottom = top + moduleDivider.intrinsicHeight
                moduleDivider.setBounds(
                    0 + child.paddingStart, top,
                    right - child.paddingEnd, bottom
                )
                moduleDivider.draw(canvas)
            }
            getDivider(parent, child)?.let { divider ->
                val bottom = bounds.bottom + child.translationY.roundToInt()
                // Anchored at the decorated bottom and drawn upward into the bottom offset.
                val top = bottom - divider.intrinsicHeight
                divider.setBounds(
                    0 + child.paddingStart, top,
                    right - child.paddingEnd, bottom
                )
                divider.draw(canvas)
            }
        }
        // Matches the save made before the loop.
        canvas.restore()
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Reserves the module divider's height above position 0 only; every other row gets 0.
        val top = if (parent.getChildAdapterPosition(view) == 0) {
            moduleDivider.intrinsicHeight
        } else 0
        val bottom = getDivider(parent, view)?.intrinsicHeight ?: 0
        outRect.set(0, top, 0, bottom)
    }

    /**
     * Secondary article rows get the thin item divider, lead and load-more rows get none, and any
     * other holder gets the module divider.
     */
    private fun getDivider(parent: RecyclerView, view: View): Drawable? {
        val viewHolder = parent.getChildViewHolder(view)
        return when {
            viewHolder is SectionAdapter.SecondaryArticleViewHolder -> itemDivider
            viewHolder is SectionAdapter.LeadArticleViewHolder -> null
            viewHolder is SectionAdapter.LoadMoreViewHolder -> null
            else -> moduleDivider
        }
    }
}
