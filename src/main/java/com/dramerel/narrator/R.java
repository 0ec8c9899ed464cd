package com.dramerel.narrator;

public final class R {
  private R() {}
}
