/*
 * Builds ManualAddRecoveryViewModel from an InventorRepository, a SavedStateHandle and
 * ClientTelemetry. The three providers are fixed when the factory is created. get() draws one
 * value from each, in that order, and then calls newInstance. newInstance also gives callers a way
 * to build the model from objects already in hand, without going through the providers.
 */
package com.norsarix.app.ui.add;

import androidx.lifecycle.SavedStateHandle;

import com.norsarix.app.data.repository.InventorRepository;
import com.norsarix.app.telemetry.ClientTelemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ManualAddRecoveryViewModel_Factory implements Factory<ManualAddRecoveryViewModel> {
  private final Provider<InventorRepository> repositoryProvider;

  private final Provider<SavedStateHandle> savedProvider;

  private final Provider<ClientTelemetry> telemetryProvider;

  public ManualAddRecoveryViewModel_Factory(Provider<InventorRepository> repositoryProvider,
      Provider<SavedStateHandle> savedProvider, Provider<ClientTelemetry> telemetryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.savedProvider = savedProvider;
    this.telemetryProvider = telemetryProvider;
  }

  @Override
  public ManualAddRecoveryViewModel get() {
    // Each call yields a separate view model, because nothing here caches the result.
    return newInstance(repositoryProvider.get(), savedProvider.get(), telemetryProvider.get());
  }

  public static ManualAddRecoveryViewModel_Factory create(
      Provider<InventorRepository> repositoryProvider, Provider<SavedStateHandle> savedProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    return new ManualAddRecoveryViewModel_Factory(repositoryProvider, savedProvider, telemetryProvider);
  }

  /**
   * Static constructor shortcut whose argument order matches the fields, so get() and direct
   * callers build the model the same way.
   */
  public static ManualAddRecoveryViewModel newInstance(InventorRepository repository,
      SavedStateHandle saved, ClientTelemetry telemetry) {
    return new ManualAddRecoveryViewModel(repository, saved, telemetry);
  }
}
