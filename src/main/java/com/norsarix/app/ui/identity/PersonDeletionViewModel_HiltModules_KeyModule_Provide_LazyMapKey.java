package com.norsarix.app.ui.identity;

public final class PersonDeletionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Keeps the view model class referenced so the lazy class key name stays valid.
  static PersonDeletionViewModel keepFieldType;

  /**
   * Must equal PersonDeletionViewModel's fully qualified name. Renaming or moving the class
   * requires updating this string.
   */
  public static String lazyClassKeyName = "com.norsarix.app.ui.identity.PersonDeletionViewModel";
}
