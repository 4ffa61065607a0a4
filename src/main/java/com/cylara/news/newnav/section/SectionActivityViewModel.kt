/*
 * Holds the section shown by the activity and derives from its current value whether the breaking
 * news bar applies and what the toolbar title is. Both read the value at call time.
 */
package com.cylara.news.newnav.section

import androidx.lifecycle.MutableLiveData
import com.cylara.news.model.NavigationMenu
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.viewmodel.NbcViewModel
import java.util.Locale

class SectionActivityViewModel: NbcViewModel() {

    var sectionLiveData = MutableLiveData<NavigationMenu>()

    // section types that show the breaking news bar
    fun shouldShowBreakingNewsBar(): Boolean {
        val section = sectionLiveData.value
        val sectionType = section?.type
        // A null section or type matches none of the six types, so the result is false.
        return sectionType == ArticleUtils.TYPE_SECTION
                || sectionType == ArticleUtils.TYPE_SUB_SECTION
                || sectionType == ArticleUtils.TYPE_FEATURE
                || sectionType == ArticleUtils.TYPE_FEATURE_PAGE_2_0
                || sectionType == ArticleUtils.TYPE_INVESTIGATION_HOME
                || sectionType == ArticleUtils.TYPE_INVESTIGATION_SERIES
    }

    fun getTitle(): String {
        val section = sectionLiveData.value
        // appTitle wins over title; e.g. appTitle "Politics" gives "POLITICS", uppercased with the
        // default locale.
        return when {
            section?.appTitle != null -> section.appTitle.toUpperCase(Locale.getDefault())
            section?.title != null -> section.title.toUpperCase(Locale.getDefault())
            else -> ""
        }
    }
}
