package com.example.mimuni;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import servidor.ServidorApi;

/** Each test gets the API server's stand-in on 127.0.0.1 and no driver signed in. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    protected ServidorApi servidor;

    @Before
    public void iniciarServidor() {
        servidor = ServidorApi.iniciar();
        // Points the app at this fresh server.
        Globales.servidor = servidor.url();
        // Static fields outlive a test, so each is reset; otherwise an earlier test's session
        // would leak in.
        Globales.nombre = Globales.patente = Globales.tipo = Globales.telefono = Globales.clave = Globales.movil = "";
        Globales.idCiudad = 1;
        Globales.libre = "S";
        Globales.isTracking = false;
    }

    @After
    public void detenerServidor() {
        servidor.detener();
    }

    /** The seeded, activated driver, as a saved session restores him. */
    protected void sesionGuardada() {
        Globales.patente = "ABC123";
        Globales.clave = "1234";
        Globales.nombre = "Juan Perez";
        Globales.telefono = "3884123456";
        Globales.tipo = "TAXI";
        Globales.movil = "7";
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    protected static void esperar(BooleanSupplier condicion) {
        // 500 rounds of 20 ms clock plus a 20 ms sleep: failure comes after at least 10 s,
        // simulated and real.
        for (int i = 0; i < 500; i++) {
            // Time goes on 20 ms a round, and only the tasks due run (a task may post itself again)
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            // Capped at 200 tasks a round, so a task reposting itself with no delay cannot spin
            // forever.
            for (int n = 0; n < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); n++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            if (condicion.getAsBoolean()) return;
            try {
                // Lets network threads post their answers.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("la condición no se cumplió a tiempo");
    }

    /** Reads a node of the realtime database as a listener gets it. */
    protected static DataSnapshot leer(String ruta) {
        // One-slot array, since the listener can capture only effectively final locals.
        DataSnapshot[] dato = new DataSnapshot[1];
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(ruta);
        ValueEventListener oyente = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                dato[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        ref.addValueEventListener(oyente);
        esperar(() -> dato[0] != null);
        ref.removeEventListener(oyente);
        return dato[0];
    }

    /** Sends an order to the server as the app does (form fields in pairs), returning its answer. */
    protected String api(String... campos) throws Exception {
        StringBuilder cuerpo = new StringBuilder();
        // Pairs of name and value; an odd count throws. ("n", "a b") gives "n=a+b".
        for (int i = 0; i < campos.length; i += 2) {
            if (i > 0) cuerpo.append('&');
            cuerpo.append(campos[i]).append('=').append(URLEncoder.encode(campos[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(servidor.url() + "api.php").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
        }
        // At status 400 or more getInputStream throws, so the error stream holds the body.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
