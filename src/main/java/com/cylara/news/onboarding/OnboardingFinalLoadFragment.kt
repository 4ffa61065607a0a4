package com.cylara.news.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.cylara.news.R

/**
 * Full-screen loading page shown after the last onboarding page, until the navigation menu,
 * weather and alert choices are done and home opens.
 */
class OnboardingFinalLoadFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_onboarding_final_load, container, false)
    }
}
