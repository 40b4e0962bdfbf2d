/*
 * Builds SyncCoordinator objects from four dependencies: local inventories, cloud identity, a
 * data-change notifier and client telemetry. The constructor stores the four providers. Each get()
 * call pulls one value from every provider and passes them to newInstance, which calls the
 * SyncCoordinator constructor. The providers passed in decide whether those dependencies are
 * shared or new. newInstance also lets a caller that already holds all four objects build a
 * coordinator without providers.
 */
package com.norsarix.app.sync;

import com.norsarix.app.data.repository.DataChangeNotifier;
import com.norsarix.app.data.repository.LocalInventories;
import com.norsarix.app.identity.CloudIdentity;
import com.norsarix.app.telemetry.ClientTelemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SyncCoordinator_Factory implements Factory<SyncCoordinator> {
  private final Provider<LocalInventories> localProvider;

  private final Provider<CloudIdentity> identityProvider;

  private final Provider<DataChangeNotifier> changesProvider;

  private final Provider<ClientTelemetry> telemetryProvider;

  public SyncCoordinator_Factory(Provider<LocalInventories> localProvider,
      Provider<CloudIdentity> identityProvider, Provider<DataChangeNotifier> changesProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    this.localProvider = localProvider;
    this.identityProvider = identityProvider;
    this.changesProvider = changesProvider;
    this.telemetryProvider = telemetryProvider;
  }

  @Override
  public SyncCoordinator get() {
    // Providers are read in constructor-parameter order on every call, and nothing is cached, so
    // each call returns a new coordinator.
    return newInstance(localProvider.get(), identityProvider.get(), changesProvider.get(), telemetryProvider.get());
  }

  /**
   * Static alternative to the constructor; it keeps no cache, so two calls give two separate
   * factories.
   */
  public static SyncCoordinator_Factory create(Provider<LocalInventories> localProvider,
      Provider<CloudIdentity> identityProvider, Provider<DataChangeNotifier> changesProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    return new SyncCoordinator_Factory(localProvider, identityProvider, changesProvider, telemetryProvider);
  }

  public static SyncCoordinator newInstance(LocalInventories local, CloudIdentity identity,
      DataChangeNotifier changes, ClientTelemetry telemetry) {
    return new SyncCoordinator(local, identity, changes, telemetry);
  }
}
