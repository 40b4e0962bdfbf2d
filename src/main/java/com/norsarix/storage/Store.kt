/*
 * Keeps Inventories, their Intent drafts and receipts, staged Photo bytes and local metadata in
 * one SQLite file, with most public operations @Synchronized on the Store. Each mutation runs
 * inside transaction and first checks identity and access through authorize. It then validates the
 * new state with Reconciliation before writing, and records blob_root rows so that collect deletes
 * only bytes nothing references. Text and blob values are read through chunked helpers. Every
 * access to db rechecks that the client epoch is unchanged and that no deletion or erasure is
 * pending, unless the thread is inside withClientErasureAccess.
 */
package com.norsarix.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.InventorySnapshotCodec
import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.Reconciliation
import com.norsarix.reconciliation.ReconciliationResult
import com.norsarix.reconciliation.ReconciliationResultCodec
import com.norsarix.reconciliation.ReconciliationStatus
import com.norsarix.reconciliation.SnapshotPhoto
import com.norsarix.reconciliation.SupportedOperationKind
import com.norsarix.reconciliation.Wire
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.util.UUID

/**
 * Owns the single SQLiteDatabase handle, which callers release with close. Construction runs
 * schema initialization and fixes the client epoch. If that setup fails, the handle is closed
 * before the error propagates.
 */
class Store(
    context: Context,
    name: String = "inventories.sqlite",
    internal val onCloudPersonDeleted: () -> Unit = {},
) : Closeable {
    // Named points at which hit can throw when interruptAt matches. The Written points sit inside
    // a transaction, so an interruption there rolls the write back. The Committed points only act
    // once no transaction is open.
    enum class Boundary {
        StageWritten,
        StageCommitted,
        CropWritten,
        CropCommitted,
        DraftWritten,
        DraftCommitted,
        StateWritten,
        JournalWritten,
        Committed,
        ErasureWritten,
        ErasureCommitted,
    }

    // sqlName is interpolated directly into the SELECT in read, so only these three fixed column
    // names can reach that SQL.
    enum class InventoryDocumentColumn(val sqlName: String) {
        State("state"),
        Checkpoint("checkpoint"),
        SyncMetadata("sync_metadata"),
    }

    // Per-thread flag set by withClientErasureAccess. While it is true on the current thread, the
    // db getter skips its epoch and pending-erasure checks.
    private val erasureAccess = ThreadLocal<Boolean>()
    private val database: SQLiteDatabase
    // Stays null until the init transaction finishes, so the db getter performs no checks during
    // initialization.
    private var openedEpoch: String? = null

    // Every read of db runs one query. It throws IllegalStateException when the stored
    // client_epoch differs from openedEpoch, including when that row is gone, or when any of the
    // three deletion or erasure keys exists.
    internal val db: SQLiteDatabase
        get() {
            val current = openedEpoch
            if (current != null && erasureAccess.get() != true) {
                database.rawQuery(
                    "SELECT key,value FROM local_metadata WHERE key IN " +
                        "('client_epoch','local_client_erasure','person_deletion_admission','deletion_receipt_acknowledgement')",
                    null,
                ).use { rows ->
                    var epoch: String? = null
                    // Set by any returned key other than client_epoch, because the query selects
                    // only client_epoch and the three pending-deletion keys.
                    var erasing = false
                    while (rows.moveToNext()) {
                        if (rows.getString(0) == "client_epoch") epoch = rows.getString(1)
                        else erasing = true
                    }
                    check(epoch == current) { "This Client store has been erased. Open the fresh Client." }
                    check(!erasing) { "Finish this Client's pending deletion or erasure before using its data." }
                }
            }
            return database
        }

    init {
        // Rejects names with a directory part. For "a/b.sqlite", File(name).name is "b.sqlite", so
        // the requirement fails, and the file always lands directly in noBackupFilesDir.
        require(File(name).name == name)
        val file = File(context.noBackupFilesDir, name)
        // The corruption handler throws, so opening a file that SQLite reports as corrupt fails
        // with this exception.
        database = SQLiteDatabase.openDatabase(
            file.path,
            null,
            SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING or SQLiteDatabase.CREATE_IF_NECESSARY,
            { throw SQLiteDatabaseCorruptException("The Inventory database could not be read.") },
        )
        // These calls go through db while openedEpoch is still null, so the epoch guard is not yet
        // active.
        db.setForeignKeyConstraintsEnabled(true)
        // With WAL and synchronous=FULL, every commit is synced to disk before it returns.
        db.execSQL("PRAGMA synchronous=FULL")
        try {
            openedEpoch = transaction {
                Schema.initialize(db, context.assets)
                // OR IGNORE keeps the epoch written at first open, so reopening the same file
                // yields the same openedEpoch. A fresh id() is stored only when the row is absent.
                db.execSQL("INSERT OR IGNORE INTO local_metadata VALUES('client_epoch',?)", arrayOf(id()))
                checkNotNull(scalar("SELECT value FROM local_metadata WHERE key='client_epoch'"))
            }
        } catch (failure: Exception) {
            // Closes the handle before rethrowing, so a failed schema setup leaves no open
            // connection.
            database.close()
            throw failure
        }
    }

    override fun close() {
        database.close()
    }

    // Reading db runs its checks, so this throws IllegalStateException when the store was erased
    // or has a pending deletion or erasure.
    fun requireClientAvailable() {
        synchronized(this) { db }
    }

    // Runs the block with database access that bypasses the pending-erasure guard
    // of db; with requireCurrent the store's epoch must still be the opened one.
    internal fun <T> withClientErasureAccess(requireCurrent: Boolean = true, block: () -> T): T =
        synchronized(this) {
            // Checks the epoch on database directly, because db would also throw on the pending
            // erasure markers that this method lets the block proceed past.
            if (requireCurrent) {
                database.rawQuery("SELECT value FROM local_metadata WHERE key='client_epoch'", null).use {
                    check(it.moveToFirst() && it.getString(0) == openedEpoch) {
                        "This Client store has been erased. Open the fresh Client."
                    }
                }
            }
            // Saving and restoring the previous value keeps nested calls correct: an inner call's
            // finally does not clear a flag that the outer call still needs.
            val previous = erasureAccess.get()
            erasureAccess.set(true)
            try {
                block()
            } finally {
                if (previous == null) erasureAccess.remove() else erasureAccess.set(previous)
            }
        }

    // When set, the hit call for the matching Boundary throws. Null disables all interruptions.
    var interruptAt: Boundary? = null

    internal fun hit(point: Boundary) {
        // Durable publication is an outer operation boundary, not a promise that
        // this nested mutation has committed.
        val durablePoint = point in setOf(
            Boundary.Committed,
            Boundary.DraftCommitted,
            Boundary.StageCommitted,
            Boundary.CropCommitted,
            Boundary.ErasureCommitted,
        )
        // Inside an open transaction a Committed-kind point is ignored, since nothing is durable
        // until the outermost endTransaction. Such points act only when reached after commit, for
        // example submit's hit(Committed) after its transaction returns.
        if (durablePoint && db.inTransaction()) return
        // Throwing inside transaction skips setTransactionSuccessful, so the write is rolled back.
        // Throwing after commit leaves the data in place, and only the caller sees the failure.
        if (interruptAt == point) {
            error("Interrupted at $point; reopen and retry the saved draft.")
        }
    }

    // Nests through Android's transaction stack, so an inner block that throws marks the whole
    // outer transaction failed. A block that leaves early with return@transaction still commits.
    internal fun <T> transaction(block: () -> T): T {
        // The non-exclusive begin lets WAL readers on other connections continue while this
        // connection writes.
        db.beginTransactionNonExclusive()
        try {
            val value = block()
            db.setTransactionSuccessful()
            return value
        } finally {
            db.endTransaction()
        }
    }

    // Reads one text scalar in chunks of 131072 characters, so no single row carries the whole
    // value through the cursor window. Example: a 300000-character value is read at offsets 1,
    // 131073 and 262145, and the last chunk holds 37856 characters.
    private fun scalarRead(sql: String, args: Array<out String>): String? {
        // The SQL is wrapped as a scalar subquery. When it matches no row, the length is NULL and
        // the method returns null.
        val length = db.rawQuery("SELECT length(($sql))", args).use { rows ->
            if (rows.moveToFirst() && !rows.isNull(0)) rows.getInt(0) else null
        } ?: return null

        val complete = StringBuilder()
        var copied = 0
        while (copied < length) {
            // SQLite substr is code-point based, so the offset advances by code points.
            val chunk = db.rawQuery(
                "SELECT substr(($sql),${copied + 1},131072)",
                args,
            ).use { rows ->
                check(rows.moveToFirst())
                rows.getString(0)!!
            }
            // An empty chunk before reaching length means the value changed or the offset passed
            // its end. Failing here stops an endless loop.
            check(chunk.isNotEmpty())
            complete.append(chunk)
            copied += chunk.codePointCount(0, chunk.length)
        }
        return complete.toString()
    }

    // Opens a transaction when none is active, so the length query and every chunk query read the
    // same committed value.
    internal fun scalar(sql: String, vararg args: String): String? {
        return if (db.inTransaction()) {
            scalarRead(sql, args)
        } else {
            transaction { scalarRead(sql, args) }
        }
    }

    internal fun authorize(person: String, inv: String) {
        // Both ids must be exactly 32 lowercase hex digits, or this throws
        // IllegalArgumentException.
        person.identifier()
        inv.identifier()
        // This lookup is filtered by person, so an Inventory owned by someone else skips the cloud
        // check and is then denied by the second lookup. A cloud Inventory of this person must
        // also pass requireCloudPersonAvailable.
        if (scalar("SELECT mode FROM inventory_state WHERE inventory_id=? AND person_id=?", inv, person) == "cloud") {
            requireCloudPersonAvailable(person)
        }
        if (scalar(
                "SELECT inventory_id FROM inventory_state WHERE person_id=? AND inventory_id=?",
                person,
                inv,
            ) == null
        ) {
            error("Inventory access denied.")
        }
    }

    // Authorizes first, then selects by inventory_id alone, which authorize has already tied to
    // person. A NULL column throws IllegalStateException rather than yielding an empty object.
    internal fun read(person: String, inv: String, column: InventoryDocumentColumn): JsonObject {
        authorize(person, inv)
        return Wire.decode(
            checkNotNull(scalar("SELECT ${column.sqlName} FROM inventory_state WHERE inventory_id=?", inv)),
        ).asJsonObject
    }

    @Synchronized
    internal fun state(person: String, inv: String): JsonObject =
        read(person, inv, InventoryDocumentColumn.State)

    @Synchronized
    fun inventorySnapshot(person: String, inv: String): InventorySnapshot =
        InventoryReader.read(state(person, inv))

    @Synchronized
    internal fun inventoryMode(person: String, inv: String): String {
        authorize(person, inv)
        return checkNotNull(scalar("SELECT mode FROM inventory_state WHERE inventory_id=?", inv))
    }

    @Synchronized
    internal fun checkpoint(person: String, inv: String): JsonObject =
        read(person, inv, InventoryDocumentColumn.Checkpoint)

    @Synchronized
    fun replicaCheckpoint(person: String, inventory: String): ReplicaCheckpointDocument =
        ReplicaDocumentCodec.checkpoint(checkpoint(person, inventory))

    @Synchronized
    fun storageMode(person: String, inventory: String): InventoryStorageMode =
        InventoryStorageMode.admit(inventoryMode(person, inventory))

    @Synchronized
    fun create(person: String, mode: InventoryStorageMode, inventory: InventorySnapshot) {
        create(person, mode.wireName, InventorySnapshotCodec.inventory(inventory))
    }

    @Synchronized
    fun create(person: String, mode: InventoryStorageMode, basis: InventoryBasisDocument) {
        create(person, mode.wireName, basis.retainedEnvelope)
    }

    @Synchronized
    fun create(person: String, mode: InventoryStorageMode, basis: ReplicaBasisDocument) {
        // Replica bases without an inventory id are refused here, before delegating.
        requireNotNull(basis.inventoryId) { "Replica basis has no Inventory identity" }
        create(person, mode.wireName, basis.retainedEnvelope)
    }

    @Synchronized
    internal fun create(person: String, mode: String, basis: JsonObject): Unit = transaction {
        person.identifier()
        if (mode == "cloud") requireCloudPersonAvailable(person)
        // The basis is admitted and its empty checkpoint evaluated before any insert. A basis that
        // does not evaluate fails with its result code.
        val admittedBasis = InventoryBasisDocument.local(basis)
        val inv = admittedBasis.inventoryId.value
        // A discard marker for this id blocks creating an Inventory under an id that was
        // discarded.
        metadata("discard:$inv")?.let { error("This local Inventory was discarded; create a new Inventory instead.") }
        val admittedCheckpoint = ReplicaDocumentCodec.emptyCheckpoint(admittedBasis)
        val evaluated = Reconciliation.evaluate(admittedCheckpoint.retainedEnvelope)
        check(evaluated.status == ReconciliationStatus.Evaluated) {
            "Invalid Inventory: ${evaluated.code}"
        }
        // New Inventories start with a fresh replica_id and next_sequence 1. The draft method
        // reads and advances this counter.
        db.execSQL(
            "INSERT INTO inventory_state(inventory_id,person_id,mode,state,checkpoint,replica_id,next_sequence) VALUES(?,?,?,?,?,?,?)",
            arrayOf(
                inv,
                person,
                mode,
                encoded(basis),
                encoded(admittedCheckpoint.retainedEnvelope),
                id(),
                "1",
            ),
        )
        // State and basis roots are kept under separate categories. Because submit deletes only
        // the state category, basis Photos stay referenced after later submissions.
        roots(person, inv, "state", "current", basis)
        roots(person, inv, "basis", "basis", basis)
        rememberTrackingOwner(inv, TrackingOwnerIdentity(null, false))
    }

    // For each Photo referenced in value, requires a retained_blob row for the same person and
    // blob with the same media type, then records a blob_root under the given category and
    // reference. A failed check rolls back the caller's transaction. OR IGNORE makes repeating an
    // existing root a no-op.
    internal fun roots(person: String, inv: String, category: String, reference: String, value: JsonElement) {
        for (photo in ReplicaDocumentCodec.photoReferences(value)) {
            val blob = photo.blobId.value
            val media = photo.mediaType
            check(scalar("SELECT media_type FROM retained_blob WHERE person_id=? AND blob_id=?", person, blob) == media) {
                "Stage validated Photo bytes first: $blob"
            }
            db.execSQL(
                "INSERT OR IGNORE INTO blob_root VALUES(?,?,?,?,?)",
                arrayOf(person, inv, category, reference, blob),
            )
        }
    }

    @Synchronized
    fun prepare(person: String, inv: String, operation: ReplicaOperationDescriptor): Unit = transaction {
        authorize(person, inv)
        val id = requireNotNull(operation.id) { "Intent has no valid identity" }.value
        val payload = encoded(operation.retainedEnvelope)
        val receipt = scalar("SELECT payload FROM intent_receipt WHERE inventory_id=? AND id=?", inv, id)
        if (receipt != null) {
            check(receipt == payload) { "Intent identity already has different values." }
            return@transaction
        }
        val existing = scalar("SELECT payload FROM intent_draft WHERE inventory_id=? AND id=?", inv, id)
        if (existing != null && existing != payload) error("Draft identity already has different values.")
        roots(person, inv, "draft", id, operation.retainedEnvelope)
        db.execSQL(
            "INSERT OR IGNORE INTO intent_draft VALUES(?,?,?)",
            arrayOf(inv, id, payload),
        )
        hit(Boundary.DraftWritten)
    }.also { hit(Boundary.DraftCommitted) }

    @Synchronized
    fun drafts(person: String, inv: String): List<ReplicaOperationDescriptor> {
        authorize(person, inv)
        return transaction {
            // Ids are collected first, ordered by id. Each payload is then read through scalar, so
            // large payloads are fetched in chunks rather than in one cursor row.
            val ids = db.rawQuery(
                "SELECT id FROM intent_draft WHERE inventory_id=? ORDER BY id",
                arrayOf(inv),
            ).use { rows ->
                buildList { while (rows.moveToNext()) add(rows.getString(0)) }
            }
            ids.map { id ->
                ReplicaDocumentCodec.operation(
                    Wire.decode(checkNotNull(scalar("SELECT payload FROM intent_draft WHERE inventory_id=? AND id=?", inv, id))),
                )
            }
        }
    }

    @Synchronized
    fun submit(
        person: String,
        inv: String,
        operation: ReplicaOperationDescriptor,
    ): ReconciliationResult {
        var duplicate = false
        val saved = transaction {
            val checkpoint = ReplicaDocumentCodec.checkpoint(read(person, inv, InventoryDocumentColumn.Checkpoint))
            val id = requireNotNull(operation.id) { "Intent has no valid identity" }.value
            val encoded = encoded(operation.retainedEnvelope)
            val draft = scalar("SELECT payload FROM intent_draft WHERE inventory_id=? AND id=?", inv, id)
            // A saved draft with this id must match exactly, so submit cannot change the values
            // that prepare or draft stored.
            if (draft != null && draft != encoded) error("Saved draft identity has different values.")
            val previous = scalar("SELECT payload FROM intent_receipt WHERE inventory_id=? AND id=?", inv, id)
            if (previous != null) {
                check(previous == encoded) { "Intent identity already has different values." }
                duplicate = true
                return@transaction Reconciliation.evaluate(checkpoint.retainedEnvelope)
            }
            val nextCheckpoint = ReplicaDocumentCodec.appendOperation(checkpoint, operation)
            val next = Reconciliation.evaluate(nextCheckpoint.retainedEnvelope)
            // Only an Evaluated result is stored. Any other status throws and rolls the
            // transaction back.
            check(next.status == ReconciliationStatus.Evaluated) {
                "Intent not admitted: ${next.code}"
            }
            val nextState = next.evaluatedState()
            // Journal roots are kept for every submitted intent, whether or not it is accepted.
            roots(person, inv, "journal", id, operation.retainedEnvelope)
            // Replace the state roots with those of the new Evaluated state.
            db.execSQL("DELETE FROM blob_root WHERE inventory_id=? AND category='state'", arrayOf(inv))
            roots(person, inv, "state", "current", nextState)
            db.execSQL("UPDATE inventory_state SET state=? WHERE inventory_id=?", arrayOf(encoded(nextState), inv))
            // At this point state is updated but the checkpoint and receipt are not yet written.
            // An interruption rolls all three back together.
            hit(Boundary.StateWritten)
            db.execSQL(
                "UPDATE inventory_state SET checkpoint=? WHERE inventory_id=?",
                arrayOf(encoded(nextCheckpoint.retainedEnvelope), inv),
            )
            db.execSQL(
                "INSERT INTO intent_receipt VALUES(?,?,?,?)",
                arrayOf(inv, id, encoded, encoded(ReconciliationResultCodec.encode(next))),
            )
            // A rejected intent keeps its draft and roots. Because it now has a receipt, it no
            // longer blocks draft from recording the next action.
            if (next.outcome(OperationId(id)).accepted) {
                db.execSQL("DELETE FROM intent_draft WHERE inventory_id=? AND id=?", arrayOf(inv, id))
                // An accepted Intent no longer needs its draft, recovery record or lease roots.
                db.execSQL("DELETE FROM local_metadata WHERE key=?", arrayOf("recovery:$inv:$id"))
                db.execSQL(
                    "DELETE FROM blob_root WHERE inventory_id=? AND category IN ('lease','recovery') AND reference_id=?",
                    arrayOf(inv, id),
                )
                db.execSQL(
                    "DELETE FROM blob_root WHERE inventory_id=? AND category='draft' AND reference_id=?",
                    arrayOf(inv, id),
                )
            }
            hit(Boundary.JournalWritten)
            next
        }
        // Skipped for duplicates, because nothing new was committed.
        if (!duplicate) hit(Boundary.Committed)
        return saved
    }

    @Synchronized
    fun draft(
        person: String,
        inv: String,
        id: String,
        kind: SupportedOperationKind,
        body: JsonObject,
        requires: List<String> = emptyList(),
    ): ReplicaOperationDescriptor = draft(
        person,
        inv,
        StoreOperationRequest(
            id = ReplicaOperationId(id),
            kind = kind,
            body = body,
            requires = requires.map { ReplicaOperationId(it) },
        ),
    )

    @Synchronized
    fun draft(
        person: String,
        inv: String,
        request: StoreOperationRequest,
    ): ReplicaOperationDescriptor {
        // Either returns the stored descriptor for a retry with the same id, or builds a new local
        // operation. At most one draft without a receipt may exist per Inventory.
        val saved = transaction {
            val requestId = request.id.value
            requestId.identifier()
            val checkpoint = ReplicaDocumentCodec.checkpoint(read(person, inv, InventoryDocumentColumn.Checkpoint))
            // Drafts are checked before receipts. A retry must match the stored request or it
            // throws, and a retry does not advance next_sequence.
            val existing = scalar("SELECT payload FROM intent_draft WHERE inventory_id=? AND id=?", inv, requestId)
                ?: scalar("SELECT payload FROM intent_receipt WHERE inventory_id=? AND id=?", inv, requestId)
            if (existing != null) {
                val retry = ReplicaDocumentCodec.operation(Wire.decode(existing))
                check(ReplicaDocumentCodec.matches(retry, request)) { "Retry identity has different values." }
                return@transaction retry
            }
            // Counts drafts that have no receipt. Any such draft must be submitted before another
            // is recorded.
            check(scalar(
                "SELECT count(*) FROM intent_draft d WHERE inventory_id=? AND NOT EXISTS(" +
                    "SELECT 1 FROM intent_receipt r WHERE r.inventory_id=d.inventory_id AND r.id=d.id)",
                inv,
            ) == "0") {
                "Retry the saved action before recording another."
            }
            val replicaId = checkNotNull(scalar("SELECT replica_id FROM inventory_state WHERE inventory_id=?", inv))
            val sequence = checkNotNull(scalar("SELECT next_sequence FROM inventory_state WHERE inventory_id=?", inv)).toULong()
            val operations = requireNotNull(checkpoint.operations) { "Checkpoint has no operation list" }
            // The new time is one past the largest logical time in the checkpoint, or 1 when the
            // checkpoint holds no operations. Example: times 3 and 7 with next_sequence 5 give
            // time 8 and sequence 5, and store next_sequence 6.
            val maxTime = operations
                .maxOfOrNull { requireNotNull(it.logicalTime) { "Intent has no logical time" } }
                ?: 0UL
            // Both counters are bounded, so the +1UL steps below cannot wrap around to zero.
            check(sequence < ULong.MAX_VALUE && maxTime < ULong.MAX_VALUE) { "Replica counter exhausted." }
            val descriptor = ReplicaDocumentCodec.localOperation(
                request = request,
                inventory = ReplicaInventoryId(inv),
                replica = ReplicaClientId(replicaId),
                sequence = sequence,
                baseline = checkpoint.latestRevision,
                time = maxTime + 1UL,
            )
            // The appended checkpoint is evaluated only to validate the action and is not stored,
            // so the checkpoint changes only in submit.
            val next = ReplicaDocumentCodec.appendOperation(checkpoint, descriptor)
            val result = Reconciliation.evaluate(next.retainedEnvelope)
            check(result.status == ReconciliationStatus.Evaluated) {
                "Invalid action: ${result.code}"
            }
            roots(person, inv, "draft", requestId, descriptor.retainedEnvelope)
            db.execSQL("INSERT INTO intent_draft VALUES(?,?,?)", arrayOf(inv, requestId, encoded(descriptor.retainedEnvelope)))
            db.execSQL(
                "UPDATE inventory_state SET next_sequence=? WHERE inventory_id=?",
                arrayOf((sequence + 1UL).toString(), inv),
            )
            hit(Boundary.DraftWritten)
            descriptor
        }
        hit(Boundary.DraftCommitted)
        return saved
    }

    // Validates the bytes before opening the transaction. It then stores them once per person and
    // blob, and binds them to a lease root.
    @Synchronized
    internal fun stage(
        person: String,
        inv: String,
        lease: String,
        bytes: ByteArray,
        recovery: JsonObject? = null,
    ): JsonObject {
        val validated = validatePhotoBytes(bytes)
        val media = validated.mediaType
        val blob = validated.blobId
        transaction {
            authorize(person, inv)
            val old = scalar(
                "SELECT blob_id FROM blob_root WHERE inventory_id=? AND category='lease' AND reference_id=?",
                inv,
                lease,
            )
            // A lease holds one blob. Staging the same bytes again is accepted, while different
            // bytes throw.
            check(old == null || old == blob) { "This Shot lease already holds different bytes." }
            // OR IGNORE keeps the first stored copy when identical bytes are staged again.
            db.execSQL("INSERT OR IGNORE INTO staged_blob VALUES(?,?,?,?)", arrayOf(person, blob, media, bytes))
            if (recovery != null) {
                // Recovery values are keyed by Inventory and lease and must stay identical across
                // retries. Each also gets a recovery root pointing at the blob.
                val key = "recovery:$inv:$lease"
                val oldRecovery = metadata(key)
                check(oldRecovery == null || oldRecovery == encoded(recovery)) { "Recovery identity has different values." }
                saveMetadata(key, encoded(recovery))
                roots(person, inv, "recovery", lease, obj("blob_id" to blob, "media_type" to media))
            }
            db.execSQL("INSERT OR IGNORE INTO blob_root VALUES(?,?,'lease',?,?)", arrayOf(person, inv, lease, blob))
            hit(Boundary.StageWritten)
        }
        hit(Boundary.StageCommitted)
        // The returned id depends only on inv and lease. It is the SHA-256 hex of the canonical
        // array ["photo", inv, lease], cut to its first 32 digits to fit the identifier format, so
        // restaging a lease yields the same id.
        val key = encoded(
            JsonArray().apply {
                add("photo")
                add(inv)
                add(lease)
            },
        )
        return obj(
            "id" to key.toByteArray(Charsets.UTF_8).digest().take(32),
            "blob_id" to blob,
            "media_type" to media,
        )
    }

    @Synchronized
    fun releaseLease(person: String, inv: String, lease: String): Unit = transaction {
        authorize(person, inv)
        db.execSQL(
            "DELETE FROM blob_root WHERE inventory_id=? AND category='lease' AND reference_id=?",
            arrayOf(inv, lease),
        )
    }

    @Synchronized
    fun stagePhoto(person: String, inventory: String, lease: String, bytes: ByteArray): SnapshotPhoto =
        InventoryReader.photo(stage(person, inventory, lease, bytes))

    // Copies a blob in 262144-byte substr chunks, which count bytes for blobs. Example: 600000
    // bytes are read at offsets 1, 262145 and 524289, with a last chunk of 75712 bytes. It does no
    // authorization itself; photo and staged authorize before calling it. A missing row throws.
    internal fun bytes(person: String, blob: String): ByteArray {
        val size = checkNotNull(
            scalar("SELECT length(bytes) FROM staged_blob WHERE person_id=? AND blob_id=?", person, blob),
        ).toInt()
        val result = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val chunk = db.rawQuery(
                "SELECT substr(bytes,?,262144) FROM staged_blob WHERE person_id=? AND blob_id=?",
                arrayOf((offset + 1).toString(), person, blob),
            ).use { rows ->
                check(rows.moveToFirst())
                rows.getBlob(0)!!
            }
            check(chunk.isNotEmpty())
            chunk.copyInto(result, offset)
            offset += chunk.size
        }
        return result
    }

    @Synchronized
    fun photo(person: String, inv: String, photo: String): Pair<String, ByteArray> {
        // The Photo is looked up in the authorized snapshot, so only Photos in the Inventory's
        // current state are returned, paired with their media type.
        val found: SnapshotPhoto = inventorySnapshot(person, inv).photo(photo).second
        return found.mediaType to bytes(person, found.blobId)
    }

    @Synchronized
    fun staged(person: String, inv: String, lease: String): ByteArray {
        authorize(person, inv)
        // The lease lookup is also filtered by person. A missing lease root yields "Shot access
        // denied".
        val blob = checkNotNull(
            scalar(
                "SELECT blob_id FROM blob_root WHERE person_id=? AND inventory_id=? AND category='lease' AND reference_id=?",
                person,
                inv,
                lease,
            ),
        ) { "Shot access denied." }
        return bytes(person, blob)
    }

    @Synchronized
    fun collect(): Int = transaction {
        db.execSQL(
            "DELETE FROM staged_blob WHERE NOT EXISTS(SELECT 1 FROM blob_root r WHERE r.person_id=staged_blob.person_id AND r.blob_id=staged_blob.blob_id) " +
                "AND NOT EXISTS(SELECT 1 FROM replica_transfer_blob r WHERE r.person_id=staged_blob.person_id AND r.blob_id=staged_blob.blob_id)",
        )
        checkNotNull(scalar("SELECT changes()")).toInt()
    }

    @Synchronized
    fun removeInventory(person: String, inv: String): Unit = transaction {
        authorize(person, inv)
        removeInventoryRecords(person, inv)
    }

    // Deletes the state row and the metadata keys scoped to this Inventory. The LIKE patterns
    // match every recovery, correction and add key that starts with this inv prefix.
    internal fun removeInventoryRecords(person: String, inv: String) {
        db.execSQL("DELETE FROM inventory_state WHERE person_id=? AND inventory_id=?", arrayOf(person, inv))
        db.execSQL(
            "DELETE FROM local_metadata WHERE key LIKE ? OR key LIKE ? OR key LIKE ?",
            arrayOf("recovery:$inv:%", "correction:$inv:%", "add:$inv:%"),
        )
        db.execSQL(
            "DELETE FROM local_metadata WHERE key IN (?,?,?,?)",
            arrayOf("creation:$inv", "connection:$inv", "clone:$person:$inv", "tracking_owner:$inv"),
        )
    }

    @Synchronized
    fun inventoryPerson(inv: String): String =
        checkNotNull(scalar("SELECT person_id FROM inventory_state WHERE inventory_id=?", inv)) {
            "Inventory is unavailable."
        }

    @Synchronized
    fun localPerson(): String = transaction {
        scalar("SELECT value FROM local_metadata WHERE key='local_person'") ?: id().also {
            db.execSQL("INSERT INTO local_metadata VALUES('local_person',?)", arrayOf(it))
        }
    }

    @Synchronized
    fun localSource(): String = transaction {
        // Derived from localPerson and cached under local_source. The nested transaction in
        // localPerson joins this one.
        metadata("local_source") ?: ("client:" + localPerson()).also { saveMetadata("local_source", it) }
    }

    @Synchronized
    fun inventorySnapshots(person: String): List<InventorySnapshot> {
        person.identifier()
        return transaction {
            // Cloud Inventories are listed only while the person is neither denied nor signed out.
            // Otherwise the query's ?='all' term is false and only local rows match.
            val access = if (!cloudPersonDenied(person) && !cloudPersonSignedOut(person)) "all" else "local"
            val ids = db.rawQuery(
                "SELECT inventory_id FROM inventory_state WHERE person_id=? AND (mode='local' OR ?='all') ORDER BY inventory_id",
                arrayOf(person, access),
            ).use { rows ->
                buildList { while (rows.moveToNext()) add(rows.getString(0)) }
            }
            // Each snapshot still goes through authorize, so cloud rows are checked against
            // requireCloudPersonAvailable again.
            ids.map { inventorySnapshot(person, it) }
        }
    }

    @Synchronized
    fun localInventorySnapshots(): List<InventorySnapshot> = transaction {
        val records = db.rawQuery(
            "SELECT person_id,inventory_id FROM inventory_state WHERE mode='local' ORDER BY inventory_id",
            null,
        ).use { rows ->
            buildList { while (rows.moveToNext()) add(rows.getString(0) to rows.getString(1)) }
        }
        records.map { (person, inventory) -> inventorySnapshot(person, inventory) }
    }

    @Synchronized
    fun metadata(key: String): String? =
        scalar("SELECT value FROM local_metadata WHERE key=?", key)

    @Synchronized
    fun saveMetadata(key: String, value: String): Unit = transaction {
        // REPLACE overwrites any existing value for the key.
        db.execSQL("INSERT OR REPLACE INTO local_metadata VALUES(?,?)", arrayOf(key, value))
    }

    @Synchronized
    fun operation(person: String, inv: String, id: String): ReplicaOperationDescriptor? {
        authorize(person, inv)
        val payload = scalar("SELECT payload FROM intent_draft WHERE inventory_id=? AND id=?", inv, id)
            ?: scalar("SELECT payload FROM intent_receipt WHERE inventory_id=? AND id=?", inv, id)
        return payload?.let { ReplicaDocumentCodec.operation(Wire.decode(it)) }
    }

    @Synchronized
    internal fun createWithReceipt(person: String, mode: String, basis: JsonObject, key: String, value: String) {
        transaction {
            check(metadata(key) == null) { "Creation already recorded." }
            val inventory = InventoryReader.read(basis)
            create(person, mode, basis)
            // Records the basis's default owner as tracking owner, after create recorded one
            // without an owner.
            rememberTrackingOwner(inventory.id, TrackingOwnerIdentity(inventory.defaultOwnerId))
            // Cloud Inventories are marked creation_pending in sync_metadata.
            if (mode == "cloud") {
                db.execSQL(
                    "UPDATE inventory_state SET sync_metadata=? WHERE inventory_id=?",
                    arrayOf(encoded(obj("creation_pending" to true)), inventory.id),
                )
            }
            // Because create ran inside this transaction, an interruption at either Written point
            // rolls back the new Inventory as well as the receipt.
            hit(Boundary.StateWritten)
            saveMetadata(key, value)
            hit(Boundary.JournalWritten)
        }
        hit(Boundary.Committed)
    }

    @Synchronized
    fun createWithReceipt(
        person: String,
        mode: InventoryStorageMode,
        inventory: InventorySnapshot,
        receiptKey: String,
        receiptValue: String,
    ) {
        createWithReceipt(person, mode.wireName, InventorySnapshotCodec.inventory(inventory), receiptKey, receiptValue)
    }

    companion object {
        /**
         * Produces 32 lowercase hex digits, the same format identifier accepts: the 36-character
         * UUID string minus its four hyphens.
         */
        fun id(): String = UUID.randomUUID().toString().replace("-", "")
        /**
         * Values that are not already JsonElements are converted by Gson with null serialization
         * on, so a null value becomes JsonNull rather than being dropped.
         */
        fun obj(vararg fields: Pair<String, Any?>): JsonObject = JsonObject().apply {
            for ((name, value) in fields) {
                add(
                    name,
                    if (value is JsonElement) value else GsonBuilder().serializeNulls().create().toJsonTree(value),
                )
            }
        }

        /**
         * Canonical encoding lets payloads be compared as plain strings in prepare, submit and
         * stage.
         */
        fun encoded(value: JsonElement): String = String(Wire.canonical(value), Charsets.UTF_8)
        private fun String.identifier() {
            require(Regex("[0-9a-f]{32}").matches(this)) { "Invalid permanent identifier." }
        }

        /**
         * Lowercase hex of the SHA-256 digest, 64 characters long.
         */
        private fun ByteArray.digest(): String = MessageDigest.getInstance("SHA-256").digest(this)
            .joinToString("") { String.format("%02x", it) }
    }
}
