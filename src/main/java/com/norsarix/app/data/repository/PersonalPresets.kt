/*
 * Manages personal setup presets kept in two libraries: the device's local library and, when a
 * cloud session is usable, the cloud library of the signed-in person. Each operation first
 * resolves a PresetLocation, then reads or writes local.store on the IO dispatcher. Drafts carry
 * their location, a fresh actionId and the revision they were based on. save checks the draft
 * against the current libraries and writes it while holding a lock on local.store, then signals
 * DataChangeNotifier. catalogue turns every preset from both libraries into a SetupPreset
 * description.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.PresetControl
import com.norsarix.app.data.model.PresetDatePrecision
import com.norsarix.app.data.model.PresetDetail
import com.norsarix.app.data.model.PresetKind
import com.norsarix.app.data.model.SetupDraft
import com.norsarix.app.data.model.SetupPreset
import com.norsarix.app.identity.CloudIdentity
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.CloudSession
import com.norsarix.reconciliation.ChoiceOption
import com.norsarix.reconciliation.Containment
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.DetailDefinition
import com.norsarix.reconciliation.DetailValues
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.PresetChange
import com.norsarix.reconciliation.Setup
import com.norsarix.storage.CloudAccessEnded
import com.norsarix.storage.Store
import com.norsarix.storage.captureCloudAccess
import com.norsarix.storage.clientErasureCompleted
import com.norsarix.storage.dismissPresetConflict
import com.norsarix.storage.presetConflicts
import com.norsarix.storage.presets
import com.norsarix.storage.restoreCloudAccess
import com.norsarix.storage.savePreset

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * session is nullable, and a null session makes every cloud path return null or an empty list, so
 * only the local library is used.
 */
@Singleton
class PersonalPresets(
    private val local: LocalInventories,
    private val changes: DataChangeNotifier,
    private val session: CloudSession?,
) {
    /**
     * The session is passed on only when the identity reports configured; otherwise the primary
     * constructor receives null.
     */
    @Inject
    constructor(
        local: LocalInventories,
        changes: DataChangeNotifier,
        identity: CloudIdentity,
    ) : this(local, changes, identity.takeIf(CloudIdentity::configured)?.session)

    fun localLocation(): PresetLocation = PresetLocation(
        personId = local.person,
        storage = PresetStorage.Local,
    )

    /**
     * recoverDraft takes the same lock on local.store as save, so a draft is never checked while a
     * save is writing.
     */
    suspend fun recoverDraft(draft: PresetDraft): PresetDraft? = withContext(Dispatchers.IO) {
        synchronized(local.store) {
            retainedDraft(draft)
        }
    }

    /**
     * Callers in this class run this inside synchronized(local.store). A cloud draft comes back
     * null if it has no signInId or restoreCloudAccess yields null; otherwise it keeps its
     * location with the restored signInId. A local draft whose person has a completed client
     * erasure moves to the current local location. Any other draft is returned unchanged.
     */
    private fun retainedDraft(draft: PresetDraft): PresetDraft? =
        if (draft.location.storage == PresetStorage.Cloud) {
            draft.location.signInId
                ?.let { local.store.restoreCloudAccess(draft.location.personId, it) }
                ?.let { restored ->
                    draft.copy(
                        location = draft.location.copy(signInId = restored.signInId),
                    )
                }
        } else if (
            draft.location.storage == PresetStorage.Local &&
            local.store.clientErasureCompleted(draft.location.personId)
        ) {
            // After a completed client erasure the draft moves to the current local library.
            draft.copy(location = localLocation())
        } else {
            draft
        }

    /**
     * Checks run in order: no session, no cloud person id, or a PersonDeleted state each return
     * null before any store access. captureCloudAccess then supplies the signInId, and
     * CloudAccessEnded also yields null. Because PresetLocation is compared with == elsewhere, a
     * location built under a different signInId will not match.
     */
    suspend fun cloudLocation(): PresetLocation? {
        val session = session ?: return null
        val cloudPersonId = session.personId() ?: return null
        if (session.state() == AuthorizationState.PersonDeleted) return null
        return withContext(Dispatchers.IO) {
            try {
                val signInId =
                    local.store.captureCloudAccess(cloudPersonId).signInId
                PresetLocation(
                    personId = cloudPersonId,
                    storage = PresetStorage.Cloud,
                    signInId = signInId,
                )
            } catch (_: CloudAccessEnded) {
                null
            }
        }
    }

    suspend fun all(): List<PersonalPreset> {
        // The local location is always present and comes first; listOfNotNull drops the cloud
        // entry when it is unavailable.
        val locations = listOfNotNull(localLocation(), cloudLocation())
        return withContext(Dispatchers.IO) {
            // Each library is queried with its own person id and storage scope, and every record
            // is wrapped with the location it came from.
            locations.flatMap { location ->
                local.store.presets(location.personId, location.storage.scope)
                    .map { PersonalPreset(location, it) }
            }
        }
    }

    suspend fun newFromInventory(inv: String): PresetDraft {
        // New presets go to the cloud library when one is reachable and fall back to the local
        // library otherwise.
        val location = cloudLocation() ?: localLocation()
        return withContext(Dispatchers.IO) {
            val source = PresetDraftCodec.source(local.snapshot(inv))
            newCopy(location, source.name, source.setup)
        }
    }

    private fun newCopy(
        location: PresetLocation,
        name: String,
        setup: Setup,
    ): PresetDraft {
        // The preset id is also written into the setup via assign. actionId is a separate fresh
        // id for each draft.
        val presetId = Store.id()
        // previous is null because no stored revision exists yet for this new presetId.
        return PresetDraft(
            location = location,
            actionId = Store.id(),
            presetId = presetId,
            previous = null,
            name = name,
            setup = PresetDraftCodec.assign(setup, presetId),
        )
    }

    /**
     * A fresh actionId is issued for every edit, and the record's current revision is carried
     * along.
     */
    fun edit(preset: PersonalPreset): PresetDraft = PresetDraft(
        location = preset.location,
        actionId = Store.id(),
        presetId = preset.id,
        previous = preset.record.revision.value,
        name = preset.name,
        setup = SetupDraft.from(preset.setup),
    )

    /**
     * A delete is built like an edit, with a fresh actionId and the current revision, but with
     * deleting set.
     */
    fun delete(preset: PersonalPreset): PresetDraft = edit(preset).copy(deleting = true)

    suspend fun copyToCloud(preset: PersonalPreset): PresetDraft {
        // checkNotNull throws IllegalStateException with this message when no cloud location
        // resolves.
        val cloud = checkNotNull(cloudLocation()) {
            "Sign in before adding this preset to your cloud library."
        }
        // The copy gets a new presetId, so the cloud record stays separate from the source preset.
        return newCopy(cloud, preset.name, preset.setup)
    }

    suspend fun conflicts(): List<PresetConflict> {
        // Conflicts exist only for the cloud library, so without a cloud location the list is
        // empty.
        val location = cloudLocation() ?: return emptyList()
        return withContext(Dispatchers.IO) {
            local.store.presetConflicts(location.personId)
                .map { PresetConflict(location, it) }
        }
    }

    suspend fun copyProposal(conflict: PresetConflict): PresetDraft {
        // Both conditions must hold: the conflict has been received, and the current cloud
        // location, including its signInId, equals the one the conflict was recorded under.
        check(conflict.received && cloudLocation() == conflict.location) {
            "Sync this preset save before reviewing its result."
        }
        val change = conflict.request.change
        // Only a Put change carries content; a deletion request fails here.
        check(change is PresetChange.Put) {
            "A deletion has no Setup to copy."
        }
        // The proposal becomes a brand-new draft with its own ids rather than overwriting the
        // conflicting record.
        return newCopy(conflict.location, change.content.name, change.content.setup)
    }

    suspend fun dismiss(conflict: PresetConflict) {
        check(cloudLocation() == conflict.location) {
            "Return to this Person's library before finishing the review."
        }
        withContext(Dispatchers.IO) {
            local.store.dismissPresetConflict(
                conflict.location.personId,
                conflict.request.id,
            )
        }
        // Listeners are notified only after the dismissal has been written on the IO dispatcher.
        changes.notifyChanged()
    }

    suspend fun save(draft: PresetDraft): PersonalPreset? {
        // cloudLocation is a suspend function and cannot be called inside the synchronized block
        // below, so it is resolved first.
        val cloud = if (draft.location.storage == PresetStorage.Cloud) cloudLocation() else null
        return withContext(Dispatchers.IO) {
            synchronized(local.store) {
                // A cloud draft whose access cannot be restored stops the save with
                // IllegalStateException.
                val retained = retainedDraft(draft) ?: error(
                    "This cloud preset draft is no longer available.",
                )
                // For example, a local draft made for person P1, saved while local.person is now
                // P2, fails the check below. If P1's client erasure had completed, retainedDraft
                // would already have moved the draft to P2's location.
                val currentLocation =
                    if (retained.location.storage == PresetStorage.Cloud) {
                        cloud
                    } else {
                        localLocation()
                    }
                check(currentLocation == retained.location) {
                    "This draft belongs to another Person's library. " +
                        "Keep it and return to that Person before saving."
                }
                val result = local.store.savePreset(
                    retained.location.personId,
                    retained.location.storage.scope,
                    retained.request(),
                )
                // Cloud saves and local saves raise different notifications on DataChangeNotifier.
                if (retained.location.storage == PresetStorage.Cloud) {
                    changes.notifyLocalIntent()
                } else {
                    changes.notifyChanged()
                }
                // Returns null when the stored record has no content; otherwise the record is
                // wrapped with the draft's retained location.
                result.record.takeIf { it.content != null }?.let { PersonalPreset(retained.location, it) }
            }
        }
    }

    /**
     * The id joins the storage wire name with the id, so the same id in local and cloud storage
     * stays distinct. version is always 1.
     */
    suspend fun catalogue(): List<SetupPreset> = all().map { preset ->
        SetupPreset(
            id = "personal:${preset.location.storage.wire}:${preset.id}",
            version = 1,
            label = preset.name,
            kinds = preset.setup.let { setup ->
                setup.metadata.kindOrder.map { kindId ->
                    val kind = setup.kinds.getValue(kindId)
                    // Kinds follow metadata.kindOrder, and getValue throws if an id there has no
                    // entry in setup.kinds. icon falls back to "package". canContain is true for
                    // AnyKind or a non-empty Selected list, while containedKindKeys is null unless
                    // contains is Selected. For example, Selected with no kinds gives canContain
                    // false and an empty key list. Retired detail definitions are left out.
                    PresetKind(
                        key = kindId.value,
                        label = kind.label,
                        icon = setup.metadata.icons[kindId] ?: "package",
                        isCatchAll = setup.metadata.catchAll?.value == kindId.value,
                        canContain = kind.contains == Containment.AnyKind ||
                            !(kind.contains as? Containment.Selected)?.kinds.isNullOrEmpty(),
                        containedKindKeys = (kind.contains as? Containment.Selected)
                            ?.kinds
                            ?.map(KindId::value),
                        fields = kind.details.filterNot(DetailDefinition::retired).map { definition ->
                            PresetDetail(
                                key = definition.id.value,
                                label = definition.label,
                                control = when (definition.control) {
                                    // Choice options drop only entries whose retired is exactly
                                    // true, so a null retired counts as active. Non-choice
                                    // controls get an empty option list.
                                    DefinitionControl.Text -> PresetControl.Text
                                    is DefinitionControl.Number -> PresetControl.Number
                                    is DefinitionControl.Choice -> PresetControl.Choice
                                    DefinitionControl.Boolean -> PresetControl.Boolean
                                    DefinitionControl.Date -> PresetControl.Date
                                },
                                options = (definition.control as? DefinitionControl.Choice)
                                    ?.options
                                    ?.filterNot { it.retired == true }
                                    ?.map(ChoiceOption::label)
                                    .orEmpty(),
                                unit = setup.metadata
                                    .initialUnits[definition.id],
                                compatibleUnits = DetailValues.compatibleUnits(
                                    (definition.control as? DefinitionControl.Number)
                                        ?.quantity
                                        ?.wireName,
                                ),
                                datePrecisions = if (definition.control == DefinitionControl.Date) {
                                    // Only Date details list the precisions, and they get every
                                    // PresetDatePrecision entry; all other controls get none.
                                    PresetDatePrecision.entries
                                } else {
                                    emptyList()
                                },
                                recommended = definition.recommended,
                            )
                        },
                        rootAllowed = kind.root,
                    )
                }
            },
            nativeSetup = preset.setup,
            libraryScope = preset.location.storage.scope,
        )
    }
}
