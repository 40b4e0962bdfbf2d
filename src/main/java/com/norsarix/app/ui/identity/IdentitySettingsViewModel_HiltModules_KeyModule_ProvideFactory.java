/*
 * Serves the KeyModule flag for IdentitySettingsViewModel as a Dagger Factory; get and provide
 * both return true through KeyModule.provide.
 */
package com.norsarix.app.ui.identity;

import dagger.internal.Factory;

public final class IdentitySettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static IdentitySettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return IdentitySettingsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the single instance is made on the first create call, only once, under class
   * initialization.
   */
  private static final class InstanceHolder {
    private static final IdentitySettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new IdentitySettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
