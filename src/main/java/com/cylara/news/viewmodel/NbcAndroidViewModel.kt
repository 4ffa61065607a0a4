/*
 * Lets data binding observe an application-scoped view model. Bound views add callbacks to a
 * registry created on the first registration, and notifyChange or notifyPropertyChanged sends a
 * change to each callback. Before any view registers, both notify calls do nothing.
 */
package com.cylara.news.viewmodel

import android.app.Application
import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.AndroidViewModel

/**
 * Application-scoped counterpart of NbcViewModel, observable by data binding.
 */
open class NbcAndroidViewModel(application: Application) : AndroidViewModel(application), Observable {

    @Transient
    private var callbacks: PropertyChangeRegistry? = null

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        synchronized(this) {
            if (callbacks == null) {
                callbacks = PropertyChangeRegistry()
            }
        }
        callbacks!!.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        synchronized(this) {
            callbacks?.remove(callback)
        }
    }

    fun notifyChange() {
        // Only reading the registry is locked. The callbacks run after the lock is released, so it
        // is not held while bound views update.
        synchronized(this) {
            callbacks
        }?.notifyCallbacks(this, 0, null)
    }

    /**
     * A fieldId of 0 sends the same notification as notifyChange.
     */
    fun notifyPropertyChanged(fieldId: Int) {
        synchronized(this) {
            callbacks
        }?.notifyCallbacks(this, fieldId, null)
    }
}
