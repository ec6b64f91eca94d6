package processing.test.k_spapp;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
