/*
 * Drives a RecyclerView navigation drawer made of a header row, one row per top-level menu, and
 * the sub-menu rows of each expanded menu. The flat dataIndices list maps each adapter position to
 * a menu index, a sub-menu index and a view type. updateDataIndices rebuilds that list from
 * navigationMenus, and it is patched in place when a menu row expands or collapses. setSourceItems
 * must run before rows are bound, because getItem and updateDataIndices dereference
 * navigationMenus with !!. Sub-menu and leaf-menu taps go to onNavigationSectionSelected and
 * header taps to onHeaderSelected, while NavigationManager supplies the current section and the
 * selected type.
 */
package com.cylara.news.navigation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cylara.news.R
import com.cylara.news.model.NavigationMenu
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo

internal class NavigationAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val layoutInflater: LayoutInflater
    private var navigationMenus: ArrayList<NavigationMenu>? = null
    /**
     * One entry per visible row, in display order; after updateDataIndices, index 0 is the header.
     */
    private val dataIndices: MutableList<DataIndex?>
    private val navigationManager: NavigationManager
    private var listener: OnNavigationItemSelectionListener? = null
    /**
     * Unknown view types fall back to the sub-menu layout and holder.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            VIEW_TYPE_HEADER -> {
                val headerView =
                    layoutInflater.inflate(R.layout.navigation_item_header, viewGroup, false)
                viewHolder = HeaderViewHolder(headerView)
            }
            VIEW_TYPE_MENU -> {
                val menuView =
                    layoutInflater.inflate(R.layout.navigation_item_menu, viewGroup, false)
                viewHolder = MenuViewHolder(menuView)
            }
            VIEW_TYPE_SUB_MENU -> {
                val subMenuView =
                    layoutInflater.inflate(R.layout.navigation_item_sub_menu, viewGroup, false)
                viewHolder = SubMenuViewHolder(subMenuView)
            }
            else -> {
                val defaultView =
                    layoutInflater.inflate(R.layout.navigation_item_sub_menu, viewGroup, false)
                viewHolder = SubMenuViewHolder(defaultView)
            }
        }
        return viewHolder
    }

    /**
     * Header rows are never rebound; HeaderViewHolder sets itself up once in its init block.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder) {
            is MenuViewHolder -> {
                viewHolder.setItem(position)
            }
            is SubMenuViewHolder -> {
                viewHolder.setItem(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return dataIndices.size
    }

    /**
     * Resolves a row through dataIndices; header rows return null. Example: DataIndex(2, 1,
     * VIEW_TYPE_SUB_MENU) yields navigationMenus[2].items[1].
     */
    private fun getItem(position: Int): NavigationMenu? {
        val dataIndex = dataIndices[position]
        return when (dataIndex!!.type) {
            VIEW_TYPE_MENU -> navigationMenus!![dataIndex.menuIndex]
            VIEW_TYPE_SUB_MENU -> navigationMenus!![dataIndex.menuIndex].items[dataIndex.subMenuIndex]
            else -> null
        }
    }

    override fun getItemViewType(position: Int): Int {
        return dataIndices[position]!!.type
    }

    /**
     * The position is the id, so a row's id changes when rows above it are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    /**
     * A null list is ignored and keeps the previous menus. Any menu whose appTitle matches the
     * section_news string, ignoring case, starts expanded, so its sub-menus show at once.
     */
    fun setSourceItems(navigationMenus: ArrayList<NavigationMenu>?) {
        if (navigationMenus == null) {
            return
        }
        this.navigationMenus = navigationMenus
        for (menu in navigationMenus) {
            if (context.getString(R.string.section_news)
                    .equals(menu.appTitle, ignoreCase = true)
            ) {
                menu.setExpanded(true)
            }
        }

        updateDataIndices()
        notifyDataSetChanged()
    }

    /**
     * Update NavigationAdapter State
     * Expand Section (if section has sub sections)
     * Update Selected section Indicator
     */
    fun update() {
        // Only expands: an already expanded section stays so, and other sections are untouched.
        // The full refresh still runs when there is no section, so selection state is redrawn.
        val section = navigationManager.getSection()
        if (section != null && section.hasSubNavigationMenus()) {
            section.setExpanded(true)
            updateDataIndices()
        }
        notifyDataSetChanged()
    }

    /**
     * Rebuilds the whole row map: the header, then each menu row followed by its sub-menu rows if
     * expanded. Example: menu A collapsed and menu B expanded with 2 items give header, A, B, B.0,
     * B.1, five rows.
     */
    private fun updateDataIndices() {
        dataIndices.clear()
        dataIndices.add(DataIndex(0, -1, VIEW_TYPE_HEADER))
        for ((menuIndex, menu) in navigationMenus!!.withIndex()) {
            dataIndices.add(DataIndex(menuIndex, -1, VIEW_TYPE_MENU))
            if (menu.isExpanded) {
                for (subMenuIndex in menu.items.indices) {
                    dataIndices.add(DataIndex(menuIndex, subMenuIndex, VIEW_TYPE_SUB_MENU))
                }
            }
        }
    }

    internal fun setOnNavigationItemSelectionListener(listener: OnNavigationItemSelectionListener?) {
        this.listener = listener
    }

    /**
     * onNavigationSectionSelected gets a null subsection when a menu without sub-menus is tapped.
     */
    internal interface OnNavigationItemSelectionListener {
        fun onHeaderSelected(view: View)
        fun onNavigationSectionSelected(section: NavigationMenu, subsection: NavigationMenu?)
    }

    // Maps an adapter position to a menu index, an optional sub-menu index and its view type.
    private inner class DataIndex internal constructor(
        internal var menuIndex: Int,
        internal var subMenuIndex: Int,
        internal var type: Int
    )

    private inner class MenuViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val textView: TextView = itemView.findViewById(R.id.menu_title)
        private val imageView: ImageView = itemView.findViewById(R.id.sub_menu_indicator)
        fun setItem(position: Int) {
            val menuItem = getItem(position)
            val layoutParams =
                itemView.layoutParams as RecyclerView.LayoutParams
            // Only the first menu row, position 1 right after the header, gets a top margin of 9
            // converted by DeviceInfo.getValuesInPixel. Other rows reset to 0 because views are
            // recycled.
            layoutParams.topMargin = if (position == 1) DeviceInfo.getValuesInPixel(9) else 0
            // The home section shows the top_stories label instead of its own title.
            textView.text = if (menuItem!!.appTitle.equals(
                    context.getString(R.string.section_home),
                    ignoreCase = true
                )
            ) context.getString(R.string.top_stories) else menuItem.appTitle
            // Only home, weather forecast and live TV rows can appear selected, and only when
            // their type equals the manager's selectedSectionType.
            textView.isSelected = menuItem.type == ArticleUtils.TYPE_HOME && navigationManager.selectedSectionType == menuItem.type ||
                    menuItem.type == ArticleUtils.TYPE_WEATHER_FORECAST && navigationManager.selectedSectionType == menuItem.type ||
                    menuItem.type == ArticleUtils.TYPE_LIVE_TV && navigationManager.selectedSectionType == menuItem.type
            if (menuItem.hasSubNavigationMenus()) {
                imageView.visibility = View.VISIBLE
                // A zero-duration rotation sets the arrow at once on bind: 180 degrees when
                // expanded, 0 otherwise.
                imageView.animate().rotation(if (menuItem.isExpanded) HALF_DEGREE.toFloat() else ZERO_DEGREE.toFloat()).setDuration(0).start()
            } else {
                imageView.visibility = View.GONE
            }
        }

        /**
         * Menus with sub-menus toggle open or closed in place; others are reported with no
         * subsection. The NO_POSITION check ignores clicks while the row has no adapter position.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            val navigationMenu = getItem(adapterPosition)
            if (navigationMenu != null) {
                if (navigationMenu.hasSubNavigationMenus()) {
                    if (navigationMenu.isExpanded) {
                        collapseMenu(navigationMenu)
                    } else {
                        expandMenu(navigationMenu)
                    }
                } else {
                    listener?.onNavigationSectionSelected(navigationMenu, null)
                }
            }
        }

        /**
         * Inserts one DataIndex per sub-menu right after this menu's row and notifies only that
         * range, so other rows are not rebound. Example: a menu at position 3 with 4 items inserts
         * rows 4 to 7.
         */
        private fun expandMenu(navigationMenu: NavigationMenu) {
            navigationMenu.setExpanded(true)
            val menuIndex = navigationMenus!!.indexOf(navigationMenu)
            val dataIndices: MutableList<DataIndex> =
                ArrayList()
            var subMenuIndex = 0
            while (subMenuIndex < navigationMenu.items.size) {
                dataIndices.add(DataIndex(menuIndex, subMenuIndex, VIEW_TYPE_SUB_MENU))
                subMenuIndex++
            }
            val firstSubMenuPosition = adapterPosition + 1
            this@NavigationAdapter.dataIndices.addAll(firstSubMenuPosition, dataIndices)
            notifyItemRangeInserted(firstSubMenuPosition, navigationMenu.items.size)
            imageView.animate().rotation(HALF_DEGREE.toFloat()).setDuration(450).start()
        }

        /**
         * Removes as many rows after this menu as it has sub-menus, relying on them being the
         * sub-menu rows placed there on expansion. The slice is collected first and then removed
         * by identity, since DataIndex does not override equals. Example: a menu at position 3
         * with 4 items removes rows 4 to 7.
         */
        private fun collapseMenu(navigationMenu: NavigationMenu) {
            navigationMenu.setExpanded(false)
            val firstSubMenuPosition = adapterPosition + 1
            val subMenuEndPosition = firstSubMenuPosition + navigationMenu.items.size
            val dataIndices: MutableList<DataIndex?> =
                ArrayList()
            var i = firstSubMenuPosition
            while (i < subMenuEndPosition) {
                dataIndices.add(this@NavigationAdapter.dataIndices[i])
                i++
            }
            this@NavigationAdapter.dataIndices.removeAll(dataIndices)
            notifyItemRangeRemoved(firstSubMenuPosition, navigationMenu.items.size)
            imageView.animate().rotation(0f).setDuration(450).start()
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    private inner class SubMenuViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val textView: TextView = itemView.findViewById(R.id.text_sub_menu)
        fun setItem(position: Int) {
            textView.text = getItem(position)!!.appTitle
        }

        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            // The parent section comes from this row's menuIndex, and getItem gives the tapped
            // sub-menu. The full refresh is requested before the listener is told.
            val navigationSection = navigationMenus!![dataIndices[adapterPosition]!!.menuIndex]
            val navigationSubSection = getItem(adapterPosition)
            notifyDataSetChanged()
            listener?.onNavigationSectionSelected(navigationSection, navigationSubSection)
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    private inner class HeaderViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val searchText: TextView = itemView.findViewById(R.id.search_text)
        private val settingsText: TextView = itemView.findViewById(R.id.settings_text)

        /**
         * Hides the settings entry when any of navigationManager.alignedTabs has the
         * home_type_settings id. It runs only at creation, so nothing shows the entry again for
         * this holder.
         */
        private fun updateSettingsIcon() {
            for (menu in navigationManager.alignedTabs) {
                if (menu.id == R.id.home_type_settings) {
                    settingsText.visibility = View.GONE
                }
            }
        }

        /**
         * Search and settings share this handler and pass the clicked view, so the listener can
         * tell them apart.
         */
        override fun onClick(v: View) {
            listener?.onHeaderSelected(v)
        }

        init {
            searchText.setOnClickListener(this)
            settingsText.setOnClickListener(this)
            updateSettingsIcon()
        }
    }

    companion object {
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_MENU = 2
        private const val VIEW_TYPE_SUB_MENU = 3
        /**
         * Arrow rotation angles in degrees for expanded and collapsed menus.
         */
        private const val HALF_DEGREE = 180
        private const val ZERO_DEGREE = 0
    }

    /**
     * dataIndices starts empty, so getItemCount is 0 until setSourceItems runs.
     */
    init {
        layoutInflater = LayoutInflater.from(context)
        dataIndices = ArrayList()
        navigationManager = NavigationManager.getInstance()
    }
}
