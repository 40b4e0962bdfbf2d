/*
 * Holds the fully qualified class name used as the lazy class key for the KeyModule map entry,
 * plus a field typed to that view model.
 */
package com.norsarix.app.identity;

public final class PersonDeletionRecoveryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.norsarix.app.identity.PersonDeletionRecoveryViewModel";

  static PersonDeletionRecoveryViewModel keepFieldType;
}
