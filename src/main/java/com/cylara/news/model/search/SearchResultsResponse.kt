package com.cylara.news.model.search

/**
 * One page of article search results, with the total number of hits in metaData.
 */
class SearchResultsResponse {
    var metaData: MetaData? = null
    /**
     * Both are null, not empty, when the server omits them.
     */
    var results: ArrayList<SearchResult>? = null

    class MetaData {
        var totalResults: Long = 0
    }
}
