package tv.pelrotor.player;

/**
 * Referencias a los recursos de la app.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        /** Banner de la app. */
        public static int banner = 0x7f040000;
    }
    public static final class mipmap {
        private mipmap() {}
        /** Ícono del launcher. */
        public static int ic_launcher = 0x7f080000;
    }
    public static final class style {
        private style() {}
        /** Tema de la actividad. */
        public static int Pantalla = 0x7f0a0000;
    }
    public static final class xml {
        private xml() {}
        /** Rutas compartidas para instalar el APK recién descargado. */
        public static int archivos = 0x7f0c0000;
    }
}
