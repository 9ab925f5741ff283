/*
 * Robolectric tests of the mensajes screen opened for city 2. The screen lists that city's
 * messages and refreshes them on a timer and on the swipe gesture. It also lets the driver post
 * and delete their own messages through dialogs, and warns when the server cannot be reached.
 * Messages are seeded and checked with direct api calls. hilosDeRed counts Volley threads to show
 * that the screen's request queue stops along with the screen.
 */
package com.example.mimuni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class MensajesTest extends PruebaBase {

    private ActivityController<mensajes> control;

    private mensajes abrir() {
        // The city comes as the idciudad extra, and messages of other cities must not show.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), mensajes.class).putExtra("idciudad", 2);
        control = Robolectric.buildActivity(mensajes.class, i).setup();
        return control.get();
    }

    /** Volley's network threads alive now (each request queue starts four). */
    private static long hilosDeRed() {
        // Counts live NetworkDispatcher threads across the whole JVM, so the count taken before
        // opening serves as the baseline.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private void enviar(String texto, String nombre, String tipo, String ciudad) throws Exception {
        api("orden", "enviar_mensaje", "texto", texto, "nombre", nombre, "tipo", tipo, "idciudad", ciudad);
    }

    private static String texto(mensajes m, int i, int linea) {
        // Each message row is a LinearLayout whose child 0 holds the text and child 1 the sender
        // line, such as "Pasajero Juan Perez — " followed by the time.
        return ((TextView) ((LinearLayout) m.listaMensajes.getChildAt(i)).getChildAt(linea)).getText().toString();
    }

    @Test
    public void mensajesDeLaCiudadSeRefrescanSolosYAlDeslizar() throws Exception {
        sesionGuardada();
        // This message belongs to city 1, so of the two only "Hola" appears, as a single row.
        enviar("En Tupiza", "Pedro", "conductor", "1");
        enviar("Hola", "Juan Perez", "pasajero", "2");
        long hilos = hilosDeRed();
        mensajes m = abrir();
        long inicio = SystemClock.uptimeMillis();
        esperar(() -> m.listaMensajes.getChildCount() == 1);
        assertEquals("Hola", texto(m, 0, 0));
        assertTrue(texto(m, 0, 1).startsWith("Pasajero Juan Perez — "));

        enviar("Libre en plaza", "Pedro", "conductor", "2");
        esperar(() -> m.listaMensajes.getChildCount() == 2);
        // The new message shows only at least 10 s after opening, so it came from the timed
        // refresh and not from the first load.
        assertTrue(SystemClock.uptimeMillis() - inicio >= 10000);
        assertEquals("Libre en plaza", texto(m, 1, 0));
        // Rows from other senders have no click listener, so they cannot be deleted here.
        for (int i = 0; i < 2; i++) assertFalse(m.listaMensajes.getChildAt(i).hasOnClickListeners());

        enviar("Voy", "Ana", "pasajero", "2");
        // Robolectric never ends the spinner's view animation, so the gesture's listener is called as it would be
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(m.swipeRefresh)).onRefresh();
        esperar(() -> m.listaMensajes.getChildCount() == 3);
        // The third message arrived before 20 s, so the gesture triggered the fetch.
        assertTrue(SystemClock.uptimeMillis() - inicio < 20000);
        // The open screen adds exactly one queue, with four dispatcher threads, and destroying it
        // stops all of them.
        assertEquals(hilos + 4, hilosDeRed());
        control.destroy();
        esperar(() -> hilosDeRed() == hilos);
    }

    @Test
    public void conductorEnviaYBorraSuMensaje() throws Exception {
        sesionGuardada();
        mensajes m = abrir();
        esperar(() -> m.listaMensajes.getChildCount() == 1);
        // With no messages the list holds one plain TextView instead of rows.
        assertEquals("No hay mensajes hoy.", ((TextView) m.listaMensajes.getChildAt(0)).getText().toString());

        m.btnNuevoMensaje.performClick();
        // Confirming with an empty field posts nothing and only shows the toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> "Escribí un mensaje".equals(ShadowToast.getTextOfLatestToast()));

        m.btnNuevoMensaje.performClick();
        // The spaces around the text are trimmed before sending, since both the row and the server
        // show "Estoy libre".
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(" Estoy libre ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> m.listaMensajes.getChildAt(0) instanceof LinearLayout);
        assertEquals("Estoy libre", texto(m, 0, 0));
        // The driver's own messages are labeled with the session's type and name and an HH:MM
        // time.
        assertTrue(texto(m, 0, 1).matches("Conductor Juan Perez — \\d\\d:\\d\\d"));
        assertTrue(api("orden", "obtener_mensajes", "idciudad", "2").contains("\"texto\":\"Estoy libre\""));

        // Tapping the own row opens a confirm dialog; accepting deletes the message on the server,
        // and the list returns to the placeholder.
        m.listaMensajes.getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> m.listaMensajes.getChildAt(0) instanceof TextView);
        assertEquals("[]", api("orden", "obtener_mensajes", "idciudad", "2"));
    }

    @Test
    public void sinServidorAvisaSinConexion() {
        sesionGuardada();
        mensajes m = abrir();
        esperar(() -> m.listaMensajes.getChildCount() == 1);
        // Pointing Globales.servidor at port 1 on the local host makes the next refresh fail, and
        // the failure must show as "Sin conexión".
        Globales.servidor = "http://127.0.0.1:1/";
        esperar(() -> "Sin conexión".equals(ShadowToast.getTextOfLatestToast()));
    }
}
