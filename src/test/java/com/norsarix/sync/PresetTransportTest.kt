/*
 * Checks HttpPresetTransport's wire format against a MockWebServer. A change is POSTed as the
 * canonical encoding of its request, and the queued receipt is decoded back. A snapshot is read
 * from a JSON body of records. A 410 person_deleted answer raises PersonDeleted. The expected
 * answers are built locally with PresetLibrary.apply and PresetCodec.
 */
package com.norsarix.sync

import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.localHttps
import com.norsarix.reconciliation.PresetChange
import com.norsarix.reconciliation.PresetCodec
import com.norsarix.reconciliation.PresetContent
import com.norsarix.reconciliation.PresetId
import com.norsarix.reconciliation.PresetLibrary
import com.norsarix.reconciliation.PresetRequest
import com.norsarix.reconciliation.PresetSnapshot
import com.norsarix.reconciliation.PresetWriteId
import com.norsarix.reconciliation.Wire
import com.norsarix.storage.Store
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric although no Android is used: coroutines outside the sandbox break later Robolectric tests.
@RunWith(RobolectricTestRunner::class)
class PresetTransportTest {
    private val https = localHttps()
    private val server = https.first.apply { start() }
    private val transport = HttpPresetTransport(server.url("/").toString(), https.second)
    private val authorization = PersonAuthorization(Store.id(), "token")

    @After fun stop() = server.shutdown()

    @Test fun changeIsSentAndItsReceiptAndTheSnapshotRead() = runBlocking<Unit> {
        val request = PresetRequest(PresetWriteId(Store.id()), PresetId(Store.id()), null, PresetChange.Put(PresetContent("Kit", setup)))
        // Applying the request to a null library gives the receipt used as the server's answer.
        // Its record is non-null for this Put, hence the !!.
        val receipt = PresetLibrary.apply(null, request)
        val record = receipt.record!!
        server.enqueue(json(PresetCodec.encode(receipt)))
        assertEquals(receipt, transport.change(authorization, request))
        val sent = server.takeRequest()
        assertEquals("POST /api/personal-presets/changes", "${sent.method} ${sent.path}")
        // The sent body must match Wire.canonical of the encoded request byte for byte, so key
        // order and spacing both count.
        assertEquals(String(Wire.canonical(PresetCodec.encode(request))), sent.body.readUtf8())
        // The record's canonical JSON is wrapped in a document with version 1 and a records array.
        server.enqueue(MockResponse().setBody("""{"version":1,"records":[${String(Wire.canonical(PresetCodec.encode(record)))}]}"""))
        assertEquals(PresetSnapshot(listOf(record)), transport.snapshot(authorization))
        server.enqueue(MockResponse().setResponseCode(410).setBody("""{"code":"person_deleted"}"""))
        // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking.
        assertThrows(PersonDeleted::class.java) { runBlocking { transport.snapshot(authorization) } }
    }
}
