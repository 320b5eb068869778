package app.prilebex.android;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int prilebex_icon = 2130968576;
    public static int prilebex_launcher_foreground = 2130968577;
    public static int dm_avatar_bg = 2130968597;
    public static int dm_notification_bg = 2130968598;
    public static int ic_dm_open = 2130968601;
    public static int ic_notification = 2130968602;
  }
  public static final class id {
    private id() {}
    public static int dm_avatar = 2131034158;
    public static int dm_body = 2131034159;
    public static int dm_card = 2131034160;
    public static int dm_open = 2131034161;
    public static int dm_portrait = 2131034162;
    public static int dm_sender = 2131034163;
  }
  public static final class layout {
    private layout() {}
    public static int notification_dm = 2131165187;
    public static int notification_dm_expanded = 2131165188;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
  }
  public static final class raw {
    private raw() {}
    public static int prilebex_message = 2131296256;
    public static int prilebex_ring = 2131296257;
  }
  public static final class string {
    private string() {}
    public static int gcm_defaultSenderId = 2131361811;
    public static int google_api_key = 2131361812;
    public static int google_app_id = 2131361813;
    public static int google_crash_reporting_api_key = 2131361814;
    public static int google_storage_bucket = 2131361815;
    public static int project_id = 2131361816;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131427328;
  }
  public static final class xml {
    private xml() {}
    public static int update_paths = 2131558400;
  }
}
