/*
 * Puts together an InventorRepository from four dependencies: the change notifier, the inventory
 * catalog, the InventoryAi service and the photo cropper. Each get asks all four providers for a
 * value and passes them, unchanged and in that order, to newInstance, which calls the constructor.
 * The factory holds only providers, so one factory can serve any number of injections with no
 * state carried between calls.
 */
package com.norsarix.app.data.repository;

import com.norsarix.app.ai.InventoryAi;
import com.norsarix.app.portrait.PhotoCropper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InventorRepository_Factory implements Factory<InventorRepository> {
  private final Provider<DataChangeNotifier> dataChangeNotifierProvider;

  private final Provider<InventoryCatalog> catalogProvider;

  private final Provider<InventoryAi> aiProvider;

  private final Provider<PhotoCropper> photoCropperProvider;

  public InventorRepository_Factory(Provider<DataChangeNotifier> dataChangeNotifierProvider,
      Provider<InventoryCatalog> catalogProvider, Provider<InventoryAi> aiProvider,
      Provider<PhotoCropper> photoCropperProvider) {
    this.dataChangeNotifierProvider = dataChangeNotifierProvider;
    this.catalogProvider = catalogProvider;
    this.aiProvider = aiProvider;
    this.photoCropperProvider = photoCropperProvider;
  }

  @Override
  public InventorRepository get() {
    // Providers are asked in argument order. If the catalog provider throws, the AI and cropper
    // providers are never called and no repository is made.
    return newInstance(dataChangeNotifierProvider.get(), catalogProvider.get(), aiProvider.get(), photoCropperProvider.get());
  }

  public static InventorRepository_Factory create(
      Provider<DataChangeNotifier> dataChangeNotifierProvider,
      Provider<InventoryCatalog> catalogProvider, Provider<InventoryAi> aiProvider,
      Provider<PhotoCropper> photoCropperProvider) {
    return new InventorRepository_Factory(dataChangeNotifierProvider, catalogProvider, aiProvider, photoCropperProvider);
  }

  public static InventorRepository newInstance(DataChangeNotifier dataChangeNotifier,
      InventoryCatalog catalog, InventoryAi ai, PhotoCropper photoCropper) {
    return new InventorRepository(dataChangeNotifier, catalog, ai, photoCropper);
  }
}
