/*
 * Provides the PreferencesManager binding through the AppModule instance. It passes an eager
 * Context and a LocalInventories wrapped in DoubleCheck.lazy, so the storage is built only when
 * the manager first calls get on the Lazy. Later calls on that same Lazy return the first object.
 * The module's result must not be null, or checkNotNullFromProvides throws.
 */
package com.norsarix.app.di;

import android.content.Context;

import com.norsarix.app.data.repository.LocalInventories;
import com.norsarix.app.util.PreferencesManager;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvidePreferencesManagerFactory implements Factory<PreferencesManager> {
  private final Provider<Context> contextProvider;

  private final Provider<LocalInventories> localProvider;

  public AppModule_ProvidePreferencesManagerFactory(Provider<Context> contextProvider,
      Provider<LocalInventories> localProvider) {
    this.contextProvider = contextProvider;
    this.localProvider = localProvider;
  }

  @Override
  public PreferencesManager get() {
    // A new Lazy wrapper is made on every get, so two managers built here do not share a memoized
    // LocalInventories unless the provider itself is scoped.
    return providePreferencesManager(contextProvider.get(), DoubleCheck.lazy(localProvider));
  }

  public static AppModule_ProvidePreferencesManagerFactory create(
      Provider<Context> contextProvider, Provider<LocalInventories> localProvider) {
    return new AppModule_ProvidePreferencesManagerFactory(contextProvider, localProvider);
  }

  public static PreferencesManager providePreferencesManager(Context context,
      Lazy<LocalInventories> local) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePreferencesManager(context, local));
  }
}
