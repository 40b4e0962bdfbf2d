/*
 * Registers InventoryPickerViewModel in two Dagger map multibindings under its class key.
 * BindsModule maps it to the view model as a ViewModel, and KeyModule maps it to true.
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
public final class InventoryPickerViewModel_HiltModules {
  /**
   * The private constructor keeps this holder of nested modules from being instantiated.
   */
  private InventoryPickerViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(InventoryPickerViewModel.class)
    public abstract ViewModel binds(InventoryPickerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(InventoryPickerViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
