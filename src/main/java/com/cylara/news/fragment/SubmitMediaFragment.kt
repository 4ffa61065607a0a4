/*
 * Shows a form for submitting a photo or video with a title, contact details and tags, and uploads
 * it as a multipart request. The user picks media through a choice dialog whose answer arrives in
 * onResult, which opens either a document picker or a camera app. onActivityResult then fills the
 * media file, path and URI fields and shows a thumbnail. On submit, validateInput marks missing
 * fields, submitValues gathers the form into a map, and UploadTask posts it off the main thread.
 * Meanwhile isUploading, the view flipper and the enabled state of the inputs follow the upload,
 * and onResult either keeps the form after a validation error or clears it after a successful
 * upload.
 */
package com.cylara.news.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentTransaction

import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.api.ApiClient
import com.cylara.news.databinding.SubmitMediaFragmentLayoutBinding
import com.cylara.news.model.Category
import com.cylara.news.other.Launcher
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.other.UrlHelper
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.FileUtils
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.MultipartUtility
import com.cylara.news.utils.PermissionUtils

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives its own button clicks and the answers from every dialog it opens through showDialog, so
 * one onResult handles both media choice and alert dismissal.
 */
class SubmitMediaFragment : NbcFragment(), View.OnClickListener, NbcDialogFragment.OnDialogResultListener {
    /**
     * True from UploadTask.onPreExecute until onPostExecute. onBackPressed reports it, and
     * onViewCreated uses it to restore the uploading look when the view is rebuilt.
     */
    private var isUploading: Boolean = false
    /**
     * The file sent by submitValues. It is set only by onActivityResult. It is used with !! on the
     * assumption that validateInput has already found a file name shown.
     */
    private var mediaFile: File? = null
    /**
     * Absolute path of the chosen or captured media. createMediaFile sets it for camera captures
     * and onActivityResult sets it for picked documents. The video thumbnail is read from this
     * path.
     */
    private var currentMediaPath: String? = null
    /**
     * Content URI of the current media. It is reset to null at the start of every
     * onActivityResult, so a cancelled pick leaves the thumbnail and file name untouched.
     */
    private var selectedImageUri: Uri? = null
    /**
     * FileProvider URI handed to the camera app as EXTRA_OUTPUT. When the capture succeeds it
     * becomes selectedImageUri.
     */
    private var outputFileUri: Uri? = null
    /**
     * Written only by validateInput when the email field is non-empty. onClick checks it
     * separately from the general result so a malformed address can get its own message.
     */
    private var isEmailValid: Boolean = false
    private lateinit var binding: SubmitMediaFragmentLayoutBinding

    companion object {
        private const val CONNECTION = "Connection"
        private const val SELECT_TYPE_VIDEO = "video/*"
        private const val SELECT_TYPE_IMAGE = "image/*"
        /**
         * Request codes that onActivityResult uses to tell a document pick from a camera capture;
         * any other code goes to the superclass.
         */
        private const val GALLERY_REQUEST = 1
        private const val CAMERA_REQUEST = 0
        /**
         * Form field names for the multipart upload. submitValues puts each form value under one
         * of these keys.
         */
        private const val KEY_TITLE = "title"
        private const val KEY_DESCRIPTION = "description"
        private const val KEY_TAGS = "tags"
        private const val KEY_EMAIL = "email"
        private const val KEY_CREDIT = "credit"
        private const val KEY_PHONE = "phone"
        private const val KEY_FILENAME = "filename"
        private const val KEY_VENDOR_ID = "vendorId"
        private const val KEY_PARTITION_ID = "partitionId"
        private const val KEY_FILE = "datafile"
        private const val VENDOR_ID = "VENDOR_ID_PLACEHOLDER"
        private const val KEY_CHANNEL_ID = "channelId"
        /**
         * Capture types are compared without regard to case. Anything other than the image type is
         * treated as video.
         */
        private const val CAPTURE_TYPE_VIDEO = "video"
        private const val CAPTURE_TYPE_IMAGE = "image"

        //Returns a new instance of SubmitMediaFragment
        fun newInstance(): SubmitMediaFragment {
            return SubmitMediaFragment()
        }
    }

    /**
     * Hides the soft keyboard on entry and lets the window resize when the keyboard does appear.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.submit_media_fragment_layout, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without LinkMovementMethod the ClickableSpans added by setTermsPrivacyTextClickableSpan
        // would be drawn but would not receive taps.
        binding.termsOfServiceText.movementMethod = LinkMovementMethod.getInstance()
        setTermsPrivacyTextClickableSpan()

        // Categories are cached in global after the first successful fetch, so later views fill
        // the spinner without another network call.
        if (global.categories == null) {
            getCategoryItemsFromServer()
        } else {
            setCategoryItems()
        }

        // validateInput swaps this layout's background for an error drawable when the switch is
        // off. Checking the switch puts the normal color back right away, while unchecking it
        // changes nothing.
        binding.termsOfServiceSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.termsOfServiceLayout?.setBackgroundColor(getColor(R.color.submit_media_terms_view_bg_color))
            }
        }

        binding.titleEditText.requestFocus()
        binding.chooseFile.setOnClickListener(this)
        binding.submitButton.setOnClickListener(this)
        binding.removeMedia.setOnClickListener(this)

        // Restore the uploading state when the view is recreated during an upload
        if (isUploading && selectedImageUri != null) {
            binding.thumbnail.setImageDrawable(BitmapDrawable(resources,
                    FileUtils.getBitmapThumbnail(activity as Activity, selectedImageUri!!)))
            binding.viewFlipper.showNext()
            binding.mediaDetails.visibility = View.VISIBLE
            binding.chooseFile.visibility = View.GONE
            setViewsEnabled(false)
            activity?.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        }

        // The submit-form screen is tracked only when the fragment is attached and marked visible.
        // setUserVisibleHint covers the case where visibility changes later.
        if (isAdded && userVisibleHint) {
            AnalyticsManager.instance.trackOverlayAsAction(
                    OverlayAction("UGC: Submit Form"))
        }
    }

    /**
     * Fetches the categories from the manifest's template URL. The callback runs on the main
     * thread and may arrive after the fragment is detached, which is why activity and isAdded are
     * checked before getString is used.
     */
    private fun getCategoryItemsFromServer() {
        ApiClient.nbcApiService.getCategories(ManifestUtils.getInstance().manifest.appUrls.ugcTemplets)
                .enqueue(object : Callback<ArrayList<Category>> {
                    override fun onResponse(call: Call<ArrayList<Category>>, response: Response<ArrayList<Category>>) {
                        val categories = response.body()
                        if (response.isSuccessful && categories != null) {
                            if (activity != null && isAdded) {
                                global.categories = categories
                                // Add NONE as first element
                                val noneCategory = Category()
                                noneCategory.name = getString(R.string.submit_media_none)
                                global.categories?.add(0, noneCategory)

                                // The spinner is filled whenever the view exists, even while the fragment is not visible
                                if (view != null) {
                                    setCategoryItems()
                                }
                            }
                        } else {
                            // Both an unsuccessful status and an empty body are logged with the
                            // request URL. The spinner is left unfilled in that case.
                            NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                        }
                    }

                    override fun onFailure(call: Call<ArrayList<Category>>, t: Throwable) {
                        NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                    }
                })
    }

    private fun setCategoryItems() {
        val spinner = binding.categorySpinner
        // Requires global.categories to be set and the fragment to be attached, because
        // nbcActivity is used with !!.
        spinner.adapter = ArrayAdapter<Category>(nbcActivity!!, R.layout.submit_media_spinner_list_item, global.categories)
        spinner.setSelection(0)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, pos: Int, l: Long) {
                // Works on the view the spinner currently shows rather than the callback's view,
                // so the padding and placeholder text apply to the closed spinner.
                val selectedItem = spinner.selectedView as TextView?
                if (selectedItem != null) {
                    selectedItem.setPaddingRelative(0, 0, 0, DeviceInfo.getValuesInPixel(10))
                    // Position 0 is the "none" entry. The closed spinner shows the generic
                    // category label in hint color, and the tags are cleared.
                    if (pos == 0) {
                        selectedItem.text = getString(R.string.category)
                        selectedItem.setTextColor(getColor(R.color.submit_photos_videos_edit_text_holder_color))
                        binding.tagsEditText.setText(null)
                    } else {
                        // Pre-fills tags with the category's keywords, trimmed of leading and
                        // trailing characters up to and including space. For example, " storm,
                        // rain " becomes "storm, rain". If the category has no keywords,
                        // setText(null) empties the field.
                        val keywords = global.categories?.get(pos)?.keywords?.trim { it <= ' ' }
                        binding.tagsEditText.setText(keywords)
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isAdded && userVisibleHint) {
            AnalyticsManager.instance.trackOverlayAsAction(
                    OverlayAction("UGC: Submit Form"))
        } else {
            // When the fragment stops being visible, the soft keyboard is hidden from whichever
            // view in the activity holds focus.
            val activity = activity
            val viewFocus = activity?.currentFocus
            if (viewFocus != null) {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Reading external storage must be granted before the media choice dialog opens. The
            // dialog's answer then comes back as a TYPE_GALLERY_DIALOG result in onResult.
            R.id.choose_file -> requestRuntimePermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    14, object : PermissionUtils.PermissionListener {
                override fun onPermissionGranted(permission: String) {
                    showDialog(null, NbcDialogFragment.TYPE_GALLERY_DIALOG)
                }

                override fun onPermissionDenied(permission: String, isDeniedPermanently: Boolean) {
                    // A permanent denial shows an explanatory dialog with a listener that does
                    // nothing. A denial that is not permanent is silently ignored.
                    if (isDeniedPermanently) {
                        PermissionUtils.showPermissionDeniedDialog(activity,
                                permission, childFragmentManager,
                                object : NbcDialogFragment.OnDialogResultListener {
                                    override fun onResult(callerId: Int, response: Boolean, argument: Any?) {
                                    }
                                })
                    }
                }

                override fun onPermissionDenied(permissions: Array<String>, isDeniedPermanently: Boolean) {
                    // required method not being used...
                }
            })
            R.id.remove_media -> {
                // Clears only what is shown. Because validateInput checks the file name text, an
                // empty name makes submit fail until new media is chosen.
                binding.mediaDetails.visibility = View.GONE
                binding.thumbnail.setImageDrawable(null)
                binding.chooseFile.visibility = View.VISIBLE
                binding.fileName.text = ""
            }
            R.id.submit_button -> {
                val isAllValid = validateInput()
                // validateInput can return true while the email is malformed, because a bad format
                // only clears isEmailValid. Both flags must hold before anything is sent.
                if (isAllValid && isEmailValid) {
                    // The flipper moves forward before the upload starts. onPostExecute moves it
                    // back after a failed upload, and onResult after a success.
                    binding.viewFlipper.showNext()
                    submitValues()
                } else {
                    // The email message is chosen only when every other check passed. onResult
                    // compares against these two exact strings to tell a validation alert from the
                    // upload result.
                    if (isAllValid) {
                        showDialog(getString(R.string.submit_media_valid_email_error_tag), NbcDialogFragment.TYPE_ALERT_WITH_POSITIVE_BUTTON)
                    } else {
                        showDialog(getString(R.string.submit_media_error_notification_message), NbcDialogFragment.TYPE_ALERT_WITH_POSITIVE_BUTTON)
                    }
                    AnalyticsManager.instance.trackOverlayAsAction(
                            OverlayAction("UGC: Submit Error"))
                }
            }
        }

    }

    /**
     * All values are sent as plain strings. The file name comes from mediaFile, so a file must
     * have been chosen, which validateInput requires through the shown file name.
     */
    private fun submitValues() {
        val data: HashMap<String, String> = HashMap<String, String>()
        data.put(KEY_TITLE, binding.titleEditText.text.toString())
        data.put(KEY_DESCRIPTION, binding.descEditText.text.toString())
        data.put(KEY_TAGS, binding.tagsEditText.text.toString())
        data.put(KEY_EMAIL, binding.emailEditText.text.toString())
        data.put(KEY_CREDIT, binding.nameEditText.text.toString())
        data.put(KEY_PHONE, binding.telephoneEditText.text.toString())
        data.put(KEY_FILENAME, mediaFile!!.name)
        data.put(KEY_VENDOR_ID, VENDOR_ID)
        data.put(KEY_PARTITION_ID,
                ManifestUtils.getInstance().manifest.ugcPartitionId)
        // Inputs stay disabled until a failed upload finishes or the success dialog is answered.
        setViewsEnabled(false)
        // The task is an inner class, so it reads and updates this fragment's fields and views
        // when it finishes.
        val upload: UploadTask = UploadTask(data, mediaFile!!)
        upload.execute()
    }

    private fun validateInput(): Boolean {
        var isValid = true
        // Without an attached activity the colors cannot be resolved, so the form counts as
        // invalid.
        val context: Context = activity ?: return false
        val textColor: Int = ContextCompat.getColor(context,
                R.color.submit_photos_videos_edit_text_holder_color)
        val errorColor: Int = ContextCompat.getColor(context, R.color.edit_error)
        // test fail - no title
        if (binding.titleEditText.text.length > 0) {
            binding.titleEditText.setHintTextColor(textColor)
        } else {
            isValid = false
            binding.titleEditText.setHintTextColor(errorColor)
        }
        // test fail- no email
        if (binding.emailEditText.text.length > 0) {
            if (!Patterns.EMAIL_ADDRESS.matcher(binding.emailEditText.text).matches()) {
                isEmailValid = false
                binding.emailEditText.setHintTextColor(errorColor)
            } else {
                isEmailValid = true
                binding.emailEditText.setHintTextColor(textColor)
            }
        } else {
            isValid = false
            binding.emailEditText.setHintTextColor(errorColor)
        }
        // test fail - no name
        if (binding.nameEditText.text.length > 0) {
            binding.nameEditText.setHintTextColor(textColor)
        } else {
            isValid = false
            binding.nameEditText.setHintTextColor(errorColor)
        }
        // Test fail - terms not checked
        if (binding.termsOfServiceSwitch.isChecked()) {
            binding.termsOfServiceLayout?.setBackgroundColor(ContextCompat
                    .getColor(context, R.color.submit_media_terms_view_bg_color))
        } else {
            binding.termsOfServiceLayout?.background = (ContextCompat.getDrawable(context, R.drawable
                    .submit_media_terms_of_service_error_background))
            isValid = false
        }
        // Case Fail- no file has been chosen
        if (binding.fileName.text.length > 0) {
            binding.chooseFile.setTextColor(ContextCompat
                    .getColor(context, R.color.accent_color))
        } else {
            isValid = false
            binding.chooseFile.setTextColor(errorColor)
        }

        return isValid
    }

    /**
     * Runs the upload off the main thread. onPreExecute and onPostExecute run on the main thread,
     * so they can safely touch isUploading and the views.
     */
    private inner class UploadTask(private val data: HashMap<String, String>, private val file: File)
        : AsyncTask<Void, Void, Int>() {

        private val charset = "UTF-8"

        override fun onPreExecute() {
            super.onPreExecute()
            isUploading = true
        }

        /**
         * Returns the HTTP status from MultipartUtility.finish, or 0 when an IOException occurs.
         * Since 0 is never 200, onPostExecute treats that case as a failure.
         */
        override fun doInBackground(vararg voids: Void): Int {
            var responseCode: Int = 0
            try {

                val multipart: MultipartUtility = MultipartUtility(
                        UrlHelper.makeValidUrl(ManifestUtils.getInstance().manifest.appUrls.submitMedia),
                        charset)
                // Each map entry becomes one form field, and the file part is added after all of
                // them. The file part is named after the file itself.
                val entries: MutableSet<MutableMap.MutableEntry<String, String>> = data.entries

                for (entry in entries) {
                    multipart.addFormField(entry.key, entry.value)
                }
                multipart.addFilePart(file.getName(), file)
                responseCode = multipart.finish()

            } catch (e: IOException) {
                e.printStackTrace()
                responseCode = 0
            }

            return responseCode
        }

        /**
         * Show a dialog with the result of the upload
         */
        override fun onPostExecute(result: Int) {
            super.onPostExecute(result)
            // isUploading is cleared before the isAdded check, so the flag drops even when the
            // fragment has been detached and no dialog can be shown.
            isUploading = false
            if (!isAdded) return
            val dialog = NbcDialogFragment()
            val arg: Bundle = Bundle()
            arg.putInt(NbcDialogFragment.TYPE, NbcDialogFragment.TYPE_ALERT_WITH_POSITIVE_BUTTON)
            // Only exactly 200 counts as success, so any other code, such as 201, takes the
            // failure branch.
            if (result == 200) {

                // Only the success dialog reports back to this fragment, and it cannot be
                // cancelled, so the user must press its button. That triggers onResult, which
                // flips back, clears the media and resets the form.
                dialog.setOnDialogResultListener(this@SubmitMediaFragment)
                dialog.isCancelable = false
                arg.putString(NbcDialogFragment.MESSAGE,
                        getString(R.string.submit_photo_or_video_alert_success_text))
                AnalyticsManager.instance.trackOverlayAsAction(
                        OverlayAction("UGC: Submit Success"))
            } else {
                // On failure the flipper and inputs are restored immediately and the form keeps
                // its contents. This dialog has no result listener, so dismissing it changes
                // nothing further.
                binding.viewFlipper.showPrevious()
                setViewsEnabled(true)
                arg.putString(NbcDialogFragment.MESSAGE,
                        getString(R.string.submit_photo_or_video_alert_failure_text))
                AnalyticsManager.instance.trackOverlayAsAction(
                        OverlayAction("UGC: Upload Failed"))
            }
            dialog.arguments = arg
            dialog.show(childFragmentManager, dialog.toString())

        }
    }

    /**
     * Appends two tappable phrases to the text already in the layout. The result has the form
     * "<existing text> <terms text> <and> <privacy text>", with each phrase's span covering its
     * full length.
     */
    private fun setTermsPrivacyTextClickableSpan() {
        val termsOfServiceEndText = getString(R.string.submit_media_terms_of_service_end_text)
        val privacyPolicyText = getString(R.string.submit_media_privacy_policy)
        val andText = getString(R.string.and_text)

        val termsOfServiceSpannableStringBuilder = SpannableStringBuilder(termsOfServiceEndText)
        val privacySpannableStringBuilder = SpannableStringBuilder(privacyPolicyText)

        val termsOfServiceClickableSpan = object : ClickableSpan() {

            override fun onClick(widget: View) {
                val activity = nbcActivity
                // The terms URL comes from the manifest's app URLs and is passed through
                // makeValidUrl. The privacy URL is looked up by key in the manifest's web links.
                var url = ManifestUtils.getInstance().manifest.appUrls.settingsTermsOfService
                url = UrlHelper.makeValidUrl(url)
                val title = getString(R.string.terms_of_service).toUpperCase()
                Launcher.launchBrowserActivityWithTitle(activity, url, title)
            }

            // Drawn in navy without an underline, overriding ClickableSpan's default link look.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(nbcActivity!!, R.color.navy_blue)
                ds.isUnderlineText = false
            }
        }

        val privacyClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val activity = nbcActivity
                val url = ManifestUtils.getInstance().manifest.webLinks
                        .getWebLinkUrl(
                                getString(R.string.key_privacy_policy_url))
                val title = getString(R.string.privacy_policy).toUpperCase()
                Launcher.launchBrowserActivityWithTitle(activity, url, title)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(nbcActivity!!, R.color.navy_blue)
                ds.isUnderlineText = false
            }
        }

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at either edge,
        // such as the spaces appended after it.
        termsOfServiceSpannableStringBuilder.setSpan(termsOfServiceClickableSpan,
                0,
                termsOfServiceEndText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        privacySpannableStringBuilder.setSpan(privacyClickableSpan,
                0,
                privacyPolicyText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val termsOfServiceStartText = binding.termsOfServiceText.text.toString()
        binding.termsOfServiceText
                .setText(SpannableStringBuilder(termsOfServiceStartText)
                        .append(" ")
                        .append(termsOfServiceSpannableStringBuilder)
                        .append(" ")
                        .append(andText)
                        .append(" ")
                        .append(privacySpannableStringBuilder))
    }

    /**
     * The message is optional. The gallery choice dialog is shown without one. The result always
     * comes back to this fragment's onResult.
     */
    fun showDialog(message: String?, dialogType: Int) {
        val dialog: NbcDialogFragment = NbcDialogFragment()
        val arg: Bundle = Bundle()
        arg.putInt(NbcDialogFragment.TYPE, dialogType)
        if (message != null) {
            arg.putString(NbcDialogFragment.MESSAGE, message)
        }
        dialog.setOnDialogResultListener(this)
        dialog.arguments = arg
        val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
        transaction.add(dialog, "Submit Media Image Picker Dialog")
        // commitAllowingStateLoss lets this run even after the state has been saved, where a plain
        // commit would throw. In that case the dialog may not survive a restore.
        transaction.commitAllowingStateLoss()
    }

    /**
     * The camera app writes into a file created beforehand. onActivityResult therefore relies on
     * outputFileUri and currentMediaPath instead of any data in the result Intent.
     */
    private fun dispatchTakePictureIntent(type: String) {
        val takeMediaIntent: Intent
        if (CAPTURE_TYPE_IMAGE.equals(type, true)) {
            takeMediaIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        } else {
            takeMediaIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        }
        // Ensure that there's a camera available
        if (takeMediaIntent.resolveActivity(activity!!.packageManager) != null) {
            // Create the File where the photo / video should go
            var file: File? = null
            try {
                file = createMediaFile(type)
                // A content URI from FileProvider is needed to share the file with the camera app.
                // If createMediaFile throws, file stays null and the capture is skipped.
                outputFileUri = FileProvider
                        .getUriForFile(activity as Activity, "com.nbcuni.telemundostation.chicago.provider", file)
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (file != null) {
                takeMediaIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
                startActivityForResult(takeMediaIntent, CAMERA_REQUEST)
            }
        }
    }

    @Throws(IOException::class)
    private fun createMediaFile(type: String): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val extension: String
        if (CAPTURE_TYPE_IMAGE.equals(type, true)) {
            extension = ".jpg"
        } else {
            extension = ".mp4"
        }
        val imageFileName: String = timeStamp + "_"
        // Both photos and videos go into the app-specific pictures folder. If getExternalFilesDir
        // returns null, createTempFile falls back to the system temp folder.
        val storageDir: File? = activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds a unique part between the prefix and the extension, so two captures
        // made in the same second still get different files.
        val file: File = File.createTempFile(imageFileName, extension, storageDir)
        // Save a file: path for use with ACTION_VIEW intents
        currentMediaPath = file.absolutePath
        return file
    }

    private fun launchGalleryApp(type: String) {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks for content that can be opened as a
        // stream. EXTRA_LOCAL_ONLY restricts it to items already on the device, and the MIME type
        // limits the list to images or videos.
        val getMedia: Intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        getMedia.addCategory(Intent.CATEGORY_OPENABLE)
        getMedia.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        getMedia.type = type
        startActivityForResult(getMedia, GALLERY_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        selectedImageUri = null
        when (requestCode) {
            CAMERA_REQUEST -> {
                if (resultCode == Activity.RESULT_OK) {
                    selectedImageUri = outputFileUri
                    mediaFile = File(currentMediaPath)
                }
            }
            GALLERY_REQUEST -> {
                if (resultCode == Activity.RESULT_OK) {
                    selectedImageUri = data!!.data
                    // FileUtils must turn the content URI into a filesystem path, because both the
                    // upload and the video thumbnail work on a File or path.
                    val path: String? = FileUtils.getPath(nbcActivity!!, selectedImageUri!!)
                    // When the picked URI cannot be turned into a file path, the details panel is
                    // hidden and the file name cleared, so validateInput treats no file as chosen.
                    if (path == null) {
                        binding.mediaDetails.visibility = View.GONE
                        binding.chooseFile.visibility = View.VISIBLE
                        binding.fileName.text = ""
                        return
                    }
                    currentMediaPath = path
                    mediaFile = File(currentMediaPath)
                }
            }
            else -> {
                // Unknown request codes leave selectedImageUri null, so the thumbnail block below
                // is skipped.
                super.onActivityResult(requestCode, resultCode, data)
            }
        }

        // Runs only after a successful camera or document result. Cancelled results leave
        // selectedImageUri null and change nothing here.
        if (selectedImageUri != null) {
            // Only the exact MIME type video/mp4, compared without case, takes the video path. A
            // captured .mp4 qualifies because FileProvider reports the type from the extension.
            // Other video types go through getBitmapThumbnail like images.
            if ("video/mp4".equals(activity!!.contentResolver.getType(selectedImageUri!!), true)) {
                val thumb: Bitmap? = ThumbnailUtils
                        .createVideoThumbnail(currentMediaPath, MediaStore.Video.Thumbnails.MICRO_KIND)
                binding.thumbnail.setImageBitmap(thumb)
            } else {

                val bitmapDrawable: BitmapDrawable = BitmapDrawable(resources,
                        FileUtils.getBitmapThumbnail(nbcActivity!!, selectedImageUri!!))
                binding.thumbnail.setImageDrawable(bitmapDrawable)
            }
            binding.mediaDetails.visibility = View.VISIBLE
            binding.chooseFile.visibility = View.GONE
            // The shown file name is what validateInput checks, so setting it here is what lets
            // the form pass the file check.
            binding.fileName.text = mediaFile!!.name
        }


    }

    /**
     * Setting the spinner to 0 also clears tags through its selection listener once the change is
     * delivered. The media views are cleared separately by onResult.
     */
    private fun resetForm() {
        binding.titleEditText.setText("")
        binding.descEditText.setText("")
        binding.categorySpinner.setSelection(0)
        binding.tagsEditText.setText("")
        binding.emailEditText.setText("")
        binding.nameEditText.setText("")
        binding.telephoneEditText.setText("")
        binding.termsOfServiceSwitch.setChecked(false)
        binding.titleEditText.requestFocus()
    }

    override fun onResult(callerId: Int, response: Boolean, argument: Any?) {
        if (callerId == NbcDialogFragment.TYPE_GALLERY_DIALOG) {
            // The gallery dialog's argument must be an Int. Values 0 to 3 map to picking an image,
            // picking a video, taking a photo and recording a video; any other value is ignored.
            val option = argument as Int
            when(option){
                0 -> launchGalleryApp(SELECT_TYPE_IMAGE)
                1 -> launchGalleryApp(SELECT_TYPE_VIDEO)
                2 -> dispatchTakePictureIntent(CAPTURE_TYPE_IMAGE)
                3 -> dispatchTakePictureIntent(CAPTURE_TYPE_VIDEO)
            }
        } else if (callerId == NbcDialogFragment.TYPE_ALERT_WITH_POSITIVE_BUTTON) {
            // An alert whose argument text matches either validation message leaves the form as it
            // is. Any other alert result, including a null argument, whose text is "null", is
            // treated as the upload success dialog and clears the form.
            if (!getString(R.string.submit_media_error_notification_message).equals(
                            argument.toString(), true)
                    && !getString(R.string.submit_media_valid_email_error_tag).equals(
                            argument.toString(), true)) {
                binding.viewFlipper.showPrevious()
                binding.mediaDetails.visibility = View.GONE
                binding.chooseFile.visibility = View.VISIBLE
                binding.fileName.text = ""
                resetForm()
            }
            // Inputs are re-enabled in both alert cases, matching setViewsEnabled(false) in
            // submitValues.
            setViewsEnabled(true)
        }
    }

    /**
     * The choose-file and remove-media buttons are not included, so media can still be changed
     * while the inputs are disabled.
     */
    private fun setViewsEnabled(enable: Boolean) {
        binding.titleEditText.isEnabled = enable
        binding.descEditText.isEnabled = enable
        binding.categorySpinner.isEnabled = enable
        binding.tagsEditText.isEnabled = enable
        binding.emailEditText.isEnabled = enable
        binding.nameEditText.isEnabled = enable
        binding.telephoneEditText.isEnabled = enable
        binding.termsOfServiceSwitch.isEnabled = enable
        binding.submitButton.isEnabled = enable
    }

    /**
     * Returns the live upload flag, which is true from onPreExecute until onPostExecute.
     */
    override fun onBackPressed(): Boolean {
        return isUploading
    }

}
