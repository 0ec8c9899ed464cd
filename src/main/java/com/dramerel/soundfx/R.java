package com.dramerel.soundfx;

public final class R {
  private R() {}

  public static final class raw {
    public static int bgm_adventure = 0x7f090000;
    public static int sfx_capture = 0x7f090001;
    public static int sfx_correct = 0x7f090002;
    public static int sfx_star = 0x7f090003;
    public static int sfx_win = 0x7f090004;
    public static int sfx_wrong = 0x7f090005;

    private raw() {}
  }
}
