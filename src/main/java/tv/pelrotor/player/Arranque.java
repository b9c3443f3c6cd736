/*
 * Forwards the context of any broadcast it receives to MainActivity.abrir, and never looks at the
 * intent's action.
 */
package tv.pelrotor.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Al prender el equipo (BOOT_COMPLETED), la app se abre sola. */
public class Arranque extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) { MainActivity.abrir(c); }
}
