/*
 * Keeps BrowseViewModel's full class name as a key string, together with a field of that type.
 */
package com.norsarix.app.ui.browse;

public final class BrowseViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.norsarix.app.ui.browse.BrowseViewModel";

  static BrowseViewModel keepFieldType;
}
