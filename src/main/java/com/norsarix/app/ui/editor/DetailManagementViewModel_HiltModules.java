/*
 * Registers DetailManagementViewModel in two maps keyed by its class name. BindsModule puts the
 * view model into a ViewModel map, and KeyModule puts a boolean that is always true into a second
 * map, so the presence of that entry marks the type.
 */
package com.norsarix.app.ui.editor;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DetailManagementViewModel_HiltModules {
  private DetailManagementViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DetailManagementViewModel.class)
    public abstract ViewModel binds(DetailManagementViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DetailManagementViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
