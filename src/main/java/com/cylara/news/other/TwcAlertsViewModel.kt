package com.cylara.news.other

/**
 * One weather-alert type shown in the alert lists: its title (matched against the alert title
 * strings to find the stored preference) and the line below it.
 */
class TwcAlertsViewModel {
    var title: String? = null
    var subtitle: String? = null
}
