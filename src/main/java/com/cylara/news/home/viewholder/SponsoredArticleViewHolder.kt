/*
 * Shows a promoted article row with a headline, a "promoted by" sponsor line, a thumbnail and a
 * type badge. setArticle stores the article, navigation item type and module key, and
 * updateContent renders them later; until setArticle runs, updateContent returns at once.
 * Rendering may also fire a tracking pixel through ArticleUtils.fireDartPixel. Taps on the image
 * layout, the image or the row open the article in a standalone activity.
 */
package com.cylara.news.home.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.model.Article
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.other.Launcher
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.view.NbcRecyclerView

class SponsoredArticleViewHolder(itemView: View) : NbcRecyclerView.ViewHolder(itemView),
    View.OnClickListener {

    private val headlineTextView: TextView = itemView.findViewById(R.id.headline)
    private val sponsoredName: TextView = itemView.findViewById(R.id.sponsor_name)
    private val imageView: SimpleDraweeView = itemView.findViewById(R.id.article_image)
    private val articleTypeImageView: ImageView = itemView.findViewById(R.id.article_type_image)

    private var article: Article? = null
    /**
     * Compared with the navigation manager's selected section type to decide whether the pixel
     * fires.
     */
    private var navigationItemType: Int = 0
    private var moduleKey: String? = null

    init {

        itemView.findViewById<View>(R.id.article_image_layout).setOnClickListener(this)
        itemView.setOnClickListener(this)
        imageView.setOnClickListener(this)

    }

    fun setArticle(article: Article, navigationItemType: Int, moduleKey: String?) {
        this.article = article
        this.navigationItemType = navigationItemType
        this.moduleKey = moduleKey
    }

    override fun updateContent(position: Int) {
        if (article == null) {
            return
        }
        headlineTextView.text = article?.title
        sponsoredName.text = String.format(
            itemView.context.getString(R.string.promoted_by),
            article?.sponsorName
        )

        // The "!= false" test lets the pixel path run when sponsored is true or null; only an
        // explicit false skips it.
        if (article?.sponsored != false) {
            val navigationManager = NavigationManager.getInstance()
            // The pixel fires only when this row's section is the one currently selected. It fires
            // again on each updateContent call that passes these checks.
            if (navigationManager.getSelectedSectionType() == navigationItemType) {
                ArticleUtils.fireDartPixel(article!!)
            }
        }

        updateImageResource(article!!)

    }

    private fun updateImageResource(article: Article) {
        // An icon of 0 means no badge. The view is then made INVISIBLE, so it keeps its space,
        // rather than GONE.
        var typeIcon = ArticleUtils.getTypeIndicatorIcon(article, false)

        articleTypeImageView.visibility = if (typeIcon == 0) View.INVISIBLE else View.VISIBLE

        articleTypeImageView.setImageResource(typeIcon)
        imageView.setImageURI(article.thumbnailImageURL)
    }

    override fun onClick(v: View) {
        // -1 is RecyclerView.NO_POSITION, so taps on a holder with no adapter position are
        // ignored.
        if (adapterPosition == -1) {
            return
        }

        val activity = v.context as NbcActivity
        // The context must be an NbcActivity. The stored article and module key are passed on as
        // they are.
        Launcher.launchStandaloneActivity(activity, article, moduleKey)
    }
}
