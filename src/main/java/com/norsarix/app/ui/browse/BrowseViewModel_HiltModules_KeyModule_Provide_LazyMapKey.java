/*
 * Keeps BrowseViewModel's full class name as the key string for KeyModule's boolean entry,
 * together with a field of that type.
 */
package com.norsarix.app.ui.browse;

public final class BrowseViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.norsarix.app.ui.browse.BrowseViewModel";

  static BrowseViewModel keepFieldType;
}
