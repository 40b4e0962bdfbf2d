/*
 * Builds BatchAddViewModel instances for Dagger from three providers: saved state, repository and
 * telemetry, with no change notifier. Each get() reads all three and passes them to newInstance,
 * the one place that calls the constructor, so the argument order must stay aligned with
 * BatchAddViewModel's constructor.
 */
package com.norsarix.app.ui.quickadd;

import androidx.lifecycle.SavedStateHandle;

import com.norsarix.app.data.repository.InventorRepository;
import com.norsarix.app.telemetry.ClientTelemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BatchAddViewModel_Factory implements Factory<BatchAddViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<InventorRepository> repositoryInputProvider;

  private final Provider<ClientTelemetry> telemetryProvider;

  public BatchAddViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<InventorRepository> repositoryInputProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryInputProvider = repositoryInputProvider;
    this.telemetryProvider = telemetryProvider;
  }

  @Override
  public BatchAddViewModel get() {
    // No value is kept between calls; each view model is built from fresh provider lookups.
    return newInstance(savedStateHandleProvider.get(), repositoryInputProvider.get(), telemetryProvider.get());
  }

  public static BatchAddViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<InventorRepository> repositoryInputProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    return new BatchAddViewModel_Factory(savedStateHandleProvider, repositoryInputProvider, telemetryProvider);
  }

  public static BatchAddViewModel newInstance(SavedStateHandle savedStateHandle,
      InventorRepository repositoryInput, ClientTelemetry telemetry) {
    return new BatchAddViewModel(savedStateHandle, repositoryInput, telemetry);
  }
}
