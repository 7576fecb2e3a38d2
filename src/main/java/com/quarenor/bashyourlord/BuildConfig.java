package com.quarenor.bashyourlord;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
