package com.norsarix.app.ui.owners;

/**
 * The key string must stay equal to OwnersViewModel's fully qualified name.
 */
public final class OwnersViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a reference to the key class type.
  static OwnersViewModel keepFieldType;

  // Name used as the lazy class key.
  public static String lazyClassKeyName = "com.norsarix.app.ui.owners.OwnersViewModel";
}
