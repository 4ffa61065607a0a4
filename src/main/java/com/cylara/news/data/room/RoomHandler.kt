/*
 * Routes finished Room operations back to a listener, with message codes for add, remove and
 * update. A remove message carries in obj whether the selected location was deleted.
 */
package com.cylara.news.data.room

import android.os.Handler
import android.os.Message

/**
 * The no-argument Handler constructor binds to the looper of the thread that creates it.
 */
class RoomHandler(val listener: RoomInterface) : Handler() {

    companion object {
        const val ADD = 111
        const val REMOVE = 112
        const val UPDATE = 113
    }

    interface RoomInterface {
        fun onAddFinished()
        fun onRemoveFinished(selectedLocationDeleted: Boolean)
        fun onUpdateFinished()
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            ADD -> listener.onAddFinished()
            // The flag is true only when obj is Boolean true, and false for null or any other
            // value.
            REMOVE -> listener.onRemoveFinished(msg.obj == true)
            UPDATE -> listener.onUpdateFinished()
        }
    }

}
