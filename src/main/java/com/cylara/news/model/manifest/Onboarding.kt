package com.cylara.news.model.manifest

/**
 * Texts of the first-run onboarding pages, in page order; a missing text keeps the app's own.
 */
class Onboarding {
    /**
     * Empty when the manifest lists no pages.
     */
    var onboardingPages: ArrayList<OnboardingPage> = ArrayList()

    class OnboardingPage {
        var pageTitle: String? = null
        var pageMessage: String? = null
        var pageFlavorMessage: String? = null
    }
}
