/*
 * Creates ClientTelemetry from an Android Context. get() reads the context provider once per call
 * and hands the result to newInstance, which calls the constructor directly.
 */
package com.norsarix.app.telemetry;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ClientTelemetry_Factory implements Factory<ClientTelemetry> {
  private final Provider<Context> contextProvider;

  public ClientTelemetry_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ClientTelemetry get() {
    // Nothing is cached here, so each call returns a new ClientTelemetry.
    return newInstance(contextProvider.get());
  }

  public static ClientTelemetry_Factory create(Provider<Context> contextProvider) {
    return new ClientTelemetry_Factory(contextProvider);
  }

  public static ClientTelemetry newInstance(Context context) {
    return new ClientTelemetry(context);
  }
}
