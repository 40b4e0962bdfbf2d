/*
 * Tests the replica transports' HTTP contract against a local HTTPS MockWebServer, using a Store
 * named host.sqlite to produce real sync requests and snapshots. One test checks the exchange's
 * path, headers and canonical body. Another feeds commitConnection wrong or failing answers and
 * expects a specific exception type for each. The last traces a photo upload: a begin call that
 * returns a storage grant, a PUT through a second server reached as a proxy, then a completion
 * call.
 */
package com.norsarix.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.ProviderUnavailable
import com.norsarix.identity.SignInRequired
import com.norsarix.identity.localHttps
import com.norsarix.reconciliation.Wire
import com.norsarix.storage.ReplicaBlobId
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.Store
import com.norsarix.storage.syncRequest
import com.norsarix.storage.syncSnapshot
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplicaTransportTest {
    private val host = Store(ApplicationProvider.getApplicationContext<Context>(), "host.sqlite")
    private val person = Store.id()
    private val https = localHttps()
    private val server = https.first.apply { start() }
    private val origin = server.url("/").toString()
    /**
     * The token and person end up in the Authorization and X-Inventor-Person headers checked in
     * the exchange test.
     */
    private val authorization = PersonAuthorization(person, "token")

    @After fun stop() {
        server.shutdown()
        host.close()
    }

    @Test fun exchangeSendsTheChangesAndReadsTheSnapshot() = runBlocking {
        val inventory = host.cloudInventory(person)
        host.newItem(person, inventory, "Cup")
        val request = host.syncRequest(person, inventory)
        val snapshot = host.syncSnapshot(person, inventory)
        // The server answers with host's own snapshot, so the decoded result must equal that
        // snapshot.
        server.enqueue(json(snapshot.retainedEnvelope))
        assertEquals(snapshot, HttpReplicaTransport(origin, https.second).exchange(authorization, ReplicaInventoryId(inventory), request))
        val sent = server.takeRequest()
        assertEquals("POST /api/inventories/$inventory/sync", "${sent.method} ${sent.path}")
        assertEquals("Bearer token" to person, sent.getHeader("Authorization") to sent.getHeader("X-Inventor-Person"))
        assertEquals(String(Wire.canonical(request.retainedEnvelope)), sent.body.readUtf8())
    }

    /**
     * commitConnection asks about a fresh random Inventory id, so any real snapshot answer belongs
     * to another Inventory.
     */
    @Test fun answersThatAreNotTheAskedSnapshotAreRefused() {
        val transport = HttpReplicaTransport(origin, https.second)
        // Each call queues one answer and expects that exact exception type from a single
        // commitConnection.
        fun fails(type: Class<out Throwable>, answer: MockResponse) {
            server.enqueue(answer)
            assertThrows(type) { runBlocking { transport.commitConnection(authorization, ReplicaInventoryId(Store.id())) } }
        }
        // Another Inventory's snapshot, a body with a repeated key.
        fails(ProviderUnavailable::class.java, json(host.syncSnapshot(person, host.cloudInventory(person)).retainedEnvelope))
        fails(ProviderUnavailable::class.java, MockResponse().setBody("""{"format":1,"format":1}"""))
        // A 410 with person_deleted maps to PersonDeleted. A 409 with identity_conflict and a bare
        // 401 both map to SignInRequired.
        fails(PersonDeleted::class.java, MockResponse().setResponseCode(410).setBody("""{"code":"person_deleted"}"""))
        fails(SignInRequired::class.java, MockResponse().setResponseCode(409).setBody("""{"code":"identity_conflict"}"""))
        fails(SignInRequired::class.java, MockResponse().setResponseCode(401))
    }

    @Test fun photoIsUploadedThroughItsGrantAndCompleted() = runBlocking {
        // Object storage: a second loopback server that the object client reaches as its proxy.
        val (objects, objectClient) = localHttps()
        // With the tunnel flag set, the server first takes a plain CONNECT and then switches to
        // TLS, which the UPGRADE_TO_SSL_AT_END response below carries out.
        objects.useHttps(objectClient.sslSocketFactory, true)
        objects.start()
        val digest = MessageDigest.getInstance("SHA-256").digest(png)
        // The blob id is the lowercase hex of png's SHA-256, two characters per byte, so 64 in
        // all. The grant's checksum header carries the same digest in Base64.
        val blob = ReplicaBlobId(digest.joinToString("") { "%02x".format(it) })
        // The grant's host is never resolved: the client's proxy routes the request to objects,
        // and its hostname verifier accepts any name.
        val grant = "https://${"0".repeat(32)}.r2.cloudflarestorage.com/$blob"
        // This answers the begin call with a pending status and a PUT grant. Its content-length of
        // 11 equals the 11 bytes of png.
        server.enqueue(MockResponse().setBody("""{"status":"pending","grant":{"url":"$grant","method":"PUT","headers":""" +
            """{"content-type":"image/png","content-length":"11","x-amz-checksum-sha256":"${Base64.getEncoder().encodeToString(digest)}"},"expires_at":1}}"""))
        // This queued answer is for the completion call that follows the PUT.
        server.enqueue(MockResponse().setBody("""{"photo":null}"""))
        // The first object response answers CONNECT and upgrades the socket. The second answers
        // the PUT itself.
        objects.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END))
        objects.enqueue(MockResponse())
        val client = objectClient.newBuilder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(objects.hostName, objects.port)))
            .hostnameVerifier { _, _ -> true }.build()
        val inventory = Store.id()
        R2ReplicaTransport(origin, https.second, client).uploadBlob(authorization, ReplicaInventoryId(inventory), blob, png)

        // The begin body is decoded to check the descriptor's sha256 and a target of type sync.
        // Its id names the upload in the completion path below.
        val begin = Wire.decode(server.takeRequest().body.readByteArray()).asJsonObject
        assertEquals(blob.value, begin["descriptor"].asJsonObject["sha256"].asString)
        assertEquals("sync", begin["target"].asJsonObject["type"].asString)
        assertEquals("CONNECT", objects.takeRequest().method)
        val put = objects.takeRequest()
        assertEquals("PUT" to png.toList(), put.method to put.body.readByteArray().toList())
        assertEquals("/api/inventories/$inventory/uploads/${begin["id"].asString}/complete", server.takeRequest().path)
        // objects is local to this test, so it is shut down here rather than in stop().
        objects.shutdown()
    }
}
