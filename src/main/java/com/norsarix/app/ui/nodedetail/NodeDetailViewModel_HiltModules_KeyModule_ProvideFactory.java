/*
 * Dagger factory for KeyModule's true map entry. get() and the static provide() both pass the call
 * to KeyModule.provide(), and create() returns one shared instance that the nested holder class
 * creates on first use.
 */
package com.norsarix.app.ui.nodedetail;

import dagger.internal.Factory;

public final class NodeDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NodeDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NodeDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final NodeDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NodeDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
