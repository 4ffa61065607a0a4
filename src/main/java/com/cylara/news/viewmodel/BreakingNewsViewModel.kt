/*
 * Forwards breaking news requests to the shared BreakingNewsRepository and exposes its LiveData,
 * so results from getBreakingNewsArticles arrive through breakingNewsLiveData rather than as
 * return values.
 */
package com.cylara.news.viewmodel

import androidx.lifecycle.LiveData
import com.cylara.news.data.repository.BreakingNewsRepository
import com.cylara.news.model.manifest.SpecialEvents

class BreakingNewsViewModel(private val specialEvents: SpecialEvents) : NbcViewModel() {

    /**
     * Reads only the World Cup event flag of the injected SpecialEvents.
     */
    val isSpecialEventEnabled: Boolean
        get() = specialEvents.worldCupEvent.isEnable

    fun getBreakingNewsArticles(isForceRefresh: Boolean) {
        BreakingNewsRepository.getBreakingNewsData(isForceRefresh)
    }

    /**
     * Provides `LiveData` holding the result of breaking news data.
     */
    val breakingNewsLiveData: LiveData<BreakingNewsRepository.BreakingNews?>
        get() = BreakingNewsRepository.getBreakingNewsLiveData()
}
