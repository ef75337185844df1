/*
 * Declares the Room queries over five tables (person, medicine, regimen, doselog, bodymetric) that
 * the data layer calls. Methods returning Flow are observable: Room re-runs them and emits a fresh
 * list whenever their table changes. Suspend methods do one-shot reads and writes from a
 * coroutine. Rows are addressed both by their numeric id and by the string cid, so the tables have
 * matching lookup and delete queries for either key.
 */
package com.galvavex.eczadolabi.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface EczaDao {

    /**
     * Rows sharing a sort value are then ordered by id, which keeps the list order stable.
     */
    @Query("SELECT * FROM person ORDER BY sort, id")
    fun persons(): Flow<List<Person>>

    @Query("SELECT * FROM person")
    suspend fun allPersons(): List<Person>

    @Query("SELECT COUNT(*) FROM person")
    suspend fun personCount(): Int

    /**
     * COALESCE turns the NULL of an empty table into -1, so the maximum plus one is 0 for the
     * first person.
     */
    @Query("SELECT COALESCE(MAX(sort), -1) FROM person")
    suspend fun maxPersonSort(): Int

    /**
     * REPLACE deletes any row that conflicts on a key and then inserts this one; the returned Long
     * is the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPerson(p: Person): Long

    /**
     * Matches on the primary key; a Person with no existing row changes nothing.
     */
    @Update
    suspend fun updatePerson(p: Person)

    @Query("DELETE FROM person WHERE id = :id")
    suspend fun deletePerson(id: Long)

    @Query("DELETE FROM person")
    suspend fun clearPersons()

    @Query("SELECT * FROM medicine ORDER BY category, name")
    fun medicines(): Flow<List<Medicine>>

    @Query("SELECT * FROM medicine WHERE id = :id")
    suspend fun medicineById(id: Long): Medicine?

    @Query("SELECT * FROM medicine")
    suspend fun allMedicines(): List<Medicine>

    /**
     * Shared medicines are visible to everyone, and unshared ones only to their owner. A NULL
     * ownerId never equals :personId, so such a row appears only when it is shared.
     */
    @Query("SELECT * FROM medicine WHERE shared = 1 OR ownerId = :personId")
    suspend fun medicinesOwnedBy(personId: Long): List<Medicine>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMedicine(m: Medicine): Long

    @Update
    suspend fun updateMedicine(m: Medicine)

    @Query("DELETE FROM medicine WHERE id = :id")
    suspend fun deleteMedicine(id: Long)

    @Query("DELETE FROM medicine")
    suspend fun clearMedicines()

    @Query("SELECT * FROM regimen WHERE cid = :cid")
    suspend fun regimenByCid(cid: String): Regimen?

    @Query("SELECT * FROM regimen")
    suspend fun allRegimens(): List<Regimen>

    @Query("SELECT * FROM regimen")
    fun regimens(): Flow<List<Regimen>>

    /**
     * Room stores a Boolean as INTEGER 0 or 1, so active = 1 selects the true rows.
     */
    @Query("SELECT * FROM regimen WHERE active = 1")
    suspend fun activeRegimens(): List<Regimen>

    @Query("SELECT * FROM regimen WHERE medId = :medId")
    suspend fun regimensForMed(medId: Long): List<Regimen>

    /**
     * There is no ORDER BY, so if several regimens exist for the same medicine and person, which
     * one comes back is unspecified.
     */
    @Query("SELECT * FROM regimen WHERE medId = :medId AND personId = :personId LIMIT 1")
    suspend fun regimenFor(medId: Long, personId: Long): Regimen?

    @Query("SELECT * FROM regimen WHERE personId = :personId")
    suspend fun regimensForPerson(personId: Long): List<Regimen>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRegimen(r: Regimen): Long

    @Update
    suspend fun updateRegimen(r: Regimen)

    @Query("DELETE FROM regimen WHERE id = :id")
    suspend fun deleteRegimen(id: Long)

    @Query("DELETE FROM regimen WHERE medId = :medId")
    suspend fun deleteRegimensForMed(medId: Long)

    @Query("DELETE FROM regimen WHERE personId = :personId")
    suspend fun deleteRegimensForPerson(personId: Long)

    @Query("DELETE FROM regimen")
    suspend fun clearRegimens()

    @Query("SELECT * FROM doselog WHERE cid = :cid")
    suspend fun logByCid(cid: String): DoseLog?

    @Insert
    suspend fun insertLog(l: DoseLog): Long

    @Query("DELETE FROM doselog")
    suspend fun clearLogs()

    @Insert
    suspend fun insertMetric(m: BodyMetric): Long

    @Query("DELETE FROM bodymetric WHERE id = :id")
    suspend fun deleteMetric(id: Long)

    @Query("DELETE FROM bodymetric WHERE cid = :cid")
    suspend fun deleteMetricByCid(cid: String)

    @Query("SELECT * FROM bodymetric WHERE cid = :cid")
    suspend fun metricByCid(cid: String): BodyMetric?

    @Query("DELETE FROM bodymetric WHERE personId = :personId")
    suspend fun deleteMetricsForPerson(personId: Long)

    @Query("DELETE FROM bodymetric")
    suspend fun clearMetrics()

    @Query("SELECT * FROM bodymetric ORDER BY ts")
    fun metricsFlow(): Flow<List<BodyMetric>>

    /**
     * Gives the newest metric by ts for the person, or null when they have none.
     */
    @Query("SELECT * FROM bodymetric WHERE personId = :personId ORDER BY ts DESC LIMIT 1")
    suspend fun latestMetric(personId: Long): BodyMetric?

    @Query("SELECT * FROM bodymetric WHERE personId = :personId")
    suspend fun metricsForPersonList(personId: Long): List<BodyMetric>

    @Query("SELECT * FROM person WHERE id = :id")
    suspend fun personById(id: Long): Person?

    @Query("SELECT * FROM person WHERE cid = :cid")
    suspend fun personByCid(cid: String): Person?

    @Query("SELECT * FROM medicine WHERE cid = :cid")
    suspend fun medicineByCid(cid: String): Medicine?

    @Query("SELECT * FROM bodymetric")
    suspend fun allMetrics(): List<BodyMetric>

    @Query("SELECT * FROM doselog")
    suspend fun allLogs(): List<DoseLog>

    @Query("DELETE FROM person WHERE cid = :cid")
    suspend fun deletePersonByCid(cid: String)

    @Query("DELETE FROM medicine WHERE cid = :cid")
    suspend fun deleteMedicineByCid(cid: String)

    @Query("DELETE FROM regimen WHERE cid = :cid")
    suspend fun deleteRegimenByCid(cid: String)

    /**
     * Returns only the newest taken value, or null when this medicine has never been logged for
     * this person.
     */
    @Query("SELECT taken FROM doselog WHERE medId = :m AND personId = :p ORDER BY taken DESC LIMIT 1")
    suspend fun lastTaken(m: Long, p: Long): Long?

    @Query("SELECT * FROM doselog WHERE medId = :m AND personId = :p ORDER BY taken DESC LIMIT 1")
    suspend fun lastLog(m: Long, p: Long): DoseLog?

    @Query("SELECT * FROM doselog ORDER BY taken DESC LIMIT :limit")
    fun recentLogsFlow(limit: Int): Flow<List<DoseLog>>

    /**
     * The bound is inclusive: with since = 1000, a log whose taken is exactly 1000 is counted.
     */
    @Query(
        "SELECT COUNT(*) FROM doselog " +
            "WHERE medId = :m AND personId = :p AND taken >= :since",
    )
    suspend fun countSince(m: Long, p: Long, since: Long): Int
}
