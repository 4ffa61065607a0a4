package com.cylara.news.model.manifest

/**
 * The app-update prompt: shown when enabled and a newer androidLatestVersion exists; a forced
 * update can only be skipped when forcedUpdateSkippable is set.
 */
class UpdateScreen {
    var enabled: Boolean = false
    var forcedUpdate: Boolean = false
    var forcedUpdateSkippable: Boolean = false
    /**
     * A version string, kept as sent; empty when the manifest omits it.
     */
    var androidLatestVersion: String = ""
    var playStoreURL: String? = null
    var image: String? = null
    var titleText: String? = null
    var descriptionText: String? = null
}
