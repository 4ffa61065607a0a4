/*
 * Shows a list of articles as a tappable playlist in which exactly one row can be highlighted as
 * selected. The list comes from setSourceItem, and each bind first hands the row's article to its
 * holder and then redraws the row from it. The holders are inner classes, so they read and change
 * the adapter's selectedPosition directly. A tap on a row moves the selection, redraws the old and
 * new rows, tells the click listener and records an analytics action.
 */
package com.cylara.news.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.facebook.drawee.view.SimpleDraweeView
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.model.Article
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.view.NbcRecyclerView.Adapter.OnItemClickListener
import com.cylara.news.view.NbcRecyclerView.ViewHolder

class ArticlePlayListAdapter : NbcRecyclerView.Adapter<ViewHolder>() {

    /**
     * Stays null until setSourceItem is called, and getItemCount reports 0 while it is null.
     */
    private var articles: ArrayList<Article>? = null
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * A value of -1 means no row is selected, and then no row gets the highlight colour.
     */
    private var selectedPosition: Int = -1

    override fun onCreateHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder = PlayListItemViewHolder(LayoutInflater.from(context).inflate(R.layout.play_list_item, viewGroup, false))

    /**
     * Only the reference is stored, and no notify call is made here.
     */
    fun setSourceItem(articles: ArrayList<Article>?){
        this.articles = articles
    }

    override fun getItemCount(): Int = articles?.size ?: 0

    override fun onBindHolder(viewHolder: ViewHolder, position: Int) {
        val holder = viewHolder as PlayListItemViewHolder
        // The holder's article is lateinit, so setArticle must run before updateContent or reading
        // it would throw UninitializedPropertyAccessException.
        holder.setArticle(articles!![position])
        viewHolder.updateContent(position)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * For example, moving the selection from 2 to 5 rebinds rows 2 and 5, so row 2 loses the
     * highlight and row 5 gains it.
     */
    fun refreshSelection(selectedPosition: Int){
        val previousPosition: Int = this.selectedPosition
        this.selectedPosition = selectedPosition
        // The previous row is redrawn only when a real position, not -1, is being selected.
        if (selectedPosition != -1) notifyItemChanged(previousPosition)
        notifyItemChanged(selectedPosition)
    }

    private inner class PlayListItemViewHolder internal constructor(itemView: View) : ViewHolder(itemView), View.OnClickListener {

        private val headlineTextView: TextView = itemView.findViewById(R.id.article_headline)
        private val updatedTimeTextView: TextView = itemView.findViewById(R.id.current_updated_time)
        private val imageView: SimpleDraweeView = itemView.findViewById(R.id.article_image)
        private val articleTypeIndicator: ImageView = itemView.findViewById(R.id.article_type_image)
        private val sponsoredView: View = itemView.findViewById(R.id.sponsored)
        private lateinit var article: Article

        override fun updateContent(position: Int) {
            headlineTextView.text = article.title
            // A null or empty timestamp hides the view with GONE, so it leaves no blank gap.
            updatedTimeTextView.visibility = if (article.displayTimestamp.isNullOrEmpty()) View.GONE else View.VISIBLE
            updatedTimeTextView.text = article.displayTimestamp
            sponsoredView.visibility = if (article.sponsored) View.VISIBLE else View.GONE
            // The row at selectedPosition gets the playlist background colour and every other row
            // is transparent, so after a move a rebind also clears the old row.
            val color = if (position == selectedPosition) ContextCompat.getColor(context, R.color.playlist_article_item_bg) else Color.TRANSPARENT
            itemView.setBackgroundColor(color)
            updateImageResource(article)
        }

        private fun updateImageResource(article: Article) {
            val resId: Int = ArticleUtils.getTypeIndicatorIcon(article, false)
            // A resource id of 0 means the article type has no icon; INVISIBLE hides it but keeps
            // its space so the layout does not shift.
            articleTypeIndicator.visibility = if (resId == 0) View.INVISIBLE else View.VISIBLE
            articleTypeIndicator.setImageResource(resId)
            imageView.setImageURI(article.thumbnailImageURL)
        }

        fun setArticle(article: Article) {
            this.article = article
        }

        override fun onClick(v: View) {
            // adapterPosition is -1 when the holder is no longer bound, and a tap on the row that
            // is already selected does nothing, so neither case repeats the callback or the
            // analytics event.
            if (selectedPosition != adapterPosition && adapterPosition != -1) {
                // The selection is updated before the listener runs, so the listener sees the new
                // position already in effect.
                refreshSelection(adapterPosition)
                onItemClickListener?.onItemClick(adapterPosition)
                AnalyticsManager.getInstance().trackAction("landscape playlist tap", "article")
            }
        }

        init {
            // Registering the holder itself makes the whole row the tap target.
            itemView.setOnClickListener(this)
        }
    }
}
