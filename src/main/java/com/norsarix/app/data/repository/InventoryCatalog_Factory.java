/*
 * Builds InventoryCatalog objects from five providers: preferences, change notifier, local
 * inventories, personal presets and cloud identity. get pulls one value from each provider and
 * passes them to newInstance in constructor order, and the constructor is the only place the
 * values are used. A notifier is handed over here directly, and LocalInventories and
 * PersonalPresets each receive a notifier too. Whether these are the same object depends on how
 * the component provides DataChangeNotifier, because this factory does nothing to share them.
 */
package com.norsarix.app.data.repository;

import com.norsarix.app.identity.CloudIdentity;
import com.norsarix.app.util.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InventoryCatalog_Factory implements Factory<InventoryCatalog> {
  private final Provider<PreferencesManager> preferencesProvider;

  private final Provider<DataChangeNotifier> changesProvider;

  private final Provider<LocalInventories> localProvider;

  private final Provider<PersonalPresets> personalPresetsProvider;

  private final Provider<CloudIdentity> identityProvider;

  public InventoryCatalog_Factory(Provider<PreferencesManager> preferencesProvider,
      Provider<DataChangeNotifier> changesProvider, Provider<LocalInventories> localProvider,
      Provider<PersonalPresets> personalPresetsProvider,
      Provider<CloudIdentity> identityProvider) {
    this.preferencesProvider = preferencesProvider;
    this.changesProvider = changesProvider;
    this.localProvider = localProvider;
    this.personalPresetsProvider = personalPresetsProvider;
    this.identityProvider = identityProvider;
  }

  @Override
  public InventoryCatalog get() {
    // A fresh round of provider calls happens on every get, so scoping, if any, comes from the
    // providers themselves.
    return newInstance(preferencesProvider.get(), changesProvider.get(), localProvider.get(), personalPresetsProvider.get(), identityProvider.get());
  }

  public static InventoryCatalog_Factory create(
      Provider<PreferencesManager> preferencesProvider,
      Provider<DataChangeNotifier> changesProvider, Provider<LocalInventories> localProvider,
      Provider<PersonalPresets> personalPresetsProvider,
      Provider<CloudIdentity> identityProvider) {
    return new InventoryCatalog_Factory(preferencesProvider, changesProvider, localProvider, personalPresetsProvider, identityProvider);
  }

  public static InventoryCatalog newInstance(PreferencesManager preferences,
      DataChangeNotifier changes, LocalInventories local, PersonalPresets personalPresets,
      CloudIdentity identity) {
    return new InventoryCatalog(preferences, changes, local, personalPresets, identity);
  }
}
