/*
 * Holds the class-name string for BindsModule.binds's @LazyClassKey, set to SettingsViewModel's
 * fully qualified name.
 */
package com.norsarix.app.ui.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.norsarix.app.ui.settings.SettingsViewModel";

  static SettingsViewModel keepFieldType;
}
