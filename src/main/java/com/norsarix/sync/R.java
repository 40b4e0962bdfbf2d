package com.norsarix.sync;

public final class R {
  private R() {
  }
}
