/*
 * Holds two Dagger modules keyed by PersonDeletionRecoveryViewModel's class. BindsModule adds the
 * view model to a ViewModel map, and KeyModule adds true under the same key to a boolean map. The
 * private constructors keep the outer class and both modules from being instantiated.
 */
package com.norsarix.app.identity;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PersonDeletionRecoveryViewModel_HiltModules {
  private PersonDeletionRecoveryViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PersonDeletionRecoveryViewModel.class)
    public abstract ViewModel binds(PersonDeletionRecoveryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true, so this entry records only that the key is present.
     */
    @Provides
    @IntoMap
    @LazyClassKey(PersonDeletionRecoveryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
