/*
 * Shows the messages of the Urban Airship rich push inbox as a list, opens a tapped message
 * through the app's push deep-link handling, and lets the user delete messages. While the fragment
 * is resumed it is registered as an inbox listener. Each inbox update starts a fetch through
 * AlertsInboxUtils. onFetchComplete copies the inbox messages into the adapter, and updateViews
 * switches between the list and the empty layout and rebuilds the menu. The delete menu item acts
 * on either every message or only the checked ones, depending on whether the adapter is showing
 * its delete check boxes.
 */
package com.cylara.news.alertsinbox

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.activity.NewsAlertsActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.deeplink.DeepLinkingHelper
import com.cylara.news.enums.PushFailureType
import com.cylara.news.model.PushResult
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.urbanairship.UAirship
import com.urbanairship.messagecenter.MessageListFragment
import com.urbanairship.richpush.RichPushInbox
import java.util.ArrayList
import java.util.HashSet

class AlertsInboxFragment : MessageListFragment(), AdapterView.OnItemClickListener, DeepLinkingHelper.Listener,
        View.OnClickListener, AlertsInboxFetchListener, RichPushInbox.Listener {
    private lateinit var progressBar :ProgressBar
    private lateinit var alertsList : ListView
    private lateinit var emptyMessageLayout : LinearLayout
    private val checkedItems = ArrayList<String>()
    private val manifest = ManifestUtils.getInstance().manifest

    /**
     * Lazy, so the adapter is built on first use, which is onViewCreated, when the activity is
     * attached; using it while detached would throw on activity!!. It outlives the view, which is
     * why onDestroyView only clears its ad view.
     */
    private val adapter by lazy { AlertsInboxAdapter(activity!! as Context) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With this false, the framework does not call onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment unless it is set to true later.
        setHasOptionsMenu(false)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
                             ): View? {
        return inflater.inflate(R.layout.fragment_alerts_inbox, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.inbox_progressbar)
        alertsList = view.findViewById(android.R.id.list)
        emptyMessageLayout = view.findViewById(R.id.inbox_empty_layout)

        val manageAlerts = view.findViewById<Button>(R.id.manage_alerts)
        manageAlerts.setOnClickListener(this)

        val footer = LayoutInflater.from(context).inflate(
                R.layout.alerts_inbox_manage_item, null
                                                         )
        // The footer becomes the row just after the last message, so its position equals
        // adapter.count; onItemClick relies on this to send footer taps to onManageAlerts.
        alertsList.addFooterView(footer)
        alertsList.adapter = adapter
        alertsList.onItemClickListener = this
    }

    override fun onResume() {
        super.onResume()
        (activity as NbcActivity).toolbar?.title = getString(R.string.news_alert).toUpperCase()
        // The result comes back asynchronously in onFetchComplete, which refreshes the adapter and
        // the views.
        AlertsInboxUtils.fetchAlertInboxMessages((activity as AppCompatActivity), this)

        val airship = UAirship.shared()
        val inbox = airship.inbox

        // Paired with removeListener in onPause, so inbox updates reach this fragment only while
        // it is resumed.
        inbox.addListener(this)

        AnalyticsManager.getInstance().trackAlertInboxPageView()

    }

    override fun onPause() {
        super.onPause()
        val airship = UAirship.shared()
        val inbox = airship.inbox

        inbox.removeListener(this)
    }

    private fun updateViews() {
        val airship = UAirship.shared()
        val inbox = airship.inbox

        val count = inbox.count
        progressBar.visibility = View.GONE
        // With count 0 the list is hidden and the empty layout is shown; with count 3 the list is
        // shown and the empty layout is hidden.
        alertsList.visibility = if (count > 0) View.VISIBLE else View.GONE
        emptyMessageLayout.visibility = if (count > 0) View.GONE else View.VISIBLE
        // The delete item's visibility depends on the inbox count, so the menu must be rebuilt
        // after every refresh.
        activity?.invalidateOptionsMenu()
    }

    override fun onClick(v: View) {
        onManageAlerts()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Message rows occupy positions 0 to count-1. With 3 messages, positions 0 to 2 open a
        // message and position 3, the footer, opens the alerts settings screen.
        if (position < adapter.count) {
            val richPushMessage = adapter.getItem(position).richPushMessage
            if (position > adapter.count && richPushMessage == null) {
                val builder = AlertDialog.Builder(
                        activity!!,
                        android.R.style.Theme_Material_Light_Dialog_Alert
                                                 )
                builder.setTitle(getString(R.string.ua_alert_no_article_title))
                builder.setMessage(getString(R.string.ua_alert_no_article_message))
                builder.setPositiveButton(
                        R.string.ok_text
                         ) { dialog, _ ->
                    AlertsInboxUtils.fetchAlertInboxMessages(
                            (activity as AppCompatActivity),
                            this@AlertsInboxFragment
                                                            )
                    dialog.dismiss()
                }

                if (activity != null && !activity!!.isFinishing) {
                    val alert = builder.show()
                    val textView = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                    textView.setTextColor(ContextCompat.getColor(activity!!, R.color.blue))
                    val okTextView = alert.getButton(DialogInterface.BUTTON_POSITIVE)
                    okTextView.setTextColor(ContextCompat.getColor(activity!!, R.color.blue))
                }
                return
            }
            richPushMessage?.markRead()
            val extras = richPushMessage?.extras
            val key =
                    DeepLinkingHelper.getPushNotificationUrlKey(manifest, extras?.keySet())
            if (key != null && extras != null && extras.containsKey(key)) {
                // These casts throw if the stored value is not a String; a missing template key
                // gives a null type, which is treated as a non-video type.
                val articleUrl = extras[key] as String
                val type = extras[TYPE_KEY] as String?

                val pushBundle = Bundle()
                // Rebuilds the extras under the manifest's own push key names so the message is
                // opened by the same handler that opens a received push notification.
                pushBundle.putString(manifest.pushNotificationUrlKey, articleUrl)
                pushBundle.putString(
                        manifest.pushNotificationFlagKey,
                        if (type.equals("video", ignoreCase = true)) "y" else "n"
                                    )

                val context = view.context
                DeepLinkingHelper.handlePushNotification(context, pushBundle)
            }
        } else {
            onManageAlerts()
        }

    }

    private fun onManageAlerts() {
        activity?.startActivity(
                Intent(
                        activity!!,
                        NewsAlertsActivity::class.java
                      )
                               )
    }

    override fun onSuccess(pushResult: PushResult) {
        // The push result is handed to the host activity only when it is an NbcActivity; otherwise
        // it is dropped.
        if (activity is NbcActivity) {
            (activity as NbcActivity).onSuccess(pushResult)
        }

        if (pushResult.resultType === PushResult.Type.ARTICLE && pushResult.article
                        .contentID == "12345"
        ) {
        }
    }

    override fun onFailure(type: PushFailureType, contentId: String?) {
        if (activity is NbcActivity) {
            (activity as NbcActivity).onFailure(
                    PushFailureType.ARTICLE_NOT_AVAILABLE, contentId
                                               )
        }
    }

    // Returns true when the delete check boxes were not shown.
    fun hideDeleteBoxes(): Boolean {
        // Leaving check box mode also drops the selection, so the next time the boxes are shown
        // they start unchecked; the menu rebuild switches the label back to deleting all messages.
        if (adapter.showDeleteCheckBoxes) {
            adapter.showDeleteCheckBoxes = false
            checkedItems.clear()
            adapter.notifyDataSetChanged()
            activity?.invalidateOptionsMenu()
            return false
        }
        return true
    }

    override fun onCreateOptionsMenu(
            menu: Menu,
            inflater: MenuInflater
                                    ) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_message_center, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Leaves the menu unchanged if the inflated menu has no delete item.
        val deleteMenuItem = menu.findItem(R.id.action_delete_all) ?: return
        val deleteAction = deleteMenuItem.actionView as TextView
        // 16 is converted to pixels for the current screen density before being used as horizontal
        // padding.
        val padding = DeviceInfo.getValuesInPixel(16)
        deleteAction.setPadding(padding, 0, padding, 0)
        deleteAction.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Widget_ActionBar_Menu)
        val airship = UAirship.shared()
        val inbox = airship.inbox
        // && binds tighter than ||, so the item shows when the inbox has any messages, or when
        // check boxes are shown with at least one item checked.
        deleteMenuItem.isVisible = inbox.count > 0 || adapter.showDeleteCheckBoxes && checkedItems
                .size > 0
        val textId =
                if (adapter.showDeleteCheckBoxes) R.string.delete_text else R.string.delete_all_text
        val colorId =
                if (adapter.showDeleteCheckBoxes && checkedItems.size == 0) R.color.light_gray else R.color.blue
        deleteAction.text = getString(textId)
        deleteAction.setTextColor(ContextCompat.getColor(activity!!, colorId))
        deleteAction.setOnClickListener {
            if (adapter.showDeleteCheckBoxes) {
                // In check box mode with nothing checked, a tap does nothing.
                if (checkedItems.size > 0) {
                    adapter.showDeleteCheckBoxes = false
                    val checkedMessages =
                            HashSet(checkedItems)
                    // Only the checked message ids are deleted; the remaining messages reach the
                    // list through the next inbox update and fetch.
                    inbox.deleteMessages(checkedMessages)
                    AnalyticsManager.getInstance()
                            .trackAction("delete single", "alerts Inbox")
                }
            } else {
                // Outside check box mode, the tap deletes every message id the inbox currently
                // holds.
                val messageIds = inbox.messageIds
                inbox.deleteMessages(messageIds)
                AnalyticsManager.getInstance()
                        .trackAction("delete all", "alerts Inbox")
            }
        }
    }

    override fun onInboxUpdated() {
        // Called only while registered, between onResume and onPause, when the fragment is
        // attached to an AppCompatActivity.
        AlertsInboxUtils.fetchAlertInboxMessages((activity as AppCompatActivity), this)
    }

    override fun onFetchComplete(isSuccess: Boolean) {
        val airship = UAirship.shared()
        val inbox = airship.inbox

        // The refresh runs whether or not the fetch succeeded, showing whatever the inbox holds
        // now; the adapter gets its own copy of the message list.
        adapter.updateData(ArrayList(inbox.messages))
        updateViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the adapter's ad view reference because the views it belonged to are gone while
        // the adapter itself stays alive.
        adapter.nbcAdView = null
    }

    companion object {

        /**
         * Extras key whose value is the message's template type, used to decide the video flag.
         */
        private const val TYPE_KEY = "com.urbanairship.listing.template"

        @JvmStatic
        fun newInstance() = AlertsInboxFragment()

        private const val enableDeleteOption = false
    }
}
