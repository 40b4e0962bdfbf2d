/*
 * Holds the string map key and a typed field for the KeyModule entry of
 * ManualAddRecoveryViewModel.
 */
package com.norsarix.app.ui.add;

public final class ManualAddRecoveryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ManualAddRecoveryViewModel keepFieldType;

  public static String lazyClassKeyName = "com.norsarix.app.ui.add.ManualAddRecoveryViewModel";
}
