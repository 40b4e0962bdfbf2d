/*
 * Exposes KeyModule's flag as a Dagger Factory. create() returns one shared instance, and get()
 * boxes provide()'s result.
 */
package com.norsarix.app.ui.sync;

import dagger.internal.Factory;

public final class SyncActivityViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SyncActivityViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SyncActivityViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is loaded on first access, so INSTANCE is built only then, and class
   * initialization keeps that thread-safe.
   */
  private static final class InstanceHolder {
    private static final SyncActivityViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SyncActivityViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
