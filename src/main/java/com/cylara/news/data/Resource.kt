/*
 * Wraps a load result with its status; error keeps any partial data beside the Throwable, while
 * success and loading always carry a null error.
 */
package com.cylara.news.data

data class Resource<out T>(val status: Status, val data: T?, val error: Throwable?) {

    companion object {

        fun <T> success(data: T?): Resource<T> {
            return Resource(Status.SUCCESS, data, null)
        }

        fun <T> error(error: Throwable?, data: T?): Resource<T> {
            return Resource(Status.ERROR, data, error)
        }

        fun <T> loading(data: T?): Resource<T> {
            return Resource(Status.LOADING, data, null)
        }
    }
}
