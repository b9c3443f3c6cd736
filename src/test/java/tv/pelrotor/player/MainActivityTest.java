package tv.pelrotor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    /** Abre MainActivity como el launcher, con la migración ya hecha o no. */
    static MainActivity abrir(boolean migrado) {
        RuntimeEnvironment.getApplication().getSharedPreferences("pelrotor", Context.MODE_PRIVATE)
                .edit().putBoolean("migrado", migrado).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ViewGroup raiz(MainActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(MainActivity a) { return (WebView) raiz(a).getChildAt(0); }

    static ShadowWebView sombra(MainActivity a) { return shadowOf(web(a)); }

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
    public void alPrenderElEquipoSeAbreSola() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, i.getFlags());
    }
}
