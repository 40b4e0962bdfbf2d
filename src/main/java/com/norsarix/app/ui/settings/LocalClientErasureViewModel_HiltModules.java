/*
 * Puts LocalClientErasureViewModel into two Dagger map multibindings under the same @LazyClassKey.
 * BindsModule maps the key to the injected instance typed as ViewModel, and KeyModule maps the
 * same key to true.
 */
package com.norsarix.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LocalClientErasureViewModel_HiltModules {
  private LocalClientErasureViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LocalClientErasureViewModel.class)
    public abstract ViewModel binds(LocalClientErasureViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LocalClientErasureViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
