/*
 * Provides the boxed true value for KeyModule's map entry, with get() delegating through provide()
 * to KeyModule.provide(). create() returns one shared instance that the JVM initialises lazily
 * through InstanceHolder.
 */
package com.norsarix.app.ui.setups;

import dagger.internal.Factory;

public final class InventorySetupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InventorySetupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InventorySetupViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is loaded on the first create() call, so INSTANCE gets built once,
   * thread-safely, without locks.
   */
  private static final class InstanceHolder {
    private static final InventorySetupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InventorySetupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
