/*
 * Shows navigation menus as a vertical list that fills this FrameLayout. All menu data, the
 * selection listener and refresh requests pass straight to one NavigationAdapter, which is made at
 * construction and holds all list state.
 */
package com.cylara.news.navigation

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.R
import com.cylara.news.model.NavigationMenu

class NavigationLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val recyclerView: RecyclerView
    /**
     * Made once with the layout's context and attached to the RecyclerView in init, so the
     * adapter's items are always what the list shows.
     */
    private var adapter: NavigationAdapter = NavigationAdapter(context)

    init {
        recyclerView = RecyclerView(context)
        recyclerView.id = R.id.navigation_menu_recycler_view
        recyclerView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        // The RecyclerView is this layout's only child, added once at construction.
        addView(recyclerView)
    }

    /**
     * Hands the menus to the adapter, which decides how the list changes.
     */
    fun setNavigationMenus(menus: ArrayList<NavigationMenu>) {
        adapter.setSourceItems(menus)
    }

    internal fun setOnNavigationItemSelectionListener(listener: NavigationAdapter.OnNavigationItemSelectionListener?) {
        adapter.setOnNavigationItemSelectionListener(listener)
    }

    fun refresh() {
        // Lets the adapter rebuild its rows from the items it already holds, without new menus.
        adapter.update()
    }
}
