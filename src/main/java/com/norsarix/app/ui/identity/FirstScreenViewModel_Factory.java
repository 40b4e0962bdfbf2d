/*
 * Builds FirstScreenViewModel instances for Dagger by taking one value from each of five providers
 * and passing them to the constructor. The providers are fixed when the factory is made, either
 * directly or through create. Each call to get reads all five providers again, so whether the view
 * model receives shared or new dependencies depends on how each provider is bound. newInstance is
 * the plain constructor call and can be used without any providers.
 */
package com.norsarix.app.ui.identity;

import com.norsarix.app.data.repository.InventoryCatalog;
import com.norsarix.app.identity.ClientLifecycle;
import com.norsarix.app.identity.CloudIdentity;
import com.norsarix.app.telemetry.ClientTelemetry;
import com.norsarix.app.util.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirstScreenViewModel_Factory implements Factory<FirstScreenViewModel> {
  /**
   * Supplies the catalog argument; it is held for the factory's lifetime and read only in get.
   */
  private final Provider<InventoryCatalog> catalogProvider;

  private final Provider<PreferencesManager> preferencesProvider;

  private final Provider<CloudIdentity> identityProvider;

  private final Provider<ClientTelemetry> telemetryProvider;

  private final Provider<ClientLifecycle> lifecycleProvider;

  public FirstScreenViewModel_Factory(Provider<InventoryCatalog> catalogProvider,
      Provider<PreferencesManager> preferencesProvider,
      Provider<CloudIdentity> identityProvider, Provider<ClientTelemetry> telemetryProvider,
      Provider<ClientLifecycle> lifecycleProvider) {
    this.catalogProvider = catalogProvider;
    this.preferencesProvider = preferencesProvider;
    this.identityProvider = identityProvider;
    this.telemetryProvider = telemetryProvider;
    this.lifecycleProvider = lifecycleProvider;
  }

  @Override
  public FirstScreenViewModel get() {
    // Arguments are read left to right in constructor order; if any provider throws, the view
    // model is not built and later providers are not read.
    return newInstance(catalogProvider.get(), preferencesProvider.get(), identityProvider.get(), telemetryProvider.get(), lifecycleProvider.get());
  }

  public static FirstScreenViewModel_Factory create(
      Provider<InventoryCatalog> catalogProvider,
      Provider<PreferencesManager> preferencesProvider,
      Provider<CloudIdentity> identityProvider, Provider<ClientTelemetry> telemetryProvider,
      Provider<ClientLifecycle> lifecycleProvider) {
    return new FirstScreenViewModel_Factory(catalogProvider, preferencesProvider, identityProvider, telemetryProvider, lifecycleProvider);
  }

  public static FirstScreenViewModel newInstance(InventoryCatalog catalog,
      PreferencesManager preferences, CloudIdentity identity, ClientTelemetry telemetry,
      ClientLifecycle lifecycle) {
    return new FirstScreenViewModel(catalog, preferences, identity, telemetry, lifecycle);
  }
}
