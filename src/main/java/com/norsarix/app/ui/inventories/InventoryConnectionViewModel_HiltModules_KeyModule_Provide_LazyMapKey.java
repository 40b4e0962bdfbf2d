package com.norsarix.app.ui.inventories;

/**
 * Holds the class name used as the lazy map key.
 */
public final class InventoryConnectionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static InventoryConnectionViewModel keepFieldType;

  /**
   * Must equal the view model's fully qualified name; update it on rename.
   */
  public static String lazyClassKeyName = "com.norsarix.app.ui.inventories.InventoryConnectionViewModel";
}
