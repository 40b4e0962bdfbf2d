/*
 * Registers InventoryConnectionViewModel in two Dagger map multibindings keyed by its class.
 * BindsModule maps the class to the view model itself, typed as ViewModel, and KeyModule maps the
 * same class key to true.
 */
package com.norsarix.app.ui.inventories;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Modules that put the {@link androidx.lifecycle.ViewModel} into the view model map via
 * {@link dagger.multibindings.IntoMap}.
 */
public final class InventoryConnectionViewModel_HiltModules {
  private InventoryConnectionViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(InventoryConnectionViewModel.class)
    public abstract ViewModel binds(InventoryConnectionViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(InventoryConnectionViewModel.class)
    public static boolean provide() {
      // The value carries no information; only the presence of this class key in the boolean map
      // matters.
      return true;
    }
  }
}
