/*
 * Keeps DetailManagementViewModel's full class name as the key string for KeyModule's entry,
 * together with a field of that type.
 */
package com.norsarix.app.ui.editor;

public final class DetailManagementViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.norsarix.app.ui.editor.DetailManagementViewModel";

  static DetailManagementViewModel keepFieldType;
}
