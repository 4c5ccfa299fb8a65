package com.lanrilor.app;

/** Resource IDs for Gradle generated resources. */
public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034215;
    public static int status_bar_color = 2131034706;
    public static int window_background = 2131034718;

    private color() {}
  }

  public static final class drawable {
    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_backicon = 2131165330;
    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_backiconmask = 2131165331;
    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_clearicon = 2131165332;
    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_closeicon = 2131165333;
    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_searchicon = 2131165334;
    public static int rn_edit_text_material = 2131165352;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131296309;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623965;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131689482;

    private style() {}
  }
}
