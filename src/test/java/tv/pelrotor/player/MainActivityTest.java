/*
 * Drives MainActivity under Robolectric: tests open it the way the launcher does, then reach the
 * WebView, its client and the PelroTorApp bridge through shadows and the view tree. The static
 * helpers are shared with ActualizadorTest and rely on a fixed layout, with the WebView at child 0
 * of the root and the notice at child 1. The tests cover the one-time migration from the old page,
 * reloads after network loss, stalls and renderer crashes, the boot and overlay-permission flow,
 * the restart after a crash, and the options dialog opened from the remote. esperar moves the main
 * looper's clock forward so that delayed tasks fire.
 */
package tv.pelrotor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * While the migrado preference is false, the activity loads this page first, and its
     * evaluateJavascript answer carries the saved channel and screen.
     */
    static final String VIEJA = "https://canales-anteriores.example/app/version.txt";
    /**
     * The activity loads this page once migration is done; it is also the base for reload, unlink
     * and channel URLs.
     */
    static final String WEB = "https://pantallas.example/tv/";

    @Before
    public void antes() {
        // Sin un manejador previo, el de la app llamaría a System.exit.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        Actualizador.versionLista = null;
    }

    /**
     * The same preferences file the activity reads, so tests can preset or check the migrado flag.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pelrotor", Context.MODE_PRIVATE);
    }

    /** Abre MainActivity como el launcher, con la migración ya hecha o no. */
    static MainActivity abrir(boolean migrado) {
        // commit writes synchronously, so the flag is already set when setup() runs onCreate.
        prefs().edit().putBoolean("migrado", migrado).commit();
        // setup() runs the activity through create, start, resume and visible, so the WebView has
        // already been told what to load.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ViewGroup raiz(MainActivity a) {
        // The first child of the content frame is the activity's own root layout.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(MainActivity a) { return (WebView) raiz(a).getChildAt(0); }

    static ShadowWebView sombra(MainActivity a) { return shadowOf(web(a)); }

    static MainActivity.Puente puente(MainActivity a) {
        // The cast fails if anything other than a Puente is registered under that name.
        return (MainActivity.Puente) sombra(a).getJavascriptInterface("PelroTorApp");
    }

    /**
     * Moves the main looper's clock forward, running each delayed task that falls due within the
     * given seconds.
     */
    static void esperar(int segundos) { ShadowLooper.idleMainLooper(segundos, TimeUnit.SECONDS); }

    static AlertDialog ultimoDialogo() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static void cerrarDialogo() {
        ultimoDialogo().dismiss();
        ShadowLooper.idleMainLooper();
    }

    static void tecla(MainActivity a, int codigo) {
        // This constructor gives repeat count 0, so each call counts as a fresh press, not a held
        // key.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
    }

    /** Menú × 3: las opciones. */
    static AlertDialog opciones(MainActivity a) {
        // Three Menu presses in a row open the options, and then the newest dialog is that one.
        for (int i = 0; i < 3; i++) tecla(a, KeyEvent.KEYCODE_MENU);
        return ultimoDialogo();
    }

    static void elegir(AlertDialog d, String opcion) {
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(opcion)) shadowOf(d).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    /** La página terminó de cargar, como lo avisa el WebView. */
    static void cargada(MainActivity a, String url) {
        // Calls the client's onPageFinished directly, because the shadow WebView never finishes a
        // load by itself.
        sombra(a).getWebViewClient().onPageFinished(web(a), url);
    }

    /** La web vieja responde sus valores guardados (como los da evaluateJavascript). */
    static void migrarDesde(MainActivity a, String valores) {
        cargada(a, VIEJA);
        // Answers the last evaluateJavascript, which the activity issues when VIEJA finishes.
        // valores arrives JSON-encoded, quotes included, as in "canal-1|Pant_1234".
        sombra(a).getLastEvaluatedJavascriptCallback().onReceiveValue(valores);
    }

    @Test
    public void arrancaPantallaCompletaYCargaLaWeb() {
        // With migrado false the first load is VIEJA; the last assertion opens again with it true
        // and expects WEB.
        MainActivity a = abrir(false);
        assertEquals("tv.pelrotor.player", a.getPackageName());
        assertEquals(R.style.Pantalla, a.getApplicationInfo().theme);
        assertNull(a.getActionBar());
        int flags = a.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0xFF000000, ((ColorDrawable) raiz(a).getBackground()).getColor());
        WebView w = web(a);
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertTrue(w.getSettings().getDomStorageEnabled());
        // The user agent gains a space, PelroTorApp/ and the version name, so the page can tell it
        // runs inside the app.
        assertTrue(w.getSettings().getUserAgentString().endsWith(" PelroTorApp/2.0.7"));
        assertTrue(sombra(a).getJavascriptInterface("PelroTorApp") instanceof MainActivity.Puente);
        assertEquals(VIEJA, sombra(a).getLastLoadedUrl());

        assertEquals(WEB, sombra(abrir(true)).getLastLoadedUrl());
    }

    @Test
    public void migraCanalYPantallaUnaSolaVez() {
        MainActivity a = abrir(false);
        // The answer is split on | into channel and screen id, migrado is set, and WEB loads at
        // once.
        migrarDesde(a, "\"canal-1|Pant_1234\"");
        assertTrue(prefs().getBoolean("migrado", false));
        assertEquals(WEB, sombra(a).getLastLoadedUrl());
        // On the first WEB load the script stores both values only when no channel is saved yet,
        // then moves to /tv/ plus the channel.
        cargada(a, WEB);
        String js = sombra(a).getLastEvaluatedJavascript();
        assertTrue(js.contains("if(!localStorage.getItem('pelrotor-pantalla'))"));
        assertTrue(js.contains("setItem('pelrotor-pantalla','canal-1')"));
        assertTrue(js.contains("setItem('pelrotor-pantalla-id','Pant_1234')"));
        assertTrue(js.contains("location.replace('/tv/canal-1')"));
        // A marker script before the next page load shows that no second migration script was
        // injected.
        web(a).evaluateJavascript("otro", null);
        cargada(a, WEB + "canal-1");
        assertEquals("otro", sombra(a).getLastEvaluatedJavascript());
    }

    @Test
    public void valoresInvalidosNoSeEscribenPeroQuedaMigrado() {
        MainActivity a = abrir(false);
        // Values with an uppercase letter and a quote are refused and nothing is injected, yet
        // migrado is still set, so the old page is never asked again.
        migrarDesde(a, "\"Canal|a'b\"");
        assertTrue(prefs().getBoolean("migrado", false));
        web(a).evaluateJavascript("otro", null);
        cargada(a, WEB);
        assertEquals("otro", sombra(a).getLastEvaluatedJavascript());
    }

    @Test
    public void sinRespuestaDeLaWebViejaCargaLaNuevaYReintentaLuego() {
        MainActivity a = abrir(false);
        // After 15 seconds without an answer WEB loads, but migrado is stored as false, so the
        // next start tries VIEJA again.
        esperar(15);
        assertEquals(WEB, sombra(a).getLastLoadedUrl());
        assertFalse(prefs().getBoolean("migrado", true));
    }

    @Test
    public void alPrenderElEquipoSeAbreSola() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric delivers the broadcast to the receivers declared in the manifest, which
        // reaches Arranque.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // Exactly these flags: start in a new task, and bring an existing instance to the front
        // instead of stacking a second one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, i.getFlags());
    }

    /** Un pedido del WebView, del marco principal o no. */
    static WebResourceRequest pedido(boolean principal) {
        // Every method of this proxy returns principal, so isForMainFrame answers it; only methods
        // that return a boolean may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> principal);
    }

    @Test
    public void sinInternetEsperaYRecargaCuandoVuelveLaRed() {
        MainActivity a = abrir(true);
        WebViewClient cliente = sombra(a).getWebViewClient();
        // An error on a subresource is ignored, and no offline page is shown.
        cliente.onReceivedError(web(a), pedido(false), null);
        assertNull(sombra(a).getLastLoadDataWithBaseURL());

        ShadowConnectivityManager red = shadowOf(a.getSystemService(ConnectivityManager.class));
        NetworkInfo conectada = a.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network, a main-frame error shows the offline page.
        red.setActiveNetworkInfo(null);
        cliente.onReceivedError(web(a), pedido(true), null);
        String pagina = sombra(a).getLastLoadDataWithBaseURL().data;
        assertTrue(pagina.contains("Pelro<span") && pagina.contains("Esperando internet…"));
        // about:blank shows whether a reload happened: 10 seconds offline bring none, and within
        // 10 seconds of the network returning, WEB loads again.
        web(a).loadUrl("about:blank");
        esperar(10);
        assertEquals("about:blank", sombra(a).getLastLoadedUrl());
        red.setActiveNetworkInfo(conectada);
        esperar(10);
        assertEquals(WEB, sombra(a).getLastLoadedUrl());
    }

    @Test
    public void paginaCongeladaSeRecargaUnaVezConLatidoYRed() {
        MainActivity a = abrir(true);
        web(a).loadUrl("about:blank");
        // 240 seconds pass with no heartbeat ever received, and nothing reloads, so a page that
        // never calls latido is left alone.
        esperar(240);
        assertEquals("sin latido nunca", "about:blank", sombra(a).getLastLoadedUrl());

        ShadowConnectivityManager red = shadowOf(a.getSystemService(ConnectivityManager.class));
        NetworkInfo conectada = a.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        red.setActiveNetworkInfo(null);
        // A first latido arms the stall check, but without a network 240 seconds of silence still
        // do not reload.
        puente(a).latido();
        esperar(240);
        assertEquals("sin red", "about:blank", sombra(a).getLastLoadedUrl());

        red.setActiveNetworkInfo(conectada);
        // Once the network is back, WEB reloads within 60 seconds. Another 60 seconds then bring
        // no second reload, because one reload is allowed per silence.
        esperar(60);
        assertEquals(WEB, sombra(a).getLastLoadedUrl());
        web(a).loadUrl("about:blank");
        esperar(60);
        assertEquals("una vez por silencio", "about:blank", sombra(a).getLastLoadedUrl());
    }

    @Test
    public void siSeCaeElNavegadorUnaWebNuevaLoReemplazaBajoElAviso() {
        MainActivity a = abrir(true);
        WebView muerta = web(a);
        View aviso = raiz(a).getChildAt(1);
        // onRenderProcessGone returns true to mark the crash as handled. A new WebView takes child
        // 0 and loads WEB, and the same notice stays at child 1.
        assertTrue(sombra(a).getWebViewClient().onRenderProcessGone(muerta, null));
        assertNotSame(muerta, web(a));
        assertEquals(WEB, sombra(a).getLastLoadedUrl());
        assertEquals(2, raiz(a).getChildCount());
        assertSame(aviso, raiz(a).getChildAt(1));
    }

    @Test
    public void elPuenteDaVersionYEquipo() {
        // Fixed build fields so the equipo string can be compared exactly.
        ShadowBuild.setManufacturer("Philips");
        ShadowBuild.setModel("TV 55");
        MainActivity.Puente p = puente(abrir(true));
        assertEquals("2.0.7", p.version());
        // equipo joins the manufacturer, the model, and the Android release after a middle dot.
        assertEquals("Philips TV 55 · Android " + Build.VERSION.RELEASE, p.equipo());
    }

    @Test
    public void pideUnaVezElPermisoDeArranqueYAbreSuAjuste() {
        MainActivity a = abrir(true);
        // The autostart question appears between 11 and 12 seconds after opening.
        esperar(11);
        assertNull(ultimoDialogo());
        esperar(1);
        AlertDialog pregunta = ultimoDialogo();
        assertEquals("Que PelroTor arranque sola", shadowOf(pregunta).getTitle());
        // The positive button opens the overlay-permission setting for this package.
        pregunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent ajuste = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ajuste.getAction());
        assertEquals(Uri.parse("package:tv.pelrotor.player"), ajuste.getData());

        // Another launch waiting 12 seconds shows no new dialog, so the question is asked once
        // across launches.
        abrir(true);
        esperar(12);
        assertSame(pregunta, ultimoDialogo());
    }

    @Test
    public void sinSuAjusteAbreLaListaGeneralYSinEllaAvisa() {
        MainActivity a = abrir(true);
        // With checkActivities on, starting an intent that nothing resolves fails. Only the
        // general overlay list, without package data, resolves here, so the activity falls back to
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo lista = new ResolveInfo();
        lista.activityInfo = new ActivityInfo();
        lista.activityInfo.packageName = "com.android.settings";
        lista.activityInfo.name = "Superposicion";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), lista);
        elegir(opciones(a), "Activar arranque automático");
        Intent general = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, general.getAction());
        assertNull(general.getData());

        // With nothing resolving at all, a toast explains that the device lacks the setting.
        shadowOf(a.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), "com.android.settings");
        elegir(opciones(a), "Activar arranque automático");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Este equipo no tiene ese ajuste."));
    }

    @Test
    public void unaCaidaProgramaReabrirEnTresSegundos() {
        Throwable[] recibida = {null};
        // Installed before opening, so it is the handler the app's own handler must pass the
        // exception on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> recibida[0] = e);
        MainActivity a = abrir(true);
        RuntimeException falla = new RuntimeException("falla");
        // Calls the current default handler, which is the app's, installed while opening.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), falla);
        assertSame(falla, recibida[0]);
        ShadowAlarmManager.ScheduledAlarm alarma =
                shadowOf(a.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The restart alarm is due about three seconds ahead: more than 2000 ms and at most 3000
        // ms, allowing for the time spent before this check.
        long espera = alarma.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(espera > 2000 && espera <= 3000);
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void elMandoAbreLasOpcionesYAtrasNoCierra() {
        MainActivity a = abrir(true);
        // Back is consumed on both down and up, and the activity neither finishes nor moves to the
        // back.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        ShadowLooper.idleMainLooper();
        assertFalse(a.isFinishing() || shadowOf(a).isTaskMovedToBack());

        // One held key: repeat counts 0, 1 and 2 count as a single press, not three.
        for (int repeticion = 0; repeticion < 3; repeticion++)
            a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, repeticion));
        // Two presses, a 3-second wait, then a third press: the presses are too slow and no dialog
        // opens.
        esperar(3);
        tecla(a, KeyEvent.KEYCODE_MENU);
        tecla(a, KeyEvent.KEYCODE_MENU);
        esperar(3);
        tecla(a, KeyEvent.KEYCODE_MENU);
        assertNull("teclas sostenidas o lentas", ultimoDialogo());
        // Two more presses right after the third make three in a row, which opens the options
        // titled with the app's version.
        tecla(a, KeyEvent.KEYCODE_MENU);
        tecla(a, KeyEvent.KEYCODE_MENU);
        assertEquals("PelroTor 2.0.7", shadowOf(ultimoDialogo()).getTitle());
        cerrarDialogo();

        AlertDialog menu = ultimoDialogo();
        // Holding the center key opens the options: held for 2.5 s (3500 minus 1000) it does
        // nothing, and held for 3.1 s it opens a new dialog.
        a.dispatchKeyEvent(new KeyEvent(1000, 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        a.dispatchKeyEvent(new KeyEvent(1000, 3500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1));
        assertSame(menu, ultimoDialogo());
        a.dispatchKeyEvent(new KeyEvent(1000, 4100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 2));
        assertNotSame(menu, ultimoDialogo());
    }

    @Test
    public void cadaOpcionHaceLoSuyo() {
        // The overlay permission is granted, so the autostart option is missing from the four
        // items listed.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = abrir(true);
        assertEquals("Recargar|Desvincular esta pantalla|Información del equipo|Salir de la app",
                String.join("|", shadowOf(opciones(a)).getItems()));
        cerrarDialogo();

        web(a).loadUrl("about:blank");
        elegir(opciones(a), "Recargar");
        assertEquals(WEB, sombra(a).getLastLoadedUrl());

        elegir(opciones(a), "Desvincular");
        // Unlinking asks for confirmation first, and then loads WEB with ?olvidar=1.
        ultimoDialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(WEB + "?olvidar=1", sombra(a).getLastLoadedUrl());

        elegir(opciones(a), "Información");
        // Información asks the page for its channel: a JSON answer of "canal-1" is shown without
        // quotes, and JSON null shows as sin conectar.
        sombra(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"canal-1\"");
        assertTrue(shadowOf(ultimoDialogo()).getMessage().toString().contains("Canal: canal-1\n"));
        cerrarDialogo();
        elegir(opciones(a), "Información");
        sombra(a).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(ultimoDialogo()).getMessage().toString().contains("Canal: sin conectar\n"));
        cerrarDialogo();

        // Without the overlay permission the autostart option comes back and opens that setting.
        ShadowSettings.setCanDrawOverlays(false);
        elegir(opciones(a), "Activar arranque automático");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());

        // Salir finishes the activity instead of moving it to the back.
        elegir(opciones(a), "Salir de la app");
        assertTrue(a.isFinishing());
    }
}
