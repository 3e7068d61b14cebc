package con.fddh.aiall;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "con.fddh.aiall";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "31424134463331";
  public static final int VERSION_CODE = 108;
  public static final String VERSION_NAME = "1.0.8";
}
