/*
 * Lets location rows in a RecyclerView be swiped left, with no dragging, and hands each finished
 * swipe to a RecyclerItemTouchHelperListener along with the row's adapter position. Only
 * LocationViewHolder rows whose isNotMarketLocation returns true react. For them, the draw, select
 * and clear callbacks move just the binding's foreground view through ItemTouchHelper's default UI
 * util, leaving the rest of the row in place beneath it. Other rows are neither drawn moving nor
 * reported.
 */
package com.cylara.news.weather

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.viewholder.LocationViewHolder

/**
 * Drag flags are 0 and the swipe flag is LEFT, so rows can only be swiped toward the left.
 */
class LocationItemTouchCallback(val listener: RecyclerItemTouchHelperListener) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Moves are never accepted; no drag direction is enabled anyway.
        return false
    }

    /**
     * Swipes on market-location rows or on other holder types reach no listener.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        if (viewHolder is LocationViewHolder) {
            if (viewHolder.isNotMarketLocation()) {
                listener.onSwiped(viewHolder, direction, viewHolder.adapterPosition)
            }
        }
    }

    /**
     * Same filter as onChildDraw; the overlay pass also moves only the foreground view.
     */
    override fun onChildDrawOver(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        if (viewHolder is LocationViewHolder) {
            if (viewHolder.isNotMarketLocation()) {
                val foregroundView = viewHolder.binding.foregroundView.root
                getDefaultUIUtil().onDrawOver(
                    c,
                    recyclerView,
                    foregroundView,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
                )
            }
        }
    }

    /**
     * Resets the foreground view once the gesture ends, so the row is drawn unshifted again.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is LocationViewHolder) {
            if (viewHolder.isNotMarketLocation()) {
                val foregroundView = viewHolder.binding.foregroundView.root
                getDefaultUIUtil().clearView(foregroundView)
            }
        }
    }

    /**
     * Super is not called, so only the foreground view follows dX, and rows that fail the checks
     * are not drawn moving.
     */
    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        if (viewHolder is LocationViewHolder) {
            if (viewHolder.isNotMarketLocation()) {
                val foregroundView = viewHolder.binding.foregroundView.root
                getDefaultUIUtil().onDraw(
                    c,
                    recyclerView,
                    foregroundView,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
                )
            }
        }
    }

    /**
     * viewHolder is null when the selection ends; the type check then skips it.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (viewHolder is LocationViewHolder) {
            if (viewHolder.isNotMarketLocation()) {
                val foregroundView = viewHolder.binding.foregroundView.root
                getDefaultUIUtil().onSelected(
                    foregroundView
                )
            }
        }
    }

    interface RecyclerItemTouchHelperListener {
        fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int)
    }
}
