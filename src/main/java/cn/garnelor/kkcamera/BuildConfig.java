package cn.garnelor.kkcamera;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "cn.garnelor.kkcamera";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 4;

  public static final String VERSION_NAME = "0.1.3";

  public static final String BUILD_TIME = "";
}
