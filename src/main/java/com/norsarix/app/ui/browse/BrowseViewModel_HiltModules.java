/*
 * Registers BrowseViewModel in two maps keyed by its class name. BindsModule adds it to a
 * ViewModel map, and KeyModule adds a boolean entry that is always true, so the entry's presence
 * is what marks the type.
 */
package com.norsarix.app.ui.browse;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BrowseViewModel_HiltModules {
  private BrowseViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BrowseViewModel.class)
    public abstract ViewModel binds(BrowseViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BrowseViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
