/*
 * Adds PresetLibraryViewModel to two Dagger map multibindings keyed by @LazyClassKey. BindsModule
 * maps the key to the injected instance as a ViewModel, and KeyModule maps that same key to true.
 */
package com.norsarix.app.ui.setups;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PresetLibraryViewModel_HiltModules {
  private PresetLibraryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PresetLibraryViewModel.class)
    public abstract ViewModel binds(PresetLibraryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PresetLibraryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
