package com.cylara.news.data

/**
 * State of a [Resource] delivered through LiveData.
 */
enum class Status {
    /**
     * The data is present.
     */
    SUCCESS,
    ERROR,
    /**
     * A load is in progress.
     */
    LOADING
}
