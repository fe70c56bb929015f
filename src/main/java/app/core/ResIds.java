package app.core;

public final class ResIds {
  // string resource id
  public static final int stringResId;

  static {
    // Assigned in a static block, so it is not a compile-time constant and is not inlined into
    // callers.
    stringResId = 2131820707;
  }
}
