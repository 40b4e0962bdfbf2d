/*
 * Keeps one serialized value encrypted on disk and reads it back. write encrypts the JSON and
 * stores the IV followed by the ciphertext through AtomicFile, and read splits that layout at
 * IV_BYTES. Both methods take their key from the same supplier, so a record opens only with the
 * key it was written under.
 */
package com.norsarix.identity

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * One value kept as AES-GCM encrypted JSON in the no-backup file [name] (IV, then ciphertext and
 * tag). Without an [encryptionKey] supplier the key is the Android KeyStore AES key
 * "inventor-[name]", created on first use. A record the key cannot open fails to read.
 */
internal class EncryptedRecord<T>(
    private val context: Context,
    private val name: String,
    private val serializer: KSerializer<T>,
    encryptionKey: (() -> SecretKey)? = null,
) {
    /**
     * The supplier runs on every read and write, so the default path looks the key up in the
     * KeyStore each time.
     */
    private val key: () -> SecretKey = encryptionKey ?: { keyStoreKey("inventor-$name") }

    private fun file() = AtomicFile(File(context.noBackupFilesDir, name))

    /** The record file with AtomicFile's ".new" and ".bak" companions. */
    fun files(): List<File> = listOf(name, "$name.new", "$name.bak").map { File(context.noBackupFilesDir, it) }

    fun read(): T? {
        val file = file()
        if (!file.exists()) return null
        val sealed = file.readFully()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV is the first IV_BYTES bytes of the file.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        // For a 40-byte file, 28 bytes of ciphertext and tag remain, and the 16-byte tag leaves 12
        // bytes of JSON.
        val plain = cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
        return Json.decodeFromString(serializer, plain.decodeToString())
    }

    /** Null deletes the record. */
    fun write(value: T?) {
        val file = file()
        if (value == null) return file.delete()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The IV is read after init, once the cipher has chosen it, and is prefixed so read can
        // recover it.
        val sealed = cipher.iv + cipher.doFinal(Json.encodeToString(serializer, value).encodeToByteArray())
        val output = file.startWrite()
        try {
            output.write(sealed)
            file.finishWrite(output)
        } catch (failure: Exception) {
            // Discards the partial write, leaving the previous record in place, then rethrows.
            file.failWrite(output)
            throw failure
        }
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128

        fun keyStoreKey(alias: String): SecretKey {
            // The KeyStore must be loaded before getKey can be called.
            val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keys.getKey(alias, null) as SecretKey?)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
            )
            // The generated key is stored under the alias, so later calls reuse it.
            return generator.generateKey()
        }
    }
}
