/*
 * Registers PersonDeletionViewModel in two Dagger maps under one lazy class key. KeyModule puts in
 * the constant true, and BindsModule puts in the injected view model as a ViewModel.
 */
package com.norsarix.app.ui.identity;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PersonDeletionViewModel_HiltModules {
  private PersonDeletionViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PersonDeletionViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * No body is needed because Dagger uses the injected PersonDeletionViewModel itself as the map
     * value.
     */
    @Binds
    @IntoMap
    @LazyClassKey(PersonDeletionViewModel.class)
    public abstract ViewModel binds(PersonDeletionViewModel viewModel);
  }
}
