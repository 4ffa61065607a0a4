/*
 * Delivers the boot, package-replaced and location-provider broadcasts and a location fix straight
 * to the app's receivers and services, then checks the jobs, notifications and stored locations
 * they leave. Setup resets static singletons and handled flags, reinitialises preferences and
 * initialises Firebase when no app exists yet. It also turns on Fahrenheit and stores the served
 * manifest. Room reads and writes go through onDb, and driver.settle runs the posted work before
 * each check.
 */
package com.cylara.news.background

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.extensions.startOngoingNotification
import com.cylara.news.host.AppDriver
import com.cylara.news.locationservice.LocationUpdatesBroadcastReceiver
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.ongoingnotification.LocationUpdateForegroundService
import com.cylara.news.ongoingnotification.OngoingNotificationJobService
import com.cylara.news.receiver.AppUpgradeReceiver
import com.cylara.news.receiver.BootUpReceiver
import com.cylara.news.receiver.GpsLocationReceiver
import com.cylara.news.server.ContentServer
import com.cylara.news.settings.AppSettings
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.google.android.gms.location.LocationResult
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Background components as Android delivers them: the boot, upgrade and location-provider
 * broadcasts and the ongoing notification job.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    private lateinit var driver: AppDriver

    /**
     * The file is read again on each access, with {base} replaced by the server's address. It is
     * therefore also the expected value after the stored manifest is cleared.
     */
    private val manifest: Manifest
        get() = Gson().fromJson(File(ContentServer.dataDir, "manifest.json").readText()
            .replace("{base}", ContentServer.base), Manifest::class.java)

    @Before
    fun setUp() {
        ContentServer.start()
        driver = AppDriver()
        // Singletons that keep an earlier test's application or state.
        for ((cls, field) in listOf(SharedPreferences::class.java to "instance", NbcRoomDatabase::class.java to "database",
                BootUpReceiver::class.java to "isIntentHandled", AppUpgradeReceiver::class.java to "intentHandled",
                GpsLocationReceiver::class.java to "isLocationServiceEnabled")) {
            val f = cls.getDeclaredField(field).apply { isAccessible = true }
            // Boolean flags go back to false and object fields to null, because a primitive
            // boolean field can't take null.
            f.set(null, if (f.type == Boolean::class.javaPrimitiveType) false else null)
        }
        SharedPreferences.init(driver.app)
        // What the device's Firebase start-up provider does before the app runs.
        if (FirebaseApp.getApps(driver.app).isEmpty()) {
            FirebaseApp.initializeApp(driver.app, FirebaseOptions.Builder().setApplicationId("1:100:android:1")
                .setGcmSenderId("100").setProjectId("cylara-news").setApiKey("AIza" + "a".repeat(35)).build())
        }
        // Fahrenheit is on, so the temperature in the notification title is in that unit.
        AppSettings(driver.app).isFahrenheitEnabled = true
        ManifestUtils.getInstance().storeManifest(manifest)
    }

    @After
    fun tearDown() {
        driver.closeAll()
        ContentServer.reset()
    }

    /**
     * Runs the block on a new single-thread executor and waits for its result. A failure comes
     * back wrapped in ExecutionException.
     */
    private fun <T> onDb(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable { block() }).get()

    /** What onboarding stores: the unknown current location and the selected market location. */
    private fun storeDefaultLocations() = onDb {
        NbcRoomDatabase.getInstance().locationDao().insert(LocationUtils.getInstance().createDefaultLocations())
    }

    /**
     * Picks the row marked as current location, or null if there is none.
     */
    private fun currentLocation(): TwcLocation? = onDb { NbcRoomDatabase.getInstance().locationDao().getAll() }
        .firstOrNull { it.locationType == TwcLocationType.CURRENT_LOCATION.value }

    private fun jobScheduler() = driver.app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    /** JobParameters have no public constructor; the job only hands them back to jobFinished. */
    private fun jobParameters(): JobParameters {
        // allocateInstance creates the object without running any constructor, so every field
        // keeps its default value.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        return unsafe.javaClass.getMethod("allocateInstance", Class::class.java)
            .invoke(unsafe, JobParameters::class.java) as JobParameters
    }

    @Test
    fun bootCompletedSchedulesTheJobThatPostsTheSelectedLocationsTemperature() {
        AppSettings(driver.app).isOnGoingNotificationEnabled = true
        storeDefaultLocations()

        BootUpReceiver().onReceive(driver.app, Intent(Intent.ACTION_BOOT_COMPLETED))

        // With the ongoing notification on, boot leaves job 12 pending and periodic, run by
        // OngoingNotificationJobService.
        val job = jobScheduler().getPendingJob(12)
        assertNotNull(job)
        assertEquals(OngoingNotificationJobService::class.java.name, job!!.service.className)
        assertTrue(job.isPeriodic)

        val service = Robolectric.buildService(OngoingNotificationJobService::class.java).create().get()
        // Returning true from onStartJob means the work goes on after the call returns. settle
        // runs that work, which posts notification 328 and finishes the job.
        assertTrue(service.onStartJob(jobParameters()))
        driver.settle()

        val notifications = shadowOf(driver.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val posted = notifications.getNotification(328)
        assertNotNull(posted)
        // The title is the selected location's temperature, a degree sign and its city. The text
        // is the weather condition.
        assertEquals("34\u00B0 Chicago", shadowOf(posted).contentTitle.toString())
        assertEquals("Partly Cloudy", shadowOf(posted).contentText.toString())
        assertTrue(shadowOf(service).isJobFinished)
    }

    @Test
    fun bootCompletedWithTheOngoingNotificationOffSchedulesNothing() {
        AppSettings(driver.app).isOnGoingNotificationEnabled = false

        BootUpReceiver().onReceive(driver.app, Intent(Intent.ACTION_BOOT_COMPLETED))

        // With the setting off, the boot broadcast leaves no job under that id.
        assertNull(jobScheduler().getPendingJob(12))
    }

    @Test
    fun refreshIntervalBelowThirtyMinutesIsRaisedToThirty() {
        val settings = AppSettings(driver.app)
        settings.isOnGoingNotificationEnabled = true

        settings.onGoingNotificationRefreshInterval = 10
        driver.app.startOngoingNotification()
        // 10 minutes is raised to the 30-minute floor, 30 × 60 × 1000 = 1,800,000 ms. 45 stays as
        // set, 2,700,000 ms.
        assertEquals(30 * 60 * 1000L, jobScheduler().getPendingJob(12)!!.intervalMillis)

        settings.onGoingNotificationRefreshInterval = 45
        driver.app.startOngoingNotification()
        assertEquals(45 * 60 * 1000L, jobScheduler().getPendingJob(12)!!.intervalMillis)
        // Scheduling again under the same id replaces the job rather than adding a second one.
        assertEquals(1, jobScheduler().allPendingJobs.size)
    }

    @Test
    fun packageReplacedReadsTheManifestAgainFromTheServer() {
        // The manifest is cleared, so a value found after the broadcast can only come from the
        // receiver's fetch.
        ManifestUtils.getInstance().clearManifest()

        AppUpgradeReceiver().onReceive(driver.app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        driver.settle()

        assertEquals(manifest.weather?.cityUrl, ManifestUtils.getInstance().manifest?.weather?.cityUrl)
    }

    @Test
    fun providersChangedWithLocationOffRemovesTheStoredCurrentLocation() {
        storeDefaultLocations()
        // Inserted with coordinates, so the stored current location is valid before the providers
        // are turned off.
        val fixed = LocationUtils.getInstance().createUnknownCurrentLocation().apply { latitude = "41.88"; longitude = "-87.63" }
        onDb { NbcRoomDatabase.getInstance().locationDao().insert(fixed) }
        assertTrue(currentLocation()!!.isValidLocation)
        val locationManager = shadowOf(driver.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Both GPS and network are off, so location reads as disabled when the broadcast arrives.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)

        GpsLocationReceiver().onReceive(driver.app, Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        driver.settle()

        // The row stays as an empty placeholder without coordinates.
        assertFalse(currentLocation()!!.isValidLocation)
    }

    @Test
    fun locationFixStoresTheCurrentLocationWithItsWeatherAndBroadcastsIt() {
        storeDefaultLocations()
        var broadcast: TwcLocation? = null
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(object : BroadcastReceiver() {
            // Captures the location the app broadcasts locally after it stores the fix.
            override fun onReceive(context: Context, intent: Intent) { broadcast = intent.getParcelableExtra("location") }
        }, IntentFilter("com.cylara.news.LocationUpdateUtils_CURRENT_LOCATION_UPDATE"))
        val fix = Location("fused").apply { latitude = 41.88; longitude = -87.63 }

        // The fused provider's pending intent, with the fix, reaches the receiver, which starts the service.
        LocationUpdatesBroadcastReceiver().onReceive(driver.app, Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES)
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(fix))))
        // The receiver only starts the service. nextStartedService takes that intent, so the
        // service can be built and run with the fix.
        val started = shadowOf(driver.app).nextStartedService
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(LocationUpdateForegroundService::class.java, started).create().startCommand(0, 1)
        driver.settle()

        val stored = currentLocation()!!
        assertEquals("41.88", stored.latitude)
        // The city comes from the weather lookup for the fix, so both the stored row and the
        // broadcast name Chicago.
        assertEquals("Chicago", stored.city?.name)
        assertEquals("Chicago", broadcast?.city?.name)
    }
}
