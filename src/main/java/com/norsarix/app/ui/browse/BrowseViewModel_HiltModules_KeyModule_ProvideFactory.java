/*
 * Supplies the boolean map value for BrowseViewModel by delegating to KeyModule.provide(), which
 * always returns true.
 */
package com.norsarix.app.ui.browse;

import dagger.internal.Factory;

public final class BrowseViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BrowseViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BrowseViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized once, on the first call to create(), so every create() call
   * returns the same factory instance.
   */
  private static final class InstanceHolder {
    private static final BrowseViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BrowseViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
