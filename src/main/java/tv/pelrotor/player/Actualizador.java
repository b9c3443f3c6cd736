package tv.pelrotor.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Actualizador silencioso: detecta versiones nuevas, descarga el APK en segundo plano a un solo
 * archivo, y arma el instalador. Android exige UN paso humano obligatorio: aceptar la instalación.
 */
class Actualizador {
    private static final String URL_VERSION = BuildConfig.URL_VERSION;

    // Archivo único y fijo: cada versión nueva lo reemplaza. Vive en caché (binario real del APK).
    static File archivo(Context c) {
        File dir = new File(c.getCacheDir(), "actualizaciones");
        dir.mkdirs();
        return new File(dir, "pelrotor.apk");
    }

    /** Versión lista para instalar, o null. */
    static volatile String versionLista = null;

    interface Aviso { void lista(String version); }

    /**
     * Runs on its own thread, so the callback also arrives off the main thread and callers must
     * post to the UI. Any error ends the check silently, with no callback.
     */
    static void revisar(final Context c, final Aviso aviso) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The timestamp query plus no caching keeps a proxy or cache from returning a
                    // stale version.json.
                    JSONObject j = new JSONObject(texto(URL_VERSION + "?t=" + System.currentTimeMillis()));
                    int codigo = j.optInt("versionCode", 0);
                    String version = j.optString("versionName", "");
                    // A missing versionCode reads as 0, which counts as up to date and removes any
                    // earlier download.
                    if (codigo <= BuildConfig.VERSION_CODE) {
                        // Ya está actualizado: limpiá descargas viejas.
                        archivo(c).delete(); versionLista = null; return;
                    }
                    File apk = archivo(c);
                    // The marker records which versionCode the APK holds: code 8 gives
                    // pelrotor.apk.v8. If the APK exists but this marker does not, it is downloaded
                    // again.
                    File marca = new File(apk.getPath() + ".v" + codigo);
                    if (!apk.exists() || !marca.exists()) {
                        // The download goes to .tmp so a cut-off transfer never replaces a
                        // complete APK.
                        File tmp = new File(apk.getPath() + ".tmp");
                        URL origen = new URL(new URL(URL_VERSION), j.optString("apk", "/app/pelrotor.apk"));
                        if (!"https".equalsIgnoreCase(origen.getProtocol())) return;
                        bajar(origen.toString(), tmp);
                        // getPackageArchiveInfo gives null for a file it cannot parse, which also
                        // rejects it.
                        if (!esDeEstaApp(c, tmp)) { tmp.delete(); return; }
                        if (!tmp.renameTo(apk)) return;   // un solo archivo, siempre reemplaza
                        // Borrá marcas viejas y guardá la nueva.
                        File[] viejos = apk.getParentFile().listFiles();
                        if (viejos != null) for (File v : viejos)
                            if (v.getName().startsWith("pelrotor.apk.v")) v.delete();
                        // The marker is written only after the rename. A stop in between leaves no
                        // marker, so the next check downloads again.
                        marca.createNewFile();
                    }
                    versionLista = version;
                    if (aviso != null) aviso.lista(version);
                } catch (Exception ignorar) { /* sin red o respuesta inválida */ }
            }
        }, "pelrotor-actualizador").start();
    }

    /** El APK descargado tiene que ser de este mismo paquete. */
    private static boolean esDeEstaApp(Context c, File apk) {
        PackageInfo info = c.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        return info != null && c.getPackageName().equals(info.packageName);
    }

    /** Armar la instalación: pide el permiso si falta, y si ya está, instala directo. */
    @SuppressLint("NewApi")
    static void instalar(Context c) {
        // If the permission screen opens, the method returns without installing, so it has to be
        // called again once the permission is granted.
        File a = archivo(c);
        if (!a.exists()) return;

        // Android 8+: instalar desde esta app requiere un permiso. Si falta, abrí su pantalla.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !c.getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent perm = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + c.getPackageName()));
                perm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(perm);
                return;
            } catch (Exception ignorar) { /* caemos al instalador clásico */ }
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(c, c.getPackageName() + ".archivos", a)
                : Uri.fromFile(a);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant is what lets the system installer open the content URI.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        c.startActivity(i);
    }

    static String texto(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
        conn.setUseCaches(false);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        try (InputStream in = conn.getInputStream()) {
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        }
        return bo.toString("UTF-8");
    }

    /**
     * getInputStream throws on an HTTP error status, so no file is written then. The read timeout
     * applies to each read, not to the whole download.
     */
    static void bajar(String url, File destino) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000); conn.setReadTimeout(60000);
        conn.setInstanceFollowRedirects(true);
        byte[] buf = new byte[65536]; int n;
        try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(destino)) {
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }
}
