/*
 * Builds IdentitySettingsViewModel instances for Dagger from four providers, given at construction
 * or through create. Each get call reads every provider again, so whether dependencies are shared
 * depends on their bindings; newInstance skips the providers and calls the constructor directly.
 */
package com.norsarix.app.ui.identity;

import com.norsarix.app.data.repository.LocalInventories;
import com.norsarix.app.identity.ClientLifecycle;
import com.norsarix.app.identity.CloudIdentity;
import com.norsarix.app.telemetry.ClientTelemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IdentitySettingsViewModel_Factory implements Factory<IdentitySettingsViewModel> {
  /**
   * Source of the local inventories argument, read only inside get.
   */
  private final Provider<LocalInventories> localProvider;

  private final Provider<CloudIdentity> identityProvider;

  private final Provider<ClientTelemetry> telemetryProvider;

  private final Provider<ClientLifecycle> lifecycleProvider;

  public IdentitySettingsViewModel_Factory(Provider<LocalInventories> localProvider,
      Provider<CloudIdentity> identityProvider, Provider<ClientTelemetry> telemetryProvider,
      Provider<ClientLifecycle> lifecycleProvider) {
    this.localProvider = localProvider;
    this.identityProvider = identityProvider;
    this.telemetryProvider = telemetryProvider;
    this.lifecycleProvider = lifecycleProvider;
  }

  @Override
  public IdentitySettingsViewModel get() {
    // Arguments are read left to right in constructor order; if any provider throws, no view model
    // is built and later providers are not read.
    return newInstance(localProvider.get(), identityProvider.get(), telemetryProvider.get(), lifecycleProvider.get());
  }

  public static IdentitySettingsViewModel_Factory create(Provider<LocalInventories> localProvider,
      Provider<CloudIdentity> identityProvider, Provider<ClientTelemetry> telemetryProvider,
      Provider<ClientLifecycle> lifecycleProvider) {
    return new IdentitySettingsViewModel_Factory(localProvider, identityProvider, telemetryProvider, lifecycleProvider);
  }

  /**
   * Takes dependencies that are already resolved, for callers that hold instances rather than
   * providers.
   */
  public static IdentitySettingsViewModel newInstance(LocalInventories local,
      CloudIdentity identity, ClientTelemetry telemetry, ClientLifecycle lifecycle) {
    return new IdentitySettingsViewModel(local, identity, telemetry, lifecycle);
  }
}
