/*
 * Keeps the view model's class name for the KeyModule entry's lazy key, with a typed field
 * referencing the class.
 */
package com.norsarix.app.ui.sync;

public final class SyncActivityViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SyncActivityViewModel keepFieldType;

  // Keeps @LazyClassKey String constant
  public static String lazyClassKeyName = "com.norsarix.app.ui.sync.SyncActivityViewModel";
}
