/*
 * Gets the DAO once at construction; after initModel, it holds the LiveData query for one document
 * id. getDocData returns that query, which stays null until a non-null id is given.
 */
package zennetro.digitaldocumentsvault.view

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import zennetro.digitaldocumentsvault.database.AppDatabase
import zennetro.digitaldocumentsvault.database.DocDAO
import zennetro.digitaldocumentsvault.database.DocDbModel

class ViewVModel(applicationContext: Application): AndroidViewModel(applicationContext) {

    private var db: AppDatabase? = null
    private var docDao: DocDAO? = null
    private var data: LiveData<DocDbModel>? = null

    init {
        db = AppDatabase.getAppDataBase(applicationContext)
        docDao = db?.docDao()
    }

    fun initModel(id: String?) {
        // A null id keeps any earlier query.
        if(id != null)
        data = docDao?.getDocById(id)
    }

    fun getDocData(): LiveData<DocDbModel>? {
        return data
    }

}
