package com.cylara.news

import android.app.Application
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.model.NavigationResponse
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.other.UATagsManager
import com.cylara.news.server.ContentServer
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.google.gson.Gson
import java.io.File

/** A data file of the content server stand-in, parsed into the app's model [type]. */
fun <T> served(name: String, type: Class<T>): T =
    Gson().fromJson(File(ContentServer.dataDir, "$name.json").readText().replace("{base}", ContentServer.base), type)

/** What the splash stores before it opens home: the served manifest and navigation. */
fun storeServedManifestAndNavigation() {
    // The data files hold {base} for the server address, so the stored URLs lead to the running
    // server.
    ManifestUtils.getInstance().storeManifest(served("manifest", Manifest::class.java))
    NavigationManager.getInstance().setNavigationMenus(served("navigation", NavigationResponse::class.java))
}

/** Singletons that keep an earlier test's application are cleared: [app] starts as a new install. */
fun startAsNewInstall(app: Application) {
    for ((cls, field) in listOf(SharedPreferences::class.java to "instance",
            NbcRoomDatabase::class.java to "database", UATagsManager::class.java to "instance")) {
        // The static field is set back to null, so the next use cannot get an instance built on an
        // earlier test's application.
        cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    // This must come after the reset, so that preferences are set up again for [app] once the old
    // instance is gone.
    SharedPreferences.init(app)
}
