/*
 * Shows a weather alert message taken from the ALERT_MESSAGE extra, with two buttons handled in
 * onClick. Cancel only closes the screen. Go to weather opens HomeActivity with alert flags plus
 * all of this activity's extras, then closes. Each path logs an action under "TWC Alert Setting".
 */
package com.cylara.news.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.newnav.home.HomeActivity

class TwcNotificationActivity : NbcActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_twc_notification_dialog, 0)
        val description = findViewById<TextView>(R.id.description)
        val goToWeather = findViewById<TextView>(R.id.go_to_weather_button)
        val cancel = findViewById<TextView>(R.id.cancel_button)
        // With no extras the text is set to null, leaving the description empty.
        description.text = intent?.extras?.getString("ALERT_MESSAGE")
        goToWeather.setOnClickListener(this)
        cancel.setOnClickListener(this)
        AnalyticsManager.getInstance().trackAction("weather alert pop up", "TWC Alert Setting")
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.cancel_button -> {
                AnalyticsManager.getInstance().trackAction("cancel", "TWC Alert Setting")
                finish()
            }
            R.id.go_to_weather_button -> {
                AnalyticsManager.getInstance().trackAction("go to weather", "TWC Alert Setting")
                // Without extras this returns early, so HomeActivity is not started and this
                // screen stays open.
                val extras = intent?.extras ?: return
                val homeIntent = Intent(this, HomeActivity::class.java).apply {
                    putExtra(ALERT, true)
                    putExtra("GO_TO_WEATHER", true)
                    // putExtras runs after the two flags, so a same-named key in the incoming
                    // bundle overrides them.
                    putExtras(extras)
                }
                startActivity(homeIntent)
                finish()
            }
        }
    }

    companion object {
        /**
         * Boolean extra key set to true on the HomeActivity intent; its name is scoped by the full
         * class path.
         */
        const val ALERT = "com.cylara.news.activity.TwcNotificationActivity.alert"
    }
}
