/*
 * Checks EncryptedRecord, a file-backed value sealed under a key in the Android KeyStore. It
 * round-trips a challenge through write and read, clears the record by writing null, and shows
 * that the stored record cannot be opened once its KeyStore key is deleted.
 */
package com.norsarix.identity

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class EncryptedRecordTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A fixed challenge value is stored and compared field by field through equality.
     */
    private val challenge = IdentityChallenge("c".repeat(32), "n".repeat(32), 900, 1300)

    /**
     * Registering the test AndroidKeyStoreProvider lets the "AndroidKeyStore" key store work under
     * Robolectric.
     */
    init { Security.addProvider(AndroidKeyStoreProvider()) }

    @Test fun writesReadsBackAndClears() {
        val record = EncryptedRecord(context, "record-v1", IdentityChallenge.serializer())
        // A record never written reads as null rather than failing.
        assertNull(record.read())
        record.write(challenge)
        // A new instance with the same name reads the value, so it comes from storage and not from
        // the first instance's memory.
        assertEquals(challenge, EncryptedRecord(context, "record-v1", IdentityChallenge.serializer()).read())
        // Writing null clears the record, so the next read is null again.
        record.write(null)
        assertNull(record.read())
    }

    @Test fun refusesARecordSealedWithAnotherKey() {
        EncryptedRecord(context, "record-v1", IdentityChallenge.serializer()).write(challenge)
        // Local erasure deletes the KeyStore key; the next key cannot open the old file.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("inventor-record-v1")
        // After the key entry is removed, read throws GeneralSecurityException instead of
        // returning null or stale data.
        assertThrows(GeneralSecurityException::class.java) {
            EncryptedRecord(context, "record-v1", IdentityChallenge.serializer()).read()
        }
    }
}
