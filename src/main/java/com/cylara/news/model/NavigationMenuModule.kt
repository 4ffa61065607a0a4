package com.cylara.news.model

/**
 * A section page as the server sends it: its modules in display order.
 */
class NavigationMenuModule {
    /**
     * Empty when the server omits the list.
     */
    var modules: ArrayList<ItemModule> = ArrayList()
}
