/*
 * Registers ItemEditorViewModel in two maps keyed by its class name. BindsModule adds the view
 * model to a ViewModel map, while KeyModule adds a boolean that is always true, so only the key's
 * presence in that second map matters.
 */
package com.norsarix.app.ui.editor;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ItemEditorViewModel_HiltModules {
  private ItemEditorViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ItemEditorViewModel.class)
    public abstract ViewModel binds(ItemEditorViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ItemEditorViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
