/*
 * Registers BatchAddViewModel in two Dagger map multibindings that share its lazy class key.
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

public final class BatchAddViewModel_HiltModules {
  private BatchAddViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BatchAddViewModel.class)
    public abstract ViewModel binds(BatchAddViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BatchAddViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
