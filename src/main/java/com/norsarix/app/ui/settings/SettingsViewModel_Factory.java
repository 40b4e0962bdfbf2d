/*
 * Creates SettingsViewModel from a single ClientTelemetry provider. create() stores the provider,
 * and each get() reads it once and passes the value to newInstance, which invokes the constructor,
 * so every call returns a fresh view model.
 */
package com.norsarix.app.ui.settings;

import com.norsarix.app.telemetry.ClientTelemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<ClientTelemetry> telemetryProvider;

  public SettingsViewModel_Factory(Provider<ClientTelemetry> telemetryProvider) {
    this.telemetryProvider = telemetryProvider;
  }

  @Override
  public SettingsViewModel get() {
    return newInstance(telemetryProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<ClientTelemetry> telemetryProvider) {
    return new SettingsViewModel_Factory(telemetryProvider);
  }

  public static SettingsViewModel newInstance(ClientTelemetry telemetry) {
    return new SettingsViewModel(telemetry);
  }
}
