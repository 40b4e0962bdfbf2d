/*
 * Keeps the list of inventories as a StateFlow and runs loading, selection, creation, renaming and
 * cloning against local storage, preferences and an optional cloud session. Every load and
 * mutation bumps the shared generation counter and writes its result only if that generation is
 * still current, so a newer call supersedes an older one. Mutations refuse to start while the
 * catalog is loading, saving or showing a load error. Creations and clones are persisted as
 * pending records first, and a later call picks the stored record up instead of building a new
 * one.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.InventoryCreateRequest
import com.norsarix.app.data.model.InventoryLocation
import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.model.PendingFirstSignIn
import com.norsarix.app.data.model.PendingInventoryCreation
import com.norsarix.app.data.model.PendingInventoryOnboarding
import com.norsarix.app.data.model.PendingLocalClone
import com.norsarix.app.data.model.SetupSelection
import com.norsarix.app.identity.CloudIdentity
import com.norsarix.app.util.PreferencesManager
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.CloudSession
import com.norsarix.storage.Store
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * The primary constructor lets personalPresets and session be null; every cloud check treats a
 * null session as no connected person.
 */
@Singleton
class InventoryCatalog internal constructor(
    private val preferences: PreferencesManager,
    private val changes: DataChangeNotifier,
    val local: LocalInventories,
    internal val personalPresets: PersonalPresets? = null,
    internal val session: CloudSession? = null,
) {
  /**
   * The session is passed on only when the identity is configured, so an unconfigured identity
   * disables all cloud paths.
   */
  @Inject
  constructor(
      preferences: PreferencesManager,
      changes: DataChangeNotifier,
      local: LocalInventories,
      personalPresets: PersonalPresets,
      identity: CloudIdentity,
  ) : this(preferences, changes, local, personalPresets, if (identity.configured) identity.session else null)

  internal val mutableState = MutableStateFlow(InventoryCatalogState())
  val state: StateFlow<InventoryCatalogState> = mutableState.asStateFlow()

  // Bumped by every load and mutation; results of an older generation are dropped.
  @Volatile
  internal var generation = 0L
  /**
   * Set only by followChanges when a refresh it triggered throws out of refresh itself.
   */
  internal var followerErrorGeneration: Long? = null

  /**
   * Discards in-flight results by moving the generation forward, then resets the state to its
   * defaults.
   */
  fun beginSession() {
    generation += 1
    mutableState.value = InventoryCatalogState()
  }

  suspend fun followChanges() {
    changes.changes.collect {
      // Like the picker's refresh, skipped while saving: the store notifies during a save, and a
      // refresh then would supersede it and leave saving set. The save notifies again when done.
      if (state.value.saving) return@collect
      try {
        refresh()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        followerErrorGeneration = generation
      }
    }
  }

  suspend fun refresh() {
    // This read sits outside the try block below, so a failure here reaches the caller instead of
    // becoming a state error.
    val source = withContext(Dispatchers.IO) { local.source }
    // A changed source resets the whole state, so no inventories from the previous source remain
    // visible; an unchanged source keeps the list and only marks it loading.
    val resetSource = source != state.value.source
    val loadingGeneration = generation + 1
    generation = loadingGeneration
    mutableState.value =
        if (resetSource) InventoryCatalogState(source = source)
        else state.value.copy(loading = true, error = null)
    try {
      val preferredInventoryId = preferences.getSelectedInventory(source)
      val connectedPerson = session?.personId()
      // Short-circuits: the IO availability check runs only for a connected person who is not
      // marked deleted.
      val cloudCreationAvailable = connectedPerson != null &&
          session?.state() != AuthorizationState.PersonDeleted &&
          withContext(Dispatchers.IO) { cloudCreationAvailable(this@InventoryCatalog, connectedPerson) }
      val inventories = withContext(Dispatchers.IO) { local.all(connectedPerson) }
      val pendingCreation = preferences.getPendingCreation(source)
      val pendingClone = preferences.getPendingClone(source)
      val presets = withContext(Dispatchers.IO) { refreshPresets(this@InventoryCatalog) }
      // A pending creation stored for a different source fails the load through the catch below.
      requireCatalog(
          pendingCreation == null || pendingCreation.source == source,
          InventoryCatalogProblem.CreationClientMismatch,
      )
      // A newer load or mutation has started; its result wins and this one is dropped.
      if (loadingGeneration != generation) return
      // The in-memory selection beats the stored one: with "a" selected and "b" stored, "a" stays
      // if it is still listed, and an id that is no longer listed leaves nothing selected.
      val preferred =
          state.value.selected?.id ?: preferredInventoryId
      mutableState.update { state ->
        state.copy(
            inventories = inventories,
            selected = inventories.find { it.id == preferred },
            loading = false,
            pendingCreation = pendingCreation,
            pendingClone = pendingClone,
            presets = presets,
            cloudCreationAvailable = cloudCreationAvailable,
        )
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Errors from a superseded load are ignored so they cannot overwrite a newer state.
      if (loadingGeneration == generation) {
        mutableState.update { state ->
          state.copy(
              loading = false,
              error = catalogProblem(e, InventoryCatalogProblem.LoadFailed),
          )
        }
      }
    }
  }

  /**
   * Returns false without touching state for an unknown id or while busy or in error.
   */
  suspend fun select(inventoryId: String?): Boolean {
    val before = state.value
    val selected = before.inventories.find { it.id == inventoryId } ?: return false
    if (before.saving || before.loading || before.error != null) return false
    val savingGeneration = generation + 1
    generation = savingGeneration
    mutableState.update { it.copy(saving = true, mutationError = null) }
    return try {
      // The predicate tells preferences whether this save is still the latest one.
      preferences.setSelectedInventory(before.source, selected.id) {
        savingGeneration == generation
      }
      // When superseded, saving is left as it is because the newer operation owns that flag.
      if (savingGeneration != generation) return false
      mutableState.update { it.copy(selected = selected, saving = false) }
      true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      mutationFailed(
          savingGeneration,
          e,
          InventoryCatalogProblem.SelectionNotSaved,
      )
      false
    }
  }

  /**
   * A null inventoryId creates a new inventory; any other id renames that inventory.
   */
  suspend fun save(
      name: String,
      inventoryId: String?,
      setup: SetupSelection? = null,
      storage: InventoryStorage? = null,
  ): Boolean {
    val before = state.value
    if (before.saving || before.loading || before.error != null) return false
    // A blank name is rejected before the generation moves; creation trims the name, while rename
    // passes it as given.
    val requestedName = name.takeIf { it.isNotBlank() } ?: return false
    val savingGeneration = generation + 1
    generation = savingGeneration
    mutableState.update {
      it.copy(
          saving = true,
          mutationError = null,
      )
    }
    return try {
      val inventory =
          if (inventoryId == null) {
            // A pending creation from state or preferences takes precedence, and the name, setup
            // and storage arguments are then unused.
            val creation =
                before.pendingCreation
                    ?: preferences.getPendingCreation(before.source)
                    ?: run {
                      val preset =
                          before.presets.find {
                            // Without a setup, the preset with id "general" of any version is
                            // used; with a setup, both id and version must match.
                            if (setup == null) it.id == "general"
                            else it.id == setup.presetId && it.version == setup.version
                          } ?: throw CatalogRuleFailure(
                              InventoryCatalogProblem.SetupUnavailable
                          )
                      // Without explicit storage, cloud is chosen when available and local
                      // otherwise.
                      val selectedStorage =
                          storage
                              ?: if (before.cloudCreationAvailable) InventoryStorage.Cloud
                              else InventoryStorage.Local
                      requireCatalog(
                          selectedStorage != InventoryStorage.Cloud ||
                              before.cloudCreationAvailable,
                          InventoryCatalogProblem.CloudSignInRequired,
                      )
                      // The connected person is used whenever cloud creation is available, even
                      // for local storage; a null person makes checkNotNull throw into the catch
                      // below.
                      val personId =
                          checkNotNull(
                              if (before.cloudCreationAvailable) session?.personId()
                              else withContext(Dispatchers.IO) { local.person }
                          )
                      PendingInventoryCreation(
                          source = before.source,
                          request =
                              InventoryCreateRequest(
                                  name = requestedName.trim(),
                                  setup =
                                      setup ?: SetupSelection(preset.id, preset.version),
                              ),
                          preset = preset,
                          location = InventoryLocation(personId, selectedStorage),
                      )
                    }
            // A resumed creation must belong to the current source.
            check(creation.source == before.source)
            val connectedPersonId = session?.personId()
            val creationLocation = withContext(Dispatchers.IO) { creation.location }
            // The creation's person must be either the local person or the connected one.
            val allowedPeople =
                listOfNotNull(withContext(Dispatchers.IO) { local.person }, connectedPersonId)
            requireCatalog(
                allowedPeople.contains(creationLocation.personId),
                InventoryCatalogProblem.CreationPersonMismatch,
            )
            // Rechecked even for a resumed creation, since the session may have changed after it
            // was stored: local storage always passes, and cloud storage needs the same connected,
            // non-deleted person.
            val cloudCreationAllowed =
                when {
                  creationLocation.storage != InventoryStorage.Cloud -> true
                  creationLocation.personId != connectedPersonId -> false
                  session?.state() == AuthorizationState.PersonDeleted -> false
                  else ->
                      withContext(Dispatchers.IO) {
                        cloudCreationAvailable(this@InventoryCatalog, creationLocation.personId)
                      }
                }
            requireCatalog(
                cloudCreationAllowed,
                InventoryCatalogProblem.CloudCreationUnavailable,
            )
            // The pending creation is stored before the inventory is created.
            preferences.persistCreation(creation) { savingGeneration == generation }
            // Pending state is shown only if this save is still current, while the record is
            // persisted either way.
            if (savingGeneration == generation) {
              mutableState.update { it.copy(pendingCreation = creation) }
            }
            withContext(Dispatchers.IO) {
              createInventory(this@InventoryCatalog, savingGeneration, creation)
            }.also {
              // Cleared only after createInventory returns, even if superseded; when it throws,
              // the pending record stays for the next save.
              preferences.clearCreation(creation)
            }
          } else {
            withContext(Dispatchers.IO) { local.renameInventory(inventoryId, requestedName) }
          }
      if (savingGeneration != generation) return false
      mutableState.update { current ->
        val saved =
            if (inventoryId == null) {
              (current.inventories.filterNot { it.id == inventory.id } + inventory)
                  .sortedBy { it.name }
            } else {
              // A rename keeps the list order and swaps the entry in place.
              current.inventories.map { if (it.id == inventory.id) inventory else it }
            }
        current.copy(
            inventories = saved,
            selected =
                if (current.selected?.id == inventory.id) inventory
                else current.selected,
            saving = false,
            pendingCreation =
                if (inventoryId == null) null else current.pendingCreation,
        )
      }
      // Sent after saving is false, so the follower's refresh is no longer skipped.
      changes.notifyChanged()
      true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      mutationFailed(
          savingGeneration,
          e,
          if (inventoryId == null) InventoryCatalogProblem.CreationNotConfirmed
          else InventoryCatalogProblem.RenameNotConfirmed,
      )
      false
    }
  }

  fun clearMutationError() {
    mutableState.update { it.copy(mutationError = null) }
  }

  /**
   * Copies a cloud inventory to local storage and selects the copy, resuming a stored pending
   * clone when there is one.
   */
  suspend fun cloneToDevice(inventoryId: String): Boolean {
    val before = state.value
    if (before.loading || before.saving || before.error != null) return false
    val savingGeneration = generation + 1
    generation = savingGeneration
    mutableState.update { it.copy(saving = true, mutationError = null) }
    return try {
      val clone =
          before.pendingClone
              ?: preferences.getPendingClone(before.source)
              ?: run {
                // A new clone needs a listed inventory with this id in cloud storage.
                requireCatalog(
                    before.inventories.any {
                      it.id == inventoryId && it.storage == InventoryStorage.Cloud
                    },
                    InventoryCatalogProblem.CloudInventoryRequired,
                )
                // The destination id is generated once and kept in the persisted record, so a
                // retry targets the same destination.
                PendingLocalClone(
                    source = before.source,
                    personId = withContext(Dispatchers.IO) { local.personFor(inventoryId) },
                    inventoryId = inventoryId,
                    destinationId = Store.id(),
                )
              }
      // A pending clone of another inventory or source blocks cloning a different one until it
      // completes.
      requireCatalog(
          clone.source == before.source && clone.inventoryId == inventoryId,
          InventoryCatalogProblem.PreviousClonePending,
      )
      val allowedPeople =
          listOfNotNull(withContext(Dispatchers.IO) { local.person }, session?.personId())
      requireCatalog(
          allowedPeople.contains(clone.personId),
          InventoryCatalogProblem.ClonePersonMismatch,
      )
      // Persisted before the copy starts so an interrupted clone can be resumed.
      preferences.persistClone(clone) { savingGeneration == generation }
      if (savingGeneration == generation) {
        mutableState.update { it.copy(pendingClone = clone) }
      }
      val inventory =
          withContext(Dispatchers.IO) {
            cloneInventory(local, savingGeneration, this@InventoryCatalog, clone)
          }
      // Finished once the copy returns, even when superseded; after an exception the record stays
      // pending.
      preferences.finishClone(clone)
      if (savingGeneration != generation) return false
      mutableState.update {
        // The copy is appended without sorting and becomes the selection.
        it.copy(
            inventories = it.inventories.filterNot { item -> item.id == inventory.id } + inventory,
            selected = inventory,
            saving = false,
            pendingClone = null,
        )
      }
      changes.notifyChanged()
      true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      mutationFailed(savingGeneration, e, InventoryCatalogProblem.CloneNotConfirmed)
      false
    }
  }

  /**
   * Records the creation key locally first, then returns whatever preferences stores for the
   * destination.
   */
  suspend fun rememberOnboardingDestination(
      pending: PendingInventoryOnboarding
  ): PendingInventoryOnboarding {
    withContext(Dispatchers.IO) { local.rememberInventoryOnboardingCreationKey(pending) }
    return preferences.rememberOnboardingDestination(pending)
  }

  /**
   * Completes the stored onboarding, then discards the current session state and reloads before
   * notifying listeners.
   */
  suspend fun finishOnboarding(onboarding: PendingInventoryOnboarding) {
    preferences.finishOnboarding(onboarding)
    beginSession()
    refresh()
    changes.notifyChanged()
  }

  /**
   * Same sequence as finishOnboarding, for the first sign-in record.
   */
  suspend fun finishFirstSignIn(signIn: PendingFirstSignIn) {
    preferences.finishFirstSignIn(signIn)
    beginSession()
    refresh()
    changes.notifyChanged()
  }

  /**
   * Reports a failure only for the current generation; a superseded mutation leaves saving and
   * errors to the newer one.
   */
  private fun mutationFailed(
      savingGeneration: Long,
      error: Exception,
      fallback: InventoryCatalogProblem,
  ) {
    if (savingGeneration == generation) {
      mutableState.update {
        it.copy(
            saving = false,
            mutationError = catalogProblem(error, fallback),
        )
      }
    }
  }
}
