/*
 * Builds InventoryConnectionViewModel instances for Dagger from four providers. The constructor
 * stores the providers, get() resolves each one and hands the results to newInstance, and create()
 * is a static entry point that wraps the same four providers in a new factory. newInstance can
 * also be called directly with ready-made dependencies, skipping the providers entirely.
 */
package com.norsarix.app.ui.inventories;

import com.norsarix.app.data.repository.InventoryCatalog;
import com.norsarix.app.identity.CloudIdentity;
import com.norsarix.app.telemetry.ClientTelemetry;
import com.norsarix.app.util.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InventoryConnectionViewModel_Factory implements Factory<InventoryConnectionViewModel> {
  private final Provider<InventoryCatalog> catalogProvider;

  private final Provider<PreferencesManager> preferencesProvider;

  private final Provider<CloudIdentity> identityProvider;

  private final Provider<ClientTelemetry> telemetryProvider;

  public InventoryConnectionViewModel_Factory(Provider<InventoryCatalog> catalogProvider,
      Provider<PreferencesManager> preferencesProvider, Provider<CloudIdentity> identityProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    this.catalogProvider = catalogProvider;
    this.preferencesProvider = preferencesProvider;
    this.identityProvider = identityProvider;
    this.telemetryProvider = telemetryProvider;
  }

  @Override
  public InventoryConnectionViewModel get() {
    // Each call asks every provider again, left to right (catalog, preferences, identity,
    // telemetry), and newInstance always runs the constructor, so every get() returns a fresh view
    // model; whether the dependencies themselves are shared between calls depends on how each
    // provider is bound.
    return newInstance(catalogProvider.get(), preferencesProvider.get(), identityProvider.get(), telemetryProvider.get());
  }

  public static InventoryConnectionViewModel_Factory create(
      Provider<InventoryCatalog> catalogProvider,
      Provider<PreferencesManager> preferencesProvider, Provider<CloudIdentity> identityProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    return new InventoryConnectionViewModel_Factory(catalogProvider, preferencesProvider, identityProvider, telemetryProvider);
  }

  public static InventoryConnectionViewModel newInstance(InventoryCatalog catalog,
      PreferencesManager preferences, CloudIdentity identity, ClientTelemetry telemetry) {
    return new InventoryConnectionViewModel(catalog, preferences, identity, telemetry);
  }
}
