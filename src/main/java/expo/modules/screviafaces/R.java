package expo.modules.screviafaces;

public final class R {
  private R() {}
}
