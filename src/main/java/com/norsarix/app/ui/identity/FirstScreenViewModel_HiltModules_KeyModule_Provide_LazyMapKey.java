package com.norsarix.app.ui.identity;

public final class FirstScreenViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Keeps the view model class referenced so the lazy class key name stays valid.
  static FirstScreenViewModel keepFieldType;

  /**
   * Must equal FirstScreenViewModel's fully qualified name. Renaming or moving the class requires
   * updating this string.
   */
  public static String lazyClassKeyName = "com.norsarix.app.ui.identity.FirstScreenViewModel";
}
