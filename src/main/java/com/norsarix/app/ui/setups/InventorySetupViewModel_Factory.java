/*
 * Builds InventorySetupViewModel from a SavedStateHandle provider and an InventorRepository
 * provider. create() keeps both providers, and each get() reads one value from each and hands them
 * to newInstance in the constructor's order, savedState then repository. Providers are read per
 * call, never at construction, so every get() returns a separate view model carrying whatever
 * handle its provider yields at that moment.
 */
package com.norsarix.app.ui.setups;

import androidx.lifecycle.SavedStateHandle;

import com.norsarix.app.data.repository.InventorRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InventorySetupViewModel_Factory implements Factory<InventorySetupViewModel> {
  /**
   * Read freshly on every get(), so the handle is never cached inside this factory.
   */
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<InventorRepository> repositoryProvider;

  public InventorySetupViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<InventorRepository> repositoryProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public InventorySetupViewModel get() {
    return newInstance(savedStateProvider.get(), repositoryProvider.get());
  }

  public static InventorySetupViewModel_Factory create(
      Provider<SavedStateHandle> savedStateProvider,
      Provider<InventorRepository> repositoryProvider) {
    return new InventorySetupViewModel_Factory(savedStateProvider, repositoryProvider);
  }

  public static InventorySetupViewModel newInstance(SavedStateHandle savedState,
      InventorRepository repository) {
    return new InventorySetupViewModel(savedState, repository);
  }
}
