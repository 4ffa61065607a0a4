/*
 * Inserts one weather location through Room on an AsyncTask worker thread. Before the insert,
 * alertOn is set from isAlertsAllowed.
 */
package com.cylara.news.data.room.asyntasks

import android.os.AsyncTask
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.data.room.model.weather.TwcLocation

class SaveLocationTask(private val location: TwcLocation) : AsyncTask<Void?, Void?, Void?>() {

    private val locationDao: LocationDao = NbcRoomDatabase.getInstance().locationDao()

    override fun doInBackground(vararg v: Void?): Void? {
        // This copies the allowed state into alertOn before the row is written, so the stored row
        // carries that value.
        location.alertOn = location.isAlertsAllowed
        locationDao.insert(location)
        return null
    }
}
