package com.norsarix.identity;

public final class R {
  private R() {
  }
}
