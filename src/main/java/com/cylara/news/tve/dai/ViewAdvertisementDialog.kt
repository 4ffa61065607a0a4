/*
 * Dialog fragment that asks whether to view an advertisement. On confirmation it dismisses itself
 * and passes the ad URL and tracking URL to the launcher's DAI browser method. The data arrives as
 * a Parcelable argument set by newInstance and is read back in onCreate, so instances must be made
 * through newInstance. The dialog reuses the rate-app layout and replaces its description and
 * button labels.
 */
package com.cylara.news.tve.dai

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.cylara.news.R
import com.cylara.news.other.Launcher

class ViewAdvertisementDialog : DialogFragment(), View.OnClickListener {
  companion object {
    private const val ARGS_DAI_DATA = "dai_data"
    @JvmStatic
    fun newInstance(daiData: DaiData): ViewAdvertisementDialog {
      val frag = ViewAdvertisementDialog()
      val args = Bundle().apply { putParcelable(ARGS_DAI_DATA, daiData) }
      frag.arguments = args
      return frag
    }
  }

  private lateinit var daiData: DaiData

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Both !! operators throw if the fragment was created without the newInstance arguments.
    daiData = arguments!!.getParcelable(ARGS_DAI_DATA)!!
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialogView = LayoutInflater.from(activity).inflate(R.layout.rate_app_dialog, null)
    val description: TextView = dialogView.findViewById(R.id.description)
    description.setText(R.string.view_advertisement)
    // Throws if the fragment is not attached to an activity.
    val dialog = Dialog(activity ?: throw NullPointerException())
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        ?: throw NullPointerException()
    dialog.setContentView(dialogView)
    dialog.setCancelable(true)
    // Back press can still cancel the dialog, but touches outside it cannot.
    dialog.setCanceledOnTouchOutside(false)
    val sureButton: TextView = dialog.findViewById(R.id.sure_button)
    sureButton.text = getString(R.string.ok_text)
    sureButton.setOnClickListener(this)
    val cancelButton: TextView = dialog.findViewById(R.id.no_thanks_button)
    cancelButton.setText(R.string.cancel_string)
    cancelButton.setOnClickListener(this)
    return dialog
  }

  override fun onClick(v: View) {
    when (v.id) {
      R.id.sure_button -> {
        dialog?.dismiss()
        Launcher.launchBrowserActivityForDAI(this, daiData.adUrl, daiData.adTrackingUrl)
      }
      R.id.no_thanks_button -> dialog?.dismiss()
    }
  }
}
