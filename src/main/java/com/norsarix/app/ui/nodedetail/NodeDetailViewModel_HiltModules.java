/*
 * Registers NodeDetailViewModel in two Dagger map multibindings keyed lazily by its class.
 * BindsModule puts the view model itself into a ViewModel map, and KeyModule puts true into a
 * Boolean map under the same key, marking the class as present.
 */
package com.norsarix.app.ui.nodedetail;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NodeDetailViewModel_HiltModules {
  private NodeDetailViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NodeDetailViewModel.class)
    public abstract ViewModel binds(NodeDetailViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NodeDetailViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
