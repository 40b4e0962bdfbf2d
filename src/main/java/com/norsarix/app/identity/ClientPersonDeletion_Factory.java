/*
 * Builds ClientPersonDeletion objects from local inventory storage, the cloud identity and the
 * preferences manager. get resolves all three providers eagerly, in that order, and hands them to
 * newInstance, which calls the constructor. create only stores the providers, so nothing is
 * resolved until get runs.
 */
package com.norsarix.app.identity;

import com.norsarix.app.data.repository.LocalInventories;
import com.norsarix.app.util.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ClientPersonDeletion_Factory implements Factory<ClientPersonDeletion> {
  private final Provider<LocalInventories> localProvider;

  private final Provider<CloudIdentity> identityProvider;

  private final Provider<PreferencesManager> preferencesProvider;

  public ClientPersonDeletion_Factory(Provider<LocalInventories> localProvider,
      Provider<CloudIdentity> identityProvider, Provider<PreferencesManager> preferencesProvider) {
    this.localProvider = localProvider;
    this.identityProvider = identityProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public ClientPersonDeletion get() {
    // No Lazy wrapping is used, so building this object also builds, or fetches, all three
    // dependencies at once.
    return newInstance(localProvider.get(), identityProvider.get(), preferencesProvider.get());
  }

  public static ClientPersonDeletion_Factory create(Provider<LocalInventories> localProvider,
      Provider<CloudIdentity> identityProvider, Provider<PreferencesManager> preferencesProvider) {
    return new ClientPersonDeletion_Factory(localProvider, identityProvider, preferencesProvider);
  }

  public static ClientPersonDeletion newInstance(LocalInventories local, CloudIdentity identity,
      PreferencesManager preferences) {
    return new ClientPersonDeletion(local, identity, preferences);
  }
}
