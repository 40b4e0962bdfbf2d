/*
 * Dagger factory for KeyModule's true map entry. get() boxes the result of provide(), which calls
 * KeyModule.provide(), and create() always hands back the single holder-held instance.
 */
package com.norsarix.app.ui.owners;

import dagger.internal.Factory;

public final class OwnersViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static OwnersViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OwnersViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final OwnersViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OwnersViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
