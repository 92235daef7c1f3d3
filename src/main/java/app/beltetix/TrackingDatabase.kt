/*
 * SQLite store for tracking data. A vault table holds single encrypted JSON values by id. A queue
 * table holds encrypted records grouped by scope and lease, ordered by sequence, with an error
 * column marking failed rows. Values are AES-GCM encrypted with a keystore key created on first
 * use, with the id or scope as associated data, so a blob only decrypts under the id or scope it
 * was written with. Any schema upgrade is refused.
 */
package app.beltetix

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

class TrackingDatabase(context: Application) : SQLiteOpenHelper(context, "tracking.db", null, 1) {
    /**
     * lazy defers keystore access until the first encrypt or decrypt.
     */
    val secretKey = lazy { getKey("tracking_queue", android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or android.security.keystore.KeyProperties.PURPOSE_DECRYPT) }

    override fun onConfigure(db: SQLiteDatabase) {
        // Write-ahead logging lets reads run while a write is in progress.
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE vault (id TEXT PRIMARY KEY, value BLOB NOT NULL)")
        db.execSQL("CREATE TABLE queue (id TEXT PRIMARY KEY, scope TEXT NOT NULL, lease TEXT NOT NULL, sequence INTEGER NOT NULL, value BLOB NOT NULL, error TEXT)")
        // The index follows the scope, lease and sequence filters used by loadPending and
        // markFailed.
        db.execSQL("CREATE INDEX queue_scope ON queue(scope, lease, sequence)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change throws, so the helper's version must stay 1.
        error("unsupported_schema")
    }

    /**
     * If block throws, setTransactionSuccessful is skipped and endTransaction rolls back
     * everything written inside it; the block's result is discarded.
     */
    fun runInTransaction(block: () -> Any?) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            block.invoke()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    fun writeVault(id: String, value: JSONObject) {
        // An existing id is overwritten; a failed write throws IllegalStateException with
        // storage_error.
        check(writableDatabase.insertWithOnConflict("vault", null, ContentValues().apply {
            put("id", id)
            put("value", encrypt(id, value))
        }, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "storage_error" }
    }

    /**
     * A missing id gives an empty JSONObject, not null.
     */
    fun readVault(id: String): JSONObject = readableDatabase.rawQuery("SELECT value FROM vault WHERE id=?", arrayOf(id)).use {
        if (it.moveToFirst()) {
            decrypt(id, it.getBlob(0))
        } else JSONObject()
    }

    /**
     * With includeFailed set, this counts rows that have an error; otherwise it counts pending rows.
     */
    fun countEntries(scope: String, includeFailed: Boolean): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM queue WHERE scope=? AND error IS ${if (includeFailed) "NOT " else ""}NULL", arrayOf(scope)).use {
        // COUNT(*) always returns exactly one row, so moveToFirst needs no check.
        it.moveToFirst()
        it.getInt(0)
    }

    /**
     * Returns up to 50 failed rows in insertion order, each reduced to id, kind, occurred_at and
     * the stored error code.
     */
    fun failedEntries(scope: String): List<JSONObject> = readableDatabase.rawQuery("SELECT value,error FROM queue WHERE scope=? AND error IS NOT NULL ORDER BY rowid LIMIT 50", arrayOf(scope)).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                // The scope must match the one used when the row was encrypted, or decrypt throws.
                val row = decrypt(scope, cursor.getBlob(0)).getJSONObject("record")
                add(
                    JSONObject().put("id", row.optString("id")).put("kind", row.optString("kind")).put("occurred_at", row.optString("occurred_at"))
                        .put("error", cursor.getString(1))
                )
            }
        }
    }

    fun markFailed(scope: String, lease: String, code: String) {
        // Only rows of this lease that are not already failed get the code, so earlier error codes
        // stay.
        writableDatabase.update("queue", ContentValues().apply { put("error", code) }, "scope=? AND lease=? AND error IS NULL", arrayOf(scope, lease))
    }

    // Only entries of the oldest pending lease are returned
    fun loadPending(limit: Int, scope: String): List<JSONObject> = readableDatabase.rawQuery(
        "SELECT value FROM queue WHERE scope=? AND error IS NULL AND lease=(SELECT lease FROM queue WHERE scope=? AND error IS NULL ORDER BY rowid LIMIT 1) ORDER BY sequence LIMIT ${limit.coerceIn(1, 200)}",
        arrayOf(scope, scope)
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(decrypt(scope, cursor.getBlob(0))) } }

    // The generated IV is stored in front of the ciphertext; the scope is bound as associated data
    fun encrypt(scope: String, value: JSONObject): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Init without parameters makes the provider generate a fresh random IV for each value.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey.value)
        cipher.updateAAD(scope.toByteArray())
        // The GCM IV is 12 bytes and the tag 16, so 100 bytes of JSON become a 128-byte blob.
        return cipher.iv + cipher.doFinal(value.toString().toByteArray())
    }

    // The first 12 bytes are the GCM IV, the rest is the ciphertext with its tag
    fun decrypt(scope: String, encrypted: ByteArray): JSONObject {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A wrong scope or altered bytes make doFinal fail the 128-bit tag check and throw.
        cipher.init(Cipher.DECRYPT_MODE, secretKey.value, GCMParameterSpec(128, encrypted.copyOfRange(0, 12)))
        cipher.updateAAD(scope.toByteArray())
        return JSONObject(String(cipher.doFinal(encrypted.copyOfRange(12, encrypted.size))))
    }

    /**
     * The AES-GCM key under alias in the Android keystore, created there on first use.
     */
    fun getKey(alias: String, purposes: Int): SecretKey {
        // The keystore must be loaded before getKey can look up the alias.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as SecretKey?)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, purposes)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        // The 256-bit key is generated inside the keystore and stored under alias for later calls.
        return generator.generateKey()
    }

    companion object {
        const val FLAGS = 0
    }
}
