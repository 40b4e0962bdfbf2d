/*
 * Adapts InventorizeViewModel_HiltModules.KeyModule.provide() to Dagger's Factory<Boolean>
 * interface, with create() returning a single shared instance.
 */
package com.norsarix.app.ui.inventorize;

import dagger.internal.Factory;

public final class InventorizeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InventorizeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InventorizeViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is initialised on first access, so the factory is built once, and only when create()
   * is called.
   */
  private static final class InstanceHolder {
    private static final InventorizeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InventorizeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
