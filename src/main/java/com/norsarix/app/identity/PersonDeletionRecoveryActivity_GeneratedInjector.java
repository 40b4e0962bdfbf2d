/*
 * Declares the call a Dagger component uses to inject dependencies into a given
 * PersonDeletionRecoveryActivity.
 */
package com.norsarix.app.identity;

public interface PersonDeletionRecoveryActivity_GeneratedInjector {
  void injectPersonDeletionRecoveryActivity(PersonDeletionRecoveryActivity activity);
}
