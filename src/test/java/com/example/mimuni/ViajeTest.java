/*
 * Drives the trip flow on the menu's map. The tests write passenger requests straight into the
 * realtime database, wait for the bottom sheet that the menu shows, press its buttons, and then
 * check both the screen and the nodes the app writes back. Direct requests sit under
 * solicitudes/<plate>/<passenger>, broadcast orders under pedidos/<id> and arrival notices under
 * avisos/<plate>/<passenger>. Each test starts from the menu opened by MapaTest.abrir, with the
 * seeded session loaded and textView4 already tapped.
 */
package com.example.mimuni;

import static com.example.mimuni.MapaTest.en;
import static com.example.mimuni.MapaTest.texto;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class ViajeTest extends PruebaBase {

    private Menu menu;
    private GoogleMap mapa;

    @Before
    public void abrirMenu() {
        sesionGuardada();
        menu = MapaTest.abrir().get();
        mapa = MapaTest.mapa(menu);
        menu.findViewById(R.id.textView4).performClick();
    }

    /** What the passenger's app writes: passenger 2 asking from Av. Sur 10. */
    static void pedir(String ruta, String estado) {
        // setValue replaces the whole node. Calling this again on the same path therefore changes
        // only the state, and every other field stays the same.
        Map<String, Object> m = new HashMap<>();
        m.put("estado", estado);
        m.put("nombre", "Carlos Gómez");
        m.put("telefono", "388 400-0002");
        m.put("direccionOrigen", "Av. Sur 10");
        // These are the coordinates that the marker checks later compare through MapaTest.en.
        m.put("lat", -22.105);
        m.put("lon", -65.595);
        FirebaseDatabase.getInstance().getReference(ruta).setValue(m);
    }

    /**
     * Waits until the newest dialog is a bottom sheet that is showing; an alert or a dismissed
     * sheet keeps it waiting.
     */
    private static Dialog hoja() {
        esperar(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String de(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private String estado() {
        return ((TextView) menu.findViewById(R.id.textView3)).getText().toString();
    }

    /**
     * Checked exceptions become AssertionError so that this can run inside an esperar condition,
     * which cannot throw them.
     */
    private String viajesDeHoy() {
        try {
            // LocalDate.now() gives the ISO form, for example 2020-01-15, in the JVM's default
            // time zone.
            return api("orden", "obtener_registro_conductor", "patente", "ABC123", "fecha", LocalDate.now().toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void solicitudDirectaMuestraHojaYAceptarGuardaElViaje() throws Exception {
        pedir("solicitudes/ABC123/2", "PENDIENTE");
        Dialog hoja = hoja();
        assertEquals("Carlos Gómez", de(hoja, R.id.txtNombre));
        assertEquals("388 400-0002", de(hoja, R.id.txtTelefono));
        assertEquals("Av. Sur 10", de(hoja, R.id.txtDireccion));
        // Index 1 is the passenger's marker. Index 0 is the one the map already had, since an idle
        // map shows exactly one marker.
        assertEquals("Carlos Gómez", mapa.getMarkers().get(1).getTitle());
        assertTrue(en(mapa.getMarkers().get(1).getPosition(), -22.105, -65.595));
        // A pending request must mark the driver busy both on screen and in
        // conductores/ABC123/libre.
        assertEquals("OCUPADO", estado());
        assertEquals("N", texto("conductores/ABC123/libre"));

        hoja.findViewById(R.id.btnAceptar).performClick();
        assertFalse(hoja.isShowing());
        assertEquals("ACEPTADO", texto("solicitudes/ABC123/2/estado"));
        assertEquals(View.GONE, menu.findViewById(R.id.textView3).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tvMiUbicacion2).getVisibility());
        // The trip reaches the server later. An empty JSON array, [], has length 2, so any longer
        // answer holds at least one trip.
        esperar(() -> viajesDeHoy().length() > 2);
        JSONObject viaje = new JSONArray(viajesDeHoy()).getJSONObject(0);
        assertEquals("Carlos Gómez", viaje.getString("nombre_pasajero"));
        // The saved mail must be the one the server gives for passenger 2.
        assertEquals(new JSONObject(api("orden", "obtener_correo_pasajero", "id", "2")).getString("correo"),
                viaje.getString("mail_pasajero"));
    }

    @Test
    public void rechazarMarcaRechazadoYBorraLaSolicitudUnSegundoYMedioDespues() {
        pedir("solicitudes/ABC123/2", "PENDIENTE");
        Dialog hoja = hoja();
        // uptimeMillis follows Robolectric's clock, which esperar moves on 20 ms a round, so the
        // gap measures the app's scheduled delay.
        long antes = SystemClock.uptimeMillis();
        hoja.findViewById(R.id.btnRechazar).performClick();
        assertFalse(hoja.isShowing());
        assertEquals("RECHAZADO", texto("solicitudes/ABC123/2/estado"));
        esperar(() -> !leer("solicitudes/ABC123/2").exists());
        // The node may be deleted no sooner than 1500 ms after the tap.
        assertTrue(SystemClock.uptimeMillis() - antes >= 1500);
        assertEquals("LIBRE", estado());
        assertEquals("S", texto("conductores/ABC123/libre"));
    }

    @Test
    public void solicitudEnOtroEstadoSeIgnoraYRetiradaCierraLaHoja() {
        pedir("solicitudes/ABC123/2", "CANCELADO");
        // leer lets the looper run until the node is read back, and only then is the map checked.
        leer("solicitudes/ABC123");
        assertEquals(1, mapa.getMarkers().size());
        assertFalse(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);

        pedir("solicitudes/ABC123/2", "PENDIENTE");
        Dialog hoja = hoja();
        // Removing the node while the sheet is open must close the sheet and set the driver free
        // again.
        FirebaseDatabase.getInstance().getReference("solicitudes/ABC123/2").removeValue();
        esperar(() -> !hoja.isShowing());
        assertEquals(1, mapa.getMarkers().size());
        assertEquals("LIBRE", estado());
        assertEquals("S", texto("conductores/ABC123/libre"));
    }

    @Test
    public void pedidoEsperandoConviveConSolicitudYSuHojaLoToma() {
        // Only the ESPERANDO order gets a marker and the TOMADO one is skipped, so the map holds
        // two markers in all.
        pedir("pedidos/2", "ESPERANDO");
        pedir("pedidos/1", "TOMADO");
        leer("pedidos");
        assertEquals(2, mapa.getMarkers().size());
        assertTrue(en(mapa.getMarkers().get(1).getPosition(), -22.105, -65.595));

        // A direct request and a change in the broadcast ones keep each other's markers
        pedir("solicitudes/ABC123/3", "PENDIENTE");
        Dialog directa = hoja();
        assertEquals(3, mapa.getMarkers().size());
        // Changing a broadcast order must keep the direct request's marker.
        pedir("pedidos/1", "CANCELADO");
        leer("pedidos");
        assertEquals(3, mapa.getMarkers().size());
        directa.findViewById(R.id.btnRechazar).performClick();
        // Once the direct request is rejected and its node is gone, only its own marker is
        // removed.
        esperar(() -> !leer("solicitudes/ABC123/3").exists());
        assertEquals(2, mapa.getMarkers().size());

        // Tapping a broadcast order's marker opens the same sheet that a direct request gets.
        mapa.clickMarker(mapa.getMarkers().get(1));
        Dialog hoja = hoja();
        assertEquals("Carlos Gómez", de(hoja, R.id.txtNombre));
        assertEquals("388 400-0002", de(hoja, R.id.txtTelefono));
        assertEquals("Av. Sur 10", de(hoja, R.id.txtDireccion));
        assertEquals("OCUPADO", estado());
        hoja.findViewById(R.id.btnAceptar).performClick();
        // Accepting a broadcast order sets it to PENDIENTE_PASAJERO and records this driver on it.
        assertEquals("PENDIENTE_PASAJERO", texto("pedidos/2/estado"));
        assertEquals("ABC123", texto("pedidos/2/conductor"));
        esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("ESPERANDO", texto("pedidos/2/estado"));
    }

    @Test
    public void viajeActivoAvisaLlegadaCentraEnPasajeroYCancelarVuelveALibre() {
        pedir("solicitudes/ABC123/2", "PENDIENTE");
        hoja().findViewById(R.id.btnAceptar).performClick();
        // The marker is kept here so that the same object can be tapped again later.
        Marker pasajero = mapa.getMarkers().get(1);
        leer("solicitudes");
        // This button must centre the camera on the passenger at zoom 18.
        menu.findViewById(R.id.tvMiUbicacion2).performClick();
        assertTrue(en(mapa.getCameraTarget(), -22.105, -65.595));
        assertEquals(18f, mapa.getCameraZoom(), 0);

        mapa.clickMarker(pasajero);
        Dialog viaje = hoja();
        assertEquals(View.VISIBLE, viaje.findViewById(R.id.layoutBotonesViaje).getVisibility());
        viaje.findViewById(R.id.txtTelefono).performClick();
        // The phone 388 400-0002 is reduced to its digits, 3884000002, in the wa.me link.
        assertEquals("https://wa.me/3884000002", shadowOf(menu).getNextStartedActivity().getDataString());
        viaje.findViewById(R.id.btnAvisarLlegada).performClick();
        assertEquals("AVISANDO", texto("avisos/ABC123/2/estado"));
        esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog modal = ShadowDialog.getLatestDialog();
        assertEquals("Avisando llegada...", de(modal, R.id.alertTitle));
        // Removing the notice node must close the waiting modal.
        FirebaseDatabase.getInstance().getReference("avisos/ABC123/2").removeValue();
        esperar(() -> !modal.isShowing());

        mapa.clickMarker(pasajero);
        hoja().findViewById(R.id.btnCancelarViaje).performClick();
        esperar(() -> mapa.getMarkers().size() == 1);
        assertFalse(leer("solicitudes/ABC123/2").exists());
        assertEquals("LIBRE", estado());
        assertEquals("S", texto("conductores/ABC123/libre"));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.textView4).getVisibility());
        // The button is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.tvMiUbicacion2).getVisibility());
    }

    @Test
    public void telefonoAbreWhatsappYSinWhatsappCualquierVisor() throws Exception {
        pedir("solicitudes/ABC123/2", "PENDIENTE");
        View telefono = hoja().findViewById(R.id.txtTelefono);
        telefono.performClick();
        Intent abierto = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abierto.getAction());
        assertEquals("https://wa.me/3884000002", abierto.getDataString());
        assertEquals("com.whatsapp", abierto.getPackage());

        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, Robolectric throws when no activity matches an intent. No
        // WhatsApp package is installed, so the app must retry without a package and reach the
        // viewer registered below.
        shadowOf(app).checkActivities(true);
        ComponentName visor = new ComponentName("com.visor", "com.visor.Ver");
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(visor);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(visor, filtro);
        telefono.performClick();
        abierto = shadowOf(menu).getNextStartedActivity();
        assertEquals("https://wa.me/3884000002", abierto.getDataString());
        // With no package set, any activity that views https links may open it.
        assertNull(abierto.getPackage());
    }
}
