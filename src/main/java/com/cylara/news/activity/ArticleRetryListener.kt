/*
 * Receives the outcome of a retried article fetch and hands it to the activity held by the
 * RetryClickListener, reusing that listener's content ID whenever the retry fails.
 */
package com.cylara.news.activity

import com.cylara.news.enums.PushFailureType
import com.cylara.news.model.PushResult
import com.cylara.news.utils.ArticleUtils
import retrofit2.Response

/**
 * Callback for article retrieval after a retry
 *
 * @see [ArticleUtils.ArticleUtilsListener]
 */
class ArticleRetryListener(private val retryClickListener: RetryClickListener) : ArticleUtils.ArticleUtilsListener {

    override fun onSuccess(pushResult: PushResult) {
        retryClickListener.activity.onSuccess(pushResult)
    }

    /**
     * Both failure overloads ignore the throwable or response and report NETWORK_ERROR for the
     * same content ID.
     */
    override fun onFailure(throwable: Throwable?) {
        retryClickListener.activity.onFailure(PushFailureType.NETWORK_ERROR, retryClickListener.contentId)
    }

    override fun onFailure(response: Response<*>) {
        retryClickListener.activity.onFailure(PushFailureType.NETWORK_ERROR, retryClickListener.contentId)
    }

}
