/*
 * Builds DetailManagementViewModel instances from a saved-state provider and a repository
 * provider. get() takes one value from each and hands them to newInstance, which passes them to
 * the constructor in that order. No instance is kept, so each get() builds a new view model.
 */
package com.norsarix.app.ui.editor;

import androidx.lifecycle.SavedStateHandle;

import com.norsarix.app.data.repository.InventorRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DetailManagementViewModel_Factory implements Factory<DetailManagementViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<InventorRepository> repositoryProvider;

  public DetailManagementViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<InventorRepository> repositoryProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public DetailManagementViewModel get() {
    // The providers are queried only here, each time a view model is built, and not when the
    // factory itself is created.
    return newInstance(savedStateProvider.get(), repositoryProvider.get());
  }

  public static DetailManagementViewModel_Factory create(
      Provider<SavedStateHandle> savedStateProvider,
      Provider<InventorRepository> repositoryProvider) {
    return new DetailManagementViewModel_Factory(savedStateProvider, repositoryProvider);
  }

  public static DetailManagementViewModel newInstance(SavedStateHandle savedState,
      InventorRepository repository) {
    return new DetailManagementViewModel(savedState, repository);
  }
}
