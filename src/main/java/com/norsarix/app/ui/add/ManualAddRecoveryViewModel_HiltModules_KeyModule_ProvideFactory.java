/*
 * Supplies the KeyModule flag for ManualAddRecoveryViewModel as a Factory of Boolean. create()
 * returns one shared instance, which the JVM creates once through the holder class on first use.
 * get() boxes the true returned by KeyModule.provide().
 */
package com.norsarix.app.ui.add;

import dagger.internal.Factory;

public final class ManualAddRecoveryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ManualAddRecoveryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ManualAddRecoveryViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ManualAddRecoveryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ManualAddRecoveryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
