/*
 * Assembles PresetLibraryViewModel from five providers: a SavedStateHandle, PersonalPresets,
 * InventoryCatalog, SyncCoordinator and DataChangeNotifier. create() only stores them. Each get()
 * reads one value from every provider and passes all five to newInstance, which calls the
 * constructor, so every call produces a distinct view model.
 */
package com.norsarix.app.ui.setups;

import androidx.lifecycle.SavedStateHandle;

import com.norsarix.app.data.repository.DataChangeNotifier;
import com.norsarix.app.data.repository.InventoryCatalog;
import com.norsarix.app.data.repository.PersonalPresets;
import com.norsarix.app.sync.SyncCoordinator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PresetLibraryViewModel_Factory implements Factory<PresetLibraryViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<PersonalPresets> libraryProvider;

  private final Provider<InventoryCatalog> catalogProvider;

  private final Provider<SyncCoordinator> syncProvider;

  private final Provider<DataChangeNotifier> changesProvider;

  /**
   * Field order here mirrors the constructor, which helps keep the five dependencies lined up when
   * a parameter is added or removed.
   */
  public PresetLibraryViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<PersonalPresets> libraryProvider, Provider<InventoryCatalog> catalogProvider,
      Provider<SyncCoordinator> syncProvider, Provider<DataChangeNotifier> changesProvider) {
    this.savedStateProvider = savedStateProvider;
    this.libraryProvider = libraryProvider;
    this.catalogProvider = catalogProvider;
    this.syncProvider = syncProvider;
    this.changesProvider = changesProvider;
  }

  @Override
  public PresetLibraryViewModel get() {
    // Arguments must stay in the constructor's order, savedState, library, catalog, sync, changes,
    // because swapping two of them would be caught only where their types differ.
    return newInstance(savedStateProvider.get(), libraryProvider.get(), catalogProvider.get(), syncProvider.get(), changesProvider.get());
  }

  public static PresetLibraryViewModel_Factory create(
      Provider<SavedStateHandle> savedStateProvider, Provider<PersonalPresets> libraryProvider,
      Provider<InventoryCatalog> catalogProvider, Provider<SyncCoordinator> syncProvider,
      Provider<DataChangeNotifier> changesProvider) {
    return new PresetLibraryViewModel_Factory(savedStateProvider, libraryProvider, catalogProvider, syncProvider, changesProvider);
  }

  /**
   * Exposed as static so a caller that already holds the five values can build the view model
   * without going through providers.
   */
  public static PresetLibraryViewModel newInstance(SavedStateHandle savedState,
      PersonalPresets library, InventoryCatalog catalog, SyncCoordinator sync,
      DataChangeNotifier changes) {
    return new PresetLibraryViewModel(savedState, library, catalog, sync, changes);
  }
}
