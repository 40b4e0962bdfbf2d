/*
 * Builds NodeDetailViewModel instances for Dagger. The factory keeps one Provider for each
 * constructor dependency, and each get() asks every provider for a value and passes the four
 * values to newInstance. create() only wraps the providers. newInstance is the one place that
 * calls the constructor, so its argument order must match NodeDetailViewModel's constructor: saved
 * state, repository, change notifier, telemetry.
 */
package com.norsarix.app.ui.nodedetail;

import androidx.lifecycle.SavedStateHandle;

import com.norsarix.app.data.repository.DataChangeNotifier;
import com.norsarix.app.data.repository.InventorRepository;
import com.norsarix.app.telemetry.ClientTelemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NodeDetailViewModel_Factory implements Factory<NodeDetailViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<InventorRepository> repositoryProvider;

  private final Provider<DataChangeNotifier> dataChangeNotifierProvider;

  private final Provider<ClientTelemetry> telemetryProvider;

  public NodeDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<InventorRepository> repositoryProvider,
      Provider<DataChangeNotifier> dataChangeNotifierProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.dataChangeNotifierProvider = dataChangeNotifierProvider;
    this.telemetryProvider = telemetryProvider;
  }

  @Override
  public NodeDetailViewModel get() {
    // Every call asks each provider again, so whether two view models share a repository or
    // notifier depends on those providers' scopes, not on this factory.
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get(), dataChangeNotifierProvider.get(), telemetryProvider.get());
  }

  public static NodeDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<InventorRepository> repositoryProvider,
      Provider<DataChangeNotifier> dataChangeNotifierProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    return new NodeDetailViewModel_Factory(savedStateHandleProvider, repositoryProvider, dataChangeNotifierProvider, telemetryProvider);
  }

  /**
   * Static, so code that already holds the four dependencies can build the view model without
   * wrapping them in providers.
   */
  public static NodeDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      InventorRepository repository, DataChangeNotifier dataChangeNotifier,
      ClientTelemetry telemetry) {
    return new NodeDetailViewModel(savedStateHandle, repository, dataChangeNotifier, telemetry);
  }
}
