/*
 * Registers FirstScreenViewModel in two Dagger maps under the same lazy class key. KeyModule adds
 * the constant true, and BindsModule adds the injected view model itself as a ViewModel, so a
 * lookup by class reaches both entries.
 */
package com.norsarix.app.ui.identity;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FirstScreenViewModel_HiltModules {
  private FirstScreenViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FirstScreenViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FirstScreenViewModel.class)
    public abstract ViewModel binds(FirstScreenViewModel viewModel);
  }
}
