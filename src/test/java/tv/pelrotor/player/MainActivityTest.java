package tv.pelrotor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String VIEJA = "https://canales-anteriores.example/app/version.txt";
    static final String WEB = "https://pantallas.example/tv/";

    @Before
    public void antes() {
        // Sin un manejador previo, el de la app llamaría a System.exit.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        Actualizador.versionLista = null;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pelrotor", Context.MODE_PRIVATE);
    }

    /** Abre MainActivity como el launcher, con la migración ya hecha o no. */
    static MainActivity abrir(boolean migrado) {
        prefs().edit().putBoolean("migrado", migrado).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ViewGroup raiz(MainActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(MainActivity a) { return (WebView) raiz(a).getChildAt(0); }

    static ShadowWebView sombra(MainActivity a) { return shadowOf(web(a)); }

    static void tecla(MainActivity a, int codigo) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
    }

    /** Menú × 3: las opciones. */
    static AlertDialog opciones(MainActivity a) {
        for (int i = 0; i < 3; i++) tecla(a, KeyEvent.KEYCODE_MENU);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void elegir(AlertDialog d, String opcion) {
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(opcion)) shadowOf(d).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    /** La página terminó de cargar, como lo avisa el WebView. */
    static void cargada(MainActivity a, String url) {
        sombra(a).getWebViewClient().onPageFinished(web(a), url);
    }

    /** La web vieja responde sus valores guardados (como los da evaluateJavascript). */
    static void migrarDesde(MainActivity a, String valores) {
        cargada(a, VIEJA);
        sombra(a).getLastEvaluatedJavascriptCallback().onReceiveValue(valores);
    }

    @Test
    public void arrancaPantallaCompletaYCargaLaWeb() {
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
        assertTrue(w.getSettings().getUserAgentString().endsWith(" PelroTorApp/2.0.7"));
        assertTrue(sombra(a).getJavascriptInterface("PelroTorApp") instanceof MainActivity.Puente);
        assertEquals(VIEJA, sombra(a).getLastLoadedUrl());

        assertEquals(WEB, sombra(abrir(true)).getLastLoadedUrl());
    }

    @Test
    public void migraCanalYPantallaUnaSolaVez() {
        MainActivity a = abrir(false);
        migrarDesde(a, "\"canal-1|Pant_1234\"");
        assertTrue(prefs().getBoolean("migrado", false));
        assertEquals(WEB, sombra(a).getLastLoadedUrl());
        cargada(a, WEB);
        String js = sombra(a).getLastEvaluatedJavascript();
        assertTrue(js.contains("if(!localStorage.getItem('pelrotor-pantalla'))"));
        assertTrue(js.contains("setItem('pelrotor-pantalla','canal-1')"));
        assertTrue(js.contains("setItem('pelrotor-pantalla-id','Pant_1234')"));
        assertTrue(js.contains("location.replace('/tv/canal-1')"));
        web(a).evaluateJavascript("otro", null);
        cargada(a, WEB + "canal-1");
        assertEquals("otro", sombra(a).getLastEvaluatedJavascript());
    }

    @Test
    public void valoresInvalidosNoSeEscribenPeroQuedaMigrado() {
        MainActivity a = abrir(false);
        migrarDesde(a, "\"Canal|a'b\"");
        assertTrue(prefs().getBoolean("migrado", false));
        web(a).evaluateJavascript("otro", null);
        cargada(a, WEB);
        assertEquals("otro", sombra(a).getLastEvaluatedJavascript());
    }

    @Test
    public void sinRespuestaDeLaWebViejaCargaLaNuevaYReintentaLuego() {
        MainActivity a = abrir(false);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(WEB, sombra(a).getLastLoadedUrl());
        assertFalse(prefs().getBoolean("migrado", true));
    }

    @Test
    public void alPrenderElEquipoSeAbreSola() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, i.getFlags());
    }
}
