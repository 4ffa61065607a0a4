package com.cylara.news.tve.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import com.cylara.cpc.auth.CPAuthManager
import com.cylara.cpc.core.model.MVPD
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.conversions.TveFunnelAction
import com.cylara.news.other.CPCHelper
import com.cylara.news.tve.login.help.TveLoginHelpActivity
import com.cylara.news.tve.mvpd.AllProvidersFragment
import com.cylara.news.tve.mvpd.FavoriteProvidersFragment
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.Log

/**
 * The TV-provider sign-in screen. It shows the favourite providers and, on request, the full list;
 * the providers come from CPCHelper.mvpds, filled when the player asked for authentication. The
 * chosen provider is handed to the CPC SDK, which runs the provider's own sign-in. The screen
 * finishes with RESULT_OK only when the SDK reports the user authenticated; otherwise, or backing
 * out, with RESULT_CANCELED.
 */
class TveLoginActivity : NbcActivity(), FavoriteProvidersFragment.OnProviderSelectionListener {

    companion object {
        private val LOG_TAG = TveLoginActivity::class.java.simpleName
        private const val STATE_AUTHENTICATING = "state_authenticating"
        private val allProvidersTag = AllProvidersFragment::class.java.simpleName

        @JvmStatic
        fun getIntent(context: Context): Intent {
            return Intent(context, TveLoginActivity::class.java)
        }
    }

    private val cpcHelper: CPCHelper = CPCHelper.instance
    private var progressView: View? = null

    /**
     * True from the provider choice until the SDK answers; a second choice is ignored meanwhile.
     */
    private var isAuthenticating = false

    /**
     * Set when the screen was left while authenticating, that is for the provider's sign-in page.
     */
    private var isAuthenticationPending = false
    /**
     * Not saved with the instance state; after recreation a failure carries no provider and no
     * fail event is tracked.
     */
    private var selectedProvider: MVPD? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The second argument is passed on to NbcActivity's own setContentView overload.
        setContentView(R.layout.activity_tve_login, 0)
        showHomeButtonWithShadow()
        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(ContextCompat.getDrawable(this@TveLoginActivity, R.drawable.ic_back_arrow_tve))
        }
        toolbar?.apply {
            if (DeviceInfo.isAbove7inchTablet(this@TveLoginActivity)) {
                setBackgroundResource(R.drawable.tve_toolbar_rounded_background)
            } else {
                setBackgroundColor(ContextCompat.getColor(this@TveLoginActivity, R.color.black))
            }
            title = getString(R.string.tve_select_provider)
            titleLeftAlign()
        }
        setTitleTextColor(ContextCompat.getColor(this@TveLoginActivity, R.color.tve_text_color))

        progressView = findViewById(R.id.login_progress)
        findViewById<View>(R.id.sign_in_help)?.setOnClickListener {
            startActivity(TveLoginHelpActivity.getIntent(this))
        }

        // A recreated activity keeps the fragments the manager restored.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, FavoriteProvidersFragment())
                .commit()
        } else {
            // A sign-in that was running when the activity was recreated counts as pending, so
            // onResume asks the SDK to finish it.
            isAuthenticating = savedInstanceState.getBoolean(STATE_AUTHENTICATING)
            isAuthenticationPending = isAuthenticating
        }
        // Brings the progress back for a restored sign-in still in flight.
        showProgress(isAuthenticating)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_AUTHENTICATING, isAuthenticating)
    }

    override fun onPause() {
        super.onPause()
        // Any pause during a sign-in, typically for the provider's page, makes the next resume
        // complete it.
        if (isAuthenticating) {
            isAuthenticationPending = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the provider's sign-in page: the SDK is asked to finish the sign-in
        // and report the outcome through the same callback.
        if (isAuthenticating && isAuthenticationPending) {
            // Cleared before the call so a later resume does not ask the SDK a second time.
            isAuthenticationPending = false
            cpcHelper.completeAuthentication(authenticationCallback)
        }
    }

    override fun onProviderSelected(selectedProvider: MVPD?) {
        if (selectedProvider == null || isAuthenticating) {
            return
        }
        this.selectedProvider = selectedProvider
        // Set before the SDK call: an answer arriving on the main thread runs at once and is
        // dropped unless this is already true.
        isAuthenticating = true
        showProgress(true)
        AnalyticsManager.getInstance().trackMvpdAsAction(
            TveFunnelAction(TveFunnelAction.MVPD_SELECTION, selectedProvider)
        )
        // Same callback as completeAuthentication, so both paths end in onAuthenticationResult.
        cpcHelper.setSelectedAuthenticationProvider(selectedProvider.id, authenticationCallback, null)
    }

    override fun onShowAllProviders() {
        // Repeated taps would otherwise stack copies of the full list on the back stack.
        if (supportFragmentManager.findFragmentByTag(allProvidersTag) != null) {
            return
        }
        // On the back stack, so back returns to the favourite providers.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, AllProvidersFragment.newInstance(), allProvidersTag)
            .addToBackStack(allProvidersTag)
            .commit()
    }

    /**
     * The SDK may answer on any thread; the outcome is handled once, on the main thread.
     */
    private val authenticationCallback = object : CPAuthManager.CheckAuthenticationStatusCallback {
        override fun onAuthenticated(mvpd: MVPD?) {
            // Falls back to the provider the user picked when the SDK returns none.
            runOnUiThread { onAuthenticationResult(mvpd ?: selectedProvider, true, null) }
        }

        override fun onNotAuthenticated(error: String?) {
            runOnUiThread { onAuthenticationResult(selectedProvider, false, error) }
        }
    }

    private fun onAuthenticationResult(mvpd: MVPD?, isAuthenticated: Boolean, error: String?) {
        // A second answer, or one arriving while finishing, is dropped, so only the first outcome
        // counts.
        if (!isAuthenticating || isFinishing) {
            return
        }
        isAuthenticating = false
        isAuthenticationPending = false
        if (isAuthenticated) {
            // The provider is stored on CPCHelper; the caller learns of the sign-in only from
            // RESULT_OK.
            cpcHelper.selectedMvpd = mvpd
            mvpd?.let {
                AnalyticsManager.getInstance().trackMvpdAsAction(
                    TveFunnelAction(TveFunnelAction.AUTHENTICATION_SUCCESS, it)
                )
            }
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            Log.d(LOG_TAG, "Not Authenticated - $error")
            mvpd?.let {
                AnalyticsManager.getInstance().trackMvpdAsAction(
                    TveFunnelAction(TveFunnelAction.AUTHENTICATION_FAIL, it)
                )
            }
            // Still signed out: back to the live TV screen, which shows the log-in prompt again.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    private fun showProgress(show: Boolean) {
        progressView?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
