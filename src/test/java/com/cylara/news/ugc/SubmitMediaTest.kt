/*
 * Fills and sends the media submission form, then checks what reaches the content server. setUp
 * stores the served manifest and clears Global's categories so the form has none left from an
 * earlier test. fillForm picks a photo by answering the screen's document-picker request with a
 * file URI, fills the text fields and toggles the terms switch. Sending posts a multipart body,
 * and parts() splits it by part name so fields and file bytes can be compared. The upload finishes
 * in the background, so awaitDialog settles the driver until a result dialog shows.
 */
package com.cylara.news.ugc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.cylara.news.R
import com.cylara.news.activity.SubmitMediaActivity
import com.cylara.news.api.ApiClient
import com.cylara.news.host.AppDriver
import com.cylara.news.other.Global
import com.cylara.news.server.ContentServer
import com.cylara.news.utils.ManifestUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SubmitMediaTest {
    private lateinit var driver: AppDriver

    /** A 1x1 PNG, the picked photo. */
    private val photo = Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0)

    @Before
    fun setUp() {
        ContentServer.start()
        driver = AppDriver()
        ManifestUtils.getInstance().storeManifest(ApiClient.nbcApiService.getManifest().execute().body())
        Global.getInstance().categories = null
        driver.launch(SubmitMediaActivity.getIntent(driver.app))
    }

    @After
    fun tearDown() {
        driver.closeAll()
        ContentServer.reset()
    }

    @Test
    fun formListsTheServersCategories() {
        val adapter = (driver.find("#category_spinner") as Spinner).adapter
        val names = (0 until adapter.count).map { adapter.getItem(it).toString() }
        // "None" comes first, followed by the server's categories in order.
        assertEquals(listOf("None", "Weather", "Traffic", "Community"), names)
    }

    @Test
    fun filledFormWithPickedPhotoUploadsIt() {
        fillForm(email = "viewer@example.com")
        driver.tap("#submit_button")
        awaitDialog()

        // single() fails unless the submit made exactly one post.
        val post = ContentServer.posts.single()
        assertEquals("/ugc/upload", post.path)
        val parts = parts(post)
        assertEquals("Lake storm", String(parts.getValue("title")))
        assertEquals("viewer@example.com", String(parts.getValue("email")))
        assertEquals("photo.png", String(parts.getValue("filename")))
        // The file part is named after the picked file and must carry its bytes unchanged.
        assertArrayEquals(photo, parts.getValue("photo.png"))
        assertTrue(driver.screen().contains(driver.app.getString(R.string.submit_photo_or_video_alert_success_text)))
    }

    @Test
    fun malformedEmailAsksForAValidOneAndSendsNothing() {
        fillForm(email = "viewer-at-example")
        driver.tap("#submit_button")

        assertTrue(driver.screen().contains(driver.app.getString(R.string.submit_media_valid_email_error_tag)))
        // The invalid email is caught before sending, so no post reaches the server.
        assertTrue(ContentServer.posts.isEmpty())
    }

    @Test
    fun emptyFormMarksEveryRequiredField() {
        driver.tap("#submit_button")

        val error = ContextCompat.getColor(driver.app, R.color.edit_error)
        for (id in listOf("#title_edit_text", "#email_edit_text", "#name_edit_text")) {
            // Each required field's hint turns the error colour. Description and telephone are not
            // in this list.
            assertEquals(id, error, (driver.find(id) as EditText).currentHintTextColor)
        }
        val chooseFile = driver.current!!.findViewById<android.widget.TextView>(R.id.choose_file)
        assertEquals(error, chooseFile.currentTextColor)
        assertTrue(driver.screen().contains(driver.app.getString(R.string.submit_media_error_notification_message)))
        assertTrue(ContentServer.posts.isEmpty())
    }

    @Test
    fun uploadAnsweredWithAnErrorShowsTheFailure() {
        ContentServer.answer("ugc/upload", 500)
        fillForm(email = "viewer@example.com")
        driver.tap("#submit_button")
        awaitDialog()

        assertTrue(driver.screen().contains(driver.app.getString(R.string.submit_photo_or_video_alert_failure_text)))
        // The form is back and can be sent again.
        assertTrue(driver.find("#submit_button")!!.isEnabled)
    }

    /** Picks the photo as the document picker would answer, then fills the fields and the terms switch. */
    private fun fillForm(email: String) {
        driver.tap("#choose_file")
        val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Position 0 of the source chooser is expected to launch the document picker checked
        // below.
        options.performItemClick(null, 0, 0)
        driver.settle()

        val activity: Activity = driver.current!!
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        // Written into the app's external pictures directory. mkdirs() creates the directory when
        // it does not exist yet.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.png")
        file.parentFile!!.mkdirs()
        file.writeBytes(photo)
        // Delivers RESULT_OK with the file's URI to the exact request the screen started, as the
        // picker would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        driver.settle()

        mapOf("#title_edit_text" to "Lake storm", "#desc_edit_text" to "Waves over the lakefront path",
            "#email_edit_text" to email, "#name_edit_text" to "Sam Viewer", "#telephone_edit_text" to "312-555-0199")
            .forEach { (id, text) -> (driver.find(id) as EditText).setText(text) }
        driver.tap("#terms_of_service_switch")
    }

    /** The upload runs in the background; waits for its result dialog. */
    private fun awaitDialog() {
        // Up to 40 settle rounds. If no dialog shows by then, it returns quietly and the caller's
        // assertions fail instead.
        repeat(40) {
            if (ShadowDialog.getLatestDialog()?.isShowing == true) return
            driver.settle()
        }
    }

    /** The multipart body's parts by name. */
    private fun parts(post: ContentServer.Post): Map<String, ByteArray> {
        // Parts are separated by the header's boundary value with "--" in front of it.
        val boundary = "--" + post.contentType.substringAfter("boundary=")
        // ISO-8859-1 maps each byte to one char and back, so binary file content survives the
        // string split. For "--b\r\nA\r\n--b\r\nB\r\n--b--", splitting gives an empty preamble, A,
        // B and the closing "--". drop(1) and dropLast(1) then leave A and B.
        return String(post.body, Charsets.ISO_8859_1).split(boundary).drop(1).dropLast(1).associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            // The key is the name="..." value in the part's headers. The value is everything after
            // the first blank line, minus the CRLF that comes before the next boundary.
            head.substringAfter("name=\"").substringBefore('"') to
                part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }
}
