/*
 * Builds LocalClientErasureViewModel instances from three providers: create() only stores them,
 * and each get() then reads one LocalInventories, one CloudIdentity and one Context and passes
 * them to newInstance, which calls the constructor. Because the providers are read inside get()
 * and never at construction, every get() call yields a new view model.
 */
package com.norsarix.app.ui.settings;

import android.content.Context;

import com.norsarix.app.data.repository.LocalInventories;
import com.norsarix.app.identity.CloudIdentity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocalClientErasureViewModel_Factory implements Factory<LocalClientErasureViewModel> {
  /**
   * Stays unread until get() runs, so a dependency that fails to resolve surfaces there rather
   * than when the factory is built.
   */
  private final Provider<LocalInventories> localProvider;

  private final Provider<CloudIdentity> identityProvider;

  private final Provider<Context> contextProvider;

  public LocalClientErasureViewModel_Factory(Provider<LocalInventories> localProvider,
      Provider<CloudIdentity> identityProvider, Provider<Context> contextProvider) {
    this.localProvider = localProvider;
    this.identityProvider = identityProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalClientErasureViewModel get() {
    // The values must reach newInstance in the order local, identity, context, since that matches
    // the constructor's parameters.
    return newInstance(localProvider.get(), identityProvider.get(), contextProvider.get());
  }

  public static LocalClientErasureViewModel_Factory create(Provider<LocalInventories> localProvider,
      Provider<CloudIdentity> identityProvider, Provider<Context> contextProvider) {
    return new LocalClientErasureViewModel_Factory(localProvider, identityProvider, contextProvider);
  }

  public static LocalClientErasureViewModel newInstance(LocalInventories local,
      CloudIdentity identity, Context context) {
    return new LocalClientErasureViewModel(local, identity, context);
  }
}
