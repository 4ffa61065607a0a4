package com.cylara.news.viewholder

import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.utils.LocationUtils

/**
 * The LocationUtils the location rows write through.
 */
fun createLocationUtils(): LocationUtils = LocationUtils.getInstance()

/**
 * The DAO the location rows read the saved locations from.
 */
fun createLocationDao(): LocationDao = NbcRoomDatabase.getInstance().locationDao()
