/*
 * Supplies the KeyModule map value by calling its static provide, which always returns true, boxed
 * as a Boolean. The factory has no state, so create returns one shared instance from the holder.
 */
package com.norsarix.app.identity;

import dagger.internal.Factory;

public final class PersonDeletionRecoveryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PersonDeletionRecoveryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PersonDeletionRecoveryViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final PersonDeletionRecoveryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PersonDeletionRecoveryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
