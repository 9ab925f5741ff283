/*
 * Checks the trip log screen. A trip saved through the server for the seeded driver must show as a
 * row in today's table, a past date chosen in the date dialog must give an empty table with the
 * empty notice, and a server that cannot be reached must give the "Sin conexión" toast.
 */
package com.example.mimuni;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistroViajesTest extends PruebaBase {

    @Test
    public void registroMuestraViajesDeHoyYNoDeOtraFecha() throws Exception {
        sesionGuardada();
        api("orden", "guardar_registro", "patente", "ABC123", "nombre_conductor", "Juan Perez",
                "telefono_conductor", "3884123456", "pasajero_id", "1", "nombre_pasajero", "María López",
                "telefono_pasajero", "3884000001", "mail_pasajero", "maria.lopez@example.com",
                "direccion_origen", "Av. Santa Cruz 10", "movil_conductor", "7");
        miregistro r = Robolectric.buildActivity(miregistro.class).setup().get();
        // The single saved trip is expected to leave two children in the table body, and the first
        // of them is the row checked below.
        esperar(() -> r.tablaBody.getChildCount() == 2);
        LinearLayout fila = (LinearLayout) r.tablaBody.getChildAt(0);
        String[] esperado = {null, "María López", "3884000001", "maria.lopez@example.com", "Av. Santa Cruz 10"};
        // The test sends no time for the trip, so only the shape of the first cell is checked: two
        // digits, a colon, two digits.
        assertTrue(((TextView) fila.getChildAt(0)).getText().toString().matches("\\d\\d:\\d\\d"));
        for (int i = 1; i < 5; i++) assertEquals(esperado[i], ((TextView) fila.getChildAt(i)).getText().toString());
        assertEquals(View.GONE, r.tvRegistroVacio.getVisibility());

        r.tvFechaSeleccionada.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so month 0 is January and the label must read
        // 15/01/2020.
        d.updateDate(2020, 0, 15);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> r.tvFechaSeleccionada.getText().toString().equals("15/01/2020"));
        r.btnBuscarRegistro.performClick();
        esperar(() -> r.tvRegistroVacio.getVisibility() == View.VISIBLE);
        assertEquals(0, r.tablaBody.getChildCount());

        // Nothing is expected to listen on port 1 of the local host, so the search gets no answer
        // at all.
        Globales.servidor = "http://127.0.0.1:1/";
        r.btnBuscarRegistro.performClick();
        esperar(() -> "Sin conexión".equals(ShadowToast.getTextOfLatestToast()));
    }
}
