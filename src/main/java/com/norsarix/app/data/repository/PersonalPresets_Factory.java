/*
 * Builds PersonalPresets objects from local inventory storage, the change notifier and the cloud
 * identity. get reads the three providers in that order and passes the values to newInstance,
 * which calls the constructor. The factory keeps only the providers, so it stays free of state.
 */
package com.norsarix.app.data.repository;

import com.norsarix.app.identity.CloudIdentity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PersonalPresets_Factory implements Factory<PersonalPresets> {
  private final Provider<LocalInventories> localProvider;

  private final Provider<DataChangeNotifier> changesProvider;

  private final Provider<CloudIdentity> identityProvider;

  public PersonalPresets_Factory(Provider<LocalInventories> localProvider,
      Provider<DataChangeNotifier> changesProvider, Provider<CloudIdentity> identityProvider) {
    this.localProvider = localProvider;
    this.changesProvider = changesProvider;
    this.identityProvider = identityProvider;
  }

  @Override
  public PersonalPresets get() {
    // Each call asks every provider again, so an unscoped LocalInventories binding would give each
    // PersonalPresets its own storage object.
    return newInstance(localProvider.get(), changesProvider.get(), identityProvider.get());
  }

  public static PersonalPresets_Factory create(Provider<LocalInventories> localProvider,
      Provider<DataChangeNotifier> changesProvider, Provider<CloudIdentity> identityProvider) {
    return new PersonalPresets_Factory(localProvider, changesProvider, identityProvider);
  }

  public static PersonalPresets newInstance(LocalInventories local, DataChangeNotifier changes,
      CloudIdentity identity) {
    return new PersonalPresets(local, changes, identity);
  }
}
