/*
 * Keeps per-source app state in one Preferences DataStore: the selected Inventory, a local-start
 * flag, one pending record each for Inventory creation, local clone, first sign-in, Inventory
 * connection and connection review, plus erased, signed-out and discarded markers. Every setter
 * except withClientDeletionReview goes through the private edit, which, when a Store provider is
 * present, runs requireClientAvailable inside the same DataStore transaction before any change.
 * Writers of pending work first consult the markers that eraseCloudRecords leaves, so work dropped
 * during erasure or sign-out cannot be stored again. Most updates compare the stored record with
 * the caller's expected one and throw if it differs. Client deletion is a two-step flow:
 * reviewClientDeletion takes a snapshot, then withClientDeletionReview re-checks that snapshot
 * before admitting the caller.
 */
package com.norsarix.app.util

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.norsarix.app.data.model.InventoryCreationCodec
import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.model.PendingClientWorkCodec
import com.norsarix.app.data.model.PendingFirstSignIn
import com.norsarix.app.data.model.PendingInventoryCreation
import com.norsarix.app.data.model.PendingInventoryOnboarding
import com.norsarix.app.data.model.PendingLocalClone
import com.norsarix.storage.ClientErasure
import com.norsarix.storage.ClientSignOut
import com.norsarix.storage.Store
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * The delegate gives one DataStore file named "settings", and every constructor that takes a
 * Context uses it.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * App-wide settings with fixed service endpoints.
 */
@Singleton
class PreferencesManager internal constructor(
    private val dataStore: DataStore<Preferences>,
    private val fixedEndpoints: ServiceEndpoints = ServiceEndpoints.builtIn,
    private val clientStore: (() -> Store)? = null,
) {

    // With no Store provider, edit skips the Client availability check, and both Client deletion
    // methods throw.
    constructor(context: Context) : this(context.dataStore)

    internal constructor(context: Context, endpoints: ServiceEndpoints) : this(
        context.dataStore,
        endpoints,
    )

    // The lambda returns the same Store on every call, so each edit checks that one instance.
    internal constructor(context: Context, store: Store) : this(
        context.dataStore,
        clientStore = { store },
    )

    // Both endpoints and Store are supplied, so the availability check and the deletion review are
    // both active.
    internal constructor(
        context: Context,
        endpoints: ServiceEndpoints,
        clientStore: () -> Store,
    ) : this(context.dataStore, endpoints, clientStore)

    /**
     * Every Preferences mutation first requires the Client to be available in the Store,
     * inside the same DataStore edit.
     */
    private suspend fun edit(action: (MutablePreferences) -> Unit) {
        // The check runs inside the DataStore transaction, so if requireClientAvailable throws,
        // the exception propagates and none of action's changes are committed.
        dataStore.edit { preferences ->
            clientStore?.invoke()?.requireClientAvailable()
            action(preferences)
        }
    }

    /** Collects all pending Client work records; any record that cannot be read fails the review. */
    private fun pendingWork(preferences: Preferences): ClientPendingWorkReview {
        // Both "pending_onboarding:" and "connection_review:" records count as InventoryConnection
        // work. No prefix starts another, so the later single lookup always finds exactly one
        // entry.
        val prefixes = mapOf(
            "pending_creation:" to PendingClientWorkKind.InventoryCreation,
            "pending_clone:" to PendingClientWorkKind.LocalClone,
            "first_sign_in:" to PendingClientWorkKind.SignIn,
            "pending_onboarding:" to PendingClientWorkKind.InventoryConnection,
            "connection_review:" to PendingClientWorkKind.InventoryConnection,
        )
        // Any matching key whose value is not a String aborts the whole review. Sorting by key
        // name puts the items list in a stable order.
        val raw = preferences.asMap()
            .filterKeys { key -> prefixes.keys.any { key.name.startsWith(it) } }
            .mapKeys { it.key.name }
            .mapValues { (key, value) ->
                value as? String ?: error("Recover unreadable pending Client work before deletion.")
            }
            .toSortedMap()
        // Each value is decoded only to prove that it can be read. A codec failure propagates and
        // fails the review, and only a creation record contributes a display name.
        val items = raw.map { (key, value) ->
            val kind = prefixes.entries.single { key.startsWith(it.key) }.value
            val name = when {
                // A creation whose request name is blank also fails the review, because the item
                // has to name the unfinished Inventory.
                key.startsWith("pending_creation:") -> InventoryCreationCodec
                    .decode(value).request.name.takeIf(String::isNotBlank)
                    ?: error("Recover the unfinished Inventory's name before deletion.")
                key.startsWith("pending_clone:") -> {
                    PendingClientWorkCodec.localClone(value)
                    null
                }
                key.startsWith("first_sign_in:") -> {
                    PendingClientWorkCodec.firstSignIn(value)
                    null
                }
                key.startsWith("pending_onboarding:") -> {
                    PendingClientWorkCodec.onboarding(value)
                    null
                }
                else -> {
                    // A connection review value must be exactly 32 lowercase hex characters, the
                    // same form that rememberConnectionReview requires.
                    check(Regex("[0-9a-f]{32}").matches(value)) {
                        "Recover the unreadable Inventory connection review before deletion."
                    }
                    null
                }
            }
            PendingClientWork(kind, name)
        }
        // records holds the raw key-to-string map, and withClientDeletionReview compares it by
        // equality.
        return ClientPendingWorkReview(raw, items)
    }

    // This is the first step of deletion. Pass the returned review to withClientDeletionReview
    // unchanged.
    suspend fun reviewClientDeletion(): ClientPendingWorkReview {
        val guard = checkNotNull(clientStore) {
            "Client deletion requires native preference custody."
        }
        // Availability is checked here outside any edit, before the snapshot is read.
        guard().requireClientAvailable()
        // first() reads the current snapshot once; it does not observe later changes.
        return pendingWork(dataStore.data.first())
    }

    /**
     * Verifies the disclosed set and admits the caller atomically.
     */
    suspend fun withClientDeletionReview(
        review: ClientPendingWorkReview,
        admit: suspend () -> Unit,
    ) {
        // The private edit is not used here, so the only Store requirement is that a provider
        // exists.
        checkNotNull(clientStore) { "Client deletion requires native preference custody." }
        // The re-check and admit share one DataStore transaction, so no other edit can land
        // between them. For example, a pending clone stored after the review makes records differ
        // and throws before admit runs.
        dataStore.edit { current ->
            check(pendingWork(current).records == review.records) {
                "Pending Client work changed. Review deletion again."
            }
            admit()
        }
    }

    // This returns the endpoint fixed at construction; nothing in the DataStore affects it.
    fun apiOrigin(): String = fixedEndpoints.apiOrigin

    fun feedbackOrigin(): String = fixedEndpoints.feedbackOrigin

    // -- Selected Inventory id is stored per source. --

    suspend fun getSelectedInventory(source: String): String? =
        dataStore.data.first()[selectionKey(source)]

    // isCurrent is evaluated inside the transaction, so a caller can cancel a stale selection
    // right up to commit. An erased or signed-out Inventory cannot be selected. Passing null
    // clears the selection.
    suspend fun setSelectedInventory(
        source: String,
        inventoryId: String?,
        isCurrent: () -> Boolean = { true },
    ) {
        edit { preferences ->
            check(isCurrent()) { "This Inventory selection is no longer current." }
            preferences.checkInventoryAvailable(source, inventoryId)
            if (inventoryId == null) {
                preferences.remove(selectionKey(source))
            } else {
                preferences.set(selectionKey(source), inventoryId)
            }
        }
    }

    // The source is trimmed, so " main " and "main" share the key selected_inventory:main. The
    // other per-source keys apply the same normalisation.
    private fun selectionKey(source: String): Preferences.Key<String> =
        stringPreferencesKey("selected_inventory:${source.trim().trimEnd(*charArrayOf())}")

    // The Person key is scoped per source, so the same id under another source is unaffected.
    private fun erasedPersonKey(source: String, personId: String): Preferences.Key<Boolean> =
        booleanPreferencesKey("erased_person:${source.trim().trimEnd(*charArrayOf())}:$personId")

    private fun erasedInventoryKey(source: String, inventoryId: String): Preferences.Key<Boolean> =
        booleanPreferencesKey("erased_inventory:${source.trim().trimEnd(*charArrayOf())}:$inventoryId")

    private fun signedOutPersonKey(source: String, personId: String): Preferences.Key<Boolean> =
        booleanPreferencesKey("signed_out_person:${source.trim().trimEnd(*charArrayOf())}:$personId")

    // This key stores the signed-out Person's id rather than true, which lets resumeCloudPerson
    // find the Inventories that belong to a Person.
    private fun signedOutInventoryKey(source: String, inventoryId: String): Preferences.Key<String> =
        stringPreferencesKey("signed_out_inventory:${source.trim().trimEnd(*charArrayOf())}:$inventoryId")

    // Hyphens are removed from the request id, so "ab-cd" and "abcd" share one discard marker.
    // eraseCloudRecords strips them the same way.
    private fun discardedCreationKey(source: String, requestId: String): Preferences.Key<Boolean> =
        booleanPreferencesKey(
            "discarded_creation:${source.trim().trimEnd(*charArrayOf())}:${requestId.replace("-", "")}",
        )

    private fun discardedCloneKey(source: String, destinationId: String): Preferences.Key<Boolean> =
        booleanPreferencesKey("discarded_clone:${source.trim().trimEnd(*charArrayOf())}:$destinationId")

    private fun discardedOnboardingKey(source: String, attemptId: String): Preferences.Key<Boolean> =
        booleanPreferencesKey("discarded_onboarding:${source.trim().trimEnd(*charArrayOf())}:$attemptId")

    // A null personId passes both checks. Otherwise an erased mark reports deletion first, and a
    // signed-out mark is checked second.
    private fun Preferences.checkPersonAvailable(source: String, personId: String?) {
        check(personId == null || this[erasedPersonKey(source, personId)] != true) {
            "This Person has been deleted."
        }
        check(personId == null || this[signedOutPersonKey(source, personId)] != true) {
            "This Client has signed out."
        }
    }

    // An erased mark blocks only when it is true. For sign-out, any stored value blocks, whichever
    // Person's id it holds.
    private fun Preferences.checkInventoryAvailable(source: String, inventoryId: String?) {
        check(inventoryId == null || this[erasedInventoryKey(source, inventoryId)] != true) {
            "This cloud Inventory has been erased."
        }
        check(inventoryId == null || this[signedOutInventoryKey(source, inventoryId)] == null) {
            "This Client has signed out."
        }
    }

    /** Marks a cloud Person and its Inventories as erased and discards their pending work. */
    internal suspend fun eraseCloudPerson(
        source: String,
        plan: ClientErasure,
        attemptId: String? = null,
    ) = eraseCloudRecords(source, plan.personId, plan.inventoryIds, true, attemptId)

    /** Marks a cloud Person and its Inventories as signed out and discards their pending work. */
    internal suspend fun signOutCloudPerson(
        source: String,
        plan: ClientSignOut,
        attemptId: String? = null,
    ) = eraseCloudRecords(source, plan.personId, plan.inventoryIds, false, attemptId)

    /** Re-admit new cloud work to the same Person while retaining erased Inventories' gate. */
    suspend fun resumeCloudPerson(source: String, person: String) {
        // An erased Person cannot be resumed. Only sign-out marks are lifted, so erased Inventory
        // marks keep blocking.
        edit { preferences ->
            check(preferences[erasedPersonKey(source, person)] != true) {
                "This Person has been deleted."
            }
            preferences.remove(signedOutPersonKey(source, person))
            // The prefix matches the one built in signedOutInventoryKey. Only entries whose stored
            // Person equals person are removed, so other Persons' signed-out Inventories stay
            // blocked.
            val prefix = "signed_out_inventory:${source.trim().trimEnd(*charArrayOf())}:"
            preferences.asMap()
                .filterKeys { it.name.startsWith(prefix) }
                .filterValues { it == person }
                .keys
                .forEach { preferences.remove(it) }
        }
    }

    // The steps run in order inside one transaction. The affected id set grows first (with a
    // matching cloud creation's request id), and then the onboarding, clone, review and selection
    // checks match against that larger set. All marks are written last.
    private suspend fun eraseCloudRecords(
        source: String,
        personId: String,
        inventoryIds: List<String>,
        deleted: Boolean,
        attemptId: String?,
    ) {
        edit { preferences ->
            preferences[if (deleted) erasedPersonKey(source, personId) else signedOutPersonKey(source, personId)] = true
            // Marking the attempt makes a later rememberFirstSignIn, persistOnboarding or
            // rememberConnectionReview with this attempt id fail.
            attemptId?.let { preferences[discardedOnboardingKey(source, it)] = true }
            val result = inventoryIds.toMutableSet()
            // Only a cloud creation for this Person is discarded. A local creation, or one for
            // another Person, stays pending.
            preferences[creationKey(source)]?.let { raw ->
                val pending = InventoryCreationCodec.decode(raw)
                if (
                    pending.location.personId == personId &&
                    pending.location.storage == InventoryStorage.Cloud
                ) {
                    // The hyphen-free request id joins the set, so a selection, clone or review
                    // naming it is cleared and the id itself is marked too.
                    result += pending.request.requestId.replace("-", "")
                    preferences[discardedCreationKey(source, pending.request.requestId)] = true
                    preferences.remove(creationKey(source))
                }
            }
            // The review is cleared unconditionally when an attempt id is given, or when a
            // matching sign-in or connection is dropped below.
            var clearConnectionReview = attemptId != null
            preferences[firstSignInKey(source)]?.let { raw ->
                val pending = PendingClientWorkCodec.firstSignIn(raw)
                // A sign-in matches by Person, or by attempt id when the caller supplied that
                // attempt.
                if (pending.personId == personId || pending.attemptId == attemptId) {
                    preferences[discardedOnboardingKey(source, pending.attemptId)] = true
                    preferences.remove(firstSignInKey(source))
                    clearConnectionReview = true
                }
            }
            // The connection is dropped if it targets this Person, an existing cloud Person that
            // equals it, an affected Inventory, or an attempt already discarded. For example, a
            // sign-in with attempt A dropped above marks A, so a connection with attempt A is
            // dropped here too.
            preferences[onboardingKey(source)]?.let { raw ->
                val pending = PendingClientWorkCodec.onboarding(raw)
                val erasedCloudDestination = pending.existingCloud?.personId == personId
                if (
                    pending.personId == personId ||
                    erasedCloudDestination ||
                    pending.inventoryId in result ||
                    preferences[discardedOnboardingKey(source, pending.attemptId)] == true
                ) {
                    preferences[discardedOnboardingKey(source, pending.attemptId)] = true
                    preferences.remove(onboardingKey(source))
                    clearConnectionReview = true
                }
            }
            // A clone is dropped only when its source Inventory is in the affected set; the
            // destination id does not matter.
            preferences[cloneKey(source)]?.let { raw ->
                val pending = PendingClientWorkCodec.localClone(raw)
                if (pending.inventoryId in result) {
                    preferences[discardedCloneKey(source, pending.destinationId)] = true
                    preferences.remove(cloneKey(source))
                }
            }
            // The review is also removed when the Inventory it names is affected, even if no
            // attempt was involved.
            if (clearConnectionReview || preferences[connectionReviewKey(source)] in result) {
                preferences.remove(connectionReviewKey(source))
            }
            if (preferences[selectionKey(source)] in result) preferences.remove(selectionKey(source))
            // Each affected id is marked, including a discarded creation's request id. A
            // signed-out mark records personId so that resumeCloudPerson can find it later.
            result.forEach {
                if (deleted) preferences[erasedInventoryKey(source, it)] = true
                else preferences[signedOutInventoryKey(source, it)] = personId
            }
        }
    }

    // -- First-run state records a deliberate local start.

    private fun localStartKey(source: String) =
        booleanPreferencesKey("local_start:${source.trim().trimEnd(*charArrayOf())}")

    // This returns false when the flag has never been set for the trimmed source.
    suspend fun hasStartedLocally(source: String): Boolean =
        dataStore.data.first()[localStartKey(source)] == true

    // The flag is only ever set; nothing here clears it.
    suspend fun startLocally(source: String) {
        edit { it[localStartKey(source)] = true }
    }

    // -- Pending Inventory creation; only an identical request may be stored again. --

    internal suspend fun getPendingCreation(source: String): PendingInventoryCreation? =
        dataStore.data.first()[creationKey(source)]?.let(InventoryCreationCodec::decode)

    // The order matters: the caller's currency, then the discard mark, then Person availability
    // for cloud creations, then the slot. Storing the identical encoding again succeeds, which
    // makes retries idempotent; a different request throws.
    internal suspend fun persistCreation(
        pending: PendingInventoryCreation,
        isCurrent: () -> Boolean = { true },
    ) {
        edit { preferences ->
            check(isCurrent()) { "This Inventory creation is no longer current." }
            check(
                preferences[discardedCreationKey(pending.source, pending.request.requestId)] != true,
            ) { "This Inventory creation was discarded during Client cleanup." }
            if (pending.location.storage == InventoryStorage.Cloud) {
                preferences.checkPersonAvailable(pending.source, pending.location.personId)
            }
            val key = creationKey(pending.source)
            val encoded = InventoryCreationCodec.encode(pending)
            check(preferences[key] == null || preferences[key] == encoded) {
                "Recover the previous creation before starting another."
            }
            preferences[key] = encoded
        }
    }

    /** Clears only the exact request. */
    internal suspend fun clearCreation(pending: PendingInventoryCreation) {
        // If the stored creation differs from pending, or is absent, nothing happens and no error
        // is raised.
        edit { preferences ->
            val key = creationKey(pending.source)
            if (preferences[key] == InventoryCreationCodec.encode(pending)) preferences.remove(key)
        }
    }

    private fun creationKey(source: String) =
        stringPreferencesKey("pending_creation:${source.trim().trimEnd(*charArrayOf())}")

    private fun cloneKey(source: String) =
        stringPreferencesKey("pending_clone:${source.trim().trimEnd(*charArrayOf())}")

    internal suspend fun getPendingClone(source: String): PendingLocalClone? =
        dataStore.data.first()[cloneKey(source)]?.let(PendingClientWorkCodec::localClone)

    // The clone can be stored only if it is current, was not discarded during cleanup, and its
    // source Inventory is neither erased nor signed out.
    internal suspend fun persistClone(
        pending: PendingLocalClone,
        isCurrent: () -> Boolean = { true },
    ) {
        edit { preferences ->
            check(isCurrent()) { "This local copy request is no longer current." }
            check(
                preferences[discardedCloneKey(pending.source, pending.destinationId)] != true,
            ) { "This local copy recovery ended during Client cleanup." }
            preferences.checkInventoryAvailable(pending.source, pending.inventoryId)
            val key = cloneKey(pending.source)
            val encoded = PendingClientWorkCodec.localClone(pending)
            // Only an identical pending clone may be written again.
            check(preferences[key] == null || preferences[key] == encoded) {
                "Recover the previous local copy before starting another."
            }
            preferences[key] = encoded
        }
    }

    /** Selects the clone's destination and clears the exact pending clone. */
    internal suspend fun finishClone(pending: PendingLocalClone) {
        // The source Inventory must still be available and the stored clone must match exactly.
        // Selection then moves to the destination and the record is removed in the same
        // transaction.
        edit { preferences ->
            preferences.checkInventoryAvailable(pending.source, pending.inventoryId)
            val key = cloneKey(pending.source)
            check(preferences[key] == PendingClientWorkCodec.localClone(pending)) {
                "The pending local copy changed."
            }
            preferences[selectionKey(pending.source)] = pending.destinationId
            preferences.remove(key)
        }
    }

    // -- Pending first sign-in and Inventory connection records, one of each per source. --

    private fun onboardingKey(source: String) =
        stringPreferencesKey("pending_onboarding:${source.trim().trimEnd(*charArrayOf())}")

    private fun firstSignInKey(source: String) =
        stringPreferencesKey("first_sign_in:${source.trim().trimEnd(*charArrayOf())}")

    /** The pending first sign-in for this source, if any. */
    suspend fun getFirstSignIn(source: String): PendingFirstSignIn? =
        dataStore.data.first()[firstSignInKey(source)]?.let(PendingClientWorkCodec::firstSignIn)

    /** Stores [after] only while the stored sign-in still equals [before]. */
    suspend fun rememberFirstSignIn(
        before: PendingFirstSignIn?,
        after: PendingFirstSignIn,
    ) {
        // Only fields outside this list may differ between before and after. A null before means
        // no sign-in may be stored yet, which the comparison inside the edit enforces.
        check(
            before == null ||
                before.source == after.source &&
                before.attemptId == after.attemptId &&
                before.localPersonId == after.localPersonId &&
                before.personId == after.personId &&
                before.existingPersonId == after.existingPersonId &&
                before.acknowledgeSeparate == after.acknowledgeSeparate &&
                before.expectedIdentity == after.expectedIdentity,
        ) { "Check failed." }
        // The attempt must not have been discarded, and its Person must not be erased or signed
        // out.
        edit { preferences ->
            check(
                preferences[discardedOnboardingKey(after.source, after.attemptId)] != true,
            ) { "This sign-in ended during Client cleanup." }
            preferences.checkPersonAvailable(after.source, after.personId)
            val key = firstSignInKey(after.source)
            val current = preferences[key]?.let(PendingClientWorkCodec::firstSignIn)
            // The comparison is made on the decoded record, not the stored string.
            check(current == before) { "Resume the original sign-in." }
            preferences[key] = PendingClientWorkCodec.firstSignIn(after)
        }
    }

    /** Selects the sign-in's single Inventory, if any, and clears the pending sign-in. */
    suspend fun finishFirstSignIn(pending: PendingFirstSignIn) {
        // The sign-in must have a ready destination, and its inventories list must be non-null or
        // checkNotNull throws.
        check(pending.destinationReady) { "Check failed." }
        edit { preferences ->
            val key = firstSignInKey(pending.source)
            val current = preferences[key]?.let(PendingClientWorkCodec::firstSignIn)
            check(current == pending) { "The pending sign-in changed." }
            // Exactly one Inventory is selected; zero or several clear the selection. For example,
            // ["a"] selects a, while ["a", "b"] leaves nothing selected.
            val inventory = checkNotNull(pending.inventories).singleOrNull()
            if (inventory == null) {
                preferences.remove(selectionKey(pending.source))
            } else {
                preferences[selectionKey(pending.source)] = inventory
            }
            preferences.remove(key)
        }
    }

    suspend fun cancelFirstSignIn(pending: PendingFirstSignIn) {
        // Only a sign-in whose destination is not yet ready can be cancelled; a ready one has to
        // be finished.
        check(!pending.destinationReady) { "Check failed." }
        edit { preferences ->
            val key = firstSignInKey(pending.source)
            val current = preferences[key]?.let(PendingClientWorkCodec::firstSignIn)
            check(current == pending) { "The pending sign-in changed." }
            preferences.remove(key)
        }
    }

    // -- Inventory connection review id, kept per source. --

    private fun connectionReviewKey(source: String) =
        stringPreferencesKey("connection_review:${source.trim().trimEnd(*charArrayOf())}")

    suspend fun getConnectionReview(source: String): String? =
        dataStore.data.first()[connectionReviewKey(source)]

    /**
     * [attemptId], when given, must not belong to a sign-in discarded during Client cleanup.
     */
    suspend fun rememberConnectionReview(
        source: String,
        inventoryId: String,
        attemptId: String? = null,
    ) {
        // The id is validated before the transaction, so a malformed id throws
        // IllegalArgumentException without touching storage.
        require(Regex("[0-9a-f]{32}").matches(inventoryId))
        edit { preferences ->
            check(
                attemptId == null ||
                    preferences[discardedOnboardingKey(source, attemptId)] != true,
            ) { "This sign-in ended during Client cleanup." }
            preferences.checkInventoryAvailable(source, inventoryId)
            val key = connectionReviewKey(source)
            // Storing the same id again succeeds; a different Inventory throws until the stored
            // review is cleared.
            check(preferences[key] == null || preferences[key] == inventoryId) {
                "Return to the original Inventory connection review."
            }
            preferences[key] = inventoryId
        }
    }

    /** Clears the review only if it still names [inventoryId]. */
    suspend fun clearConnectionReview(source: String, inventoryId: String) {
        // If another Inventory is stored, it stays, and nothing is reported.
        edit { preferences ->
            val key = connectionReviewKey(source)
            if (preferences[key] == inventoryId) preferences.remove(key)
        }
    }

    internal suspend fun getPendingOnboarding(source: String): PendingInventoryOnboarding? =
        dataStore.data.first()[onboardingKey(source)]
            ?.let(PendingClientWorkCodec::onboarding)

    // The Person checked is the bound personId, or, if that is null, the existing cloud
    // destination's Person. A null result skips the Person checks.
    internal suspend fun persistOnboarding(pending: PendingInventoryOnboarding) {
        edit { preferences ->
            check(
                preferences[discardedOnboardingKey(pending.source, pending.attemptId)] != true,
            ) { "This Inventory connection ended during Client cleanup." }
            preferences.checkPersonAvailable(
                pending.source,
                pending.personId ?: pending.existingCloud?.personId,
            )
            preferences.checkInventoryAvailable(pending.source, pending.inventoryId)
            val key = onboardingKey(pending.source)
            val encoded = PendingClientWorkCodec.onboarding(pending)
            check(preferences[key] == null || preferences[key] == encoded) {
                "Resume the previous Inventory connection."
            }
            preferences[key] = encoded
        }
    }

    /**
     * Binds the pending connection to [person], provided the stored connection is unchanged.
     */
    internal suspend fun resolveOnboarding(
        before: PendingInventoryOnboarding,
        person: String,
    ): PendingInventoryOnboarding {
        // The Person id must be 32 lowercase hex characters. Callers must keep the returned
        // record, because later calls compare the stored encoding against it.
        require(Regex("[0-9a-f]{32}").matches(person))
        // A connection already bound to a Person cannot switch to another one.
        check(before.personId == null || before.personId == person) {
            "Return to the original tracking Person."
        }
        val after = before.copy(personId = person)
        edit { preferences ->
            preferences.checkPersonAvailable(before.source, person)
            val key = onboardingKey(before.source)
            check(preferences[key] == PendingClientWorkCodec.onboarding(before)) {
                "The pending connection changed."
            }
            preferences[key] = PendingClientWorkCodec.onboarding(after)
        }
        return after
    }

    /** Selects the connection's destination Inventory and marks the destination ready. */
    internal suspend fun rememberOnboardingDestination(
        before: PendingInventoryOnboarding,
    ): PendingInventoryOnboarding {
        // A Person must already be bound. A null destination id clears the selection instead of
        // setting one.
        check(before.personId != null) { "Check failed." }
        val after = before.copy(destinationReady = true)
        edit { preferences ->
            val key = onboardingKey(before.source)
            check(preferences[key] == PendingClientWorkCodec.onboarding(before)) {
                "The pending connection changed."
            }
            before.destinationInventoryId?.let {
                preferences[selectionKey(before.source)] = it
            } ?: preferences.remove(selectionKey(before.source))
            preferences[key] = PendingClientWorkCodec.onboarding(after)
        }
        return after
    }

    /** Completes the pending connection, selecting its destination and clearing matching records. */
    internal suspend fun finishOnboarding(pending: PendingInventoryOnboarding) {
        // Everything below runs in one transaction. A mismatching first sign-in throws and leaves
        // the connection, selection and review untouched.
        check(pending.destinationReady) { "Check failed." }
        edit { preferences ->
            val key = onboardingKey(pending.source)
            check(preferences[key] == PendingClientWorkCodec.onboarding(pending)) {
                "The pending connection changed."
            }
            // A pending first sign-in must belong to this connection; it is cleared with it.
            val firstSignInKey = firstSignInKey(pending.source)
            // A stored sign-in must share attempt, Person and local Person with this connection;
            // it is removed together with it.
            preferences[firstSignInKey]?.let { raw ->
                val firstSignIn = PendingClientWorkCodec.firstSignIn(raw)
                check(
                    firstSignIn.attemptId == pending.attemptId &&
                        firstSignIn.personId == pending.personId &&
                        firstSignIn.localPersonId == pending.localPersonId,
                ) { "Finish the original sign-in before replacing its destination." }
                preferences.remove(firstSignInKey)
            }
            pending.destinationInventoryId?.let {
                preferences[selectionKey(pending.source)] = it
            } ?: preferences.remove(selectionKey(pending.source))
            preferences.remove(key)
            val reviewKey = connectionReviewKey(pending.source)
            // The review is removed only when it names this connection's Inventory; a review of
            // another Inventory survives.
            if (preferences[reviewKey] == pending.inventoryId) preferences.remove(reviewKey)
        }
    }

    // A connection that is bound to a Person or has a ready destination cannot be cancelled; it
    // has to be finished.
    internal suspend fun cancelOnboarding(pending: PendingInventoryOnboarding) {
        // Only a connection without a Person or a ready destination can be cancelled.
        check(pending.personId == null && !pending.destinationReady) {
            "This Inventory connection has already proceeded."
        }
        edit { preferences ->
            val key = onboardingKey(pending.source)
            check(preferences[key] == PendingClientWorkCodec.onboarding(pending)) {
                "The pending connection changed."
            }
            preferences.remove(key)
        }
    }
}
