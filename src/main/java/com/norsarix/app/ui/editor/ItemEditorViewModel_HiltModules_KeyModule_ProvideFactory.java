/*
 * Supplies the boolean map value for ItemEditorViewModel by forwarding to KeyModule.provide(),
 * which always returns true.
 */
package com.norsarix.app.ui.editor;

import dagger.internal.Factory;

public final class ItemEditorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ItemEditorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ItemEditorViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder is initialized once, when create() first touches it, so all callers get the same
   * factory object.
   */
  private static final class InstanceHolder {
    private static final ItemEditorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ItemEditorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
