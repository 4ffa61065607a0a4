package com.cylara.news.adapter

import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cylara.news.deeplink.UrlFilter

/**
 * Web client of an article body: links open through the app's link handling, and once the body has
 * loaded the spinner goes and the element-visibility script runs.
 */
internal class WebViewContentClient(
    private val holder: ArticleDetailAdapter.LeadContentViewHolder,
    private val javaScriptBuilder: StringBuilder
) : WebViewClient() {

    /**
     * Forwards to the string form, so both overloads share one path.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return shouldOverrideUrlLoading(view, request.url.toString())
    }

    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // The body itself loads the url only when the link handling declines it.
        return UrlFilter.filter(view.context, url, false, null) ?: true
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        holder.progressBar.visibility = View.GONE
        // Set before the script runs, and even when there is no script.
        holder.adapter.isWebViewLoaded = true
        // An empty builder means nothing to show or hide, so no script runs. The script's result
        // is ignored.
        if (javaScriptBuilder.isNotEmpty()) {
            holder.webView.evaluateJavascript(javaScriptBuilder.toString(), null)
        }
    }
}

/**
 * The article adapter a lead-content row is bound to.
 */
internal val ArticleDetailAdapter.LeadContentViewHolder.adapter: ArticleDetailAdapter
    get() = bindingAdapter as ArticleDetailAdapter
