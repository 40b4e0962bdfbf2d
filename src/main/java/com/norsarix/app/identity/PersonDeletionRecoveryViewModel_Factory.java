/*
 * Builds PersonDeletionRecoveryViewModel objects from a Context and two deferred dependencies. The
 * deletion and identity providers are each wrapped in DoubleCheck.lazy, so neither
 * ClientPersonDeletion nor CloudIdentity is built until the view model calls get on its Lazy. Each
 * Lazy then keeps and returns that first value.
 */
package com.norsarix.app.identity;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class PersonDeletionRecoveryViewModel_Factory implements Factory<PersonDeletionRecoveryViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ClientPersonDeletion> deletionProvider;

  private final Provider<CloudIdentity> identityProvider;

  public PersonDeletionRecoveryViewModel_Factory(Provider<Context> contextProvider,
      Provider<ClientPersonDeletion> deletionProvider, Provider<CloudIdentity> identityProvider) {
    this.contextProvider = contextProvider;
    this.deletionProvider = deletionProvider;
    this.identityProvider = identityProvider;
  }

  @Override
  public PersonDeletionRecoveryViewModel get() {
    // New Lazy wrappers are made per view model, so memoization is per instance. The Context is
    // resolved eagerly.
    return newInstance(contextProvider.get(), DoubleCheck.lazy(deletionProvider), DoubleCheck.lazy(identityProvider));
  }

  public static PersonDeletionRecoveryViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ClientPersonDeletion> deletionProvider, Provider<CloudIdentity> identityProvider) {
    return new PersonDeletionRecoveryViewModel_Factory(contextProvider, deletionProvider, identityProvider);
  }

  public static PersonDeletionRecoveryViewModel newInstance(Context context,
      Lazy<ClientPersonDeletion> deletion, Lazy<CloudIdentity> identity) {
    return new PersonDeletionRecoveryViewModel(context, deletion, identity);
  }
}
