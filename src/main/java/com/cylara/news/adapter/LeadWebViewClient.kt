/*
 * Handles navigation and page loading for the lead content WebView. Every link goes through
 * UrlFilter together with the adapter's context, section path and lead article. When a page
 * finishes, the client hides the progress bar, marks the adapter as loaded and runs the
 * accumulated script.
 */
package com.cylara.news.adapter

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cylara.news.deeplink.UrlFilter

internal class LeadWebViewClient(private val holder: ArticleDetailAdapter.LeadContentViewHolder, val javaScriptBuilder: StringBuilder) : WebViewClient() {

    // The WebView only loads the url itself when the filter explicitly returns false
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = UrlFilter.filter(holder.adapter.context, url, false, null, holder.adapter.sectionPath, holder.adapter.leadArticle) ?: true

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        holder.progressBar.visibility = View.GONE
        holder.adapter.isWebViewLoaded = true
        // The builder is read only when the page finishes, so all script appended before then is
        // run, and the null callback discards its result.
        holder.webView.evaluateJavascript(javaScriptBuilder.toString(), null)
    }
}
