/*
 * Makes LocalInventories objects from an Android Context and a DataChangeNotifier. Both providers
 * are read on each get and passed straight to the constructor through newInstance. create only
 * wraps the two providers.
 */
package com.norsarix.app.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocalInventories_Factory implements Factory<LocalInventories> {
  private final Provider<Context> contextProvider;

  private final Provider<DataChangeNotifier> changesProvider;

  public LocalInventories_Factory(Provider<Context> contextProvider,
      Provider<DataChangeNotifier> changesProvider) {
    this.contextProvider = contextProvider;
    this.changesProvider = changesProvider;
  }

  @Override
  public LocalInventories get() {
    // The Context comes from whatever the component binds for it. Nothing here checks whether that
    // Context is an application or an activity context.
    return newInstance(contextProvider.get(), changesProvider.get());
  }

  public static LocalInventories_Factory create(Provider<Context> contextProvider,
      Provider<DataChangeNotifier> changesProvider) {
    return new LocalInventories_Factory(contextProvider, changesProvider);
  }

  public static LocalInventories newInstance(Context context, DataChangeNotifier changes) {
    return new LocalInventories(context, changes);
  }
}
