/*
 * Keeps ItemEditorViewModel's full class name as the key string for KeyModule's boolean entry,
 * together with a field of that type.
 */
package com.norsarix.app.ui.editor;

public final class ItemEditorViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.norsarix.app.ui.editor.ItemEditorViewModel";

  static ItemEditorViewModel keepFieldType;
}
