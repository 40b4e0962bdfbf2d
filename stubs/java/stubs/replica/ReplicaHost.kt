// Stand-in for the backend's Inventory replica API (com.norsarix.sync's HttpReplicaTransport), which
// cannot be had here: a MockWebServer Dispatcher that hosts the cloud copies in a second Store, the
// way the tree's own host side does it (Store.hostExchange, Store.syncSnapshot). Only the routes the
// synchronizer calls: GET/POST /api/inventories, GET/POST /api/inventories/{inv}/sync and the direct
// photo routes GET/PUT /api/inventories/{inv}/sync/blobs/{sha}. The Person is the X-Inventor-Person
// header. JSON bodies are canonical (Wire).
package stubs.replica

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.norsarix.reconciliation.Wire
import com.norsarix.storage.InventoryBasisDocument
import com.norsarix.storage.InventoryStorageMode
import com.norsarix.storage.Store
import com.norsarix.storage.SyncExchangeDocument
import com.norsarix.storage.cloudInventories
import com.norsarix.storage.hostExchange
import com.norsarix.storage.stageSyncBlob
import com.norsarix.storage.syncBlob
import com.norsarix.storage.syncSnapshot
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class ReplicaHost(private val host: Store) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val person = request.getHeader("X-Inventor-Person") ?: return MockResponse().setResponseCode(401)
        val path = request.requestUrl!!.pathSegments
        val body = request.body.readByteArray()
        val answer: JsonElement = when {
            path == listOf("api", "inventories") && request.method == "GET" -> JsonArray().apply {
                host.cloudInventories(person).forEach { add(Store.obj("id" to it, "storage" to "cloud")) }
            }
            path == listOf("api", "inventories") -> {
                val basis = InventoryBasisDocument.local(Wire.decode(body).asJsonObject["basis"].asJsonObject)
                host.create(person, InventoryStorageMode.Cloud, basis)
                Store.obj("inventory_id" to basis.inventoryId.value)
            }
            path.size == 4 && path[3] == "sync" && request.method == "GET" -> host.syncSnapshot(person, path[2]).retainedEnvelope
            path.size == 4 && path[3] == "sync" ->
                host.hostExchange(person, path[2], SyncExchangeDocument.local(Wire.decode(body).asJsonObject)).retainedEnvelope
            path.size == 6 && path[4] == "blobs" && request.method == "PUT" ->
                return MockResponse().also { host.stageSyncBlob(person, path[2], path[5], body) }
            path.size == 6 && path[4] == "blobs" -> return MockResponse().setBody(Buffer().write(host.syncBlob(person, path[2], path[5]).second))
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setBody(Buffer().write(Wire.canonical(answer)))
    }
}
