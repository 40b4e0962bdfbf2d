/*
 * Registers OwnersViewModel in two Dagger map multibindings under the same lazy class key.
 * BindsModule maps the key to the view model, and KeyModule maps it to true, marking the class as
 * present in the Boolean map.
 */
package com.norsarix.app.ui.owners;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OwnersViewModel_HiltModules {
  private OwnersViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(OwnersViewModel.class)
    public abstract ViewModel binds(OwnersViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(OwnersViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
