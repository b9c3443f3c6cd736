/*
 * Hosts the web app from URL_TV in a full-screen black WebView, keeps the screen on and hides the
 * system bars. On first run, while the "migrado" preference is unset, it first loads a page on the
 * old origin, reads two localStorage keys there, then loads the new site and copies them into its
 * storage. A single main-thread Handler runs every timer: the freeze watchdog every 60 s, the
 * offline retry every 10 s and the update check every 6 h. The page reports that it is alive
 * through the Puente bridge. Remote keys open an options menu, and a crash handler schedules a
 * restart.
 */
package tv.pelrotor.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * PelroTor 2 — envuelve la app web de la pantalla.
 *
 * El elegir canal, conectar con el panel y la cola llegan desde la web. La app solo
 * pone lo que el navegador no puede: pantalla siempre encendida, sin barras, revivir
 * tras una caída, y bajarse las actualizaciones sola.
 *
 * Migración única desde la web vieja: si ya tenía canal elegido o vinculación, se
 * leen de su localStorage y se guardan en la web nueva.
 */
public class MainActivity extends Activity {
    /**
     * Serves as the load target, as the prefix that despuesDeCargar uses to recognise the new
     * site, and as the base for the unlink query.
     */
    static final String URL = BuildConfig.URL_TV;
    /**
     * The old origin. Loading any path on it lets evaluateJavascript read that origin's
     * localStorage.
     */
    static final String URL_VIEJA = "https://canales-anteriores.example/";
    /** Si la página no da señal de vida en este tiempo, está congelada: se recarga. */
    static final long SIN_LATIDO_MS = 180_000;

    private WebView web;
    private FrameLayout raiz;
    private TextView aviso;
    private SharedPreferences prefs;

    /**
     * Every delayed task is posted to this Handler. onDestroy clears them all at once.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Holds the elapsedRealtime in ms of the last heartbeat. huboLatido stays false until the
     * first one, so a page that never reports is never reloaded by the watchdog.
     */
    private long ultimoLatido = 0;
    private boolean huboLatido = false;
    /**
     * Counts menu-key presses. It resets 2.5 s after the last press.
     */
    private int toquesMenu = 0;
    /**
     * Holds the event time of the first OK key-down. 0 means OK is not being held.
     */
    private long okPresionado = 0;
    private long atrasPrevio = 0;
    /**
     * Set by dialogo and cleared on dismiss. It stops opciones from stacking, disables the OK-hold
     * and lets Back reach the system.
     */
    private boolean dialogoAbierto = false;
    private boolean salir = false;
    /** Pendientes de la migración: lo que estaba guardado en la web vieja. */
    private String migrarCanal = null, migrarPantalla = null;

    /**
     * REORDER_TO_FRONT brings an existing instance forward instead of stacking another. NEW_TASK
     * allows starting from a non-activity Context.
     */
    static void abrir(Context c) {
        Intent i = new Intent(c, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        c.startActivity(i);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // This private file stores the flags "migrado" and "pidioArranque".
        prefs = getSharedPreferences("pelrotor", MODE_PRIVATE);
        // Installed first, so that a crash later in setup also schedules a restart.
        reinicioSiFalla();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Color.BLACK);

        // Aviso de actualización (menú × 3 → Actualizar).
        aviso = new TextView(this);
        aviso.setTextColor(Color.parseColor("#050706"));
        aviso.setBackgroundColor(Color.parseColor("#B8FF00"));
        aviso.setTextSize(16);
        aviso.setPadding(28, 16, 28, 16);
        aviso.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        lp.setMargins(0, 0, 40, 40);

        setContentView(raiz);
        // crearWeb inserts the WebView at index 0, so the notice added next is drawn on top of it.
        crearWeb();
        raiz.addView(aviso, lp);
        ocultarBarras();

        // Once migrado is true, later launches skip the old origin and load the new site directly.
        if (!prefs.getBoolean("migrado", false)) migrar();
        else web.loadUrl(URL);

        // The watchdog's first run comes after 60 s. After that it reposts itself.
        h.postDelayed(vigilante, 60_000);
        // A los pocos segundos se ofrece activar el arranque automático.
        h.postDelayed(new Runnable() { public void run() { pedirArranqueAutomatico(); } }, 12_000);
        if (BuildConfig.AUTOACTUALIZAR) revisarActualizacion();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void crearWeb() {
        // Runs in onCreate and again after a renderer crash. Each call replaces the web field and
        // adds a fresh view.
        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Prioridad alta para el proceso del navegador, para que el sistema no lo mate primero.
            web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends the app tag, for example "… PelroTorApp/2.0.7", so the page can tell it runs
        // inside the app.
        s.setUserAgentString(s.getUserAgentString() + " PelroTorApp/" + BuildConfig.VERSION_NAME);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Exposed to the page as window.PelroTorApp. The WebView calls its methods on a thread other
        // than main.
        web.addJavascriptInterface(new Puente(), "PelroTorApp");

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only failures of the main document show the offline screen. Failed images or
                // scripts are ignored.
                if (req.isForMainFrame()) sinInternet();
            }
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView v, int code, String desc, String url) {
                // This older overload is handled only below API 23, where the request-based one is
                // not delivered.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) sinInternet();
            }
            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // Si la página mata el navegador, que NO se lleve la app con ella:
                // recrea la vista y sigue.
                raiz.removeView(web);
                web.destroy();
                crearWeb();
                web.loadUrl(URL);
                return true;
            }
            @Override
            public void onPageFinished(WebView v, String url) { despuesDeCargar(url); }
        });
        raiz.addView(web, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // --------------------------------------------------------------------------
    // Carga y migración

    /** Sin internet: la TV explica y reintenta, NUNCA queda mostrando un error. */
    private void sinInternet() {
        // Guard flag: several main-frame errors in a row arm only one 10 s retry loop.
        if (esperandoRed) return;
        esperandoRed = true;
        web.loadDataWithBaseURL(null,
                "<html><body style='background:#050706;color:#A7B0A9;font-family:sans-serif;"
                + "display:flex;flex-direction:column;align-items:center;justify-content:center;"
                + "height:100vh;margin:0;font-size:4vh'>"
                + "<div style='font-weight:800;font-size:9vh;color:#F2F5EF'>Pelro<span style='color:#B8FF00'>Tor</span></div>"
                + "Esperando internet…</body></html>",
                "text/html", "utf-8", null);
        // Prueba cada 10 s hasta que vuelva la red.
        h.postDelayed(new Runnable() { public void run() {
            // The flag is cleared before retrying so that sinInternet can re-arm. If loading URL
            // fails again, the error callback calls it anew.
            esperandoRed = false;
            if (hayRed()) web.loadUrl(URL); else sinInternet();
        }}, 10_000);
    }
    private boolean esperandoRed = false;

    private boolean hayRed() {
        // Returns false when the service is unavailable or no network is active.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        android.net.NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /** Se rescatan canal y pantalla de la web vieja ANTES de dejarla atrás. */
    private boolean migrando = true;
    private void migrar() {
        // Leer su localStorage cargando una página del ORIGEN viejo (mismo dominio = puede leerlo).
        web.loadUrl(URL_VIEJA + "app/version.txt");
        // Timeout fallback. If it fires before the page answers, migrado stays false and migration
        // is tried again on the next launch.
        h.postDelayed(this::terminarMigracion, 15_000);   // por si la web vieja no responde
    }
    private void terminarMigracion() {
        // Whichever comes first, the callback or the timeout, loads URL. The other becomes a
        // no-op.
        if (!migrando) return;
        migrando = false;
        web.loadUrl(URL);
    }

    private void despuesDeCargar(String url) {
        if (url == null) return;
        // The script returns "canal|pantalla". evaluateJavascript hands the result back
        // JSON-quoted, so the quotes are stripped. For example, "\"abc|X9Yz\"" becomes
        // ["abc","X9Yz"], and with limit -1 "abc|" still gives ["abc",""].
        if (migrando && url.startsWith(URL_VIEJA)) {
            web.evaluateJavascript(
                "(function(){try{return (localStorage.getItem('pelrotor-pantalla')||'')+'|'"
              + "+(localStorage.getItem('pelrotor-pantalla-id')||'')}catch(e){return '|'}})()",
            new ValueCallback<String>() { public void onReceiveValue(String v) {
                String[] p = (v == null ? "" : v.replace("\"", "")).split("\\|", -1);
                // Validated by regex because both values are later spliced into JavaScript source.
                // A channel must be 2–40 chars of a-z, 0-9 or "-"; a screen id must be 4–80 chars
                // of letters, digits, "_" or "-".
                migrarCanal    = p.length > 0 && p[0].matches("[a-z0-9-]{2,40}") ? p[0] : null;
                migrarPantalla = p.length > 1 && p[1].matches("[A-Za-z0-9_-]{4,80}") ? p[1] : null;
                // Set only when the old page actually answered.
                prefs.edit().putBoolean("migrado", true).apply();
                terminarMigracion();
            }});
            return;
        }
        // En la web nueva con algo que heredar: se guarda en su localStorage y se abre el canal.
        if (migrarCanal != null && url.startsWith(URL)) {
            // The script writes only if the new storage has no channel yet, so an existing setup
            // wins. It then redirects to /tv/<canal>.
            String js = "(function(){try{if(!localStorage.getItem('pelrotor-pantalla')){"
                + "localStorage.setItem('pelrotor-pantalla','" + migrarCanal + "');"
                + (migrarPantalla != null
                   ? "localStorage.setItem('pelrotor-pantalla-id','" + migrarPantalla + "');" : "")
                + "location.replace('/tv/" + migrarCanal + "');"
                + "}}catch(e){}})()";
            // Cleared before running the script, so the onPageFinished caused by the redirect does
            // not repeat it.
            migrarCanal = null; migrarPantalla = null;   // una sola vez
            web.evaluateJavascript(js, null);
        }
    }

    // --------------------------------------------------------------------------
    // Arranque solo y revivir como plan B

    /** Desde Android 10, abrirse sola requiere el permiso de mostrar sobre otras apps. */
    private boolean puedeArrancarSola() {
        // Below Android 10 this returns true without checking the permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(this);
    }

    private void pedirArranqueAutomatico() {
        // Asks at most once: the flag is saved before the dialog is shown, whatever the answer.
        if (puedeArrancarSola() || prefs.getBoolean("pidioArranque", false) || isFinishing()) return;
        prefs.edit().putBoolean("pidioArranque", true).apply();
        dialogo(new AlertDialog.Builder(this)
            .setTitle("Que PelroTor arranque sola")
            .setMessage("Para que PelroTor se abra sola cada vez que prendan la pantalla, "
                + "Android pide un permiso: «Mostrar sobre otras apps».\n\n"
                + "En la siguiente pantalla busca PelroTor y actívalo. Solo se hace una vez.")
            .setPositiveButton("Activar", (d, i) -> abrirPermisoArranque())
            .setNegativeButton("Ahora no", null));
    }

    private void abrirPermisoArranque() {
        try {
            // First tries the screen for this package. Next comes the generic overlay screen, and
            // if both throw, a toast.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)); }
            catch (Exception ignore) {
                Toast.makeText(this, "Este equipo no tiene ese ajuste. Si PelroTor no se abre "
                    + "sola al prender, ábrela una vez desde tus apps.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private final Runnable vigilante = new Runnable() {
        public void run() {
            // La página dejó de dar señal de vida (se congeló): recargarla la revive.
            if (huboLatido && SystemClock.elapsedRealtime() - ultimoLatido > SIN_LATIDO_MS
                    && hayRed()) {
                // Resetting the timestamp gives the reloaded page another 180 s before the next
                // reload.
                ultimoLatido = SystemClock.elapsedRealtime();
                web.loadUrl(URL);
            }
            // Reposts on every run, whether or not it reloaded.
            h.postDelayed(this, 60_000);
        }
    };

    // --------------------------------------------------------------------------
    // Actualización

    private final Runnable quitarAviso = new Runnable() { public void run() { aviso.setVisibility(View.GONE); } };
    /**
     * Kept as one instance so each press can cancel the pending reset.
     */
    private final Runnable reiniciarToques = new Runnable() { public void run() { toquesMenu = 0; } };

    private void revisarActualizacion() {
        Actualizador.revisar(this, new Actualizador.Aviso() {
            public void lista(final String version) {
                // lista is called from Actualizador's background thread, so the view update is
                // posted to the main thread.
                h.post(() -> mostrarAviso("Nueva versión " + version + " lista · Menú ×3 → Actualizar", 30000));
            }
        });
        // 6 × 3600 × 1000 = 21,600,000 ms, which fits in an int. The check reschedules itself for
        // as long as the activity lives.
        h.postDelayed(new Runnable() { public void run() { revisarActualizacion(); } }, 6 * 3600 * 1000);
    }

    private void mostrarAviso(String texto, long ms) {
        aviso.setText(texto);
        aviso.setVisibility(View.VISIBLE);
        // Cancelling the pending hide first restarts the timer, so a newer notice stays up for its
        // full duration.
        h.removeCallbacks(quitarAviso);
        h.postDelayed(quitarAviso, ms);
    }

    /** Si la app se cae, se vuelve a abrir sola a los 3 segundos. */
    private void reinicioSiFalla() {
        // The previous handler is kept and called afterwards, so normal crash handling still runs.
        final Thread.UncaughtExceptionHandler def = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                Intent i = new Intent(getApplicationContext(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // ONE_SHOT lets the intent fire once. IMMUTABLE is required on newer APIs and
                // exists from M.
                PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 7, i,
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT);
                ((AlarmManager) getSystemService(ALARM_SERVICE)).set(
                        AlarmManager.RTC, System.currentTimeMillis() + 3000, pi);
            } catch (Exception ignorar) {}
            // With no previous handler, the process exits with status 2 so the scheduled alarm can
            // relaunch it.
            if (def != null) def.uncaughtException(t, e); else System.exit(2);
        });
    }

    // --------------------------------------------------------------------------
    // Mando

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();

        if (k == KeyEvent.KEYCODE_MENU || k == KeyEvent.KEYCODE_SETTINGS
                || k == KeyEvent.KEYCODE_INFO || k == KeyEvent.KEYCODE_GUIDE) {
            // Only the first key-down counts, never auto-repeats. Three presses, each within 2.5 s
            // of the last, open the menu. The keys are consumed on both down and up.
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
                toquesMenu++;
                h.removeCallbacks(reiniciarToques);
                h.postDelayed(reiniciarToques, 2500);
                if (toquesMenu >= 3) { toquesMenu = 0; opciones(); }
            }
            return true;
        }

        if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER
                || k == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (!dialogoAbierto) {
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    // A held key sends repeated downs. Once one arrives over 3000 ms after the
                    // first, the menu opens. Releasing the key resets the timer. The event still
                    // falls through to super, so the page receives OK.
                    if (e.getRepeatCount() == 0) okPresionado = e.getEventTime();
                    else if (okPresionado > 0 && e.getEventTime() - okPresionado > 3000) {
                        okPresionado = 0; opciones();
                    }
                } else if (e.getAction() == KeyEvent.ACTION_UP) okPresionado = 0;
            }
        }

        // Atrás no cierra la app mientras no haya un diálogo abierto.
        if (k == KeyEvent.KEYCODE_BACK && !dialogoAbierto) {
            // Back is swallowed so the app cannot be left this way. While a dialog is open it is
            // passed on.
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    private void opciones() {
        if (dialogoAbierto) return;
        // The labels and actions are parallel lists: dialog item i runs acciones.get(i), so they
        // must always be added in pairs.
        List<String> items = new ArrayList<>();
        final List<Runnable> acciones = new ArrayList<>();

        // Solo se ofrece instalar cuando la descarga ya está LISTA.
        if (BuildConfig.AUTOACTUALIZAR && Actualizador.versionLista != null) {
            items.add("Actualizar a la versión " + Actualizador.versionLista);
            acciones.add(() -> Actualizador.instalar(this));
        }
        items.add("Recargar");      acciones.add(() -> web.loadUrl(URL));
        items.add("Desvincular esta pantalla"); acciones.add(this::desvincular);
        items.add("Información del equipo");      acciones.add(this::informacion);
        if (!puedeArrancarSola()) { items.add("Activar arranque automático"); acciones.add(this::abrirPermisoArranque); }
        items.add("Salir de la app"); acciones.add(() -> { salir = true; finish(); });

        dialogo(new AlertDialog.Builder(this)
            .setTitle("PelroTor " + BuildConfig.VERSION_NAME)
            .setItems(items.toArray(new String[0]), (d, i) -> acciones.get(i).run()));
    }

    private void desvincular() {
        dialogo(new AlertDialog.Builder(this)
            .setTitle("¿Desvincular esta pantalla?")
            .setMessage("Deja de pasar su canal y muestra un código nuevo para conectarla "
                      + "otra vez, a ese u otro canal.")
            .setPositiveButton("Desvincular", (d, i) -> web.loadUrl(URL + "?olvidar=1"))
            .setNegativeButton("Cancelar", null));
    }

    private void informacion() {
        web.evaluateJavascript("(function(){try{return localStorage.getItem('pelrotor-pantalla')||''}catch(e){return ''}})()",
        (valor) -> {
            // The result arrives JSON-quoted, so a missing key yields "\"\"", which becomes empty
            // and is shown as "sin conectar". The literal "null" is handled as well.
            String canal = valor == null ? "" : valor.replace("\"", "");
            String info = "Versión: " + BuildConfig.VERSION_NAME + " (directa)\n"
                + "Equipo: " + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE + "\n"
                + "Canal: " + (canal.isEmpty() || canal.equals("null") ? "sin conectar" : canal) + "\n"
                + "Internet: " + (hayRed() ? "conectado" : "SIN INTERNET") + "\n"
                + "Arranque automático: " + (puedeArrancarSola() ? "activado" : "falta el permiso")
                + "\n\nAyuda: pantallas.example/app";
            dialogo(new AlertDialog.Builder(this).setTitle("Información").setMessage(info)
                    .setPositiveButton("Listo", null));
        });
    }

    private void dialogo(AlertDialog.Builder b) {
        // When finishing, nothing is shown and dialogoAbierto is left untouched.
        if (isFinishing()) return;
        dialogoAbierto = true;
        AlertDialog a = b.create();
        // Closing a dialog clears the flag and re-hides the bars, which the dialog may have
        // brought back.
        a.setOnDismissListener(d -> { dialogoAbierto = false; ocultarBarras(); });
        a.show();
    }

    // --------------------------------------------------------------------------
    // Barras y vida

    private void ocultarBarras() {
        if (web == null) return;
        // With IMMERSIVE_STICKY, bars revealed by a swipe hide again on their own.
        web.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ocultarBarras();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the WebView's JavaScript timers along with the view.
        if (web != null) { web.onResume(); web.resumeTimers(); }
        ocultarBarras();
    }

    @Override
    protected void onDestroy() {
        // Drops every pending task (watchdog, retries, update checks) so none of them touches the
        // destroyed WebView.
        h.removeCallbacksAndMessages(null);
        if (web != null) web.destroy();
        super.onDestroy();
    }

    // --------------------------------------------------------------------------
    // Puente hacia la web

    class Puente {
        @JavascriptInterface
        public void latido() {
            // Uses the same monotonic clock as the watchdog, so wall-clock changes cannot fake or
            // hide silence.
            ultimoLatido = SystemClock.elapsedRealtime();
            huboLatido = true;
        }
        @JavascriptInterface
        public String version() { return BuildConfig.VERSION_NAME; }
        @JavascriptInterface
        public String equipo() {
            return Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE;
        }
    }
}
