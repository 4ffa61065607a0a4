package com.cylara.news.data.room

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.cylara.news.NbcNews
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.data.room.dao.TagDao
import com.cylara.news.data.room.model.Tag
import com.cylara.news.data.room.model.weather.TwcLocation

/**
 * The app's database: stored weather locations and news-alert topics. Queries run off the main
 * thread (LiveData, AsyncTask or a worker thread).
 */
@Database(entities = [TwcLocation::class, Tag::class], version = 1, exportSchema = false)
@TypeConverters(CityConverter::class)
abstract class NbcRoomDatabase : RoomDatabase() {

    abstract fun locationDao(): LocationDao

    abstract fun tagDao(): TagDao

    companion object {
        private const val DATABASE_NAME = "news_database"

        @Volatile
        private var database: NbcRoomDatabase? = null

        val instance: NbcRoomDatabase
            @JvmName("instance") get() = getInstance()

        /**
         * Opened on first use with the application context.
         */
        fun getInstance(): NbcRoomDatabase {
            // Once the database is open, the volatile read returns it without taking the lock.
            return database ?: synchronized(this) {
                // Checked again inside the lock, so two threads that both saw null still build
                // only one database.
                database ?: Room.databaseBuilder(NbcNews.nbcNews, NbcRoomDatabase::class.java, DATABASE_NAME)
                    .build()
                    .also { database = it }
            }
        }
    }
}
