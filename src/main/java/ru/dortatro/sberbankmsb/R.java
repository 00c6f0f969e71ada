package ru.dortatro.sberbankmsb;

public final class R {
  private R() {}

  public static final class array {
    public static final int colors_array = 2130903040;

    private array() {}
  }

  public static final class color {
    public static final int black = 2131099681;
    public static final int ic_launcher_background = 2131099743;
    public static final int purple_200 = 2131100227;
    public static final int purple_500 = 2131100228;
    public static final int purple_700 = 2131100229;
    public static final int teal_200 = 2131100243;
    public static final int teal_700 = 2131100244;
    public static final int white = 2131100250;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_action_name = 2131230821;
    public static final int ic_launcher_background = 2131230824;
    public static final int ic_launcher_foreground = 2131230825;
    public static final int ic_stat_name = 2131230833;

    private drawable() {}
  }

  public static final class id {
    public static final int ChooseUsbDlg1 = 2131296260;
    public static final int LogsArea = 2131296262;
    public static final int switch1 = 2131296674;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 2131492892;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131623936;
    public static final int ic_launcher_foreground = 2131623937;
    public static final int ic_launcher_round = 2131623938;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 2131755036;

    private string() {}
  }

  public static final class style {
    public static final int Theme_SberbankMSB = 2131821149;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 2131951616;
    public static final int data_extraction_rules = 2131951617;
    public static final int device_filter = 2131951618;

    private xml() {}
  }
}
