/*
 * Shows TwcAlertsFragment in twc_container, adding it only when none is already registered under
 * its tag. On every pause it calls alertUtils.registerTwcAlerts.
 */
package com.cylara.news.activity

import android.os.Bundle
import com.cylara.news.R
import com.cylara.news.fragment.TwcAlertsFragment

class TwcAlertsActivity: NbcActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_twc_alerts, 0)
        showHomeButtonWithShadow()

        val twcAlertsFragment = supportFragmentManager.findFragmentByTag(fragmentTag) as TwcAlertsFragment?

        if (twcAlertsFragment == null) {
            // commitNow attaches the fragment before onCreate returns; it cannot be combined with
            // a back stack, and none is used here.
            supportFragmentManager
                .beginTransaction()
                .add(R.id.twc_container, TwcAlertsFragment.newInstance(), fragmentTag)
                .commitNow()
        }
    }

    override fun onPause() {
        super.onPause()
        alertUtils.registerTwcAlerts()
    }

    companion object {
        private val fragmentTag: String = TwcAlertsFragment::class.java.simpleName
    }
}
