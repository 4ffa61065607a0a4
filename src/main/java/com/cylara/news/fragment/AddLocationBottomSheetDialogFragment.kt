/*
 * Shows a bottom sheet where the user confirms a weather location, picks its type (home, work or
 * other) and sets an alert switch, then hands the result to the parent fragment through
 * AddLocationListener. The location and default type come in through the arguments bundle built by
 * newInstance and are read back in onViewCreated before setDialog wires the views. The add button
 * is gated by a stored-locations-full flag fed from LiveData. The alert switch starts from the
 * stored Room row unless the user has already tapped it, and that tap state is kept across
 * recreation through the saved instance state.
 */
package com.cylara.news.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.TwcLocationRepository
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType
import kotlin.jvm.JvmStatic

/**
 * The parent fragment must implement AddLocationListener before the add button is tapped, because
 * locationListener is only assigned when it does.
 */
class AddLocationBottomSheetDialogFragment : BottomSheetDialogFragment() {
    /*
    * Interface to access the re-direction to primary fragment
    * */
    interface AddLocationListener {
        /**
         * Called from the add button with the location whose locationTypeEnum has just been set
         * from the radio selection, plus the switch's checked state at that moment.
         */
        fun redirectPage(
            twcLocation: TwcLocation,
            isAlertOn: Boolean,
        )
    }

    private lateinit var locationListener: AddLocationListener
    /**
     * Null or any value other than HOME, WORK or OTHER leaves the chosen type at TWC_LOCATION in
     * setDialog.
     */
    private var defaultType: String? = ""
    private var selectedLocation: TwcLocation? = null
    /**
     * Stays false until the repository LiveData first emits, so a tap before then is not blocked.
     */
    private var locationLimit: Boolean = false
    /**
     * Once true, the switch keeps the user's last value and the Room-driven initial value is
     * ignored; both flags go through onSaveInstanceState so a rotation does not reset the user's
     * choice.
     */
    private var isAlertSwitchUserAction: Boolean = false
    private var isAlertSwitchRetainState: Boolean = false

    companion object {
        private const val ARGS_TYPE = "TYPE"
        private const val ARGS_LOCATION = "SELECTED_LOCATION"
        private const val ALERT_SWITCH_USER_ACTION = "ALERT_SWITCH_USER_ACTION"
        private const val ALERT_SWITCH_RETAIN_STATE = "ALERT_SWITCH_RETAIN_STATE"
        const val HOME = "HOME"
        const val WORK = "WORK"
        const val OTHER = "OTHER"

        @JvmStatic
        fun newInstance(
            type: String,
            twcLocation: TwcLocation,
        ): AddLocationBottomSheetDialogFragment {
            // Values go into arguments rather than fields so they survive fragment recreation.
            val fragment = AddLocationBottomSheetDialogFragment()
            val args = Bundle()
            args.putString(ARGS_TYPE, type)
            args.putParcelable(ARGS_LOCATION, twcLocation)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.location_dialog, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs here because the dialog's window exists only after the dialog has been created.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(ALERT_SWITCH_RETAIN_STATE, isAlertSwitchRetainState)
        outState.putBoolean(ALERT_SWITCH_USER_ACTION, isAlertSwitchUserAction)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            isAlertSwitchRetainState =
                savedInstanceState.getBoolean(ALERT_SWITCH_RETAIN_STATE)
            isAlertSwitchUserAction =
                savedInstanceState.getBoolean(ALERT_SWITCH_USER_ACTION)
        }
        // The bottom sheet container is only reachable after layout; the listener removes itself
        // first so the setup runs once.
        view.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val dialog = dialog as BottomSheetDialog
                    val bottomSheet =
                        dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                    bottomSheet.background =
                        resources.getDrawable(R.drawable.bg_bottom_sheet_dialog, null)
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    // With a peek height of zero, collapsing means the sheet has been dragged
                    // away, which bottSheetCallback turns into a dismiss.
                    behavior.peekHeight = 0
                    behavior.setBottomSheetCallback(bottSheetCallback)
                }
            },
        )
        val bundle = arguments
        if (bundle != null) {
            // Must be non-null, because setDialog dereferences it with !!.
            selectedLocation = bundle.getParcelable(ARGS_LOCATION)
            defaultType = bundle.getString(ARGS_TYPE)
        }
        // Observed with this fragment as lifecycle owner, so updates stop when the fragment is
        // destroyed.
        TwcLocationRepository().isStoredLocationsFull().observe(this,
            Observer { boolean ->
                locationLimit = boolean
            })

        val fragment = parentFragment
        if (fragment is AddLocationListener) {
            locationListener = fragment
        }

        setDialog(view)
    }

    val bottSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(
                bottomSheet: View,
                newState: Int,
            ) {
                // Only the collapsed state dismisses; because peekHeight is 0 this is the fully
                // hidden position.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    dismiss()
                }
            }

            override fun onSlide(
                bottomSheet: View,
                slideOffset: Float,
            ) = Unit
        }

    private fun setDialog(bottomSheetDialog: View) {
        val switchAlert = bottomSheetDialog.findViewById<Switch>(R.id.weather_alert)
        val radioGroup = bottomSheetDialog.findViewById<RadioGroup>(R.id.location_type)
        val title = bottomSheetDialog.findViewById<TextView>(R.id.title)
        val cancelButton = bottomSheetDialog.findViewById<Button>(R.id.cancel)
        val addLocationButton = bottomSheetDialog.findViewById<Button>(R.id.add_location)
        val switchAlerts = bottomSheetDialog.findViewById<Switch>(R.id.weather_alert)

        // On Telemundo the type picker is hidden, so the type stays whatever defaultType selected.
        if (NbcNews.isTelemundo() && radioGroup != null) {
            radioGroup.visibility = View.GONE
        }

        title?.text = setSelectedCity(selectedLocation!!)
        // Re-applies the group's current checked id; with nothing checked this id is -1, which
        // clears the selection.
        var radioId = radioGroup?.checkedRadioButtonId
        radioGroup?.check(radioId!!)

        switchAlert?.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // onClick runs after the switch has already toggled, so isChecked is the new
                    // value.
                    if (switchAlert != null) {
                        // isAlertBlocked is true when notifications are off or this location cannot
                        // get alerts, so a tap that cannot take effect is undone here. The helpers
                        // have already shown the matching explanation dialog.
                        if (isAlertBlocked(selectedLocation)) {
                            switchAlert.isChecked = false
                        }
                    }
                    isAlertSwitchUserAction = true
                    // Records the value after any forced reset, so a blocked tap is retained as
                    // off.
                    isAlertSwitchRetainState = switchAlert?.isChecked ?: false
                }
            },
        )

        // The radios are checked below before the change listener is registered, so the initial
        // choice sets type directly; for example defaultType WORK checks the work radio and sets
        // WORK, and a later tap on Other changes it to TWC_LOCATION.
        var type = TwcLocationType.TWC_LOCATION
        when (defaultType) {
            HOME -> {
                val home = bottomSheetDialog.findViewById<RadioButton>(R.id.home)
                home?.isChecked = true
                type = TwcLocationType.HOME
            }
            WORK -> {
                val work = bottomSheetDialog.findViewById<RadioButton>(R.id.work)
                work?.isChecked = true
                type = TwcLocationType.WORK
            }
            OTHER -> {
                val other = bottomSheetDialog.findViewById<RadioButton>(R.id.other)
                other?.isChecked = true
                type = TwcLocationType.TWC_LOCATION
            }
        }

        // Keep the chosen location type in sync with the selected radio button
        radioGroup?.setOnCheckedChangeListener { _, checkedId ->
            type =
                when (checkedId) {
                    R.id.home -> TwcLocationType.HOME
                    R.id.work -> TwcLocationType.WORK
                    else -> TwcLocationType.TWC_LOCATION
                }
        }

        // Reads the stored row for this location once to decide the switch's starting value.
        val locationDao = NbcRoomDatabase.instance.locationDao()

        val liveData = locationDao.findByIdLiveData(selectedLocation!!.id)

        val observer =
            object : Observer<TwcLocation?> {
                override fun onChanged(t: TwcLocation?) {
                    // Removing itself on the first emission makes this a one-shot read, which is
                    // why observeForever is used without a lifecycle owner.
                    liveData.removeObserver(this)
                    val nbcActivity = activity as NbcActivity
                    if (isAlertSwitchUserAction) {
                        switchAlert?.isChecked = isAlertSwitchRetainState
                    } else {
                        // Starts on only when the stored row allows alerts, the matching alert
                        // kind is on, the stored alert flag is on, and system notifications are
                        // enabled; a missing row gives off.
                        switchAlert?.isChecked = (
                            ((t?.isAlertsAllowed ?: false) &&
                        isAlertsOn(t) && (t?.isAlertOn ?: false)) &&
                        NotificationManagerCompat.from(nbcActivity).areNotificationsEnabled()
                        )
                    }
                }
            }
        liveData.observeForever(observer)

        addLocationButton?.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Checked at tap time, so it uses the latest value the repository emitted.
                    if (locationLimit) {
                        showLocationExceedAlert()
                    } else {
                        selectedLocation?.locationTypeEnum = type
                        // switchAlerts points at the same weather_alert view as switchAlert.
                        locationListener.redirectPage(selectedLocation!!, switchAlerts?.isChecked!!)
                    }
                }
            },
        )

        cancelButton?.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    dismiss()
                }
            },
        )
    }

    /**
     * Builds the title; for locationName "Austin" and stateAbbr "TX" the result is the
     * you_selected text followed by "Austin, TX", and a null or empty stateAbbr drops the comma
     * part.
     */
    private fun setSelectedCity(selectedCity: TwcLocation): String {
        val locationBuilder = StringBuilder()
        locationBuilder.append(getString(R.string.you_selected))
        locationBuilder.append(selectedCity.locationName)
        if (selectedCity.stateAbbr?.isNotEmpty() == true) {
            locationBuilder.append(", ").append(selectedCity.stateAbbr)
        }
        return locationBuilder.toString()
    }

    private fun isAlertBlocked(location: TwcLocation?): Boolean {
        // Short-circuits: when notifications are off only the permission dialog is shown and
        // isAlertAllowed is not called, so at most one dialog appears per tap.
        return (!isNotificationsEnabled() || !isAlertAllowed(location))
    }

    /**
     * Returns true only when the location allows alerts and the matching alert kind is on;
     * otherwise it shows the denied dialog or, for a null location or one without alert support,
     * the unsupported dialog.
     */
    private fun isAlertAllowed(location: TwcLocation?): Boolean {
        val activity = activity as NbcActivity?
        if (location?.isAlertsAllowed == true) {
            if (!isAlertsOn(location)) {
                showDeniedDialog(location)
                return false
            }
            return true
        }
        val alertsUnsupportedDialog = TwcAlertsUnsupportedDialog()
        alertsUnsupportedDialog.show(childFragmentManager, alertsUnsupportedDialog.toString())
        return false
    }

    private fun isNotificationsEnabled(): Boolean {
        val activity = activity as NbcActivity?
        if (!NotificationManagerCompat.from(
                activity!!,
            ).areNotificationsEnabled()
        ) {
            val dialog = NbcNotificationPermissionDialog()
            dialog.show(childFragmentManager, dialog.toString())
            return false
        }
        return true
    }

    /**
     * Current-location entries are checked against hasCurrentLocationTwcAlerts and every other
     * entry, including a null location, against hasLocationTwcAlerts.
     */
    private fun isAlertsOn(location: TwcLocation?): Boolean {
        val nbcActivity = activity as NbcActivity
        var isLocationTwcAlert = true
        val isCurrentLocation =
            location?.locationTypeEnum == TwcLocationType.CURRENT_LOCATION
        if (isCurrentLocation && !nbcActivity.alertUtils.hasCurrentLocationTwcAlerts()) {
            isLocationTwcAlert = false
        }
        if (!isCurrentLocation && !nbcActivity.alertUtils.hasLocationTwcAlerts()) {
            isLocationTwcAlert = false
        }
        return isLocationTwcAlert
    }

    private fun showDeniedDialog(location: TwcLocation?) {
        val nbcActivity = (activity as NbcActivity?)!!
        val dialog = NbcDialogFragment()
        val data = Bundle()
        val message: String?
        if (location?.locationTypeEnum == TwcLocationType.CURRENT_LOCATION) {
            message = nbcActivity.getString(R.string.manage_location_alerts_message)
        } else {
            message =
                nbcActivity.getString(R.string.manage_location_other_alerts_message)
        }
        data.putInt(NbcDialogFragment.TYPE, NbcDialogFragment.TYPE_ALERT_WITH_POSITIVE_NEGATIVE_BUTTON)
        data.putString(
            NbcDialogFragment.TITLE,
            nbcActivity.getString(R.string.manage_location_alerts_title),
        )
        data.putString(
            NbcDialogFragment.MESSAGE,
            message,
        )
        data.putString(
            NbcDialogFragment.BUTTON_TEXT_POSITIVE,
            nbcActivity.getString(R.string.manage_location_alerts_positive),
        )
        data.putString(
            NbcDialogFragment.BUTTON_TEXT_NEGATIVE,
            nbcActivity.getString(R.string.cancel_string),
        )
        data.putInt(NbcDialogFragment.STYLE, R.style.permission_dialog_fragment_style)
        dialog.setArguments(data)
        // The result listener gets the activity, this fragment and the location so it can act on
        // the positive or negative choice.
        dialog.setOnDialogResultListener(
            ShowDeniedDialogResultListener(
                nbcActivity,
                this,
                location
            ),
        )
        dialog.show(childFragmentManager, dialog.toString())
    }

    /**
     * Shown instead of calling the listener when the stored-locations limit has been reached; it
     * offers only an OK button.
     */
    private fun showLocationExceedAlert() {
        val nbcActivity = (activity as NbcActivity?)!!
        val dialog = NbcDialogFragment()
        val data = Bundle()
        data.putInt(NbcDialogFragment.TYPE, NbcDialogFragment.TYPE_ALERT_WITH_POSITIVE_BUTTON)
        data.putString(
            NbcDialogFragment.TITLE,
            nbcActivity.getString(R.string.stored_locations_full_title),
        )
        data.putString(
            NbcDialogFragment.MESSAGE,
            nbcActivity.getString(R.string.stored_locations_full_message),
        )
        data.putString(
            NbcDialogFragment.BUTTON_TEXT_POSITIVE,
            nbcActivity.getString(R.string.ok_text),
        )
        dialog.setArguments(data)
        dialog.show(childFragmentManager, dialog.toString())
    }
}
