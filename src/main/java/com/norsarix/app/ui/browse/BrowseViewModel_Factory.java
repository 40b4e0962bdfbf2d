/*
 * Builds BrowseViewModel instances from four injected providers. get() takes one value from each
 * provider and passes them to newInstance, which calls the view-model constructor with the
 * repository, change notifier, saved state and telemetry, in that order. The factory keeps no
 * built instance, so each get() call produces a new view model.
 */
package com.norsarix.app.ui.browse;

import androidx.lifecycle.SavedStateHandle;

import com.norsarix.app.data.repository.DataChangeNotifier;
import com.norsarix.app.data.repository.InventorRepository;
import com.norsarix.app.telemetry.ClientTelemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BrowseViewModel_Factory implements Factory<BrowseViewModel> {
  /**
   * Providers are stored instead of values, so each dependency is resolved only when get() runs,
   * not when the factory is built.
   */
  private final Provider<InventorRepository> repositoryProvider;

  private final Provider<DataChangeNotifier> dataChangeNotifierProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<ClientTelemetry> telemetryProvider;

  public BrowseViewModel_Factory(Provider<InventorRepository> repositoryProvider,
      Provider<DataChangeNotifier> dataChangeNotifierProvider,
      Provider<SavedStateHandle> savedStateProvider, Provider<ClientTelemetry> telemetryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.dataChangeNotifierProvider = dataChangeNotifierProvider;
    this.savedStateProvider = savedStateProvider;
    this.telemetryProvider = telemetryProvider;
  }

  @Override
  public BrowseViewModel get() {
    // Every call asks each provider again, so the view model receives whatever those providers
    // return at that moment.
    return newInstance(repositoryProvider.get(), dataChangeNotifierProvider.get(), savedStateProvider.get(), telemetryProvider.get());
  }

  public static BrowseViewModel_Factory create(Provider<InventorRepository> repositoryProvider,
      Provider<DataChangeNotifier> dataChangeNotifierProvider,
      Provider<SavedStateHandle> savedStateProvider, Provider<ClientTelemetry> telemetryProvider) {
    return new BrowseViewModel_Factory(repositoryProvider, dataChangeNotifierProvider, savedStateProvider, telemetryProvider);
  }

  public static BrowseViewModel newInstance(InventorRepository repository,
      DataChangeNotifier dataChangeNotifier, SavedStateHandle savedState,
      ClientTelemetry telemetry) {
    return new BrowseViewModel(repository, dataChangeNotifier, savedState, telemetry);
  }
}
