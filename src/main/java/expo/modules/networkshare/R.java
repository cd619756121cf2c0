package expo.modules.networkshare;

public final class R {
  private R() {}
}
