/*
 * Exposes an UpdateScreen's image, title, description and store link for binding, turning null
 * image and texts into empty strings.
 */
package com.cylara.news.viewmodel

import android.view.View
import androidx.lifecycle.ViewModel
import com.cylara.news.model.manifest.UpdateScreen

class AppUpdateViewModel(val updateScreen: UpdateScreen) : ViewModel() {
    val imageUrl: String
        get() = updateScreen.image ?: ""
    val titleText: String
        get() = updateScreen.titleText ?: ""
    val descriptionText: String
        get() = updateScreen.descriptionText ?: ""
    val playStoreUrl: String?
        get() = updateScreen.playStoreURL
    /**
     * The skip button shows unless the update is enabled, forced and not skippable; enabled,
     * forced and not skippable gives GONE.
     */
    val skipButtonVisibility: Int
        get() = if (!updateScreen.enabled ||
            !updateScreen.forcedUpdate ||
            updateScreen.forcedUpdateSkippable
        ) View.VISIBLE else View.GONE
}
