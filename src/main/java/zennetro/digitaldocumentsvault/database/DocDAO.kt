/*
 * Declares the Room operations on the DocDbModel table: a live list ordered by highest id first, a
 * live lookup by id, and insert, update and delete of one row.
 */
package zennetro.digitaldocumentsvault.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface DocDAO {

    @Query("SELECT * FROM DocDbModel ORDER BY id DESC")
    fun getAllDocs(): LiveData<List<DocDbModel>>

    @Insert
    fun insertNewDoc(newDoc: DocDbModel): Long

    @Query("SELECT * FROM DocDbModel WHERE id = :id")
    fun getDocById(id: String): LiveData<DocDbModel>

    @Update
    fun updateDoc(docDbModel: DocDbModel)

    @Delete
    fun deleteDoc(docDbModel: DocDbModel)
}
