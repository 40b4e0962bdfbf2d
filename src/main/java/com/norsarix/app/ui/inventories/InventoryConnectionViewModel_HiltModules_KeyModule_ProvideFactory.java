/*
 * Exposes KeyModule.provide() as a Dagger Factory<Boolean>; create() hands out one shared
 * instance, and get() boxes the delegated result.
 */
package com.norsarix.app.ui.inventories;

import dagger.internal.Factory;

public final class InventoryConnectionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InventoryConnectionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InventoryConnectionViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays building the single instance until create() first touches it, and
   * class initialisation makes that happen once.
   */
  private static final class InstanceHolder {
    private static final InventoryConnectionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InventoryConnectionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
