/*
 * Builds RetainedAddsViewModel from a single InventorRepository provider. get() reads the provider
 * once per call and passes the repository to newInstance, which calls the constructor.
 */
package com.norsarix.app.ui.add;

import com.norsarix.app.data.repository.InventorRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RetainedAddsViewModel_Factory implements Factory<RetainedAddsViewModel> {
  private final Provider<InventorRepository> repositoryProvider;

  public RetainedAddsViewModel_Factory(Provider<InventorRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public RetainedAddsViewModel get() {
    // The result is not cached, so every call produces a distinct view model.
    return newInstance(repositoryProvider.get());
  }

  public static RetainedAddsViewModel_Factory create(
      Provider<InventorRepository> repositoryProvider) {
    return new RetainedAddsViewModel_Factory(repositoryProvider);
  }

  public static RetainedAddsViewModel newInstance(InventorRepository repository) {
    return new RetainedAddsViewModel(repository);
  }
}
