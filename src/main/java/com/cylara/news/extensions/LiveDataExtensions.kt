package com.cylara.news.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Extension function on LiveData which removes the observer itself after first update
 */
fun <T> LiveData<T>.observeOnce(block: (T?) -> Unit) {
    // observeForever has no lifecycle owner; if no value ever arrives, the observer stays
    // registered.
    observeForever(object : Observer<T> {
        override fun onChanged(t: T) {
            // Removed before block runs, so a value set inside block is not delivered to this
            // observer again.
            removeObserver(this)
            block(t)
        }
    })
}
