/*
 * Builds InventoryAi objects for Dagger from three sources: local inventory storage, the cloud
 * identity and client telemetry. get asks each provider for a value when it is called, not when
 * the factory is built, and passes the three to newInstance. newInstance calls the InventoryAi
 * constructor directly, and create only wraps the providers. The factory keeps no InventoryAi, so
 * every get builds a new one.
 */
package com.norsarix.app.ai;

import com.norsarix.app.data.repository.LocalInventories;
import com.norsarix.app.identity.CloudIdentity;
import com.norsarix.app.telemetry.ClientTelemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InventoryAi_Factory implements Factory<InventoryAi> {
  private final Provider<LocalInventories> localProvider;

  private final Provider<CloudIdentity> identityProvider;

  private final Provider<ClientTelemetry> telemetryProvider;

  public InventoryAi_Factory(Provider<LocalInventories> localProvider,
      Provider<CloudIdentity> identityProvider, Provider<ClientTelemetry> telemetryProvider) {
    this.localProvider = localProvider;
    this.identityProvider = identityProvider;
    this.telemetryProvider = telemetryProvider;
  }

  @Override
  public InventoryAi get() {
    // Arguments are read left to right, so if the identity provider throws, the telemetry provider
    // is never asked.
    return newInstance(localProvider.get(), identityProvider.get(), telemetryProvider.get());
  }

  public static InventoryAi_Factory create(Provider<LocalInventories> localProvider,
      Provider<CloudIdentity> identityProvider, Provider<ClientTelemetry> telemetryProvider) {
    return new InventoryAi_Factory(localProvider, identityProvider, telemetryProvider);
  }

  public static InventoryAi newInstance(LocalInventories local, CloudIdentity identity,
      ClientTelemetry telemetry) {
    return new InventoryAi(local, identity, telemetry);
  }
}
