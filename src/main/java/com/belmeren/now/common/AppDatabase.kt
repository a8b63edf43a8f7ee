/*
 * The Room database of registered hosts, manual hosts and the provisioning marker. getDatabase
 * keeps one instance per application context.
 */
package com.belmeren.now.common

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import io.reactivex.Flowable

/**
 * Any column change in these three entities needs a new version number for Room's schema check.
 */
@Database(
    entities = [RegisteredHost::class, ManualHost::class, PortalProvisioning::class],
    version = 1,
    exportSchema = false
)
/**
 * Stores each MacAddress column as its lowercase colon text and parses that text back on read.
 */
@TypeConverters(MacAddressConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun registeredHostDao(): RegisteredHostDao
    abstract fun manualHostDao(): ManualHostDao
    abstract fun portalProvisioningDao(): PortalProvisioningDao
}

@Dao
abstract class RegisteredHostDao {
    /**
     * Runs on the calling thread, which must not be the main thread, since the builder below never
     * allows main-thread queries.
     */
    @Query("select * from registeredhost")
    abstract fun all(): List<RegisteredHost>

    /**
     * Emits the current rows once, read when subscribed.
     */
    fun getAll(): Flowable<List<RegisteredHost>> = Flowable.fromCallable { all() }
}

@Dao
abstract class ManualHostDao {
    @Query("select * from manualhost")
    abstract fun all(): List<ManualHost>

    /**
     * One list is read at subscription, then the stream completes; later changes to the table are
     * not emitted.
     */
    fun getAll(): Flowable<List<ManualHost>> = Flowable.fromCallable { all() }
}

private var database: AppDatabase? = null
private var databaseContext: Context? = null

fun getDatabase(context: Context): AppDatabase = synchronized(AppDatabase::class.java) {
    val app = context.applicationContext
    // Reuses the cache only for the identical application context object; any other context builds
    // a new instance over hosts.db and replaces the cache.
    database?.takeIf { databaseContext === app } ?: Room.databaseBuilder(app, AppDatabase::class.java, "hosts.db")
        .build()
        .also {
            database = it
            databaseContext = app
        }
}
