/*
 * Holds the class-name string for KeyModule.provide's @LazyClassKey, set to
 * PresetLibraryViewModel's fully qualified name.
 */
package com.norsarix.app.ui.setups;

public final class PresetLibraryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.norsarix.app.ui.setups.PresetLibraryViewModel";

  static PresetLibraryViewModel keepFieldType;
}
