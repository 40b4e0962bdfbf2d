/*
 * Turns screen observations into named state snapshots on a SessionRecorder: each overload picks a
 * state name and builds a map from fixed string keys to the observation's property values, then
 * passes both to the recorder's two-argument state call. Browse, node detail and batch add have
 * their own overloads, which also put a "screen" key equal to the state name into the map. The
 * StateObservation overload's when picks the name and map by subtype and adds no "screen" key.
 * Many recorded keys differ from the property names, so editing a key string changes what the
 * recorder receives.
 */
package com.norsarix.app.session

import feedback.kit.SessionRecorder

/**
 * Records under "browse". Several keys are renamed from their properties, for example nodesCount
 * goes out as "itemCount", searchTypeFilterCount as "kindFilters" and ultraWide as "boxWhole".
 * Anything reading the recorded state must use these key strings, not the property names.
 */
fun SessionRecorder.state(value: BrowseObservation) = state(
  "browse",
  mapOf(
    "screen" to "browse", "loading" to value.isLoading, "refreshing" to value.isRefreshing,
    "error" to value.error, "inventoryName" to value.inventoryName, "itemCount" to value.nodesCount,
    "needsLocationCount" to value.needsLocationCount,
    "selectedCount" to value.selectedCount, "searchActive" to value.searchActive,
    "searchQueryLength" to value.searchQueryLength, "searchResultCount" to value.searchResultsCount,
    "kindFilters" to value.searchTypeFilterCount, "ownerFilters" to value.searchOwnerFilterCount,
    "showAddDialog" to value.showAddDialog, "showCamera" to value.showCamera,
    "showPhotoSource" to value.showPhotoSource,
    "shotPresent" to value.sourceShotCaptured, "boxWhole" to value.ultraWide,
  ),
)

/**
 * Uses the same "shotPresent" and "boxWhole" keys as the browse and batch overloads, fed here from
 * addingItemByPhoto and portraitBoxIsWhole. Keeping the key strings identical lets the three
 * screens report these flags under shared names.
 */
fun SessionRecorder.state(value: NodeDetailObservation) = state(
  "nodeDetail",
  mapOf(
    "screen" to "nodeDetail", "nodeId" to value.nodeId, "nodeName" to value.nodeName,
    "typeId" to value.nodeTypeId, "childCount" to value.childCount,
    "selectedChildCount" to value.selectedCount, "photoCount" to value.photoCount,
    "loading" to value.isLoading, "error" to value.loadError,
    "fullScreenPhoto" to value.fullScreenOpen,
    "showAddChild" to value.addingChildOpen,
    "showCamera" to value.shootingPhoto, "showPhotoSource" to value.photoSourceOpen,
    "showMenu" to value.menuOpen, "isUploadingPhoto" to value.uploadingPhoto,
    "shotPresent" to value.addingItemByPhoto, "boxWhole" to value.portraitBoxIsWhole,
  ),
)

/**
 * The phase is recorded as its wireName, so the map holds that value rather than the phase object.
 * The six counts (live, looking, ready, error, saving, saved) each go in under their own key, and
 * openShotId is passed through as it stands.
 */
fun SessionRecorder.state(value: BatchObservation) = state(
  "batchAdd",
  mapOf(
    "screen" to "batchAdd", "parentId" to value.parentId, "phase" to value.phase.wireName,
    "liveCount" to value.liveCount, "lookingCount" to value.lookingCount,
    "readyCount" to value.readyCount, "errorCount" to value.errorCount,
    "savingCount" to value.savingCount, "openShotId" to value.openShotId,
    "savedCount" to value.savedCount,
    "pendingLeaveConfirm" to value.pendingLeaveConfirm,
    "shotPresent" to value.shotPresent, "boxWhole" to value.boxWhole,
  ),
)

/** The observation's type determines its top-level state name. */
fun SessionRecorder.state(value: StateObservation) {
  // Each branch builds a Pair with to, which is destructured into the state name and its field
  // map. Because StateObservation is sealed and this when is used as an expression, it must cover
  // every subtype, so adding a subtype without a branch here stops this file from compiling.
  val (surface, fields) = when (value) {
    is ItemEditorObservation -> "itemEditor" to mapOf(
      "itemId" to value.itemId, "ready" to value.hasDraft, "dirty" to value.dirty,
      "busy" to value.busy, "saved" to value.saved, "error" to value.hasError,
    )
    is DetailManagementObservation -> "detailManagement" to mapOf(
      "itemId" to value.itemId, "ready" to value.ready,
      "candidates" to value.candidates, "review" to value.review,
      "busy" to value.busy, "error" to value.error,
    )
    is ItemDeletionObservation -> "itemDeletion" to mapOf(
      "review" to value.review, "attempted" to value.attempted,
      "busy" to value.busy, "error" to value.error,
    )
    is RetainedAddsObservation -> "retainedAdds" to mapOf(
      "loading" to value.loading, "count" to value.count, "hasError" to value.hasError,
    )
    is SettingsObservation -> "settings" to mapOf(
      "diagnostics" to value.diagnostics, "analytics" to value.analytics,
      "telemetrySaving" to value.saving, "telemetryError" to value.error,
    )
    is DisplayCaptureObservation -> "settingsDisplayCapture" to mapOf(
      "disclosureOpen" to value.disclosureOpen, "captureReady" to value.captureReady,
    )
    is InventoriesObservation -> "inventories" to mapOf(
      "source" to value.source, "selectedInventoryId" to value.selectedInventoryId,
      "inventoryCount" to value.inventories, "loading" to value.loading,
      "saving" to value.saving,
      "pendingLocalCopy" to value.clonePending,
      "error" to value.readFailure, "mutationError" to value.mutationFailure,
    )
    is InventoryCloneObservation -> "inventoryClone" to mapOf(
      "reviewing" to value.reviewing,
    )
    is IdentityChoiceObservation -> (when (value.screen) {
      // The state name depends on which screen hosts the identity choice: FirstScreen gives
      // "firstScreenIdentityChoice" and InventoryConnection gives
      // "inventoryConnectionIdentityChoice", while the open, warning and pending fields are the
      // same for both. This inner when must also cover every IdentityChoiceScreen value.
      IdentityChoiceScreen.FirstScreen -> "firstScreenIdentityChoice"
      IdentityChoiceScreen.InventoryConnection -> "inventoryConnectionIdentityChoice"
    }) to mapOf(
      "open" to value.active, "warning" to value.warning,
      "pending" to value.inProgress,
    )
    is InventoryConnectionObservation -> "inventoryConnection" to mapOf(
      "inventoryId" to value.inventoryId, "open" to value.open, "busy" to value.busy,
      "confirmed" to value.confirmed, "phase" to value.phase,
      "choice" to value.choice, "discardReview" to value.discardReview,
      "rejected" to value.rejected, "reviewAgain" to value.reviewAgain,
      "linkPending" to value.linkPending,
    )
    is InventorySetupObservation -> "inventorySetup" to mapOf(
      "ready" to value.loaded, "dirty" to value.dirty,
      "review" to value.reviewing, "busy" to value.busy,
      "error" to value.failed,
    )
    is CorrectionObservation -> "correction" to mapOf(
      "open" to value.active, "page" to value.page,
      "review" to value.review, "busy" to value.busy, "error" to value.error,
    )
    is RelationshipObservation -> "relationships" to mapOf(
      "relation" to value.relation, "page" to value.destination,
      "attempted" to value.candidatesLoaded, "busy" to value.busy,
      "error" to value.errorVisible,
    )
    is FirstScreenObservation -> "firstScreen" to mapOf(
      "step" to value.step, "busy" to value.busy, "pending" to value.cancelling,
      "canCancel" to value.cancelEnabled,
    )
    is IdentitySettingsObservation -> "identitySettings" to mapOf(
      "busy" to value.busy, "loaded" to value.profile, "editingName" to value.editing,
      "localOnly" to value.localOnly, "canAuthenticate" to value.canAuthenticate,
      "pendingRenewal" to value.pendingRenewal, "revocation" to value.revocation,
      "linking" to value.linking,
      "unlinking" to value.unlinking,
      "signOut" to value.signOut, "signOutLoss" to value.confirmSignOutLoss,
    )
    is PresetLibraryObservation -> "presetLibrary" to mapOf(
      "presets" to value.presets, "editing" to value.editorOpen,
      "busy" to value.busy, "error" to value.failed,
    )
    is CameraObservation -> "camera" to mapOf("permission" to value.permission)
    is ManualAddObservation -> "manualAdd" to mapOf(
      "visible" to value.visible, "busy" to value.busy,
      "saved" to value.formSaved, "hasShot" to value.hasScan,
      "hasError" to value.errorCandidate,
    )
    is AiAddObservation -> "aiAdd" to mapOf(
      "phase" to value.phase, "draftCount" to value.draftCount, "savedCount" to value.savedCount,
      "busy" to value.busy, "editing" to value.editing, "cropping" to value.cropping,
      "capturing" to value.capturing, "refining" to value.refining,
      "refinementStatus" to value.refinementStatus, "hasError" to value.hasError,
    )
    is AiAccessObservation -> "aiAccess" to mapOf(
      "access" to value.access, "checking" to value.checking,
    )
    is MoveObservation -> "move" to mapOf(
      "selectedCount" to value.selectedCount, "review" to value.review,
      "attempted" to value.attempted, "busy" to value.busy, "error" to value.error,
    )
  }
  // A call with two arguments cannot match any of this file's one-argument extensions, so it
  // resolves to the recorder's own state(name, fields), the same call the three overloads above
  // make directly.
  state(surface, fields)
}
