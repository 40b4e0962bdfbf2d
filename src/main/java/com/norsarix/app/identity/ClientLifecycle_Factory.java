/*
 * Builds ClientLifecycle objects from four providers: local inventories, preferences, cloud
 * identity and an Android Context. get reads them in that order and passes the values straight to
 * newInstance, which calls the constructor. Every dependency is resolved eagerly, before the
 * constructor runs. A failure in any provider therefore stops the lifecycle object from being
 * built. create only wraps the four providers.
 */
package com.norsarix.app.identity;

import android.content.Context;

import com.norsarix.app.data.repository.LocalInventories;
import com.norsarix.app.util.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ClientLifecycle_Factory implements Factory<ClientLifecycle> {
  private final Provider<LocalInventories> localProvider;

  private final Provider<PreferencesManager> preferencesProvider;

  private final Provider<CloudIdentity> identityProvider;

  private final Provider<Context> contextProvider;

  public ClientLifecycle_Factory(Provider<LocalInventories> localProvider,
      Provider<PreferencesManager> preferencesProvider, Provider<CloudIdentity> identityProvider,
      Provider<Context> contextProvider) {
    this.localProvider = localProvider;
    this.preferencesProvider = preferencesProvider;
    this.identityProvider = identityProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ClientLifecycle get() {
    // Argument order must match newInstance's parameter order of local, preferences, identity,
    // context, because the types are distinct but the call is positional.
    return newInstance(localProvider.get(), preferencesProvider.get(), identityProvider.get(), contextProvider.get());
  }

  public static ClientLifecycle_Factory create(Provider<LocalInventories> localProvider,
      Provider<PreferencesManager> preferencesProvider, Provider<CloudIdentity> identityProvider,
      Provider<Context> contextProvider) {
    return new ClientLifecycle_Factory(localProvider, preferencesProvider, identityProvider, contextProvider);
  }

  public static ClientLifecycle newInstance(LocalInventories local, PreferencesManager preferences,
      CloudIdentity identity, Context context) {
    return new ClientLifecycle(local, preferences, identity, context);
  }
}
