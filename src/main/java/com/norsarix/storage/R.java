package com.norsarix.storage;

public final class R {
  private R() {
  }
}
