/*
 * Creates CloudIdentity objects from an Android Context and the client telemetry. Both providers
 * are read on every get and passed to newInstance, which calls the constructor. create only stores
 * them.
 */
package com.norsarix.app.identity;

import android.content.Context;

import com.norsarix.app.telemetry.ClientTelemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CloudIdentity_Factory implements Factory<CloudIdentity> {
  private final Provider<Context> contextProvider;

  private final Provider<ClientTelemetry> telemetryProvider;

  public CloudIdentity_Factory(Provider<Context> contextProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    this.contextProvider = contextProvider;
    this.telemetryProvider = telemetryProvider;
  }

  @Override
  public CloudIdentity get() {
    // Each get builds a new CloudIdentity, so sharing one across consumers depends on how the
    // component scopes this binding.
    return newInstance(contextProvider.get(), telemetryProvider.get());
  }

  public static CloudIdentity_Factory create(Provider<Context> contextProvider,
      Provider<ClientTelemetry> telemetryProvider) {
    return new CloudIdentity_Factory(contextProvider, telemetryProvider);
  }

  public static CloudIdentity newInstance(Context context, ClientTelemetry telemetry) {
    return new CloudIdentity(context, telemetry);
  }
}
