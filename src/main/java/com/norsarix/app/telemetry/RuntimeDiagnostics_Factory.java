/*
 * Produces RuntimeDiagnostics from a ClientTelemetry and an Android Context. The constructor
 * captures both providers. get() asks each provider for a value, telemetry first, and forwards
 * both to newInstance, which is the only place this class calls the RuntimeDiagnostics
 * constructor.
 */
package com.norsarix.app.telemetry;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RuntimeDiagnostics_Factory implements Factory<RuntimeDiagnostics> {
  private final Provider<ClientTelemetry> telemetryProvider;

  private final Provider<Context> contextProvider;

  public RuntimeDiagnostics_Factory(Provider<ClientTelemetry> telemetryProvider,
      Provider<Context> contextProvider) {
    this.telemetryProvider = telemetryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public RuntimeDiagnostics get() {
    // Both providers are read on every call, so each call yields a new RuntimeDiagnostics.
    return newInstance(telemetryProvider.get(), contextProvider.get());
  }

  public static RuntimeDiagnostics_Factory create(Provider<ClientTelemetry> telemetryProvider,
      Provider<Context> contextProvider) {
    return new RuntimeDiagnostics_Factory(telemetryProvider, contextProvider);
  }

  public static RuntimeDiagnostics newInstance(ClientTelemetry telemetry, Context context) {
    return new RuntimeDiagnostics(telemetry, context);
  }
}
