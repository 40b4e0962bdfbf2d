/*
 * Creates DataChangeNotifier objects through the no-argument constructor. The factory has no
 * fields, so create returns one shared factory that is built lazily inside InstanceHolder.
 */
package com.norsarix.app.data.repository;

import dagger.internal.Factory;

public final class DataChangeNotifier_Factory implements Factory<DataChangeNotifier> {
  @Override
  public DataChangeNotifier get() {
    return newInstance();
  }

  public static DataChangeNotifier_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DataChangeNotifier newInstance() {
    return new DataChangeNotifier();
  }

  private static final class InstanceHolder {
    private static final DataChangeNotifier_Factory INSTANCE = new DataChangeNotifier_Factory();
  }
}
