/*
 * Hosts SettingsFragment in the container view and forwards activity results to it. After the
 * activity is recreated, the existing fragment is found by tag and reused rather than added again.
 */
package com.cylara.news.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity

class SettingsActivity : NbcActivity() {

    companion object {

        const val LOG_TAG = "com.cylara.news.settings.SettingsActivity"
        const val TVE_LOGIN_REQUEST_CODE: Int = 1000
        /**
         * The fragment's simple class name serves as the tag used to find it again after
         * recreation.
         */
        private val fragmentTag: String = SettingsFragment::class.java.simpleName

        fun getIntent(context: Context): Intent {
            return Intent(context, SettingsActivity::class.java)
        }
    }

    private var settingsFragment: SettingsFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings, 0)
        showHomeButtonWithShadow()

        // The fragment manager restores the fragment on recreation, so looking it up first avoids
        // adding a duplicate. commitNow attaches a new fragment before onCreate returns.
        settingsFragment = supportFragmentManager
            .findFragmentByTag(fragmentTag)
            as SettingsFragment?
            ?: SettingsFragment
                .newInstance()
                .also {
                    supportFragmentManager
                        .beginTransaction()
                        .add(R.id.container, it, fragmentTag)
                        .commitNow()
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results, such as those for TVE_LOGIN_REQUEST_CODE, reach the fragment through this call;
        // nothing happens if no fragment is held.
        settingsFragment?.onActivityResult(requestCode, resultCode, data)
    }
}
