package com.norsarix.app.ui.inventorize;

/**
 * Holds the class name used as the lazy map key.
 */
public final class InventorizeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static InventorizeViewModel keepFieldType;

  /**
   * Must equal the view model's fully qualified name; update it on rename.
   */
  public static String lazyClassKeyName = "com.norsarix.app.ui.inventorize.InventorizeViewModel";
}
