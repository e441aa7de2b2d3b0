package ca.brirenix.printqueue;

public final class R {
  private R() {}
}
