package br.com.lanletia.fliper;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int lab_banner = 0x7f010002;

    public static int lab_icon = 0x7f010003;
  }

  public static final class style {
    private style() {}

    public static int Theme_Fliper = 0x7f040000;
  }

  public static final class xml {
    private xml() {}

    public static int extraction_rules = 0x7f050000;
  }
}
