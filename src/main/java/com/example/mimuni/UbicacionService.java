/*
 * Keeps publishing the driver's position from a foreground location service. onStartCommand checks
 * the fine-location permission, posts an ongoing notification and asks the fused provider for
 * high-accuracy fixes every 5 s. Each fix reaches enviarUbicacionFirebase only while
 * Globales.isTracking is true. That method builds the driver record from Globales and writes it to
 * conductores/<patente> in the Firebase Realtime Database. onDestroy cancels the updates but
 * leaves the record in place.
 */
package com.example.mimuni;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

// Servicio en primer plano que envía la posición del conductor, también con la pantalla apagada
public class UbicacionService extends Service {

    /**
     * Notification channel id; the channel creation and the notification builder must use the same
     * value.
     */
    private static final String CANAL = "ubicacion";

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private DatabaseReference mDatabase;

    // Rumbo del último movimiento, enviado a Firebase
    private float ultimoRumbo = 0f;

    private void enviarUbicacionFirebase(Location location) {
        // An empty patente leaves no key to write under, so the fix is dropped.
        if (Globales.patente.isEmpty()) return;
        // Fixes without a bearing keep the previous one. A fix with bearing 90 stores 90, and a
        // following fix with none still sends 90; before any bearing the value is 0.
        if (location.hasBearing()) ultimoRumbo = location.getBearing();

        Map<String, Object> datos = new HashMap<>();
        datos.put("latitud",  location.getLatitude());
        datos.put("longitud", location.getLongitude());
        datos.put("libre",    Globales.libre);
        datos.put("tipo",     Globales.tipo);
        datos.put("nombre",   Globales.nombre);
        datos.put("telefono", Globales.telefono);
        datos.put("idciudad", Globales.idCiudad);
        datos.put("movil",    Globales.movil);
        datos.put("rumbo",    ultimoRumbo);

        // setValue replaces the whole node, so any child not in this map is removed on every fix.
        mDatabase.child("conductores").child(Globales.patente).setValue(datos);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    // Fixes can arrive in batches and are written in order, so the last one stays
                    // in the database. isTracking is checked per fix, so turning tracking off
                    // stops writes from the next fix on without stopping the service.
                    if (Globales.isTracking) enviarUbicacionFirebase(location);
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine-location permission the service stops before going to the foreground,
            // and START_NOT_STICKY keeps the system from recreating it.
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every start command.
        manager.createNotificationChannel(new NotificationChannel(CANAL, "Ubicación",
                NotificationManager.IMPORTANCE_LOW));
        Notification notificacion = new NotificationCompat.Builder(this, CANAL)
                .setContentTitle("Enviando tu posición")
                .setSmallIcon(R.drawable.logo4)
                .setOngoing(true)
                .build();
        // Goes to the foreground with notification id 1 before requesting updates; a later start
        // command reuses the id, replacing the notification instead of adding one.
        ServiceCompat.startForeground(this, 1, notificacion, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);

        LocationRequest locationRequest = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 5000).build();
        // The callback runs on the main looper, the same thread on which the activities change
        // Globales.
        fusedLocationClient.requestLocationUpdates(
                locationRequest, locationCallback, Looper.getMainLooper());
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // parameter is never read, so a restart without one takes the same path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback stops further writes.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * The service is only started, never bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
