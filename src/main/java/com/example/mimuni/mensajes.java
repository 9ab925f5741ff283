/*
 * Shows the city's message board as cards built in code from a JSON list that is fetched by POST
 * from the server's api.php. The list is reloaded on create, on a pull-down swipe, every 10
 * seconds and after a message is sent. cargarMensajes rebuilds the whole list each time.
 * enviarMensaje posts a message as a driver and then reloads. eliminarMensaje removes a single
 * card in place. All requests go through one Volley queue owned by the activity, and the city id
 * from the launching intent is kept in Globales.idCiudad for the load and send requests.
 */
package com.example.mimuni;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The timer and the queue are created in onCreate, and both are shut down in onDestroy.
 */
public class mensajes extends AppCompatActivity {

    /**
     * Container for the message cards; cargarMensajes clears it before adding, so old and new
     * cards are never mixed after a successful parse.
     */
    LinearLayout listaMensajes;
    ScrollView scrollMensajes;
    SwipeRefreshLayout swipeRefresh;
    Button btnNuevoMensaje;
    /**
     * Shared by the load, send and delete requests; stopped in onDestroy.
     */
    RequestQueue cola;

    /**
     * Main-looper handler plus a runnable that re-posts itself, forming the 10-second polling
     * loop.
     */
    Handler refrescarHandler;
    Runnable refrescarRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensajes);

        listaMensajes    = findViewById(R.id.listaMensajes);
        scrollMensajes   = findViewById(R.id.scrollMensajes);
        swipeRefresh     = findViewById(R.id.swipeRefreshMensajes);
        btnNuevoMensaje  = findViewById(R.id.btnNuevoMensajeConductor);

        // A missing extra falls back to city 1; the value is stored globally because the request
        // bodies read Globales.idCiudad, not this local.
        int idCiudad = getIntent().getIntExtra("idciudad", 1);
        Globales.idCiudad = idCiudad;

        cola = Volley.newRequestQueue(this);
        btnNuevoMensaje.setOnClickListener(v -> mostrarDialogoNuevoMensaje());

        // The refresh indicator is turned off as soon as the request is queued, not when its
        // response arrives.
        swipeRefresh.setOnRefreshListener(() -> {
            cargarMensajes();
            swipeRefresh.setRefreshing(false);
        });

        // First load happens immediately; the timer's first tick only comes 10000 ms later.
        cargarMensajes();

        refrescarHandler = new Handler(Looper.getMainLooper());
        // Each run reloads and then re-posts itself through this, so the cycle continues until
        // removeCallbacks in onDestroy; a new request is queued every tick even if the previous
        // one has not answered.
        refrescarRunnable = new Runnable() {
            @Override
            public void run() {
                cargarMensajes();
                refrescarHandler.postDelayed(this, 10000);
            }
        };
        refrescarHandler.postDelayed(refrescarRunnable, 10000);
    }

    /**
     * Posts orden=obtener_mensajes with the city id and expects a JSON array of message objects; a
     * parse failure shows a toast, and a network error shows "Sin conexión" and leaves the current
     * list untouched.
     */
    private void cargarMensajes() {
        StringRequest request = new StringRequest(
                Request.Method.POST,
                Globales.servidor + "api.php",
                response -> {
                    try {
                        JSONArray array = new JSONArray(response);
                        // Cleared only after the array parsed, so an unreadable response keeps the
                        // previous cards; if an element fails later in the loop, the cards added
                        // before it stay.
                        listaMensajes.removeAllViews();

                        // An empty array shows a grey centred placeholder, and the return skips
                        // the scroll step.
                        if (array.length() == 0) {
                            TextView tvVacio = new TextView(this);
                            tvVacio.setText("No hay mensajes hoy.");
                            tvVacio.setTextColor(Color.GRAY);
                            tvVacio.setGravity(android.view.Gravity.CENTER);
                            tvVacio.setPadding(0, 60, 0, 0);
                            listaMensajes.addView(tvVacio);
                            return;
                        }

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject m = array.getJSONObject(i);

                            // opt getters supply defaults: a missing id becomes 0 and a missing
                            // tipo counts as a passenger.
                            int    id     = m.optInt("id", 0);
                            String texto  = m.optString("texto", "");
                            String nombre = m.optString("nombre", "");
                            String tipo   = m.optString("tipo", "pasajero");
                            String hora   = m.optString("hora", "");

                            // Exact, case-sensitive match; any other tipo value is shown as a
                            // passenger.
                            boolean esConductor = "conductor".equals(tipo);

                            // A blank or whitespace-only name becomes empty, e.g. nombre "  "
                            // gives prefix "Pasajero " and can never match the local name below.
                            String nombreMostrado = nombre.trim().isEmpty() ? "" : nombre;
                            String prefijo = esConductor
                                    ? "Conductor " + nombreMostrado
                                    : "Pasajero " + nombreMostrado;

                            // Tarjeta
                            LinearLayout card = new LinearLayout(this);
                            card.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            cardParams.setMargins(8, 6, 8, 6);
                            card.setLayoutParams(cardParams);
                            card.setBackgroundResource(R.drawable.fondo_mensaje);
                            card.setPadding(28, 20, 28, 20);

                            // Texto del mensaje
                            TextView tvTexto = new TextView(this);
                            tvTexto.setText(texto);
                            tvTexto.setTextColor(Color.parseColor("#222222"));
                            tvTexto.setTextSize(14);
                            tvTexto.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            card.addView(tvTexto);

                            // Línea nombre — hora
                            TextView tvMeta = new TextView(this);
                            // For example tipo "conductor", nombre "X", hora "10:30" gives
                            // "Conductor X — 10:30", drawn in bold blue by the branch below.
                            tvMeta.setText(prefijo + " — " + hora);
                            tvMeta.setTextSize(11);
                            tvMeta.setGravity(android.view.Gravity.END);
                            LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            metaParams.topMargin = 6;
                            tvMeta.setLayoutParams(metaParams);

                            if (esConductor) {
                                tvMeta.setTextColor(Color.parseColor("#0047ab"));
                                tvMeta.setTypeface(null, android.graphics.Typeface.BOLD);
                            } else {
                                tvMeta.setTextColor(Color.parseColor("#888888"));
                            }
                            card.addView(tvMeta);

                            // El conductor solo puede borrar mensajes propios (nombre local coincide)
                            boolean esMio = !nombreMostrado.isEmpty()
                                    && nombreMostrado.equals(Globales.nombre)
                                    && esConductor;
                            if (esMio) {
                                // id and card are captured per loop iteration, so confirming the
                                // dialog deletes exactly the tapped message.
                                card.setOnClickListener(v -> new AlertDialog.Builder(this)
                                        .setMessage("¿Eliminar este mensaje?")
                                        .setPositiveButton("Eliminar", (d, w) -> eliminarMensaje(id, card))
                                        .setNegativeButton("Cancelar", null)
                                        .show());
                            }

                            listaMensajes.addView(card);
                        }

                        // Posted so the scroll runs after the new cards are laid out; an immediate
                        // fullScroll would use the old height and stop short of the last card.
                        scrollMensajes.post(() -> scrollMensajes.fullScroll(ScrollView.FOCUS_DOWN));

                    } catch (Exception e) {
                        Toast.makeText(this, "Error al procesar mensajes", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Sin conexión", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orden", "obtener_mensajes");
                params.put("idciudad", String.valueOf(Globales.idCiudad));
                return params;
            }
        };
        cola.add(request);
    }

    /**
     * The input is trimmed; empty text only shows a toast and nothing is sent, while the dialog
     * still closes on the positive button.
     */
    private void mostrarDialogoNuevoMensaje() {
        EditText input = new EditText(this);
        input.setHint("Escribí tu mensaje...");
        input.setMinLines(3);
        input.setPadding(40, 20, 40, 20);

        new AlertDialog.Builder(this)
                .setTitle("Nuevo Mensaje")
                .setView(input)
                .setPositiveButton("Enviar", (d, w) -> {
                    String texto = input.getText().toString().trim();
                    if (texto.isEmpty()) {
                        Toast.makeText(this, "Escribí un mensaje", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    enviarMensaje(texto);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Always posts as tipo=conductor under Globales.nombre; an estado of OK triggers a full
     * reload, another estado does nothing, and a reply without estado throws into the "Error al
     * enviar" toast.
     */
    private void enviarMensaje(String texto) {
        StringRequest request = new StringRequest(
                Request.Method.POST,
                Globales.servidor + "api.php",
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if ("OK".equals(obj.getString("estado"))) {
                            cargarMensajes();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Error al enviar", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Sin conexión", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orden",    "enviar_mensaje");
                params.put("texto",    texto);
                // This is the same name cargarMensajes compares against, so messages sent here
                // become deletable from this screen when the name is non-empty.
                params.put("nombre",   Globales.nombre);
                params.put("tipo",     "conductor");
                params.put("idciudad", String.valueOf(Globales.idCiudad));
                return params;
            }
        };
        cola.add(request);
    }

    /**
     * On estado OK only the given card is removed, with no reload; any other estado shows "No se
     * pudo eliminar".
     */
    private void eliminarMensaje(int id, View card) {
        StringRequest request = new StringRequest(
                Request.Method.POST,
                Globales.servidor + "api.php",
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if ("OK".equals(obj.getString("estado"))) {
                            listaMensajes.removeView(card);
                            // When the last card is removed, the same placeholder that
                            // cargarMensajes uses for an empty list is added.
                            if (listaMensajes.getChildCount() == 0) {
                                TextView tvVacio = new TextView(this);
                                tvVacio.setText("No hay mensajes hoy.");
                                tvVacio.setTextColor(Color.GRAY);
                                tvVacio.setGravity(android.view.Gravity.CENTER);
                                tvVacio.setPadding(0, 60, 0, 0);
                                listaMensajes.addView(tvVacio);
                            }
                        } else {
                            Toast.makeText(this, "No se pudo eliminar", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Sin conexión", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sends only the message id and the local name; the city is not part of this
                // request.
                params.put("orden",  "eliminar_mensaje");
                params.put("id",     String.valueOf(id));
                params.put("nombre", Globales.nombre);
                return params;
            }
        };
        cola.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-re-posting refresh so it no longer reloads after the activity is gone.
        if (refrescarHandler != null && refrescarRunnable != null) {
            refrescarHandler.removeCallbacks(refrescarRunnable);
        }
        cola.stop();
    }
}
