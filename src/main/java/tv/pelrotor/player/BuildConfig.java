package tv.pelrotor.player;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tv.pelrotor.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "directo";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "2.0.7";

  // ---- Configuración por canal ----
  /** La app descarga las actualizaciones sola (canal directo). */
  public static final boolean AUTOACTUALIZAR = true;
  /** La app web que se muestra en la pantalla. */
  public static final String URL_TV = "https://pantallas.example/tv/";
  /** Archivo con la última versión publicada de la app. */
  public static final String URL_VERSION = "https://pantallas.example/app/version.json";
}
