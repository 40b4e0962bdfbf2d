/*
 * Supplies the OkHttpClient binding by passing the value from its one telemetry provider to the
 * shared ApiModule instance's provideOkHttpClient. The result goes through
 * Preconditions.checkNotNullFromProvides, so a null from the module fails at once.
 */
package com.norsarix.app.data.remote;

import com.norsarix.app.telemetry.ClientTelemetry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class ApiModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<ClientTelemetry> telemetryProvider;

  public ApiModule_ProvideOkHttpClientFactory(Provider<ClientTelemetry> telemetryProvider) {
    this.telemetryProvider = telemetryProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(telemetryProvider.get());
  }

  public static ApiModule_ProvideOkHttpClientFactory create(
      Provider<ClientTelemetry> telemetryProvider) {
    return new ApiModule_ProvideOkHttpClientFactory(telemetryProvider);
  }

  public static OkHttpClient provideOkHttpClient(ClientTelemetry telemetry) {
    // This static form lets callers skip the factory, and it still keeps the null check around the
    // module call.
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.provideOkHttpClient(telemetry));
  }
}
