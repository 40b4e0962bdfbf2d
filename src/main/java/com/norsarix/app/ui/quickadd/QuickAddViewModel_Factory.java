/*
 * Builds QuickAddViewModel instances for Dagger from three providers: repository, saved state and
 * telemetry. Each get() reads all three and passes them to newInstance, which calls the
 * constructor. That order differs from BatchAddViewModel's factory in the same package, so check
 * each factory separately when a constructor changes.
 */
package com.norsarix.app.ui.quickadd;

import androidx.lifecycle.SavedStateHandle;

import com.norsarix.app.data.repository.InventorRepository;
import com.norsarix.app.telemetry.ClientTelemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QuickAddViewModel_Factory implements Factory<QuickAddViewModel> {
  private final Provider<InventorRepository> repositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ClientTelemetry> telemetryProvider;

  public QuickAddViewModel_Factory(Provider<InventorRepository> repositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.telemetryProvider = telemetryProvider;
  }

  @Override
  public QuickAddViewModel get() {
    // Providers are queried anew on each call rather than cached.
    return newInstance(repositoryProvider.get(), savedStateHandleProvider.get(), telemetryProvider.get());
  }

  public static QuickAddViewModel_Factory create(
      Provider<InventorRepository> repositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    return new QuickAddViewModel_Factory(repositoryProvider, savedStateHandleProvider, telemetryProvider);
  }

  public static QuickAddViewModel newInstance(InventorRepository repository,
      SavedStateHandle savedStateHandle, ClientTelemetry telemetry) {
    return new QuickAddViewModel(repository, savedStateHandle, telemetry);
  }
}
