/*
 * Supplies IdentityAnalytics objects built from a ClientTelemetry and a CloudIdentity. The
 * constructor stores both providers. Each get() call pulls one value from each provider, telemetry
 * first, and builds the object through newInstance. create() is a static wrapper around the
 * constructor.
 */
package com.norsarix.app.telemetry;

import com.norsarix.app.identity.CloudIdentity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IdentityAnalytics_Factory implements Factory<IdentityAnalytics> {
  private final Provider<ClientTelemetry> telemetryProvider;

  private final Provider<CloudIdentity> identityProvider;

  public IdentityAnalytics_Factory(Provider<ClientTelemetry> telemetryProvider,
      Provider<CloudIdentity> identityProvider) {
    this.telemetryProvider = telemetryProvider;
    this.identityProvider = identityProvider;
  }

  @Override
  public IdentityAnalytics get() {
    // No instance is kept, so every call builds a new IdentityAnalytics from whatever the
    // providers return at that moment.
    return newInstance(telemetryProvider.get(), identityProvider.get());
  }

  public static IdentityAnalytics_Factory create(Provider<ClientTelemetry> telemetryProvider,
      Provider<CloudIdentity> identityProvider) {
    return new IdentityAnalytics_Factory(telemetryProvider, identityProvider);
  }

  public static IdentityAnalytics newInstance(ClientTelemetry telemetry, CloudIdentity identity) {
    return new IdentityAnalytics(telemetry, identity);
  }
}
