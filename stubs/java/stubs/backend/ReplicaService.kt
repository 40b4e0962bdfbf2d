// Stand-in for the backend's inventory replica (/api/inventories: list, create, sync exchange,
// connection and commit, object upload grants and completion, download grants) and personal
// presets (/api/personal-presets). The cloud copy is a com.norsarix.storage Store opened on its own
// database (Store.hostExchange / syncSnapshot do the server side of a sync); photos travel through
// the R2 stand-in; presets follow reconciliation's PresetLibrary.apply and PresetCodec.
package stubs.backend

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.norsarix.reconciliation.PresetCodec
import com.norsarix.reconciliation.PresetLibrary
import com.norsarix.reconciliation.PresetReceipt
import com.norsarix.reconciliation.PresetRecord
import com.norsarix.reconciliation.SupportedOperationKind
import com.norsarix.reconciliation.Wire
import com.norsarix.storage.InventoryBasisDocument
import com.norsarix.storage.InventoryStorageMode
import com.norsarix.storage.ReplicaCheckpointDocument
import com.norsarix.storage.ReplicaDocumentCodec
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaSnapshotDocument
import com.norsarix.storage.Store
import com.norsarix.storage.SyncExchangeDocument
import com.norsarix.storage.TrackingOwnerIdentity
import com.norsarix.storage.cloudInventories
import com.norsarix.storage.hostExchange
import com.norsarix.storage.rememberTrackingOwner
import com.norsarix.storage.stageSyncBlob
import com.norsarix.storage.syncBlob
import com.norsarix.storage.syncSnapshot
import okhttp3.mockwebserver.MockResponse
import stubs.Call
import stubs.r2.ObjectStore

class ReplicaService(context: Context, private val objects: ObjectStore) {
    val host = Store(context, "stub-cloud.sqlite")
    private class Upload(val person: String, val inventory: String, val sha256: String, val length: Int, val connection: Boolean)
    private class Connection(val person: String, val checkpoint: ReplicaCheckpointDocument, val trackingOwner: String?)
    private val uploads = mutableMapOf<String, Upload>()
    private val connections = mutableMapOf<String, Connection>()
    private val presets = mutableMapOf<String, MutableMap<String, PresetRecord>>()

    /** The Person's cloud Inventories with their names. */
    fun inventories(person: String): List<Pair<String, String>> =
        host.cloudInventories(person).map { it to host.inventorySnapshot(person, it).name }

    /** Whether [inventory] is one of the Person's cloud Inventories. */
    fun isCloud(person: String, inventory: String) = inventory in host.cloudInventories(person)

    fun erase(person: String) {
        host.cloudInventories(person).forEach { host.removeInventory(person, it) }
        presets -= person
    }

    fun serve(call: Call, identity: IdentityService): MockResponse? = try {
        val person = checkNotNull(identity.caller(call).person)
        route(call, person)
    } catch (refusal: IdentityService.Refusal) {
        call.json(refusal.status, """{"code":"${refusal.code}"}""")
    }

    private fun route(call: Call, person: String): MockResponse? {
        val path = call.segments
        fun input() = Wire.decode(call.body).asJsonObject
        fun answer(value: JsonElement) = call.bytes(200, Wire.canonical(value), "application/json")
        fun snapshot(value: ReplicaSnapshotDocument) = answer(value.retainedEnvelope)
        if (path.take(2) == listOf("api", "personal-presets")) return presets(call, person, ::answer)
        if (path.take(2) != listOf("api", "inventories")) return null
        val inventory = path.getOrNull(2)
        return when {
            path.size == 2 && call.method == "GET" -> answer(JsonArray().apply {
                host.cloudInventories(person).forEach { add(JsonObject().apply { addProperty("id", it); addProperty("storage", "cloud") }) }
            })
            path.size == 2 && call.method == "POST" -> {
                val basis = InventoryBasisDocument.local(input()["basis"].asJsonObject)
                val id = basis.inventoryId.value
                // A retried creation of the same Inventory is answered again.
                if (!isCloud(person, id) || host.replicaCheckpoint(person, id).basis?.retainedEnvelope != basis.retainedEnvelope) {
                    host.create(person, InventoryStorageMode.Cloud, basis)
                }
                answer(JsonObject().apply { addProperty("inventory_id", id) })
            }
            path.size == 4 && path[3] == "sync" && call.method == "GET" -> snapshot(host.syncSnapshot(person, inventory!!))
            path.size == 4 && path[3] == "sync" && call.method == "POST" ->
                snapshot(host.hostExchange(person, inventory!!, ReplicaDocumentCodec.exchange(input())))
            path.size == 4 && path[3] == "uploads" && call.method == "POST" -> {
                val body = input()
                val descriptor = body["descriptor"].asJsonObject
                val sha256 = descriptor["sha256"].asString
                val media = descriptor["media_type"].asString
                val connection = body["target"].asJsonObject["type"].asString == "connection"
                require(media in setOf("image/jpeg", "image/png", "image/webp") && Regex("[0-9a-f]{32}").matches(body["id"].asString))
                require(connection || isCloud(person, inventory!!))
                val upload = Upload(person, inventory!!, sha256, descriptor["byte_length"].asInt, connection)
                if (objects.has(sha256)) {
                    complete(upload)
                    answer(JsonObject().apply { addProperty("status", "complete") })
                } else {
                    uploads[body["id"].asString] = upload
                    val (url, headers) = objects.grant("PUT", sha256, media, upload.length)
                    answer(JsonObject().apply { addProperty("status", "pending"); add("grant", grant(url.toString(), "PUT", headers)) })
                }
            }
            path.size == 6 && path[3] == "uploads" && path[5] == "complete" && call.method == "POST" -> {
                val upload = uploads[path[4]]?.takeIf { it.person == person && it.inventory == inventory } ?: return call.json(404, """{"code":"upload_unknown"}""")
                if (objects.get(upload.sha256)?.size != upload.length) return call.json(409, """{"code":"upload_incomplete"}""")
                complete(upload)
                uploads -= path[4]
                answer(JsonObject().apply { add("photo", JsonNull.INSTANCE) })
            }
            path.size == 7 && path[3] == "sync" && path[4] == "blobs" && path[6] == "download" && call.method == "GET" -> {
                val bytes = host.syncBlob(person, inventory!!, path[5]).second
                if (!objects.has(path[5])) objects.put(bytes)
                answer(grant(objects.grant("GET", path[5]).first.toString(), "GET", emptyMap()))
            }
            path.size == 4 && path[3] == "connection" && call.method == "POST" -> {
                val body = input()
                val checkpoint = ReplicaCheckpointDocument.local(body["checkpoint"].asJsonObject, ReplicaInventoryId(inventory!!))
                val owner = body["tracking_owner_id"].takeUnless { it.isJsonNull }?.asString
                // An Inventory already connected answers its snapshot; another Person's is refused.
                if (isCloud(person, inventory)) return answer(JsonObject().apply { addProperty("status", "complete"); add("snapshot", host.syncSnapshot(person, inventory).retainedEnvelope) })
                require(runCatching { host.inventoryPerson(inventory) }.isFailure)
                connections[inventory] = Connection(person, checkpoint, owner)
                val missing = ReplicaDocumentCodec.blobIds(checkpoint).map { it.value }.filterNot(objects::has)
                if (missing.isNotEmpty()) answer(JsonObject().apply {
                    addProperty("status", "pending"); add("missing_blobs", JsonArray().apply { missing.forEach(::add) })
                }) else answer(JsonObject().apply { addProperty("status", "complete"); add("snapshot", connect(inventory).retainedEnvelope) })
            }
            path.size == 5 && path[3] == "connection" && path[4] == "commit" && call.method == "POST" -> {
                if (connections[inventory]?.person != person) return call.json(404, """{"code":"connection_unknown"}""")
                snapshot(connect(inventory!!))
            }
            else -> null
        }
    }

    private fun complete(upload: Upload) {
        if (!upload.connection) host.stageSyncBlob(upload.person, upload.inventory, upload.sha256, checkNotNull(objects.get(upload.sha256)))
    }

    /**
     * Admits a prepared connection: the cloud Inventory starts from the local checkpoint's basis and
     * takes its history; a tracking Owner is then linked to the Person by an owner.link operation.
     */
    private fun connect(inventory: String): ReplicaSnapshotDocument {
        val connection = checkNotNull(connections[inventory])
        val person = connection.person
        val checkpoint = connection.checkpoint
        val blobs = ReplicaDocumentCodec.blobIds(checkpoint).map { it.value }
        require(blobs.all(objects::has)) { "Upload the missing photos first." }
        host.create(person, InventoryStorageMode.Cloud, InventoryBasisDocument.local(checkNotNull(checkpoint.basis).retainedEnvelope))
        host.rememberTrackingOwner(inventory, TrackingOwnerIdentity(connection.trackingOwner))
        blobs.forEach { host.stageSyncBlob(person, inventory, it, objects.get(it)!!) }
        host.hostExchange(person, inventory, SyncExchangeDocument.local(checkpoint.operationsById().values))
        connection.trackingOwner?.let { owner ->
            val body = JsonObject().apply { addProperty("owner_id", owner); addProperty("person_id", person) }
            val id = ObjectStore.hex(ObjectStore.sha("$inventory:$owner:$person".toByteArray())).take(32)
            host.submit(person, inventory, host.draft(person, inventory, id, SupportedOperationKind.LinkOwner, body))
            host.hostExchange(person, inventory, SyncExchangeDocument.local(emptyList()))
        }
        connections -= inventory
        return host.syncSnapshot(person, inventory)
    }

    private fun presets(call: Call, person: String, answer: (JsonElement) -> MockResponse): MockResponse? {
        val library = presets.getOrPut(person) { mutableMapOf() }
        return when {
            call.segments.size == 2 && call.method == "GET" -> answer(JsonObject().apply {
                addProperty("version", 1)
                add("records", JsonArray().apply { library.values.sortedBy { it.id.value }.forEach { add(PresetCodec.encode(it)) } })
            })
            call.segments.size == 3 && call.segments[2] == "changes" && call.method == "POST" -> {
                val request = PresetCodec.request(Wire.decode(call.body))
                val receipt = PresetLibrary.apply(library[request.presetId.value], request)
                if (receipt is PresetReceipt.Applied) library[request.presetId.value] = receipt.record
                answer(PresetCodec.encode(receipt))
            }
            else -> null
        }
    }

    private fun grant(url: String, method: String, headers: Map<String, String>) = JsonObject().apply {
        addProperty("url", url); addProperty("method", method)
        add("headers", JsonObject().apply { headers.forEach { (name, value) -> addProperty(name, value) } })
        addProperty("expires_at", System.currentTimeMillis() / 1000 + 900)
    }
}
