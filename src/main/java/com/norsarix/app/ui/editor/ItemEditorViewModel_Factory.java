/*
 * Builds ItemEditorViewModel instances from providers for saved state and the repository. get()
 * resolves both providers and passes the values through newInstance to the constructor, saved
 * state first. The factory stores nothing it builds, so every get() returns a fresh view model.
 */
package com.norsarix.app.ui.editor;

import androidx.lifecycle.SavedStateHandle;

import com.norsarix.app.data.repository.InventorRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ItemEditorViewModel_Factory implements Factory<ItemEditorViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<InventorRepository> repositoryProvider;

  public ItemEditorViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<InventorRepository> repositoryProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ItemEditorViewModel get() {
    // Both providers are asked again on every call, so the dependencies are fetched when the view
    // model is built.
    return newInstance(savedStateProvider.get(), repositoryProvider.get());
  }

  public static ItemEditorViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<InventorRepository> repositoryProvider) {
    return new ItemEditorViewModel_Factory(savedStateProvider, repositoryProvider);
  }

  public static ItemEditorViewModel newInstance(SavedStateHandle savedState,
      InventorRepository repository) {
    return new ItemEditorViewModel(savedState, repository);
  }
}
