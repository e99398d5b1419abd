package cn.garnelor.kkcamera;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131034137;

    public static int bg = 2131034146;

    public static int danger = 2131034172;

    public static int dim = 2131034211;

    public static int ok = 2131034875;

    public static int panel = 2131034876;

    public static int txt = 2131034899;

    private color() {}
  }

  public static final class drawable {
    public static int btn_accent_bg = 2131165305;

    public static int btn_circle = 2131165310;

    public static int chip_bg = 2131165315;

    public static int ic_flash = 2131165351;

    public static int reasoning_bg = 2131165433;

    public static int shutter_bg = 2131165434;

    private drawable() {}
  }

  public static final class id {
    public static int aiStatusDot = 2131230793;

    public static int aiStatusText = 2131230794;

    public static int cameraPreview = 2131230825;

    public static int checkUpdateBtn = 2131230836;

    public static int cloudSwitch = 2131230846;

    public static int flashBtn = 2131230925;

    public static int flipBtn = 2131230927;

    public static int modeNight = 2131231005;

    public static int modePhoto = 2131231006;

    public static int modePortrait = 2131231007;

    public static int poseOverlay = 2131231090;

    public static int reasoningCard = 2131231098;

    public static int sceneLabel = 2131231112;

    public static int settingsBtn = 2131231132;

    public static int shutterBtn = 2131231139;

    public static int versionText = 2131231223;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int activity_settings = 2131427357;

    private layout() {}
  }

  public static final class string {
    public static int ai_status_cloud = 2131623963;

    public static int ai_status_local = 2131623964;

    public static int app_name = 2131623966;

    public static int camera_init_failed = 2131623981;

    public static int camera_permission_denied = 2131623982;

    public static int cloud_endpoint_title = 2131623987;

    public static int cloud_switch_summary = 2131623988;

    public static int cloud_switch_title = 2131623989;

    public static int mode_night = 2131624054;

    public static int mode_photo = 2131624055;

    public static int mode_portrait = 2131624056;

    public static int privacy_agree = 2131624124;

    public static int privacy_exit = 2131624125;

    public static int privacy_message = 2131624126;

    public static int privacy_title = 2131624127;

    public static int reasoning_default = 2131624128;

    public static int save_failed_toast = 2131624129;

    public static int saved_toast = 2131624130;

    public static int scene_label_default = 2131624131;

    public static int settings_title = 2131624136;

    public static int update_available = 2131624140;

    public static int update_check = 2131624141;

    public static int update_checking = 2131624142;

    public static int update_failed_retry = 2131624143;

    public static int update_section_title = 2131624144;

    public static int update_uptodate = 2131624145;

    public static int version_label = 2131624146;

    private string() {}
  }

  public static final class style {
    public static int Theme_KKCamera = 2131690023;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131820544;

    private xml() {}
  }
}
