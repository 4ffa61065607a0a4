/*
 * Supplies a module name and in/out values for location opt tracking built on Action.
 */
package com.cylara.news.analytics.actions

class LocationPermissionAction(name: String, module: String) : Action(name, module) {
    companion object {

        const val MODULE_LOCATION_OS_OPT = "location OS opt"

        const val LOCATION_IN = "in"
        const val LOCATION_OUT = "out"
    }
}
