/*
 * Holds the string map key and a typed field for the KeyModule entry of RetainedAddsViewModel.
 */
package com.norsarix.app.ui.add;

public final class RetainedAddsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static RetainedAddsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.norsarix.app.ui.add.RetainedAddsViewModel";
}
