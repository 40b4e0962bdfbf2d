/*
 * Provides the boxed true value for KeyModule's map entry, with get() delegating through provide()
 * to KeyModule.provide(). create() returns one shared instance, which the JVM builds lazily
 * through InstanceHolder.
 */
package com.norsarix.app.ui.setups;

import dagger.internal.Factory;

public final class PresetLibraryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PresetLibraryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PresetLibraryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is created only when create() first reaches the holder, which is safe across threads
   * without locking.
   */
  private static final class InstanceHolder {
    private static final PresetLibraryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PresetLibraryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
