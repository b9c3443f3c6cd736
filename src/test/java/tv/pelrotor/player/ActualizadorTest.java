/*
 * Tests the update check against a real HTTPS server on the loopback interface, which each test
 * sets up with a freshly generated self-signed key. Each test fills the sitio map with paths and
 * bodies and publishes a version manifest. It then starts Actualizador.revisar, either directly or
 * by opening MainActivity. Before asserting on the downloaded files, the notice text and the
 * options menu, it joins the background thread named pelrotor-actualizador.
 * Actualizador.versionLista is static, so every test clears it first, and the key store and built
 * APKs live in a temporary folder.
 */
package tv.pelrotor.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.pelrotor.player.MainActivityTest.abrir;
import static tv.pelrotor.player.MainActivityTest.elegir;
import static tv.pelrotor.player.MainActivityTest.opciones;
import static tv.pelrotor.player.MainActivityTest.raiz;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** El sitio de actualizaciones corre en esta máquina: el archivo hosts de las pruebas apunta pantallas.example a 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ActualizadorTest {
    /**
     * Holds the generated key store and the built APKs, and JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps request paths to response bodies; the handler reads it on every request, so tests fill
     * it before starting a check.
     */
    private final Map<String, byte[]> sitio = new HashMap<>();
    private HttpsServer servidor;
    private final HttpHandler servir = x -> {
        byte[] cuerpo = sitio.get(x.getRequestURI().getPath());
        // A missing path gets a 404, and a length of -1 tells the server there is no body, so
        // nothing is written before closing.
        x.sendResponseHeaders(cuerpo == null ? 404 : 200, cuerpo == null ? -1 : cuerpo.length);
        if (cuerpo != null) x.getResponseBody().write(cuerpo);
        x.close();
    };

    @Before
    public void levantarSitio() throws Exception {
        // Installs a do-nothing default handler before anything opens the activity, the same step
        // as MainActivityTest.antes.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        // versionLista is static and survives between tests, so a version left ready by one test
        // would otherwise show in the next test's notice and menu.
        Actualizador.versionLista = null;
        File llaves = new File(tmp.getRoot(), "llaves.p12");
        // The key's subject and SAN both name the host the app fetches from, so the hostname check
        // passes on the client; a validity of 2 days covers a test run.
        correr("keytool", "-genkeypair", "-alias", "sitio", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=pantallas.example", "-ext", "SAN=dns:pantallas.example",
                "-storetype", "PKCS12", "-keystore", llaves.getPath(), "-storepass", "secreto");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(llaves)) { ks.load(in, "secreto".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secreto".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same key store also serves as the trust store, so the client trusts exactly this
        // self-signed certificate.
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Replaces the default socket factory for every HttpsURLConnection in this JVM, which is
        // how the app's own connections accept the test certificate; bajarSitio does not undo it.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Listens on port 443 so that an https URL without a port reaches this server.
        servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/", servir);
        servidor.start();
    }

    @After
    public void bajarSitio() { servidor.stop(0); }

    /**
     * Shares the test's standard output and error with the tool, blocks until it ends, and fails
     * the test on any nonzero exit code.
     */
    private void correr(String... orden) throws Exception {
        Process p = new ProcessBuilder(orden).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    /** Un APK armado con aapt, del paquete dado, con versionCode 8. */
    private byte[] apk(String paquete) throws Exception {
        // Packages the app's own manifest and resources, so the result is a genuine APK;
        // --rename-manifest-package lets a test build one for a different package.
        File f = new File(tmp.getRoot(), paquete + ".apk");
        correr("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "--version-code", "8",
                "--rename-manifest-package", paquete, "-F", f.getPath());
        return Files.readAllBytes(f.toPath());
    }

    /**
     * Writes the manifest the check reads; for example, publicar(8, "/app/pelrotor-8.apk") gives
     * versionCode 8, versionName 2.0.8, and that apk path, which may also be a full URL.
     */
    private void publicar(int codigo, String apk) {
        sitio.put("/app/version.json", ("{\"versionCode\":" + codigo + ",\"versionName\":\"2.0." + codigo
                + "\",\"apk\":\"" + apk + "\"}").getBytes());
    }

    /**
     * Joins every live thread with that name. If the check already ended or never started, no
     * thread matches and the method returns at once, so callers must start the check first.
     */
    private static void esperarActualizador() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("pelrotor-actualizador")) t.join();
    }

    /** Revisa y da la versión avisada, o null. */
    private String revisar() throws InterruptedException {
        // A one-element array because the lambda can only capture effectively final locals; it
        // stays null when the callback never runs.
        String[] avisada = {null};
        Actualizador.revisar(app, v -> avisada[0] = v);
        esperarActualizador();
        return avisada[0];
    }

    /**
     * Lists the folder that holds the downloaded APK, so a length of 0 means no APK, temporary
     * file or marker was left there.
     */
    private File[] descargas() { return Actualizador.archivo(app).getParentFile().listFiles(); }

    @Test
    public void unaVersionNuevaSeDescargaYSeAvisa() throws Exception {
        // apk() builds with versionCode 8, one above the running build's code of 7, which the next
        // test treats as the same version.
        byte[] nuevo = apk("tv.pelrotor.player");
        sitio.put("/app/pelrotor-8.apk", nuevo);
        publicar(8, "/app/pelrotor-8.apk");
        MainActivity a = abrir(true);
        esperarActualizador();
        // Runs the main looper after the join so that work handed over from the background thread
        // updates the notice and the menu.
        ShadowLooper.idleMainLooper();

        File apk = Actualizador.archivo(app);
        assertArrayEquals(nuevo, Files.readAllBytes(apk.toPath()));
        // A successful download leaves a marker named after the APK plus .v8, and leaves no .tmp
        // file behind.
        assertTrue(new File(apk.getPath() + ".v8").exists());
        assertFalse(new File(apk.getPath() + ".tmp").exists());
        // Child 1 of the root layout is the notice, which sits above the WebView at child 0.
        TextView aviso = (TextView) raiz(a).getChildAt(1);
        assertEquals("Nueva versión 2.0.8 lista · Menú ×3 → Actualizar", aviso.getText().toString());
        assertEquals("Actualizar a la versión 2.0.8", shadowOf(opciones(a)).getItems()[0].toString());
    }

    @Test
    public void unaVersionIgualBorraLaDescargaAnterior() throws Exception {
        File apk = Actualizador.archivo(app);
        Files.write(apk.toPath(), new byte[] {1});
        // Code 7 equals the running build, so revisar reports nothing and deletes the stale APK
        // written just above.
        publicar(7, "/app/pelrotor.apk");
        assertNull(revisar());
        assertFalse(apk.exists());
    }

    @Test
    public void seRechazaUnApkAjenoUnArchivoQueNoEsApkYUnaDireccionHttp() throws Exception {
        // Three candidates are each published as version 8, and each must be refused with nothing
        // left in the download folder: one over plain HTTP, a text file, and a real APK for
        // another package.
        sitio.put("/app/otro.apk", apk("tv.otra.app"));
        sitio.put("/app/texto.apk", "no soy un apk".getBytes());
        sitio.put("/app/pelrotor.apk", apk("tv.pelrotor.player"));
        // Port 0 picks a free port; the URL keeps the same host and path, so only the scheme
        // differs from an accepted download.
        HttpServer plano = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plano.createContext("/", servir);
        plano.start();
        String http = "http://pantallas.example:" + plano.getAddress().getPort() + "/app/pelrotor.apk";
        for (String direccion : new String[] {http, "/app/texto.apk", "/app/otro.apk"}) {
            publicar(8, direccion);
            assertNull(direccion, revisar());
            assertEquals(direccion, 0, descargas().length);
        }
        plano.stop(0);
    }

    @Test
    public void actualizarPidePermisoYLuegoDaElApkAlInstalador() throws Exception {
        // Only the first four bytes of a ZIP header; the test just checks that these exact bytes
        // reach the installer.
        byte[] bytes = {'P', 'K', 3, 4};
        Files.write(Actualizador.archivo(app).toPath(), bytes);
        // Setting versionLista directly skips the download, so the menu offers the update as soon
        // as the activity opens.
        Actualizador.versionLista = "2.0.8";
        MainActivity a = abrir(true);

        // Without permission to install packages, the option must open the unknown-sources setting
        // for this package instead of installing.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        elegir(opciones(a), "Actualizar a la versión 2.0.8");
        Intent permiso = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permiso.getAction());
        assertEquals(Uri.parse("package:tv.pelrotor.player"), permiso.getData());

        // With permission, the same choice starts ACTION_VIEW with the APK type on a content URI
        // under actualizaciones/pelrotor.apk, and grants read access to it.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        elegir(opciones(a), "Actualizar a la versión 2.0.8");
        Intent instalar = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        assertEquals("content://tv.pelrotor.player.archivos/actualizaciones/pelrotor.apk",
                instalar.getData().toString());
        assertTrue((instalar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI back through the content resolver shows that the provider maps it to the
        // file written above.
        try (InputStream in = app.getContentResolver().openInputStream(instalar.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
