package com.norsarix.app.ui.nodedetail;

/**
 * The key string must stay equal to NodeDetailViewModel's fully qualified name.
 */
public final class NodeDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a reference to the key class type.
  static NodeDetailViewModel keepFieldType;

  // Name used as the lazy class key.
  public static String lazyClassKeyName = "com.norsarix.app.ui.nodedetail.NodeDetailViewModel";
}
