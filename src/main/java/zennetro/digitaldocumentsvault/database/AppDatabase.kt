/*
 * Keeps a single cached Room database named "DocumentsVault" over the DocDbModel table. It is
 * built on the first getAppDataBase call and returned on later calls; destroyDataBase clears the
 * reference so the next call builds a new one.
 */
package zennetro.digitaldocumentsvault.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [DocDbModel::class], version = 1)
abstract class AppDatabase : RoomDatabase() {

    abstract fun docDao(): DocDAO

    companion object {
        private var instance: AppDatabase? = null
        fun getAppDataBase(context: Context): AppDatabase? {
            if (instance == null) {
                synchronized(AppDatabase::class) {
                    // Uses the application context so the cached database holds no activity, and
                    // allows queries on the main thread.
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java, "DocumentsVault"
                    ).allowMainThreadQueries().build()
                }
            }
            return instance
        }

        fun destroyDataBase() {
            instance = null
        }
    }
}
