/*
 * Builds one of several dialogs from the fragment's arguments Bundle and reports the user's choice
 * through a single optional listener. onCreateDialog reads the type, title, message, style and
 * button-text keys, then picks a branch by type. Each branch wires its buttons to dismiss the
 * dialog before calling the listener. Callers set the arguments and can call
 * setOnDialogResultListener at any point before a click, because each click handler reads the
 * listener field when it runs, not when the dialog is built.
 */
package com.cylara.news.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.cylara.news.R
import com.cylara.news.extensions.toNonNull
import com.cylara.news.utils.ManifestUtils

class NbcDialogFragment : DialogFragment() {

    companion object {
        const val TYPE_ALERT_WITH_POSITIVE_BUTTON = 0x01
        const val TYPE_ALERT_WITH_POSITIVE_NEGATIVE_BUTTON = 0x02
        const val TYPE_GALLERY_DIALOG = 0x03
        const val TYPE_SUBMIT_TIP_CALL_DIALOG = 0x04
        const val TYPE_LOCATION_PERMISSION_PROMPT = 0x05
        const val TYPE_VIEW_ADVERTISEMENT = 0x06

        /**
         * Caller ids used only by the two-button alert and the advertisement dialog; every other
         * type reports its own TYPE constant as callerId, so a listener shared across types must
         * check both sets.
         */
        const val POSITIVE_DIALOG_BUTTON_ID = 0x65
        const val NEGATIVE_DIALOG_BUTTON_ID = 0x66

        const val TITLE = "title"
        const val MESSAGE = "Message"
        const val TYPE = "Type"
        const val STYLE = "Style"
        const val BUTTON_TEXT_POSITIVE = "BUTTON_TEXT_POSITIVE"
        const val BUTTON_TEXT_NEGATIVE = "BUTTON_TEXT_NEGATIVE"
    }

    /**
     * Null until setOnDialogResultListener is called; every callback goes through a ?. call, so
     * with no listener a click only dismisses.
     */
    private var dialogResultListener: OnDialogResultListener? = null

    fun interface OnDialogResultListener {
        /**
         * callerId is a TYPE constant or one of the button ids. response is true except for the
         * two-button alert's negative button. argument is the message String, the clicked item
         * index for the gallery list, or an empty string for the location prompt.
         */
        fun onResult(callerId: Int, response: Boolean, argument: Any?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val args = arguments

        if (args != null) {
            // A missing TYPE reads as 0, which matches no constant and falls through to the
            // message-only default dialog.
            val type = args.getInt(TYPE)
            val title = args.getString(TITLE)
            val message = args.getString(MESSAGE)
            // A style of 0 makes AlertDialog.Builder take the alert theme from the activity's
            // theme; only the two plain alert types pass this style on.
            val style = args.getInt(STYLE, 0)

            return when (type) {
                TYPE_ALERT_WITH_POSITIVE_BUTTON -> {
                    // Bundle.getString with a default returns that default both when the key is
                    // absent and when it maps to null, so callers may omit button texts.
                    val positiveButtonText: String = args.getString(BUTTON_TEXT_POSITIVE, getString(R.string.dialog_positive_button))
                    val builder = AlertDialog.Builder(activity!!, style).setTitle(title).setMessage(message)
                            .setPositiveButton(positiveButtonText)
                            { dialog, _ ->
                                dialog.dismiss()
                                // Reports TYPE_ALERT_WITH_POSITIVE_BUTTON as callerId, not
                                // POSITIVE_DIALOG_BUTTON_ID as the two-button alert does.
                                dialogResultListener?.onResult(TYPE_ALERT_WITH_POSITIVE_BUTTON, true, message)
                            }
                    builder.create()
                }

                TYPE_ALERT_WITH_POSITIVE_NEGATIVE_BUTTON -> {
                    val positiveButtonText = args.getString(BUTTON_TEXT_POSITIVE, getString(R.string.dialog_positive_button))
                    val negativeButtonText = args.getString(BUTTON_TEXT_NEGATIVE, getString(R.string.cancel_string))
                    val builder = AlertDialog.Builder(activity!!, style).setTitle(title).setMessage(message)
                            .setPositiveButton(positiveButtonText) { dialog, _ ->
                                dialog.dismiss()
                                dialogResultListener?.onResult(POSITIVE_DIALOG_BUTTON_ID, true, message)
                            }
                            .setNegativeButton(negativeButtonText) { dialog, _ ->
                                dialog.dismiss()
                                // The only click in this class that reports response false.
                                dialogResultListener?.onResult(NEGATIVE_DIALOG_BUTTON_ID, false, message)
                            }

                    builder.create()
                }

                TYPE_GALLERY_DIALOG -> {
                    val builder = AlertDialog.Builder(activity!!)
                            .setTitle(getString(R.string.make_your_selection))
                            .setItems(R.array.submit_media_dialog_options) { _, which ->
                                dialogResultListener?.onResult(TYPE_GALLERY_DIALOG, true, which)
                            }
                    builder.create()
                }

                TYPE_SUBMIT_TIP_CALL_DIALOG -> {
                    val builder = AlertDialog.Builder(activity!!).setTitle(title).setMessage(message.toNonNull())
                            .setPositiveButton(getString(R.string.submit_tip_call_string)) { dialog, _ ->
                                dialog.dismiss()
                                dialogResultListener?.onResult(TYPE_SUBMIT_TIP_CALL_DIALOG, true, message)
                            }.setNegativeButton(getString(R.string.cancel_string)) { dialog, _ -> dialog.dismiss() }

                    builder.create()
                }


                TYPE_LOCATION_PERMISSION_PROMPT -> {

                    val inflater = LayoutInflater.from(activity!!)

                    @SuppressLint("InflateParams")
                    val layout = inflater.inflate(R.layout.location_permission_splash_prompt, null)

                    var descrption = R.string.location_pop_up_prompt_text

                    // Both the manifest and its tve section are asserted non-null, so this branch
                    // needs the manifest loaded before the prompt is built.
                    val hasTVE = ManifestUtils.getInstance().manifest!!.tve!!.isTVLiveEnable

                    if (hasTVE) {
                        descrption = R.string.location_pop_up_prompt_with_tve_text
                    }

                    val dialog = Dialog(activity!!)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    // A transparent window background lets the inflated layout's own background
                    // set the visible shape instead of the default dialog frame.
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.setContentView(layout)
                    // Neither back nor an outside touch closes this prompt, so the sure button is
                    // the only way out and it always produces a callback.
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)

                    if(!hasTVE) {

                        // findViewById on the Dialog finds these views only because setContentView
                        // ran above; INVISIBLE rather than GONE keeps their space so the layout
                        // does not shift.
                        dialog.findViewById<View>(R.id.weather_loc_popup_icon).visibility = View.INVISIBLE
                        dialog.findViewById<View>(R.id.watch_tv_loc_popup_icon).visibility = View.INVISIBLE
                    }

                    val dialogDescription = dialog.findViewById<TextView>(R.id.location_pop_up_desc)

                    dialogDescription.setText(descrption)
                    dialog.findViewById<View>(R.id.sure_location_pop_up).setOnClickListener {
                       dialog.dismiss()
                        dialogResultListener?.onResult(TYPE_LOCATION_PERMISSION_PROMPT, true, "")
                    }
                    dialog
                }

                TYPE_VIEW_ADVERTISEMENT ->{
                    val dialog = Dialog(activity!!)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    // Views here are looked up on the inflated layout itself, so this lookup can
                    // run before setContentView.
                    val layout = LayoutInflater.from(activity!!).inflate(R.layout.rate_app_dialog, null)
                    val dialogDescription = layout.findViewById<TextView>(R.id.description)
                    dialogDescription.text = message
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.setContentView(layout)
                    // Back closes this dialog without any callback, while touches outside are
                    // ignored.
                    dialog.setCancelable(true)
                    dialog.setCanceledOnTouchOutside(false)
                    val okButton = dialog.findViewById<TextView>(R.id.sure_button)
                    okButton.text = getString(R.string.ok_text)
                    okButton.setOnClickListener {
                        dialog.dismiss()
                        dialogResultListener?.onResult(POSITIVE_DIALOG_BUTTON_ID, true, message)
                    }
                    val dialogCloseButton = dialog.findViewById<TextView>(R.id.no_thanks_button)
                    dialogCloseButton.text = getString(R.string.cancel_string)
                    dialogCloseButton.setOnClickListener {
                        dialog.dismiss()
                        dialogResultListener?.onResult(NEGATIVE_DIALOG_BUTTON_ID, true, message)
                    }
                    dialog
                }

                else -> {
                    // Unknown types get a dialog with only the message: no title, no buttons, and
                    // no call to the listener.
                    val defaultBuilder = AlertDialog.Builder(activity!!).setMessage(message)
                    defaultBuilder.create()
                }
            }
        } else {
            // Without arguments an empty AlertDialog is returned.
            return AlertDialog.Builder(activity!!).create()
        }
    }

    /**
     * Replaces any earlier listener; passing null stops further callbacks.
     */
    fun setOnDialogResultListener(dialogCloseListener: OnDialogResultListener?) {
        this.dialogResultListener = dialogCloseListener
    }
}
