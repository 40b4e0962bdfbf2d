/*
 * Builds InventorizeViewModel for Dagger from providers of a SavedStateHandle, an
 * InventorRepository and ClientTelemetry. The constructor stores the providers, get() resolves
 * them and forwards the values to newInstance, and create() wraps the same providers in a new
 * factory.
 */
package com.norsarix.app.ui.inventorize;

import androidx.lifecycle.SavedStateHandle;

import com.norsarix.app.data.repository.InventorRepository;
import com.norsarix.app.telemetry.ClientTelemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InventorizeViewModel_Factory implements Factory<InventorizeViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<InventorRepository> repositoryProvider;

  private final Provider<ClientTelemetry> telemetryProvider;

  public InventorizeViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<InventorRepository> repositoryProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.telemetryProvider = telemetryProvider;
  }

  @Override
  public InventorizeViewModel get() {
    // Each call resolves the three providers in argument order and constructs a new view model, so
    // the SavedStateHandle handed out at that moment is the one passed to the constructor; calling
    // newInstance directly bypasses the providers altogether.
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get(), telemetryProvider.get());
  }

  public static InventorizeViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<InventorRepository> repositoryProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    return new InventorizeViewModel_Factory(savedStateHandleProvider, repositoryProvider, telemetryProvider);
  }

  public static InventorizeViewModel newInstance(SavedStateHandle savedStateHandle,
      InventorRepository repository, ClientTelemetry telemetry) {
    return new InventorizeViewModel(savedStateHandle, repository, telemetry);
  }
}
