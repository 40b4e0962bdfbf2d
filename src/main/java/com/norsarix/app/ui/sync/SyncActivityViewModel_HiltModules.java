/*
 * Registers SyncActivityViewModel under a lazy class key in two maps. BindsModule maps the key to
 * the view model itself. KeyModule maps the same key to a true flag.
 */
package com.norsarix.app.ui.sync;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Lists bindings and provides the Dagger multibinding map keys.
 */
public final class SyncActivityViewModel_HiltModules {
  private SyncActivityViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SyncActivityViewModel.class)
    public abstract ViewModel binds(SyncActivityViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SyncActivityViewModel.class)
    public static boolean provide() {
      // The value only marks the class as present, so the entry's key is what carries the
      // information.
      return true;
    }
  }
}
