/*
 * Robolectric tests for Menu's map and the two toggles beside it. textView4 switches position
 * sharing on and off, restarting UbicacionService, and textView3 switches between free and busy.
 * Each test starts from a saved session and a Menu opened by abrir. It then feeds GPS fixes
 * through ubicar and checks the map's markers and camera and the conductores/ABC123 record in
 * Firebase. The only state the static helpers keep across tests is fijas, the fix counter.
 */
package com.example.mimuni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class MapaTest extends PruebaBase {

    private ActivityController<Menu> control;
    private Menu menu;
    /**
     * Counts fixes across all tests in the JVM and only grows, so fix timestamps never repeat.
     */
    private static long fijas;

    @Before
    public void abrirMenu() {
        sesionGuardada();
        control = abrir();
        menu = control.get();
    }

    /** Menu with location granted, its map ready and the own marker at a first fix. */
    static ActivityController<Menu> abrir() {
        // Granting before setup lets Menu start location updates at once instead of asking for
        // permission, the path sinPermiso tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Menu> c = Robolectric.buildActivity(Menu.class).setup();
        // A positive camera zoom is taken as the sign that the map has loaded; the first fix is
        // sent only after that.
        esperar(() -> mapa(c.get()).getCameraZoom() > 0);
        ubicar(-22.1, -65.6, 0);
        // Exactly one marker, the driver's own, confirms that the first fix at -22.1, -65.6
        // reached the map.
        esperar(() -> mapa(c.get()).getMarkers().size() == 1);
        return c;
    }

    static GoogleMap mapa(Menu m) {
        return ((MapView) m.findViewById(R.id.mapView)).getMap();
    }

    static void ubicar(double lat, double lng, float rumbo) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // A bearing of zero is not set, so the fix has hasBearing false, which the service treats
        // as keeping the last bearing.
        if (rumbo > 0) l.setBearing(rumbo);
        // Each fix is stamped 10 s after the previous one: the first call gives 10_000_000_000 ns
        // and the second 20_000_000_000 ns, so the times strictly increase.
        l.setElapsedRealtimeNanos(++fijas * 10_000_000_000L);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    static boolean en(LatLng p, double lat, double lng) {
        // Coordinates match when they are within 1e-9 degrees rather than exactly equal.
        return Math.abs(p.latitude - lat) < 1e-9 && Math.abs(p.longitude - lng) < 1e-9;
    }

    static String texto(String ruta) {
        return leer(ruta).getValue(String.class);
    }

    private TextView vista(int id) {
        return menu.findViewById(id);
    }

    @Test
    public void posicionActivadaReiniciaServicioYDesactivadaBorraConductor() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing the recorded services leaves only those caused by the click, so the next
        // stopped and started entries belong to it.
        app.clearStartedServices();
        TextView posicion = vista(R.id.textView4);
        posicion.performClick();
        assertEquals(" ACTIVADO ", posicion.getText().toString());
        assertEquals(View.VISIBLE, vista(R.id.textView3).getVisibility());
        assertTrue(Globales.isTracking);
        // The click both stops and starts UbicacionService, so any running instance is replaced by
        // a fresh one.
        assertEquals(UbicacionService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(UbicacionService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        // Seeds the driver's record so that its removal on the second click can be seen.
        FirebaseDatabase.getInstance().getReference("conductores/ABC123/libre").setValue("S");
        posicion.performClick();
        assertEquals(" DESACTIVADO ", posicion.getText().toString());
        assertEquals(View.INVISIBLE, vista(R.id.textView3).getVisibility());
        assertEquals("Posición desactivada", ShadowToast.getTextOfLatestToast());
        assertFalse(leer("conductores/ABC123").exists());
    }

    @Test
    public void servicioEscribePosicionSoloMientrasRastrea() {
        vista(R.id.textView4).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric does not run services sent through startService, so the service is built
        // from the intent Menu sent and started by hand.
        Robolectric.buildService(UbicacionService.class, intent).create().startCommand(0, 1);
        // Bearing 90 here, while the 0 in the next fix means none, so rumbo must stay 90.
        ubicar(-22.11, -65.61, 90);
        esperar(() -> leer("conductores/ABC123").exists());
        DataSnapshot c = leer("conductores/ABC123");
        assertEquals(-22.11, c.child("latitud").getValue(Double.class), 1e-9);
        assertEquals(-65.61, c.child("longitud").getValue(Double.class), 1e-9);
        assertEquals("S", c.child("libre").getValue(String.class));
        assertEquals("TAXI", c.child("tipo").getValue(String.class));
        assertEquals("Juan Perez", c.child("nombre").getValue(String.class));
        assertEquals("3884123456", c.child("telefono").getValue(String.class));
        assertEquals(1, c.child("idciudad").getValue(Integer.class).intValue());
        assertEquals("7", c.child("movil").getValue(String.class));
        assertEquals(90, c.child("rumbo").getValue(Double.class), 1e-6);

        ubicar(-22.12, -65.62, 0);
        // Waiting until the marker reaches the new point proves this fix was delivered before the
        // stored rumbo is read.
        esperar(() -> en(mapa(menu).getMarkers().get(0).getPosition(), -22.12, -65.62));
        assertEquals(90, leer("conductores/ABC123/rumbo").getValue(Double.class), 1e-6);

        // Turning position off deletes the record; the later fix still moves the marker, which
        // proves it was delivered, yet the record stays absent.
        vista(R.id.textView4).performClick();
        assertFalse(leer("conductores/ABC123").exists());
        ubicar(-22.13, -65.63, 0);
        esperar(() -> en(mapa(menu).getMarkers().get(0).getPosition(), -22.13, -65.63));
        assertFalse(leer("conductores/ABC123").exists());
    }

    @Test
    public void libreOcupadoSeEscribeSoloConPosicionActivada() {
        TextView estado = vista(R.id.textView3);
        // With position off the change stays local: the label and Globales.libre flip and nothing
        // is written.
        estado.performClick();
        assertEquals("OCUPADO", estado.getText().toString());
        assertEquals("N", Globales.libre);
        assertFalse(leer("conductores/ABC123").exists());

        vista(R.id.textView4).performClick();
        // The first click left the state at "N", so after position is turned on this click returns
        // to LIBRE and writes "S".
        estado.performClick();
        assertEquals("LIBRE", estado.getText().toString());
        assertEquals("Estado: Libre", ShadowToast.getTextOfLatestToast());
        assertEquals("S", texto("conductores/ABC123/libre"));
        estado.performClick();
        assertEquals("N", texto("conductores/ABC123/libre"));
    }

    @Test
    public void ubicacionMueveMarcadorPropioYLaCamaraLoSigueTrasMiUbicacion() {
        GoogleMap mapa = mapa(menu);
        Marker propio = mapa.getMarkers().get(0);
        assertEquals("Mi Ubicación", propio.getTitle());
        assertTrue(en(mapa.getCameraTarget(), -22.1, -65.6));

        ubicar(-22.2, -65.7, 0);
        esperar(() -> en(propio.getPosition(), -22.2, -65.7));
        // Until Mi Ubicación is pressed, the camera stays on the first fix while the marker moves.
        assertTrue(en(mapa.getCameraTarget(), -22.1, -65.6));

        // After the button the camera jumps to the current fix at zoom 18 and then follows each
        // new fix.
        vista(R.id.tvMiUbicacion).performClick();
        assertTrue(en(mapa.getCameraTarget(), -22.2, -65.7));
        assertEquals(18f, mapa.getCameraZoom(), 0);
        ubicar(-22.3, -65.8, 0);
        esperar(() -> en(propio.getPosition(), -22.3, -65.8));
        assertTrue(en(mapa.getCameraTarget(), -22.3, -65.8));
        // Fixes move the one marker instead of adding new ones.
        assertEquals(1, mapa.getMarkers().size());
    }

    @Test
    public void sinPermisoLoPideYAlConcederloSigueLaUbicacion() {
        String fina = Manifest.permission.ACCESS_FINE_LOCATION;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(fina);
        Menu m = Robolectric.buildActivity(Menu.class).setup().get();
        esperar(() -> mapa(m).getCameraZoom() > 0);
        // With the permission denied, Menu asks for fine location as soon as it opens.
        assertEquals(fina, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
        ubicar(-22.2, -65.7, 0);
        leer("conductores");
        assertTrue(mapa(m).getMarkers().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fina);
        // Calls the result handler by hand with request code 1, as if the user had granted the
        // permission in the system dialog.
        m.onRequestPermissionsResult(1, new String[] {fina}, new int[] {PackageManager.PERMISSION_GRANTED});
        ubicar(-22.2, -65.7, 0);
        esperar(() -> mapa(m).getMarkers().size() == 1);
    }

    @Test
    public void menuCerradoNoSigueUbicacionNiSolicitudes() {
        Marker propio = mapa(menu).getMarkers().get(0);
        // After the activity is destroyed, neither the fix nor the new records in pedidos and
        // solicitudes/ABC123 may reach the old map or the driver's record.
        control.pause().stop().destroy();
        ubicar(-22.2, -65.7, 0);
        ViajeTest.pedir("pedidos/2", "ESPERANDO");
        ViajeTest.pedir("solicitudes/ABC123/3", "PENDIENTE");
        leer("solicitudes/ABC123");
        assertTrue(en(propio.getPosition(), -22.1, -65.6));
        assertEquals(1, mapa(menu).getMarkers().size());
        assertFalse(leer("conductores/ABC123").exists());
    }
}
