/*
 * Registers QuickAddViewModel in two Dagger map multibindings under one lazy class key.
 * BindsModule supplies the view model for the ViewModel map, and KeyModule supplies true for the
 * Boolean map, marking the class as present.
 */
package com.norsarix.app.ui.quickadd;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class QuickAddViewModel_HiltModules {
  private QuickAddViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(QuickAddViewModel.class)
    public abstract ViewModel binds(QuickAddViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(QuickAddViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
