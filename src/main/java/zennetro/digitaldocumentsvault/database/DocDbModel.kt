/*
 * Room entity for one document; id stays null until Room generates it on insert, and being
 * Serializable lets it travel in a fragment's argument Bundle.
 */
package zennetro.digitaldocumentsvault.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import java.io.Serializable

@Entity
class DocDbModel(
        @PrimaryKey(autoGenerate = true) var id: Int? = null,
        @ColumnInfo var title: String,
        @ColumnInfo var folderPath: String,
        @ColumnInfo var docNumber: String,
        @ColumnInfo var issuedOn: String,
        @ColumnInfo var description: String,
): Serializable
