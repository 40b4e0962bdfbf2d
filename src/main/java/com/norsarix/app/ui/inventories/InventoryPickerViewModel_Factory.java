/*
 * Builds InventoryPickerViewModel for Dagger from a single InventoryCatalog provider; create()
 * wraps the provider in a new factory, and newInstance takes a ready catalog directly.
 */
package com.norsarix.app.ui.inventories;

import com.norsarix.app.data.repository.InventoryCatalog;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InventoryPickerViewModel_Factory implements Factory<InventoryPickerViewModel> {
  private final Provider<InventoryCatalog> catalogProvider;

  public InventoryPickerViewModel_Factory(Provider<InventoryCatalog> catalogProvider) {
    this.catalogProvider = catalogProvider;
  }

  @Override
  public InventoryPickerViewModel get() {
    // The catalog provider is asked again on every call, and a new view model is constructed each
    // time.
    return newInstance(catalogProvider.get());
  }

  public static InventoryPickerViewModel_Factory create(
      Provider<InventoryCatalog> catalogProvider) {
    return new InventoryPickerViewModel_Factory(catalogProvider);
  }

  public static InventoryPickerViewModel newInstance(InventoryCatalog catalog) {
    return new InventoryPickerViewModel(catalog);
  }
}
