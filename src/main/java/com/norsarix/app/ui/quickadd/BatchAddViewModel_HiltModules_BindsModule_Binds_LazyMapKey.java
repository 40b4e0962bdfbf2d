package com.norsarix.app.ui.quickadd;

/**
 * The key string must stay equal to BatchAddViewModel's fully qualified name.
 */
public final class BatchAddViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a reference to the key class type.
  static BatchAddViewModel keepFieldType;

  // Name used as the lazy class key.
  public static String lazyClassKeyName = "com.norsarix.app.ui.quickadd.BatchAddViewModel";
}
