/*
 * Shows one driver's trips for a chosen day as a table that is built in code. onCreate fills the
 * subtitle from Globales, loads the current day at once, and wires the date label to a picker and
 * the button to a reload. The Calendar field is the one piece of state shared by the picker, the
 * visible label and the query date. cargarRegistro posts the driver's plate and the date to
 * api.php and turns each JSON object in the reply into a row of five cells followed by a divider
 * line.
 */
package com.example.mimuni;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class miregistro extends AppCompatActivity {

    TextView tvFechaSeleccionada, tvSubtituloRegistro, tvRegistroVacio;
    LinearLayout tablaBody;
    Button btnBuscarRegistro;
    /**
     * Holds the selected day; both the label text and the query date are formatted from it, so
     * they always agree.
     */
    Calendar calendario;
    /**
     * A single Volley queue serves every request of this screen; it is created in onCreate and
     * stopped in onDestroy.
     */
    RequestQueue cola;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_miregistro);

        tvFechaSeleccionada = findViewById(R.id.tvFechaSeleccionada);
        tvSubtituloRegistro = findViewById(R.id.tvSubtituloRegistro);
        tvRegistroVacio = findViewById(R.id.tvRegistroVacio);
        tablaBody = findViewById(R.id.tablaBody);
        btnBuscarRegistro = findViewById(R.id.btnBuscarRegistro);

        tvSubtituloRegistro.setText(Globales.nombre + " — " + Globales.patente);

        calendario = Calendar.getInstance();
        cola = Volley.newRequestQueue(this);
        actualizarTextoFecha();
        // The first load uses the current date, before the user has touched the picker.
        cargarRegistro(getFechaFormateada());

        tvFechaSeleccionada.setOnClickListener(v -> {
            DatePickerDialog datePicker = new DatePickerDialog(this,
                    (view, year, month, day) -> {
                        // The picker's month is zero-based like Calendar's, so it passes straight
                        // through; only the label changes here, not the table.
                        calendario.set(year, month, day);
                        actualizarTextoFecha();
                    },
                    calendario.get(Calendar.YEAR),
                    calendario.get(Calendar.MONTH),
                    calendario.get(Calendar.DAY_OF_MONTH));
            datePicker.show();
        });

        // Reloading happens only on this click, so a newly picked date shows no rows until the
        // button is pressed.
        btnBuscarRegistro.setOnClickListener(v ->
                cargarRegistro(getFechaFormateada()));
    }

    private void actualizarTextoFecha() {
        // Day/month/year order is used only for display; the server receives a different format.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        tvFechaSeleccionada.setText(sdf.format(calendario.getTime()));
    }

    private String getFechaFormateada() {
        // Year-month-day with zero padding is the form sent as the "fecha" parameter.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(calendario.getTime());
    }

    private void cargarRegistro(String fecha) {
        // Old rows are cleared and the empty message hidden before the request, so a failed
        // request leaves an empty table with no message.
        tablaBody.removeAllViews();
        tvRegistroVacio.setVisibility(View.GONE);

        StringRequest request = new StringRequest(Request.Method.POST,
                Globales.servidor + "api.php",
                response -> {
                    try {
                        // The reply must be a JSON array; any other body throws and falls to the
                        // processing-error toast.
                        JSONArray array = new JSONArray(response);

                        if (array.length() == 0) {
                            tvRegistroVacio.setVisibility(View.VISIBLE);
                            return;
                        }

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject viaje = array.getJSONObject(i);

                            // Missing keys show "-" instead of failing the whole row.
                            String hora = viaje.optString("hora", "-");
                            String pasajero = viaje.optString("nombre_pasajero", "-");
                            String telefono = viaje.optString("telefono_pasajero", "-");
                            String mail = viaje.optString("mail_pasajero", "-");
                            String direccion = viaje.optString("direccion_origen", "-");

                            LinearLayout fila = new LinearLayout(this);
                            fila.setOrientation(LinearLayout.HORIZONTAL);

                            // Rows alternate by index: row 0 white, row 1 tinted, row 2 white
                            // again.
                            int colorFondo = (i % 2 == 0)
                                    ? Color.WHITE
                                    : Color.parseColor("#f0f4ff");
                            fila.setBackgroundColor(colorFondo);

                            // Minimum widths in dp keep columns aligned across rows, totalling 630
                            // dp per row.
                            fila.addView(crearCelda(hora, 70));
                            fila.addView(crearCelda(pasajero, 120));
                            fila.addView(crearCelda(telefono, 110));
                            fila.addView(crearCelda(mail, 150));
                            fila.addView(crearCelda(direccion, 180));

                            // The divider is 1 pixel high, not 1 dp.
                            View linea = new View(this);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
                            linea.setLayoutParams(lp);
                            linea.setBackgroundColor(Color.parseColor("#e0e0e0"));

                            tablaBody.addView(fila);
                            tablaBody.addView(linea);
                        }

                    } catch (Exception e) {
                        // Rows added before an exception stay on screen.
                        Toast.makeText(this, "Error al procesar datos", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Sin conexión", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orden", "obtener_registro_conductor");
                params.put("patente", Globales.patente);
                params.put("fecha", fecha);
                return params;
            }
        };

        cola.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatching once the activity is gone.
        cola.stop();
    }

    /**
     * Width is converted from dp to pixels by screen density; for example 120 dp at density 2.0
     * gives 240 px, with the cast truncating fractions. Padding is in raw pixels and text size 13
     * is in sp.
     */
    private TextView crearCelda(String texto, int minWidthDp) {
        TextView tv = new TextView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        tv.setPadding(24, 18, 24, 18);
        tv.setText(texto);
        tv.setTextColor(Color.parseColor("#333333"));
        tv.setTextSize(13);
        float dp = getResources().getDisplayMetrics().density;
        tv.setMinWidth((int) (minWidthDp * dp));
        return tv;
    }
}
