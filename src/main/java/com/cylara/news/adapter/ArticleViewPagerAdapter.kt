/*
 * Gives a pager one fragment per article, built by Launcher.getFragment, and uses each article's
 * title as its page title. selectedPosition starts at 0 and only picks which article
 * getSelectedItem returns; it does not change the pages.
 */
package com.cylara.news.adapter

import androidx.fragment.app.FragmentManager
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.model.Article
import com.cylara.news.other.Launcher

class ArticleViewPagerAdapter(fm: FragmentManager) : NbcViewPagerAdapter(fm) {

    private var selectedPosition: Int = 0

    private val articles: ArrayList<Article> = ArrayList()

    fun getSelectedItem(): Article = articles[selectedPosition]

    fun setArticles(articles: ArrayList<Article>){
        // The articles are appended to the adapter's own list instead of replacing it, so calling
        // this twice with the same list gives each article twice.
        this.articles.addAll(articles)
    }

    override fun getItem(position: Int): NbcFragment = Launcher.getFragment(articles[position])

    override fun getCount(): Int = articles.size

    override fun getPageTitle(position: Int): CharSequence? = articles[position].title

    fun setSelectedPosition(selectedPosition: Int){
        this.selectedPosition = selectedPosition
    }
}
