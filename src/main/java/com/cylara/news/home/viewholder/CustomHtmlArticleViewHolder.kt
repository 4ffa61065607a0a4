/*
 * Shows a module's HTML as a web view taken from a LongSparseArray that the caller shares, keyed
 * by module ID, so the web view is reused instead of rebuilt on every bind. setItemModule stores
 * the module and the array, and must run before updateContent. updateContent then finds the web
 * view, sets the title's text, visibility, arrow icon and click handling, and moves the web view
 * into the container. onPause, onResume and onDestroy act on the last web view found. A title
 * click sends the module, with no article, to the adapter's listener.
 */
package com.cylara.news.home.viewholder

import android.util.LongSparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.cylara.news.R
import com.cylara.news.databinding.CustomHtmlContainerBinding
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.newnav.section.SectionAdapter
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.view.NbcWebView

class CustomHtmlArticleViewHolder(private val binding: CustomHtmlContainerBinding, private val onClickListener: SectionAdapter.OnItemClickListener?) : NbcRecyclerView.ViewHolder(binding),
    View.OnClickListener {

    private var itemModule: ItemModule? = null
    /**
     * Holds the last web view found by updateContent, and is null until one is found. The
     * lifecycle methods do nothing while it is null.
     */
    var webView: NbcWebView? = null
        private set
    /**
     * The caller owns this array. This holder only reads it.
     */
    private var webViewSparseArray: LongSparseArray<NbcWebView>? = null
    /**
     * A single instance is reused for every addView, giving full width and height that wraps the
     * web page content.
     */
    private val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )

    init {
        // This registration is kept or removed on each bind, based on isTitleClickable.
        binding.title.setOnClickListener(this)
    }

    fun setItemModule(webViewSparseArray: LongSparseArray<NbcWebView>, itemModule: ItemModule) {
        this.itemModule = itemModule
        this.webViewSparseArray = webViewSparseArray
    }

    override fun updateContent(position: Int) {

        if (itemModule != null) {
            //get the current web view from the sparse array based on the module id and display it.
            webView = webViewSparseArray?.get(itemModule!!.moduleID.toLong())
            // If no web view is stored for the module ID, the title and container are not touched.
            if (webView != null) {

                val article: Article = itemModule!!.getArticle(0)
                // The same test also picks the title's arrow icon, so clickability and the icon
                // always agree.
                if (isTitleClickable(itemModule)) {
                    binding.title.setOnClickListener(this)
                } else {
                    binding.title.setOnClickListener(null)
                }
                // A resource ID of 0 sets no drawable, so non-clickable titles show no arrow.
                binding.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, getIconId(itemModule), 0)
                binding.title.text = article.title
                binding.title.visibility = if (article.title.isNullOrEmpty()) View.GONE else View.VISIBLE
                // A view can have only one parent; removing it from its current parent first lets the
                // same web view be re-added here without an exception on rebind.
                (webView!!.parent as? ViewGroup)?.removeView(webView)
                binding.customHtmlContainer.addView(webView, params)

            }
        }
    }

    /**
     * Only the title view, which is registered with this listener, triggers a module click.
     */
    override fun onClick(v: View) {
        if (v.id == binding.title.id && itemModule != null && onClickListener != null) {
            onClickListener.onItemClick(itemModule!!, null)
        }
    }

    fun onPause() {
        if (webView != null) {
            webView!!.onPause()
        }
    }

    fun onResume() {
        if (webView != null) {
            webView!!.onResume()
        }
    }

    fun onDestroy() {
        if (webView != null) {
            webView!!.destroy()
        }
    }

    private fun isTitleClickable(itemModule: ItemModule?): Boolean {
        // Example: type "OTHER" with template CUSTOM_HTML is not clickable. Type "other" with any
        // other template is clickable, and so is any other type. The type is compared without
        // regard to case.
        return itemModule != null && (!itemModule.type.equals("other", ignoreCase = true) || itemModule.template != ItemModule.Template.CUSTOM_HTML)
    }

    private fun getIconId(itemModule: ItemModule?): Int {
        return if (isTitleClickable(itemModule)) {
            R.drawable.right_arrow
        } else {
            0
        }
    }
}
