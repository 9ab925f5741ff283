/*
 * Registers a new driver. The accept button collects plate, name, phone and password, picks
 * TAXIFLET when rbMoto is checked and TAXI otherwise, and refuses to send if any text field is
 * empty. enviarDatosAlServidor posts a URL-encoded form with order nuevo_usuario to api.php on a
 * background thread. Only an HTTP 200 reply stores name, plate and type in Globales and closes the
 * screen; any other status or exception shows a toast on the UI thread.
 */
package com.example.mimuni;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class registro extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);

        Button btnAceptar = findViewById(R.id.btnAceptar);

        btnAceptar.setOnClickListener(v -> {
            // Capturamos los datos de los campos
            String patente = ((EditText)findViewById(R.id.etPatente)).getText().toString();
            String nombre = ((EditText)findViewById(R.id.etNombre)).getText().toString();
            String telefono = ((EditText)findViewById(R.id.etTelefono)).getText().toString();
            String pass = ((EditText)findViewById(R.id.etPass)).getText().toString();

            // Determinamos el tipo de vehículo según el RadioButton marcado
            String tipoVehiculo = "TAXI";
            if (((RadioButton)findViewById(R.id.rbMoto)).isChecked()) {
                tipoVehiculo = "TAXIFLET";
            }

            // isEmpty does not trim, so a field holding only spaces counts as filled.
            if (!patente.isEmpty() && !nombre.isEmpty() && !telefono.isEmpty() && !pass.isEmpty()) {
                enviarDatosAlServidor(patente, nombre, telefono, pass, tipoVehiculo);
            } else {
                Toast.makeText(this, "Por favor completa todos los datos", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void enviarDatosAlServidor(String patente, String nombre, String tel, String pass, String tipo) {
        // The blocking HTTP call runs off the main thread; every UI change is posted back with
        // runOnUiThread.
        new Thread(() -> {
            try {
                URL url = new URL(Globales.servidor + "api.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                // Each user value is encoded so characters such as & or = cannot split or add
                // fields; the fixed order name needs no encoding.
                String data = "orden=nuevo_usuario" +
                        "&patente=" + URLEncoder.encode(patente, "UTF-8") +
                        "&nombre=" + URLEncoder.encode(nombre, "UTF-8") +
                        "&telefono=" + URLEncoder.encode(tel, "UTF-8") +
                        "&clave=" + URLEncoder.encode(pass, "UTF-8") +
                        "&tipo=" + URLEncoder.encode(tipo, "UTF-8");

                byte[] out = data.getBytes(StandardCharsets.UTF_8);
                // Closing the stream completes the request body before the status code is read.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(out);
                }

                // The reply body is never read; success depends only on the status code.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // These are the same Globales fields miregistro reads for its subtitle and its
                    // plate query.
                    runOnUiThread(() -> {
                        Globales.nombre = nombre;
                        Globales.patente = patente;
                        Globales.tipo = tipo;
                        finish();
                    });
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "No se pudo registrar", Toast.LENGTH_SHORT).show());
                }
                conn.disconnect();
            } catch (Exception e) {
                // Any failure, from opening the connection to reading the status, ends here.
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, "Sin conexión", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
