package zennetro.digitaldocumentsvault.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import zennetro.digitaldocumentsvault.database.AppDatabase
import zennetro.digitaldocumentsvault.database.DocDAO
import zennetro.digitaldocumentsvault.database.DocDbModel

/**
 * A small ViewModel that encapsulates and provides access to the application data
 * for the fragment
 * Requires 1 basic call function to pull the data from the database
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    //DB reference, the whole DB and a Dao that communicates
    private val db: AppDatabase?
    private val docDao: DocDAO?

    //Our data 'LiveData' that is bound to a list of objects
    val data: LiveData<List<DocDbModel>>?

    //Execute at init
    init {

        //Get the context for the application
        val context = application.applicationContext

        //Initialize the db
        db = AppDatabase.getAppDataBase(context = context)

        //init DocDao
        docDao = db?.docDao()

        //Provide the queried data
        data = docDao?.getAllDocs()
    }
}
