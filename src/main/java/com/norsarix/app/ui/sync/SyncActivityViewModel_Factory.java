/*
 * Builds SyncActivityViewModel instances for Dagger, keeping one Provider for each constructor
 * dependency. create() only stores the providers. Each get() call then resolves all five and hands
 * them to newInstance, which calls the constructor directly. No dependency is fetched before get()
 * runs.
 */
package com.norsarix.app.ui.sync;

import androidx.lifecycle.SavedStateHandle;

import com.norsarix.app.data.repository.DataChangeNotifier;
import com.norsarix.app.data.repository.InventorRepository;
import com.norsarix.app.data.repository.InventoryCatalog;
import com.norsarix.app.sync.SyncCoordinator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SyncActivityViewModel_Factory implements Factory<SyncActivityViewModel> {
  private final Provider<InventoryCatalog> catalogProvider;

  private final Provider<SyncCoordinator> coordinatorProvider;

  private final Provider<DataChangeNotifier> changesProvider;

  private final Provider<InventorRepository> repositoryProvider;

  private final Provider<SavedStateHandle> savedProvider;

  public SyncActivityViewModel_Factory(Provider<InventoryCatalog> catalogProvider,
      Provider<SyncCoordinator> coordinatorProvider, Provider<DataChangeNotifier> changesProvider,
      Provider<InventorRepository> repositoryProvider, Provider<SavedStateHandle> savedProvider) {
    this.catalogProvider = catalogProvider;
    this.coordinatorProvider = coordinatorProvider;
    this.changesProvider = changesProvider;
    this.repositoryProvider = repositoryProvider;
    this.savedProvider = savedProvider;
  }

  @Override
  public SyncActivityViewModel get() {
    // Each call resolves every provider again and returns a new view model, so the factory keeps
    // no instance between calls.
    return newInstance(catalogProvider.get(), coordinatorProvider.get(), changesProvider.get(), repositoryProvider.get(), savedProvider.get());
  }

  public static SyncActivityViewModel_Factory create(Provider<InventoryCatalog> catalogProvider,
      Provider<SyncCoordinator> coordinatorProvider, Provider<DataChangeNotifier> changesProvider,
      Provider<InventorRepository> repositoryProvider, Provider<SavedStateHandle> savedProvider) {
    return new SyncActivityViewModel_Factory(catalogProvider, coordinatorProvider, changesProvider, repositoryProvider, savedProvider);
  }

  /**
   * It is static so that callers already holding the five dependencies can build the view model
   * without wrapping them in providers.
   */
  public static SyncActivityViewModel newInstance(InventoryCatalog catalog,
      SyncCoordinator coordinator, DataChangeNotifier changes, InventorRepository repository,
      SavedStateHandle saved) {
    return new SyncActivityViewModel(catalog, coordinator, changes, repository, saved);
  }
}
