/*
 * Keeps ItemEditorViewModel's full class name as a map key string, together with a field declared
 * with that type.
 */
package com.norsarix.app.ui.editor;

public final class ItemEditorViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.norsarix.app.ui.editor.ItemEditorViewModel";

  static ItemEditorViewModel keepFieldType;
}
