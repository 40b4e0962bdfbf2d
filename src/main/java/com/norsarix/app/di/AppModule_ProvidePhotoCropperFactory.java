/*
 * Provides the PhotoCropper binding by calling the shared AppModule instance's
 * providePhotoCropper. The result is checked for null on every call. The factory has no fields, so
 * create returns a single lazily built instance.
 */
package com.norsarix.app.di;

import com.norsarix.app.portrait.PhotoCropper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidePhotoCropperFactory implements Factory<PhotoCropper> {
  @Override
  public PhotoCropper get() {
    return providePhotoCropper();
  }

  public static AppModule_ProvidePhotoCropperFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PhotoCropper providePhotoCropper() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePhotoCropper());
  }

  /**
   * The holder class delays building that shared factory until create is first called.
   */
  private static final class InstanceHolder {
    private static final AppModule_ProvidePhotoCropperFactory INSTANCE = new AppModule_ProvidePhotoCropperFactory();
  }
}
