/*
 * Room queries for the PRESET table, with lists ordered by PRESET_INDEX. Methods returning Single
 * or Completable do no work until they are subscribed. The plain-typed methods run at once on the
 * calling thread, and Room rejects them on the main thread.
 */
package com.ralvelia.bunny.tilemedia.model.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Completable
import io.reactivex.Single

@Dao
interface PresetDao {

    @Query("SELECT * FROM PRESET WHERE PRESET.PRESET_INDEX = :id")
    fun findById(id: Int): Single<PresetData>

    @Query("SELECT * FROM PRESET ORDER BY PRESET.PRESET_INDEX")
    fun findAll(): Single<List<PresetData>>

    @Query("SELECT * FROM PRESET ORDER BY PRESET.PRESET_INDEX")
    fun findAllList(): List<PresetData>

    /**
     * In SQL, MAX over an empty table yields NULL, not zero.
     */
    @Query("SELECT MAX(PRESET_INDEX) FROM PRESET")
    fun getLastIndex(): Single<Int>

    @Query("SELECT COUNT(PRESET.PRESET_INDEX) FROM PRESET")
    fun getSize(): Int

    /**
     * REPLACE deletes any row with the same ID primary key before inserting.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(preset: PresetData): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg presets: PresetData)

    /**
     * Update finds rows by the ID primary key, not by PRESET_INDEX.
     */
    @Update
    fun update(vararg presets: PresetData): Completable

    @Update
    fun update(presets: List<PresetData>): Completable

    @Delete
    fun delete(vararg presets: PresetData)

    /**
     * Removes every preset, without needing the entities in hand.
     */
    @Query("DELETE FROM PRESET")
    fun deleteAll()

}
