package com.ralvelia.bunny.tilemedia.model.room

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.ralvelia.bunny.tilemedia.tile.Tiles
import io.reactivex.Completable
import io.reactivex.Single

@Dao
interface ShortcutDao {

    /**
     * Room re-emits this LiveData whenever the SHORTCUT table changes.
     */
    @Query("SELECT * FROM SHORTCUT")
    fun findLiveDataAll(): LiveData<List<ShortcutData>>

    @Query("SELECT * FROM SHORTCUT ORDER BY SHORTCUT.TILE")
    fun findAll(): Single<List<ShortcutData>>

    /**
     * This is blocking and returns the entity directly. Call it off the main thread.
     */
    @Query("SELECT * FROM SHORTCUT WHERE SHORTCUT.TILE = :tile")
    fun findByTile(tile: Tiles): ShortcutData

    /**
     * Shortcut Data select
     * 대상 타일의 shortcut 데이터 추출 입니다.
     * @param tile Tiles, 대상 타일
     * @return Single<ShortcutData>
     */
    @Query("SELECT * FROM SHORTCUT WHERE SHORTCUT.TILE = :tile")
    fun getByTile(tile: Tiles): Single<ShortcutData>

    /**
     * TILE is the primary key, so REPLACE keeps at most one shortcut per tile and overwrites the
     * old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg shortcuts: ShortcutData): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(shortcuts: List<ShortcutData>)

    @Update
    fun update(vararg shortcuts: ShortcutData): Completable

    @Update
    fun update(shortcuts: List<ShortcutData>): Completable

    /**
     * Shortcut Data의 값(`type`, `datas`) 만 업데이트합니다.
     * [update] 와는 달리 RxJava 처리가 되지 않아 main 스레드에서 사용하면 안됩니다.
     * @param shortcut ShortcutData, Shortcut Data
     */
    @Transaction
    fun updateData(shortcut: ShortcutData) {
        // Room's Single runs the query on the subscribing thread, which is why this method must
        // stay off the main thread. A tile with no stored row errors the Single, and nothing is
        // updated.
        getByTile(shortcut.tile).subscribe({ sc ->
            if (sc != null) {
                // Only type and datas are copied. Icon, name and data keep their stored values.
                sc.type = shortcut.type
                sc.datas = shortcut.datas
            }
            update(sc).subscribe()
        }, {})
    }

    @Delete
    fun delete(vararg shorcuts: ShortcutData): Completable

    @Query("DELETE FROM SHORTCUT")
    fun deleteAll(): Completable

    @Query("DELETE FROM SHORTCUT WHERE SHORTCUT.TILE = :tile")
    fun deleteByTile(tile: Tiles): Completable
}
