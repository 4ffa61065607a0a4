/*
 * Shows the onboarding page that asks for location access for weather. Its headline, message and
 * flavor text come from the manifest's second onboarding page, with string resources filling in
 * whatever is missing. The flavor line is visible only while coarse location permission is
 * missing. Tapping the onboarding button only flags the shared view model to show the permission
 * prompt, and the view model's GIF signal reaches this page through the observer handed to the
 * base class.
 */
package com.cylara.news.onboarding

import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction

class OnboardingWeatherFragment : OnboardingFragment(), View.OnClickListener {


    companion object {
        @JvmStatic
        fun newInstance() =
                OnboardingWeatherFragment()
                        .apply {
                            arguments = Bundle().apply { }
                        }

        const val MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 8329

    }

    /**
     * Ensures the overlay analytics event is sent once per fragment instance, however often
     * visibility toggles.
     */
    private var isOverlayCallSent = false

    private val onboardingPage by lazy {
        // Index 1 is this page's slot in the manifest; a missing manifest or page list yields null
        // and the resource defaults.
        onboardingViewModel.manifest?.onboarding?.onboardingPages?.get(1)
    }

    /**
     * Lazy, so the check runs once; a grant made later does not change it. Without a context it
     * reports true, which hides the flavor text.
     */
    private val hasLocationPermission: Boolean by lazy {
        val ctx = context ?: return@lazy true
        ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Only the value 1 starts the GIF; other values are ignored.
     */
    private val startGifObserver = Observer<Int> { num ->
        if (num == 1) {
            setGifControllerListener();
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)


        messageFlavorTextView.text = getString(R.string.onboarding_weather_flavor)
        messageFlavorTextView.visibility = if (!hasLocationPermission) View.VISIBLE else View.GONE

    }

    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        if (!isOverlayCallSent && visible) {
            AnalyticsManager.getInstance().trackOverlayAsAction(OverlayAction("Onboarding Weather Location Setting"))
            isOverlayCallSent = true
        }

    }

    override val imagePlaceHolderResId: Int? get() {
        return R.drawable.onboardingweather;
    }

    override val gifRes get() = R.raw.onboarding_weather

    override val gifStartObserver: Observer<Int> get() {
        return startGifObserver
    }

    override val headlineText: String get() {
        return onboardingPage?.pageTitle ?: getString(R.string.onboarding_weather_title)
    }

    override val messageText: SpannableString get() {
        val brandName = getString(R.string.weather_brand_name);
        // An empty manifest message falls back to the resource; a non-empty one gets the brand
        // name through its format placeholder.
        val message = onboardingPage?.pageMessage?.let {
            if (it.isNotEmpty()) String.format(it, brandName) else null
        } ?: getString(R.string.onboarding_weather_message, brandName)
        val formattedText = SpannableString(message)
        // Only the first occurrence of the brand name is styled.
        val brandLocation = formattedText.indexOf(brandName);
        // The manifest message may not contain the brand name
        if (brandLocation >= 0) {
            // Bold and italic spans over the same range render the brand name in bold italic.
            formattedText.setSpan(StyleSpan(Typeface.BOLD), brandLocation, brandLocation + brandName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            formattedText.setSpan(StyleSpan(Typeface.ITALIC), brandLocation, brandLocation + brandName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return formattedText

    }

    override val messageFlavorText: String get() {
        return onboardingPage?.pageFlavorMessage ?: getString(R.string.onboarding_weather_flavor)
    }


    override fun onClick(v: View?) {
        // Other views routed to this listener do nothing.
        if (v?.id == R.id.onboardingButton) {
            //ask for permission
            onboardingViewModel.shouldShowPermissionRequest.value = true
        }
    }

}
