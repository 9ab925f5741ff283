/*
 * Signs a driver in. The Ingresar button checks both fields and posts them to the server's
 * api.php. On an "OK" reply it copies the returned profile into Globales and into the
 * "MobbiConductor" preferences, then opens Menu and closes itself. The Volley queue built in
 * onCreate carries the login request and is stopped in onDestroy. The Registrarse button only
 * opens the registro screen.
 */
package com.example.mimuni;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Main_Activity extends AppCompatActivity {

    EditText etPatente, etClave;
    RequestQueue cola;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        etPatente = findViewById(R.id.etPatente);
        etClave = findViewById(R.id.etClave);
        // One queue per activity instance; creating it starts Volley's dispatcher threads, which
        // onDestroy stops.
        cola = Volley.newRequestQueue(this);

        findViewById(R.id.btnRegistrarse).setOnClickListener(v ->
                startActivity(new Intent(this, registro.class)));

        findViewById(R.id.btnIngresar).setOnClickListener(v -> {
            // Both values are trimmed before the empty check, so input of only spaces counts as
            // missing and no request is sent; the trimmed values are what reach the server and get
            // stored.
            String patente = etPatente.getText().toString().trim();
            String clave = etClave.getText().toString().trim();
            if (patente.isEmpty() || clave.isEmpty()) {
                Toast.makeText(this, "Por favor completa todos los datos", Toast.LENGTH_SHORT).show();
                return;
            }
            iniciarSesion(patente, clave);
        });
    }

    private void iniciarSesion(String patente, String clave) {
        // Volley delivers the reply on the main thread, which is why the Toasts and startActivity
        // below are called directly.
        StringRequest request = new StringRequest(Request.Method.POST,
                Globales.servidor + "api.php",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Any estado other than exactly "OK" means a rejected login; a reply
                        // without estado throws instead and ends in the "Error al procesar datos"
                        // toast.
                        if (!"OK".equals(json.getString("estado"))) {
                            Toast.makeText(this, "Patente o clave incorrecta", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONObject datos = json.getJSONObject("datos");
                        // Globales is assigned field by field, so if a later key such as
                        // "idciudad" is missing or not an int, the JSONException stops the
                        // sequence after the earlier fields were already set, and neither the
                        // preferences nor Menu are reached.
                        Globales.patente  = patente;
                        Globales.clave    = clave;
                        Globales.nombre   = datos.getString("nombre");
                        Globales.telefono = datos.getString("telefono");
                        Globales.tipo     = datos.getString("tipo");
                        Globales.idCiudad = datos.getInt("idciudad");
                        Globales.movil    = datos.getString("movil");

                        // Guardamos la sesión con las claves que lee Menu
                        SharedPreferences.Editor editor = getSharedPreferences("MobbiConductor", MODE_PRIVATE).edit();
                        editor.putString("patente", patente);
                        editor.putString("clave", clave);
                        editor.putString("nombre", Globales.nombre);
                        editor.putString("tipo", Globales.tipo);
                        editor.putString("telefono", Globales.telefono);
                        editor.putInt("idciudad", Globales.idCiudad);
                        editor.putString("movil", Globales.movil);
                        // "sesion" = true marks a stored login; apply() writes to disk in the
                        // background but updates the in-memory preferences at once, so Menu
                        // started next reads the new values.
                        editor.putBoolean("sesion", true);
                        editor.apply();

                        startActivity(new Intent(this, Menu.class));
                        // Finishing removes the login screen, so Back from Menu does not return to
                        // it.
                        finish();
                    } catch (JSONException e) {
                        Toast.makeText(this, "Error al procesar datos", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Sin conexión", Toast.LENGTH_SHORT).show()) {
            // Volley calls this when building the POST body; StringRequest sends these as
            // form-encoded fields, with orden selecting the server action.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orden", "iniciar_sesion");
                params.put("patente", patente);
                params.put("clave", clave);
                return params;
            }
        };
        cola.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatcher threads that the queue started in onCreate.
        cola.stop();
    }
}
