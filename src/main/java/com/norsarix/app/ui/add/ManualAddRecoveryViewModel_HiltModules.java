/*
 * Registers ManualAddRecoveryViewModel in Dagger map multibindings keyed by its class name.
 * BindsModule adds the class as a ViewModel entry. KeyModule adds a Boolean true under the same
 * lazy class key.
 */
package com.norsarix.app.ui.add;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ManualAddRecoveryViewModel_HiltModules {
  /**
   * The private constructor stops this holder from being instantiated; only its nested modules are
   * used.
   */
  private ManualAddRecoveryViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ManualAddRecoveryViewModel.class)
    public abstract ViewModel binds(ManualAddRecoveryViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ManualAddRecoveryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
