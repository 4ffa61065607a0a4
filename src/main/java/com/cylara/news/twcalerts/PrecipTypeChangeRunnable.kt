package com.cylara.news.twcalerts

import com.cylara.news.NbcNews
import com.cylara.news.utils.AlertUtils

/**
 * Runs on the main thread after every alert type was unregistered for a precipitation type change
 * (5 and 8): registers again, now with the precipitation type the manifest asks for.
 */
class PrecipTypeChangeRunnable : Runnable {

    override fun run() {
        // Built from the application object, so no activity needs to be alive for this to run.
        AlertUtils(NbcNews.nbcNews).registerTwcAlerts()
    }
}
