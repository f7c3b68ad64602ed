package cl.prisaza.controltickets.cartolacapturetest;

public final class BuildConfig {
  public static final String APPLICATION_ID = "cl.prisaza.controltickets";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean ENABLE_APP_UPDATES = true;
  public static final String FLAVOR = "production";
  public static final String LOGIN_URL = "https://tickets-server.example/tickets/login.php?canal=mobile";
  public static final String SERVER_HOST = "tickets-server.example";
  public static final int SERVER_PORT = 443;
  public static final String SERVER_SCHEME = "https";
  public static final int VERSION_CODE = 42;
  public static final String VERSION_NAME = "1.8.31";
}
