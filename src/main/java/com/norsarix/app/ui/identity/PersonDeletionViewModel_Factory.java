/*
 * Builds PersonDeletionViewModel instances with both dependencies wrapped as Dagger Lazy values,
 * so the deletion service and the identity are not resolved when the view model is created.
 */
package com.norsarix.app.ui.identity;

import com.norsarix.app.identity.ClientPersonDeletion;
import com.norsarix.app.identity.CloudIdentity;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class PersonDeletionViewModel_Factory implements Factory<PersonDeletionViewModel> {
  private final Provider<ClientPersonDeletion> deletionProvider;

  private final Provider<CloudIdentity> identityProvider;

  public PersonDeletionViewModel_Factory(Provider<ClientPersonDeletion> deletionProvider,
      Provider<CloudIdentity> identityProvider) {
    this.deletionProvider = deletionProvider;
    this.identityProvider = identityProvider;
  }

  @Override
  public PersonDeletionViewModel get() {
    // Each get makes new Lazy wrappers, and each wrapper calls its provider on first use and then
    // returns that cached value, so caching is per view model and not across view models.
    return newInstance(DoubleCheck.lazy(deletionProvider), DoubleCheck.lazy(identityProvider));
  }

  public static PersonDeletionViewModel_Factory create(Provider<ClientPersonDeletion> deletionProvider,
      Provider<CloudIdentity> identityProvider) {
    return new PersonDeletionViewModel_Factory(deletionProvider, identityProvider);
  }

  public static PersonDeletionViewModel newInstance(Lazy<ClientPersonDeletion> deletion,
      Lazy<CloudIdentity> identity) {
    return new PersonDeletionViewModel(deletion, identity);
  }
}
