package com.cylara.news.activity

import android.content.DialogInterface
import com.cylara.news.utils.ArticleUtils

/**
 * "Retry" of the push error dialog: loads the pushed content again; the result goes to the
 * activity like the first attempt's.
 */
class RetryClickListener(val activity: NbcActivity, val contentId: String?) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The dialog closes first, so it goes away even when a null or empty id means there is
        // nothing to retry.
        dialog.dismiss()
        if (contentId.isNullOrEmpty()) {
            return
        }
        ArticleUtils.fetchContentFromNetwork(contentId, ArticleRetryListener(this))
    }
}
