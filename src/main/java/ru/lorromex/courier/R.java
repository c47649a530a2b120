package ru.lorromex.courier;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int brand_launcher_background = 2131230842;

    public static int brand_launcher_foreground = 2131230843;

    public static int brand_launcher_monochrome = 2131230844;

    public static int e60_approved = 2131231086;

    public static int ic_order_notification = 2131231106;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int lorromex_launcher = 2131623936;
  }

  public static final class raw {
    private raw() {}

    public static int poedet_notification = 2131755009;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 2131820705;

    public static int google_api_key = 2131820706;

    public static int google_app_id = 2131820707;

    public static int google_crash_reporting_api_key = 2131820708;

    public static int google_storage_bucket = 2131820709;

    public static int project_id = 2131820878;
  }
}
