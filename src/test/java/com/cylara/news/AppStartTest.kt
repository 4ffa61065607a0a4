package com.cylara.news

import com.cylara.news.activity.SplashActivity
import com.cylara.news.host.AppDriver
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherStartsTheApplicationAndTheSplash() {
        val driver = AppDriver()
        driver.launch()
        assertTrue(driver.app is NbcNews)
        assertTrue(driver.current is SplashActivity)
        driver.closeAll()
    }
}
