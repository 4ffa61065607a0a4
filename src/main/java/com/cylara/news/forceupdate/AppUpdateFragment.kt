package com.cylara.news.forceupdate

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.cylara.news.R
import com.cylara.news.databinding.FragmentAppUpdateBinding
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.viewmodel.AppUpdateViewModel
import kotlin.jvm.JvmStatic

class AppUpdateFragment : NbcFragment(), View.OnClickListener {

    private lateinit var launchHomeListener: OnLaunchHomeListener
    private lateinit var binding: FragmentAppUpdateBinding

    /**
     * Built at construction from the manifest's updateScreen, so the manifest must be loaded
     * before this fragment is created.
     */
    private val updateViewModel =
        AppUpdateViewModel(ManifestUtils.getInstance().manifest.updateScreen)

    companion object {
        @JvmStatic
        fun newInstance(): AppUpdateFragment {
            return AppUpdateFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_app_update,
            container,
            false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.updateNowButton.setOnClickListener(this)
        binding.remainMeLaterButton.setOnClickListener(this)
        binding.viewModel = updateViewModel
        // Runs after the binding exists; only View.GONE changes the layout, any other visibility
        // leaves the skip button as the layout set it.
        showForceUpdate(updateViewModel.skipButtonVisibility)
    }

    /**
     * Must be called before any click; the lateinit listener throws if a button is tapped first.
     */
    fun setOnLaunchHomeListener(onLaunchHomeListener: OnLaunchHomeListener) {
        this.launchHomeListener = onLaunchHomeListener
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.remainMeLaterButton -> launchHomeListener.onLaunchHome()
            R.id.updateNowButton -> {
                val playStoreUrl = updateViewModel.playStoreUrl
                // With no Play Store URL the update button falls back to the same path as the skip
                // button, so the user is never stuck on this screen.
                if (playStoreUrl != null) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)))
                } else {
                    launchHomeListener.onLaunchHome()
                }
            }
        }
    }

    // When the skip button is hidden (forced update), hide it and re-lay out the update button.
    private fun showForceUpdate(visibility: Int) {
        when (visibility) {
            View.GONE -> {
                binding.remainMeLaterButton.visibility = visibility

                val layoutParams = binding.updateNowButton.layoutParams
                // Assumes the button's parent gives it margin layout params; the cast throws
                // otherwise.
                val marginLayout = layoutParams as ViewGroup.MarginLayoutParams

                if (DeviceInfo.isDeviceATablet(context)) {
                    marginLayout.setMargins(
                        0, 0, 0,
                        DeviceInfo.getValuesInPixel(41)
                    )
                } else {
                    // On phones the update button gets equal start and end margins from a
                    // dimension resource; tablets use zero side margins, and both use the same
                    // bottom margin.
                    val centerMargin = context!!
                        .resources
                        .getDimensionPixelSize(R.dimen.update_layout_button_margin)

                    marginLayout.setMargins(
                        centerMargin, 0, centerMargin,
                        DeviceInfo.getValuesInPixel(41)
                    )
                }
            }
        }
    }

    interface OnLaunchHomeListener {
        fun onLaunchHome()
    }
}
