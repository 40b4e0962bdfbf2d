/*
 * Builds OwnersViewModel instances for Dagger. One Provider is kept for each constructor
 * dependency, and each get() asks all four for values and hands them to newInstance, which is the
 * only caller of the constructor. The order here differs from the node detail factory: repository,
 * change notifier, telemetry, then saved state. Any change to the view model's constructor must be
 * matched in newInstance, get() and create() together.
 */
package com.norsarix.app.ui.owners;

import androidx.lifecycle.SavedStateHandle;

import com.norsarix.app.data.repository.DataChangeNotifier;
import com.norsarix.app.data.repository.InventorRepository;
import com.norsarix.app.telemetry.ClientTelemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OwnersViewModel_Factory implements Factory<OwnersViewModel> {
  private final Provider<InventorRepository> repositoryProvider;

  private final Provider<DataChangeNotifier> dataChangeNotifierProvider;

  private final Provider<ClientTelemetry> telemetryProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  public OwnersViewModel_Factory(Provider<InventorRepository> repositoryProvider,
      Provider<DataChangeNotifier> dataChangeNotifierProvider,
      Provider<ClientTelemetry> telemetryProvider, Provider<SavedStateHandle> savedStateProvider) {
    this.repositoryProvider = repositoryProvider;
    this.dataChangeNotifierProvider = dataChangeNotifierProvider;
    this.telemetryProvider = telemetryProvider;
    this.savedStateProvider = savedStateProvider;
  }

  @Override
  public OwnersViewModel get() {
    // Providers are read on every call and never cached here, so each view model gets whatever the
    // providers return at that moment.
    return newInstance(repositoryProvider.get(), dataChangeNotifierProvider.get(), telemetryProvider.get(), savedStateProvider.get());
  }

  public static OwnersViewModel_Factory create(
      Provider<InventorRepository> repositoryProvider,
      Provider<DataChangeNotifier> dataChangeNotifierProvider,
      Provider<ClientTelemetry> telemetryProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    return new OwnersViewModel_Factory(repositoryProvider, dataChangeNotifierProvider, telemetryProvider, savedStateProvider);
  }

  public static OwnersViewModel newInstance(InventorRepository repository,
      DataChangeNotifier dataChangeNotifier, ClientTelemetry telemetry, SavedStateHandle savedState) {
    return new OwnersViewModel(repository, dataChangeNotifier, telemetry, savedState);
  }
}
