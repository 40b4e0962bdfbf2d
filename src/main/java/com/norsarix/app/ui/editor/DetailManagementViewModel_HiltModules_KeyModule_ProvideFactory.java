/*
 * Supplies the boolean map value for DetailManagementViewModel by forwarding to
 * KeyModule.provide(), which always returns true.
 */
package com.norsarix.app.ui.editor;

import dagger.internal.Factory;

public final class DetailManagementViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DetailManagementViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DetailManagementViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization of this holder runs once, on the first create() call, so every caller
   * shares the single factory instance.
   */
  private static final class InstanceHolder {
    private static final DetailManagementViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DetailManagementViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
