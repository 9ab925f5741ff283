/*
 * Runs the driver's main map screen. It restores the saved login into Globales, forwards lifecycle
 * calls to the MapView, and moves the driver's own marker from fused location updates. It keeps
 * passenger pins in step with the Firebase nodes solicitudes/<patente> and pedidos. A pending
 * request opens a bottom sheet with a repeating beep. Accepting it fills the pasajeroViaje*
 * fields, which mark the one active trip until escucharFinDeViaje sees the request node deleted
 * and resets the screen. Side data travels as POSTs to api.php on one Volley queue, and
 * map-dependent callbacks return early until onMapReady sets googleMap.
 */
package com.example.mimuni;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so getMapAsync in onCreate hands the GoogleMap back later; until
 * then googleMap is null. The fields below hold markers keyed by id, listener handles kept for
 * detaching, and the state of at most one accepted trip.
 */
public class Menu extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Fixed starting camera target set in onMapReady; the first location fix then moves the camera
     * to the driver.
     */
    LatLng coordenadas;
    private MapView mapView;
    private FusedLocationProviderClient fusedLocationClient;
    private GoogleMap googleMap;
    private LocationCallback locationCallback;
    private Marker userMarker;
    private DatabaseReference mDatabase;
    /**
     * Markers of other drivers keyed by patente; the custom info window in onMapReady applies only
     * to markers held here, and filtrarMarcadoresConductores hides or shows all of them around a
     * trip.
     */
    private final HashMap<String, Marker> conductoresMarkers = new HashMap<>();
    /**
     * Markers for direct requests from solicitudes/<patente>, keyed by passenger id. Each change
     * rebuilds them, except the entry whose key equals pasajeroViajeId, which survives so the
     * active trip keeps its pin.
     */
    private final HashMap<String, Marker> pasajerosMarkers   = new HashMap<>();
    /**
     * Markers for broadcast orders in ESPERANDO state, keyed by order id; an id being present here
     * is what makes Aceptar also claim the order through aceptarPedido.
     */
    private final HashMap<String, Marker> pedidosMarkers     = new HashMap<>();
    /**
     * Handles returned by addValueEventListener, kept so onDestroy can detach these two long-lived
     * listeners.
     */
    private ValueEventListener oyenteSolicitudes, oyentePedidos;
    /**
     * Single Volley queue created in onCreate; every POST to api.php in this class goes through
     * it, and onDestroy stops it.
     */
    private RequestQueue cola;
    /**
     * Order id claimed by aceptarPedido; cancelarPreAsignacion reads it to put that same order
     * back to ESPERANDO.
     */
    private String pasajeroSeleccionado = "";
    private String ultimoEstadoPedido  = "";

    ImageView ivPerfil;
    ImageView tipo;
    TextView nombre;
    TextView patente;
    TextView telefono;
    TextView tvEstadoTaxi;
    TextView tvMovil;
    TextView tvOculto;
    private TextView tvCiudad;

    /**
     * Non-cancelable wait dialog shown after a committed order claim; closed by its Cancelar
     * button or by the passenger's answer in escucharRespuestaPasajero.
     */
    private AlertDialog dialogoEsperando;
    /**
     * Id of the request whose sheet is open, reset to empty once the sheet is answered.
     */
    private String pasajeroActualDialog = "";
    /**
     * Sheet for a pending request, kept either null or showing; while one is showing, no second
     * request sheet opens.
     */
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Arrival listener kept in a field so escucharFinDeViaje can detach it from
     * avisos/<patente>/<id> when the trip ends.
     */
    private ValueEventListener listenerAvisoLlegada;
    /**
     * Player for the current beep; replaced on each beep and released by detenerAlarma.
     */
    private MediaPlayer mediaPlayer;
    private MediaPlayer mediaPlayerAlarma;

    /**
     * When true, each new location pans the camera to the driver. Gestures, map taps, focusing the
     * passenger and opening a request sheet turn it off.
     */
    private boolean seguirConductor = false;

    private TextView tvMiUbicacion;
    private TextView tvUbicacionPasajero;
    /**
     * The four pasajeroViaje* fields describe the accepted trip. A non-empty pasajeroViajeId is
     * what marks a trip as active, and escucharFinDeViaje clears all four together.
     */
    private String  pasajeroViajeId     = "";
    private String  pasajeroViajeNombre = "";
    private String  pasajeroViajeTelefono = "";
    private String  pasajeroViajeDireccion = "";
    /**
     * Marker of the accepted passenger, taken on accept from pasajerosMarkers or pedidosMarkers;
     * the passenger button centers the camera on it.
     */
    private Marker  marcadorPasajeroActivo = null;
    /**
     * At most one pickup marker exists: crearMarcadorRetiro removes the previous one before adding
     * another.
     */
    private Marker  marcadorRetiro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_menu);
        // The queue must exist before cargarNombreCiudad and verificarCuentaActivada add requests
        // at the end of onCreate.
        cola = Volley.newRequestQueue(this);
        // Restaurar sesión guardada si no hay datos en memoria
        if (Globales.patente == null || Globales.patente.isEmpty()) {
            // Reads the saved-session preferences only when Globales has no patente in memory,
            // e.g. after the process was recreated.
            SharedPreferences prefsSesion = getSharedPreferences("MobbiConductor", MODE_PRIVATE);
            boolean sesionGuardada = prefsSesion.getBoolean("sesion", false);
            // Returning right after finish keeps the rest of onCreate from running with an empty
            // patente, which would build Firebase paths such as conductores/ with no id.
            if (!sesionGuardada) {
                startActivity(new Intent(this, Main_Activity.class));
                finish();
                return;
            }
            Globales.patente  = prefsSesion.getString("patente",  "");
            Globales.clave    = prefsSesion.getString("clave",    "");
            Globales.nombre   = prefsSesion.getString("nombre",   "");
            Globales.tipo     = prefsSesion.getString("tipo",     "");
            Globales.telefono = prefsSesion.getString("telefono", "");
            // idciudad falls back to 1 when it was never saved.
            Globales.idCiudad = prefsSesion.getInt("idciudad",    1);
            Globales.movil    = prefsSesion.getString("movil",    "");
        }
        // Pads the root view by the system bar insets, because EdgeToEdge lets content draw under
        // the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        mDatabase = FirebaseDatabase.getInstance().getReference();
        DatabaseReference conductorRef = FirebaseDatabase.getInstance()
                .getReference("conductores/" + Globales.patente);
        // onDisconnect is carried out by the database server: if this client's connection drops,
        // the driver's position node is deleted. It is armed here, before any tracking writes that
        // node.
        conductorRef.onDisconnect().removeValue();
        // Same server-side cleanup for the driver's incoming requests node, so requests do not
        // linger after the connection is lost.
        FirebaseDatabase.getInstance()
                .getReference("solicitudes/" + Globales.patente)
                .onDisconnect().removeValue();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mapView = findViewById(R.id.mapView);
        // MapView needs each lifecycle call forwarded by hand; onCreate is forwarded here and the
        // rest in the lifecycle overrides at the end of the class.
        mapView.onCreate(savedInstanceState);
        // The map arrives later in onMapReady, so code that needs googleMap before then has to
        // check it for null.
        mapView.getMapAsync(this);

        // Both listeners are attached before the map exists; their onDataChange returns early
        // while googleMap is still null.
        escucharSolicitudesDirectas();
        escucharPedidosBroadcast();

        // A result can batch several fixes; each goes through actualizarMarcador in order, so the
        // last one decides the final marker position. The callback is registered only in
        // iniciarSeguimiento.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    actualizarMarcador(location);
                }
            }
        };

        tipo        = findViewById(R.id.imageView6);
        patente     = findViewById(R.id.textView6);
        telefono    = findViewById(R.id.textView5);
        nombre      = findViewById(R.id.textView7);
        tvOculto    = findViewById(R.id.textView4);
        tvEstadoTaxi= findViewById(R.id.textView3);

        patente.setText(Globales.patente);
        telefono.setText(Globales.telefono);
        nombre.setText(Globales.nombre);

        // Exact, case-sensitive matches; any other tipo leaves the layout's default image.
        if (Globales.tipo.equals("TAXI"))        tipo.setImageResource(R.drawable.taxi);
        if (Globales.tipo.equals("TAXIFLET"))    tipo.setImageResource(R.drawable.camioneta);
        if (Globales.tipo.equals("MOTODELIVERY"))tipo.setImageResource(R.drawable.moto);

        ivPerfil = findViewById(R.id.imageView3);
        // Options are matched by their label text, so renaming a label means changing the matching
        // equals check as well.
        ivPerfil.setOnClickListener(v -> {
            final CharSequence[] opciones = {"Editar mi Perfil", "Ver registro de viajes", "Cancelar"};
            android.app.AlertDialog.Builder alertOpciones = new android.app.AlertDialog.Builder(this);
            alertOpciones.setTitle("Opciones");
            alertOpciones.setItems(opciones, (dialog, i) -> {
                if (opciones[i].equals("Editar mi Perfil")) {
                    startActivity(new Intent(this, miperfil.class));
                    dialog.dismiss();
                }
                if (opciones[i].equals("Ver registro de viajes")) {
                    startActivity(new Intent(this, miregistro.class));
                    dialog.dismiss();
                }
                if (opciones[i].equals("Cancelar")) dialog.dismiss();
            });
            alertOpciones.show();
        });

        tvOculto.setOnClickListener(v -> {
            // Each tap flips the shared Globales.isTracking flag. Turning it on restarts
            // UbicacionService with a stop followed by a start; turning it off deletes
            // conductores/<patente>, so the driver's position node is removed.
            Globales.isTracking = !Globales.isTracking;
            if (Globales.isTracking) {
                tvOculto.setText(" ACTIVADO ");
                tvOculto.setBackgroundResource(R.drawable.boton_moderno2);
                Toast.makeText(this, "Posición activada", Toast.LENGTH_SHORT).show();
                tvEstadoTaxi.setVisibility(View.VISIBLE);
                detenerServicioUbicacion();
                iniciarServicioUbicacion();
            } else {
                tvOculto.setText(" DESACTIVADO ");
                tvOculto.setBackgroundResource(R.drawable.boton_moderno);
                Toast.makeText(this, "Posición desactivada", Toast.LENGTH_SHORT).show();
                tvEstadoTaxi.setVisibility(View.INVISIBLE);
                FirebaseDatabase.getInstance()
                        .getReference("conductores/" + Globales.patente).removeValue();
            }
        });

        tvEstadoTaxi.setOnClickListener(v -> {
            // Any label other than LIBRE counts as busy, so the tap switches it to LIBRE. The new
            // value is written to conductores/<patente>/libre only while tracking is on and a
            // patente is known.
            String estadoActual = tvEstadoTaxi.getText().toString().trim();
            if (estadoActual.equals("LIBRE")) {
                tvEstadoTaxi.setText("OCUPADO");
                tvEstadoTaxi.setBackgroundResource(R.drawable.boton_moderno2);
                Globales.libre = "N";
                Toast.makeText(this, "Estado: Ocupado", Toast.LENGTH_SHORT).show();
            } else {
                tvEstadoTaxi.setText("LIBRE");
                tvEstadoTaxi.setBackgroundResource(R.drawable.boton_moderno);
                Globales.libre = "S";
                Toast.makeText(this, "Estado: Libre", Toast.LENGTH_SHORT).show();
            }
            if (Globales.isTracking && !Globales.patente.isEmpty()) {
                FirebaseDatabase.getInstance()
                        .getReference("conductores/" + Globales.patente + "/libre")
                        .setValue(Globales.libre);
            }
        });

        tvMiUbicacion = findViewById(R.id.tvMiUbicacion);
        tvMiUbicacion.setOnClickListener(v -> {
            // Turns following back on; the camera only jumps if the first fix has already created
            // userMarker.
            seguirConductor = true;
            if (userMarker != null)
                googleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(userMarker.getPosition(), 18f));
        });

        tvUbicacionPasajero = findViewById(R.id.tvMiUbicacion2);
        // Works only during an accepted trip, when marcadorPasajeroActivo is set. Focusing the
        // passenger also stops following, so the next location update does not pull the camera
        // away.
        tvUbicacionPasajero.setOnClickListener(v -> {
            if (marcadorPasajeroActivo != null) {
                googleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(marcadorPasajeroActivo.getPosition(), 18f));
                seguirConductor = false;
            }
        });

        View ivMensajes = findViewById(R.id.imageView4);
        // Passes the city id to the messages screen as the idciudad extra.
        ivMensajes.setOnClickListener(v -> {
            Intent intent = new Intent(this, mensajes.class);
            intent.putExtra("idciudad", Globales.idCiudad);
            startActivity(intent);
        });

        tvMovil = findViewById(R.id.textView8);
        tvMovil.setText("Móvil " + Globales.movil);

        tvCiudad = findViewById(R.id.textView2);
        // The city name and account-state requests run in parallel on the queue;
        // registrarIngresoApp is chained only after a successful city lookup.
        cargarNombreCiudad();
        verificarCuentaActivada();
        // UbicacionService is started here whatever the state of the tracking toggle.
        iniciarServicioUbicacion();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        // Stored first, because every listener and handler that guards on googleMap being null
        // starts working from this point.
        googleMap = map;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        coordenadas = new LatLng(-22.1044, -65.5977);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordenadas, 14f));

        // Returning null from getInfoWindow keeps the default bubble frame and asks
        // getInfoContents for the inner view. Returning null there as well, for any marker not in
        // conductoresMarkers, falls back to the plain title and snippet.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(@NonNull Marker marker) { return null; }

            @Override
            public View getInfoContents(@NonNull Marker marker) {
                if (!conductoresMarkers.containsValue(marker)) return null;

                View vista = getLayoutInflater().inflate(R.layout.info_window_conductor, null);
                TextView tvPat = vista.findViewById(R.id.iw_patente);
                TextView tvNom = vista.findViewById(R.id.iw_nombre);
                TextView tvTel = vista.findViewById(R.id.iw_telefono);
                TextView tvEst = vista.findViewById(R.id.iw_estado);

                // The snippet encodes name|phone|state. For example "N|T|LIBRE" splits into three
                // parts and shows N, T and LIBRE; absent trailing parts show as empty text.
                String titulo  = marker.getTitle()  != null ? marker.getTitle()  : "";
                String snippet = marker.getSnippet() != null ? marker.getSnippet() : "";
                // The pipe is escaped because split takes a regular expression, and a bare | would
                // split around the empty string instead.
                String[] partes = snippet.split("\\|");
                tvPat.setText(titulo);
                tvNom.setText(partes.length > 0 ? partes[0].trim() : "");
                tvTel.setText(partes.length > 1 ? partes[1].trim() : "");

                String estado = partes.length > 2 ? partes[2].trim() : "";
                tvEst.setText(estado);
                // Only the exact word LIBRE gets the first color; any other state, including an
                // empty one, is drawn red.
                boolean libre = "LIBRE".equals(estado);
                tvEst.setTextColor(libre ? Color.parseColor("#007bff") : Color.RED);

                return vista;
            }
        });

        // Returning true consumes the tap so the default info window does not open. Markers
        // without a HashMap tag, such as other drivers' markers, return false and get the info
        // window above.
        googleMap.setOnMarkerClickListener(marker -> {
            // Al tocar el marcador propio, activar seguimiento
            if (marker.equals(userMarker)) {
                seguirConductor = true;
                googleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 18f));
                return true;
            }

            Object tag = marker.getTag();
            // Passenger and order markers carry a HashMap tag with id, nombre, telefono and
            // direccion, set where those markers are created.
            if (tag instanceof HashMap) {
                @SuppressWarnings("unchecked")
                HashMap<String, String> datos = (HashMap<String, String>) tag;
                String id = datos.get("id");

                // Si es el pasajero del viaje activo → mostrar diálogo del viaje
                if (id != null && id.equals(pasajeroViajeId)) {
                    mostrarDialogoViajeActivo();
                    return true;
                }

                // Pedido normal → desactivar seguimiento y mostrar diálogo
                seguirConductor = false;
                mostrarDialogoPasajero(
                        id,
                        datos.get("nombre"),
                        datos.get("telefono"),
                        datos.get("direccion")
                );
                return true;
            }
            return false;
        });

        // Deshabilitar seguimiento al tocar o mover el mapa manualmente
        googleMap.setOnMapClickListener(latLng -> seguirConductor = false);
        googleMap.setOnCameraMoveStartedListener(reason -> {
            // Only user gestures stop following. The code's own animateCamera calls also start
            // camera moves, but with a different reason, so they leave following on.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
                seguirConductor = false;
        });

        // Location updates are requested only once the map exists, which is why actualizarMarcador
        // can use googleMap without a null check.
        iniciarSeguimiento();
        // Asks for background location after the foreground flow has started; on versions below
        // Android 10 it does nothing.
        pedirPermisoSegundoPlano();
    }

    private void iniciarSeguimiento() {
        // Without fine location permission it requests it with code 1 and returns;
        // onRequestPermissionsResult calls this method again once the permission is granted.
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        // High accuracy, aiming at one fix every 5000 ms but accepting them as often as every 2000
        // ms.
        LocationRequest locationRequest = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 5000)
                .setMinUpdateIntervalMillis(2000)
                .build();
        // Delivered on the main looper, so actualizarMarcador can touch map markers directly.
        fusedLocationClient.requestLocationUpdates(
                locationRequest, locationCallback, Looper.getMainLooper());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 restarts tracking; the background permission request uses code 2 and
        // is not handled here.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) iniciarSeguimiento();
    }

    private void actualizarMarcador(Location location) {
        LatLng currLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        // The first fix creates the marker, gives it the profile photo icon and jumps the camera
        // at zoom 17 without animation. Later fixes glide the marker over one second and pan the
        // camera only while following is on.
        if (userMarker == null) {
            userMarker = googleMap.addMarker(new MarkerOptions()
                    .position(currLatLng)
                    .title("Mi Ubicación"));
            actualizarIconoPerfilConductor();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currLatLng, 17f));
        } else {
            moverMarcadorSuave(userMarker, currLatLng);
            if (seguirConductor)
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(currLatLng));
        }
    }

    private void actualizarFotoMenu(ImageView imageView) {
        // Asks the server with orden=verificar_imagen whether a photo exists for this patente. If
        // it does, the photo loads with both Glide caches skipped so a changed picture shows;
        // otherwise the default face loads. A JSON or network error shows logo4, and a reply whose
        // estado is not OK leaves the image unchanged.
        String urlImagenConductor = Globales.servidor + "conductores/" + Globales.patente + ".jpg";
        StringRequest request = new StringRequest(
                Request.Method.POST,
                Globales.servidor + "api.php",
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("estado").equals("OK")) {
                            boolean existeImagen = jsonObject.getBoolean("existe");
                            if (existeImagen) {
                                Glide.with(Menu.this)
                                        .load(urlImagenConductor)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .skipMemoryCache(true)
                                        .circleCrop()
                                        .into(imageView);
                            } else {
                                Glide.with(Menu.this)
                                        .load(R.drawable.cara)
                                        .circleCrop()
                                        .into(imageView);
                            }
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                        Glide.with(Menu.this).load(R.drawable.logo4).circleCrop().into(imageView);
                    }
                },
                error -> {
                    Log.e("MENU_FOTO", "Error al conectar: " + error.toString());
                    Glide.with(Menu.this).load(R.drawable.logo4).circleCrop().into(imageView);
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orden", "verificar_imagen");
                params.put("patente", Globales.patente);
                return params;
            }
        };
        cola.add(request);
    }

    private void escucharPedidos() {
        FirebaseDatabase.getInstance().getReference("pedidos")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        java.util.HashSet<String> pedidosActivos = new java.util.HashSet<>();

                        if (googleMap == null) return;

                        for (DataSnapshot item : snapshot.getChildren()) {

                            String estado = item.child("estado").getValue(String.class);
                            String conductor = item.child("conductor").getValue(String.class);
                            boolean esMiViaje = conductor != null && conductor.equals(Globales.patente);

                            String id = item.getKey();
                            pedidosActivos.add(id); // marcar como existente

                            Double lat = item.child("lat").getValue(Double.class);
                            Double lon = item.child("lon").getValue(Double.class);
                            String nombre = item.child("nombre").getValue(String.class);
                            String telefono = item.child("telefono").getValue(String.class);

                            if (!"ESPERANDO".equals(estado) && !esMiViaje) {
                                // eliminar si ya no es válido
                                Marker markerExistente = pasajerosMarkers.get(id);
                                if (markerExistente != null) {
                                    markerExistente.remove();
                                    pasajerosMarkers.remove(id);
                                }
                                continue;
                            }

                            if (lat == null || lon == null) continue;

                            LatLng pos = new LatLng(lat, lon);

                            // 🔒 SI YA EXISTE → NO TOCAR
                            if (pasajerosMarkers.containsKey(id)) continue;

                            // 🟢 CREAR UNA SOLA VEZ
                            Marker marker = googleMap.addMarker(new MarkerOptions()
                                    .position(pos)
                                    .title(nombre)
                            );

                            HashMap<String, String> datos = new HashMap<>();
                            datos.put("id", id);
                            datos.put("nombre", nombre);
                            datos.put("telefono", telefono);
                            datos.put("foto", Globales.servidor + "pasajeros/" + id + ".jpg");

                            marker.setTag(datos);
                            pasajerosMarkers.put(id, marker);
                        }

                        // 🔥 ELIMINAR SOLO LOS QUE YA NO EXISTEN
                        Iterator<Map.Entry<String, Marker>> iterator = pasajerosMarkers.entrySet().iterator();

                        while (iterator.hasNext()) {
                            Map.Entry<String, Marker> entry = iterator.next();
                            String id = entry.getKey();

                            if (!pedidosActivos.contains(id)) {
                                entry.getValue().remove();
                                iterator.remove();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {}
                });
    }

    /**
     * Claims a broadcast order through a database transaction, so only one client's update can
     * move the order out of ESPERANDO.
     */
    private void aceptarPedido(String pasajeroId) {
        pasajeroSeleccionado = pasajeroId;
        DatabaseReference pedidoRef = FirebaseDatabase.getInstance()
                .getReference("pedidos/" + pasajeroId);
        pedidoRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                // The update runs only from ESPERANDO; any other state, or an absent node, aborts
                // the transaction and nothing is written. On success the order moves to
                // PENDIENTE_PASAJERO, tagged with this driver's patente.
                String estado = currentData.child("estado").getValue(String.class);
                if (estado == null) return Transaction.abort();
                if (!estado.equals("ESPERANDO")) return Transaction.abort();
                currentData.child("estado").setValue("PENDIENTE_PASAJERO");
                currentData.child("conductor").setValue(Globales.patente);
                return Transaction.success(currentData);
            }
            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                // An aborted transaction, and also one that ended in an error, reports committed
                // as false and ends in the other-driver message.
                if (committed) {
                    // After a commit, three steps follow: the server call, the wait dialog, and
                    // the listener for the passenger's answer, which is what closes that dialog.
                    actualizarViajeMysql(pasajeroId);
                    mostrarEsperandoRespuesta();
                    escucharRespuestaPasajero(pasajeroId);
                } else {
                    Toast.makeText(Menu.this, "Otro conductor tomó el viaje",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void actualizarViajeMysql(String pasajeroId) {
        // POSTs orden=aceptar_viaje with the order id and patente; any successful HTTP reply shows
        // Viaje aceptado without its content being read.
        StringRequest request = new StringRequest(Request.Method.POST,
                Globales.servidor + "api.php",
                response -> {
                    Toast.makeText(this, "Viaje aceptado", Toast.LENGTH_LONG).show();
                },
                error -> {
                    Toast.makeText(this, "Error servidor", Toast.LENGTH_LONG).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("orden", "aceptar_viaje");
                p.put("id", pasajeroId);
                p.put("patente", Globales.patente);
                return p;
            }
        };
        cola.add(request);
    }

    private void mostrarEsperandoRespuesta() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Esperando respuesta...");
        // Back presses and outside taps cannot close it; only Cancelar or
        // escucharRespuestaPasajero dismiss it.
        builder.setCancelable(false);
        builder.setNegativeButton("Cancelar", (d, w) -> cancelarPreAsignacion());
        dialogoEsperando = builder.create();
        dialogoEsperando.show();
    }

    private void cancelarPreAsignacion() {
        // Puts the order back to ESPERANDO with an empty conductor so other drivers can claim it
        // again; the answer listener then also sees ESPERANDO and shows its cancel toast.
        FirebaseDatabase.getInstance()
                .getReference("pedidos/" + pasajeroSeleccionado)
                .updateChildren(new HashMap<String, Object>() {{
                    put("estado", "ESPERANDO");
                    put("conductor", "");
                }});
        if (dialogoEsperando != null) dialogoEsperando.dismiss();
    }

    private void escucharRespuestaPasajero(String pasajeroId) {
        FirebaseDatabase.getInstance()
                .getReference("pedidos/" + pasajeroId)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // The first call reports the current state, normally PENDIENTE_PASAJERO,
                        // which matches neither branch. ESPERANDO means the order was released;
                        // ACEPTADO means the passenger confirmed, and a pickup marker is placed.
                        if (!snapshot.exists()) return;
                        String estado = snapshot.child("estado").getValue(String.class);
                        if ("ESPERANDO".equals(estado)) {
                            if (dialogoEsperando != null) dialogoEsperando.dismiss();
                            Toast.makeText(Menu.this, "Viaje cancelado...", Toast.LENGTH_LONG).show();
                        }
                        if ("ACEPTADO".equals(estado)) {
                            if (dialogoEsperando != null) dialogoEsperando.dismiss();
                            Toast.makeText(Menu.this, "Viaje aceptado, pasajero esperándote...", Toast.LENGTH_LONG).show();
                            crearMarcadorRetiro(snapshot);
                        }
                    }
                    @Override public void onCancelled(DatabaseError error) {}
                });
    }

    private void crearMarcadorRetiro(DataSnapshot snapshot) {
        Double lat = snapshot.child("lat").getValue(Double.class);
        Double lon = snapshot.child("lon").getValue(Double.class);
        // Without both coordinates nothing is drawn and the camera stays where it is.
        if (lat == null || lon == null) return;
        LatLng destino = new LatLng(lat, lon);
        if (marcadorRetiro != null) marcadorRetiro.remove();
        marcadorRetiro = googleMap.addMarker(new MarkerOptions()
                .position(destino)
                .title("Retirar pasajero"));
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(destino, 16f));
    }

    private void escucharSolicitudesDirectas() {
        oyenteSolicitudes = FirebaseDatabase.getInstance()
                .getReference("solicitudes/" + Globales.patente)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Each change rebuilds the request markers from scratch rather than
                        // diffing them.
                        if (googleMap == null) return;

                        // Limpiar marcadores de pasajeros salvo el del viaje activo
                        for (Map.Entry<String, Marker> entry : pasajerosMarkers.entrySet()) {
                            if (!entry.getKey().equals(pasajeroViajeId)) entry.getValue().remove();
                        }
                        // Map markers are removed in one pass and entries in another; removeIf
                        // drops the entries without the ConcurrentModificationException that
                        // removing during a for-each would raise.
                        pasajerosMarkers.entrySet().removeIf(e -> !e.getKey().equals(pasajeroViajeId));

                        boolean haySolicitudesPendientes = false;

                        for (DataSnapshot item : snapshot.getChildren()) {
                            String id = item.getKey();
                            String estado = item.child("estado").getValue(String.class);

                            // Only PENDIENTE requests get a marker. ACEPTADO or RECHAZADO entries
                            // are skipped, so after Aceptar the active passenger keeps only the
                            // marker preserved by the cleanup above.
                            if (!"PENDIENTE".equals(estado)) {
                                continue;
                            }

                            haySolicitudesPendientes = true;

                            Double lat = item.child("lat").getValue(Double.class);
                            Double lon = item.child("lon").getValue(Double.class);
                            String nombre = item.child("nombre").getValue(String.class);
                            String telefono = item.child("telefono").getValue(String.class);
                            String direccion = item.child("direccionOrigen").getValue(String.class);

                            if (lat == null || lon == null) continue;

                            Marker marker = googleMap.addMarker(
                                    new MarkerOptions()
                                            .position(new LatLng(lat, lon))
                                            .title(nombre)
                            );

                            // The camera moves to each pending request in turn, so with several
                            // pending requests the last one in iteration order ends up centered.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 18f));

                            // Mostrar el diálogo si no está presente
                            if (bottomSheetDialog == null || !bottomSheetDialog.isShowing()) {
                                // Only the first pending request that finds no open sheet gets the
                                // dialog; later ones in the same pass get only a marker.
                                pasajeroActualDialog = id;
                                seguirConductor = false;
                                mostrarDialogoPasajero(id, nombre, telefono, direccion);
                            }

                            HashMap<String, String> datos = new HashMap<>();
                            datos.put("id", id);
                            datos.put("nombre", nombre);
                            datos.put("telefono", telefono);
                            datos.put("direccion", direccion);
                            marker.setTag(datos);
                            pasajerosMarkers.put(id, marker);
                        }

                        // When no request is pending, the beep stops. A sheet that is still open
                        // means its request was withdrawn, so the driver is set back to LIBRE.
                        // After Aceptar the sheet is already null, so this reset does not happen
                        // then.
                        if (!haySolicitudesPendientes) {
                            // Detenemos la alarma sí o sí
                            detenerAlarma();

                            // Si el diálogo sigue abierto sin solicitudes pendientes,
                            // lo cerramos y restauramos el estado del conductor.
                            if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                                // Dismissing fires the sheet's dismiss listener, which turns
                                // following on and recenters the camera on the driver.
                                bottomSheetDialog.dismiss();
                                bottomSheetDialog = null;

                                tvEstadoTaxi.setText("LIBRE");
                                tvEstadoTaxi.setBackgroundResource(R.drawable.boton_moderno);
                                Globales.libre = "S";
                                FirebaseDatabase.getInstance()
                                        .getReference("conductores/" + Globales.patente + "/libre")
                                        .setValue(Globales.libre);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });
    }

    private void aceptarSolicitudDirecta(String pasajeroId) {
        FirebaseDatabase.getInstance()
                .getReference("solicitudes/" + Globales.patente + "/" + pasajeroId)
                .child("estado")
                .setValue("ACEPTADO");
    }

    private void mostrarDialogoPasajero(String pasajeroId, String nombre,
                                        String telefono, String direccion) {
        // The beep and the OCUPADO write happen before the check below. A repeat call while a
        // sheet is open therefore restarts the beep loop and rewrites the busy state without
        // opening a second sheet.
        iniciarAlarma();

        tvEstadoTaxi.setText("OCUPADO");
        tvEstadoTaxi.setBackgroundResource(R.drawable.boton_moderno2);
        Globales.libre = "N";
        FirebaseDatabase.getInstance()
                .getReference("conductores/" + Globales.patente + "/libre")
                .setValue(Globales.libre);

        // Enforces one request sheet at a time.
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) return;

        View vista = getLayoutInflater().inflate(R.layout.bottom_pasajero, null);

        ImageView foto   = vista.findViewById(R.id.imgPasajero);
        TextView txtNom  = vista.findViewById(R.id.txtNombre);
        TextView txtTel  = vista.findViewById(R.id.txtTelefono);
        TextView txtDir  = vista.findViewById(R.id.txtDireccion);
        View btnAceptar  = vista.findViewById(R.id.btnAceptar);
        View btnRechazar = vista.findViewById(R.id.btnRechazar);

        txtNom.setText(nombre);
        txtTel.setText(telefono);

        // Texto azul y subrayado para indicar que se puede tocar
        txtTel.setTextColor(Color.parseColor("#0047ab"));
        txtTel.setPaintFlags(txtTel.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);

        txtTel.setOnClickListener(v -> {
            // A null or blank phone makes the tap do nothing.
            if (telefono == null || telefono.trim().isEmpty()) {
                return;
            }

            // 1. Limpiamos el número (quitamos espacios y guiones)
            String numeroLimpio = telefono.replaceAll("[\\s\\-]", "");

            // 2. Enlace de WhatsApp
            String url = "https://wa.me/" + numeroLimpio;

            // Only spaces and hyphens are stripped: "388-412 3456" becomes "3884123456", while a
            // leading plus sign or any other character is kept in the link.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(android.net.Uri.parse(url));
            // Pinning the package opens that app directly. startActivity throws
            // ActivityNotFoundException when the app is absent, and the catch then retries with no
            // package so another handler of the link can open it.
            intent.setPackage("com.whatsapp"); // Intentamos forzar la App directamente

            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                // Si WhatsApp no está instalado, abrimos el enlace sin forzar la App
                intent.setPackage(null);
                startActivity(intent);
            }
        });
        // A null or empty address shows a fixed fallback text.
        txtDir.setText(direccion != null && !direccion.isEmpty() ? direccion : "Dirección no disponible");

        // Carga de la foto del pasajero sin caché
        Glide.with(this)
                .load(Globales.servidor + "pasajeros/" + pasajeroId + ".jpg")
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.cara)
                .error(R.drawable.cara)
                .circleCrop()
                .into(foto);

        // The sheet is built after every view is filled. Back presses and outside taps cannot
        // close it, so it closes only through Aceptar, Rechazar or the no-pending branch of
        // escucharSolicitudesDirectas.
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(vista);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setCanceledOnTouchOutside(false);

        btnAceptar.setOnClickListener(v -> {
            // The order of steps matters: pasajeroViajeId is set before ACEPTADO is written. When
            // escucharSolicitudesDirectas reacts to that write, its cleanup therefore keeps this
            // passenger's marker instead of removing it.
            detenerAlarma();
            // Guardar en registros MySQL
            obtenerMailPasajeroYGuardar(pasajeroId, nombre, telefono, direccion);
            pasajeroViajeId        = pasajeroId;
            pasajeroViajeNombre    = nombre;
            pasajeroViajeTelefono  = telefono;
            pasajeroViajeDireccion = direccion;
            FirebaseDatabase.getInstance()
                    .getReference("solicitudes/" + Globales.patente + "/" + pasajeroId)
                    .child("estado").setValue("ACEPTADO");
            // Un pedido general se toma en pedidos/<id> para que otro conductor no lo tome
            if (pedidosMarkers.containsKey(pasajeroId)) aceptarPedido(pasajeroId);
            // The availability toggles stay hidden for the whole trip; escucharFinDeViaje shows
            // them again.
            tvOculto.setVisibility(View.GONE);
            tvEstadoTaxi.setVisibility(View.GONE);
            // Ocultar marcadores de conductores
            filtrarMarcadoresConductores(true);
            // The dismiss listener is cleared first, so this dismissal does not turn following on
            // and pull the camera back to the driver, which would undo the two-point zoom below.
            bottomSheetDialog.setOnDismissListener(null);
            bottomSheetDialog.dismiss();
            bottomSheetDialog = null;
            pasajeroActualDialog = "";
            // A direct-request marker takes precedence over a broadcast-order marker with the same
            // id.
            marcadorPasajeroActivo = pasajerosMarkers.containsKey(pasajeroId)
                    ? pasajerosMarkers.get(pasajeroId) : pedidosMarkers.get(pasajeroId);
            tvUbicacionPasajero.setVisibility(View.VISIBLE);

            // Zoom para ver conductor y pasajero juntos
            if (userMarker != null && marcadorPasajeroActivo != null) {
                LatLng posConductor = userMarker.getPosition();
                LatLng posPasajero  = marcadorPasajeroActivo.getPosition();
                // Posted to the MapView so the bounds update runs after layout, since
                // newLatLngBounds with padding fails on a map that has no size yet. 180 is the
                // padding in pixels around both points.
                mapView.post(() -> {
                    LatLngBounds bounds = new LatLngBounds.Builder()
                            .include(posConductor)
                            .include(posPasajero)
                            .build();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 180));
                });
            }

            seguirConductor = false;
            // Both trip listeners start only after acceptance; the end listener later detaches the
            // arrival listener.
            escucharFinDeViaje(pasajeroId);
            escucharAvisoLlegada(pasajeroId);

            Toast.makeText(this, "El pasajero te está esperando...", Toast.LENGTH_LONG).show();
        });

        btnRechazar.setOnClickListener(v -> {

            detenerAlarma(); // ✅ Detener sonido

            // RECHAZADO is written first, and the node is deleted 1500 ms after that write
            // succeeds, so anything watching the node can read the rejection before it disappears.
            FirebaseDatabase.getInstance()
                    .getReference("solicitudes/" + Globales.patente + "/" + pasajeroId)
                    .child("estado")
                    .setValue("RECHAZADO")
                    .addOnSuccessListener(unused -> {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            FirebaseDatabase.getInstance()
                                    .getReference("solicitudes/" +
                                            Globales.patente + "/" + pasajeroId)
                                    .removeValue();
                        }, 1500);
                    });


            // This dismissal keeps the dismiss listener, so following turns back on and the camera
            // recenters on the driver.
            bottomSheetDialog.dismiss();
            bottomSheetDialog = null;
            pasajeroActualDialog = "";

            // Rejecting makes the driver LIBRE again, both on screen and in
            // conductores/<patente>/libre.
            tvEstadoTaxi.setText("LIBRE");
            tvEstadoTaxi.setBackgroundResource(R.drawable.boton_moderno);
            Globales.libre = "S";

            FirebaseDatabase.getInstance()
                    .getReference("conductores/" + Globales.patente + "/libre")
                    .setValue(Globales.libre);
        });

        bottomSheetDialog.show();

        // Set after show; besides recentering, it adds 200 px of bottom map padding, which shifts
        // the camera's visible center upward.
        bottomSheetDialog.setOnDismissListener(dialog -> {
            seguirConductor = true;
            if (userMarker != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userMarker.getPosition(), 18f));
                googleMap.setPadding(0, 0, 0, 200);
            }
        });
    }

    private void escucharPedidosBroadcast() {
        oyentePedidos = FirebaseDatabase.getInstance().getReference("pedidos")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Uses the same rebuild pattern as escucharSolicitudesDirectas. All order
                        // markers except the active trip's are removed, then one marker is added
                        // for each ESPERANDO order with coordinates. Tapping such a marker opens
                        // mostrarDialogoPasajero through the marker click handler.
                        if (googleMap == null) return;
                        for (Map.Entry<String, Marker> entry : pedidosMarkers.entrySet()) {
                            if (!entry.getKey().equals(pasajeroViajeId)) entry.getValue().remove();
                        }
                        pedidosMarkers.entrySet().removeIf(e -> !e.getKey().equals(pasajeroViajeId));

                        for (DataSnapshot item : snapshot.getChildren()) {
                            String estado = item.child("estado").getValue(String.class);
                            // aceptarPedido moves a claimed order to PENDIENTE_PASAJERO, so on the
                            // next change it drops off this map.
                            if (!"ESPERANDO".equals(estado)) continue;

                            String id       = item.getKey();
                            String nombre   = item.child("nombre").getValue(String.class);
                            String telefono = item.child("telefono").getValue(String.class);
                            String direccion= item.child("direccionOrigen").getValue(String.class);
                            Double lat      = item.child("lat").getValue(Double.class);
                            Double lon      = item.child("lon").getValue(Double.class);

                            if (lat == null || lon == null) continue;

                            Marker marker = googleMap.addMarker(
                                    new MarkerOptions()
                                            .position(new LatLng(lat, lon))
                                            .title(nombre)
                            );

                            HashMap<String, String> datos = new HashMap<>();
                            datos.put("id",        id);
                            datos.put("nombre",    nombre);
                            datos.put("telefono",  telefono);
                            datos.put("direccion", direccion);
                            marker.setTag(datos);
                            pedidosMarkers.put(id, marker);
                        }
                    }
                    @Override public void onCancelled(@NonNull DatabaseError error) {}
                });
    }

    private void mostrarDialogoViajeActivo() {
        // Reuses the request sheet layout for the accepted trip. Accept and reject are made
        // INVISIBLE, which keeps their space in the layout, and the trip button row is shown
        // instead. Unlike the request sheet, this one can be dismissed freely.
        View vista = getLayoutInflater().inflate(R.layout.bottom_pasajero, null);

        ImageView foto   = vista.findViewById(R.id.imgPasajero);
        TextView txtNom  = vista.findViewById(R.id.txtNombre);
        TextView txtTel  = vista.findViewById(R.id.txtTelefono);
        TextView txtDir  = vista.findViewById(R.id.txtDireccion);
        View btnAceptar  = vista.findViewById(R.id.btnAceptar);
        View btnRechazar = vista.findViewById(R.id.btnRechazar);

        btnAceptar.setVisibility(View.INVISIBLE);
        btnRechazar.setVisibility(View.INVISIBLE);

        txtNom.setText(pasajeroViajeNombre);
        txtTel.setText(pasajeroViajeTelefono);

        // ✅ Estilo de botón WhatsApp
        txtTel.setTextColor(Color.parseColor("#0047ab"));
        txtTel.setPaintFlags(txtTel.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);

        txtTel.setOnClickListener(v -> {
            if (pasajeroViajeTelefono == null || pasajeroViajeTelefono.trim().isEmpty()) {
                return;
            }

            String numeroLimpio = pasajeroViajeTelefono.replaceAll("[\\s\\-]", "");
            String url = "https://wa.me/" + numeroLimpio;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(android.net.Uri.parse(url));
            intent.setPackage("com.whatsapp");

            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                intent.setPackage(null);
                startActivity(intent);
            }
        });

        txtDir.setText(pasajeroViajeDireccion != null && !pasajeroViajeDireccion.isEmpty()
                ? pasajeroViajeDireccion : "Dirección no disponible");

        // Carga de la foto del pasajero del viaje activo
        Glide.with(this)
                .load(Globales.servidor + "pasajeros/" + pasajeroViajeId + ".jpg")
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.cara)
                .error(R.drawable.cara)
                .circleCrop()
                .into(foto);

        android.widget.Button btnCancelarViaje = vista.findViewById(R.id.btnCancelarViaje);
        android.widget.Button btnAvisarLlegada = vista.findViewById(R.id.btnAvisarLlegada);
        vista.findViewById(R.id.layoutBotonesViaje).setVisibility(View.VISIBLE);

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(vista);
        dialog.setCancelable(true);
        dialog.show();

        // --- Listener Cancelar ---
        btnCancelarViaje.setOnClickListener(v -> {
            // Deleting the request node is what ends the trip: escucharFinDeViaje sees it gone and
            // resets the trip state and the driver's status.
            FirebaseDatabase.getInstance()
                    .getReference("solicitudes/" + Globales.patente + "/" + pasajeroViajeId)
                    .removeValue();
            dialog.dismiss();
            // Driver markers and following are restored here at once; the end listener repeats the
            // marker step when it runs.
            filtrarMarcadoresConductores(false);
            seguirConductor = true;
        });

        // --- Listener Aviso de Llegada ---
        btnAvisarLlegada.setOnClickListener(v -> {
            // Writing AVISANDO under avisos/<patente>/<id> makes listenerAvisoLlegada open the
            // arrival modal.
            FirebaseDatabase.getInstance()
                    .getReference("avisos/" + Globales.patente + "/" + pasajeroViajeId)
                    .setValue(new HashMap<String, Object>() {{
                        put("estado", "AVISANDO");
                    }});
            // Se cierra la pestaña del viaje para que se vea el modal de aviso
            dialog.dismiss();
        });
    }

    private void escucharFinDeViaje(String pasajeroId) {
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("solicitudes/" + Globales.patente + "/" + pasajeroId);

        // Attached right after ACEPTADO is written, so its first call normally sees the node
        // present and does nothing. The reset happens once the node is deleted, whether by
        // Cancelar or by any other writer.
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Si el nodo ya no existe, cerramos todo
                if (!snapshot.exists()) {
                    // Detaches itself and the arrival listener, so a later trip does not react to
                    // this trip's nodes.
                    ref.removeEventListener(this);
                    FirebaseDatabase.getInstance()
                            .getReference("avisos/" + Globales.patente + "/" + pasajeroId)
                            .removeEventListener(listenerAvisoLlegada);

                    // 1. Limpiar marcador del pasajero
                    if (marcadorPasajeroActivo != null) {
                        // Map entries are removed while pasajeroViajeId still holds the trip id;
                        // clearing the id first would leave them behind.
                        marcadorPasajeroActivo.remove();
                        pasajerosMarkers.remove(pasajeroViajeId);
                        pedidosMarkers.remove(pasajeroViajeId);
                        marcadorPasajeroActivo = null;
                    }

                    // 2. Resetear botones y variables
                    tvUbicacionPasajero.setVisibility(View.INVISIBLE);
                    pasajeroViajeId        = "";
                    pasajeroViajeNombre    = "";
                    pasajeroViajeTelefono  = "";
                    pasajeroViajeDireccion = "";

                    tvOculto.setVisibility(View.VISIBLE);
                    tvEstadoTaxi.setVisibility(View.VISIBLE);

                    // 3. Volver a mostrar marcadores de otros conductores
                    filtrarMarcadoresConductores(false);

                    // 4. Volver a poner al conductor como LIBRE automáticamente
                    tvEstadoTaxi.setText("LIBRE");
                    tvEstadoTaxi.setBackgroundResource(R.drawable.boton_moderno);
                    Globales.libre = "S";
                    FirebaseDatabase.getInstance()
                            .getReference("conductores/" + Globales.patente + "/libre")
                            .setValue(Globales.libre);
                }
            }
            @Override public void onCancelled(DatabaseError error) {}
        });
    }

    // INICIO OBSOLETO.
    // Escuchar otros conductores desde Firebase en tiempo real
    private void escucharOtrosConductoresFirebase() {
        FirebaseDatabase.getInstance().getReference("conductores")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        if (googleMap == null) return;

                        java.util.HashSet<String> activos = new java.util.HashSet<>();

                        for (DataSnapshot item : snapshot.getChildren()) {

                            String pat = item.getKey();
                            if (pat == null || pat.equals(Globales.patente)) continue;

                            Double lat = item.child("latitud").getValue(Double.class);
                            Double lon = item.child("longitud").getValue(Double.class);

                            String nom = item.child("nombre").getValue(String.class);
                            String tel = item.child("telefono").getValue(String.class);
                            String lib = item.child("libre").getValue(String.class);
                            String tip = item.child("tipo").getValue(String.class);
                            String mov = item.child("movil").getValue(String.class);

                            // 🧾 título → patente + móvil
                            String titulo = pat + (mov != null && !mov.isEmpty()
                                    ? " — Móvil " + mov
                                    : "");

                            if (lat == null || lon == null) continue;

                            activos.add(pat);

                            boolean estaLibre = "S".equals(lib);
                            String estado = estaLibre ? "LIBRE" : "OCUPADO";

                            String snippet = (nom != null ? nom : "") + "|"
                                    + (tel != null ? tel : "") + "|"
                                    + estado;

                            int iconoRes;
                            switch (tip != null ? tip : "") {
                                case "TAXIFLET":
                                    iconoRes = estaLibre ? R.drawable.camioneta : R.drawable.camioneta2;
                                    break;
                                case "MOTODELIVERY":
                                    iconoRes = estaLibre ? R.drawable.moto : R.drawable.moto2;
                                    break;
                                default:
                                    iconoRes = estaLibre ? R.drawable.taxi : R.drawable.taxi2;
                                    break;
                            }

                            com.google.android.gms.maps.model.BitmapDescriptor icono =
                                    com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(iconoRes);

                            if (conductoresMarkers.containsKey(pat)) {

                                // 🔥 movimiento suave
                                Marker m = conductoresMarkers.get(pat);
                                moverMarcadorSuave(m, new LatLng(lat, lon));

                                // 🔥 actualizar datos
                                m.setTitle(titulo);
                                m.setSnippet(snippet);
                                m.setIcon(icono);

                                // ocultar otros conductores si hay un viaje activo
                                if (!pasajeroViajeId.isEmpty()) {
                                    m.setVisible(false);
                                }

                            } else {

                                Marker m = googleMap.addMarker(
                                        new MarkerOptions()
                                                .position(new LatLng(lat, lon))
                                                .title(titulo)
                                                .snippet(snippet)
                                                .icon(icono)
                                );

                                // si ya hay viaje activo, ocultar marcador recién agregado
                                if (!pasajeroViajeId.isEmpty()) {
                                    m.setVisible(false);
                                }

                                conductoresMarkers.put(pat, m);
                            }
                        }

                        // 🧹 eliminar conductores que ya no existen
                        Iterator<Map.Entry<String, Marker>> it =
                                conductoresMarkers.entrySet().iterator();

                        while (it.hasNext()) {
                            Map.Entry<String, Marker> entry = it.next();

                            if (!activos.contains(entry.getKey())) {
                                entry.getValue().remove();
                                it.remove();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });
    }
    // FIN OBSOLETO.

    // Aplicar la foto circular como ícono del marcador propio
    private void actualizarIconoPerfilConductor() {
        // Loads the driver's photo as a 120x120 circular bitmap and sets it as the own marker's
        // icon. Both caches are skipped so a changed photo is picked up. The icon is applied only
        // if userMarker already exists when the load finishes.
        String urlFoto = Globales.servidor + "conductores/" + Globales.patente + ".jpg";
        Glide.with(this)
                .asBitmap()
                .load(urlFoto)
                .diskCacheStrategy(DiskCacheStrategy.NONE) // sin caché en disco
                .skipMemoryCache(true)                     // sin caché en memoria
                .circleCrop()
                .override(120, 120)
                .error(R.drawable.cara)
                .into(new com.bumptech.glide.request.target.CustomTarget<android.graphics.Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull android.graphics.Bitmap bitmap,
                                                com.bumptech.glide.request.transition.Transition<? super android.graphics.Bitmap> t) {
                        if (userMarker != null && googleMap != null) {
                            userMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap));
                        }
                    }
                    @Override
                    public void onLoadCleared(@Nullable android.graphics.drawable.Drawable p) {}
                    @Override
                    public void onLoadFailed(@Nullable android.graphics.drawable.Drawable e) {}
                });
    }

    // Verifica si la cuenta del conductor está activada; si no, bloquea los controles y muestra aviso
    private void verificarCuentaActivada() {
        StringRequest request = new StringRequest(
                Request.Method.POST,
                Globales.servidor + "api.php",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getString("estado").equals("OK")) {
                            String activado = json.getString("activado");
                            // Only an explicit N disables the controls. Any other value, a non-OK
                            // estado, a parse error or a network error leaves them as they are.
                            if ("N".equals(activado)) {
                                // Ocultar botones que abren menú de servicio
                                tvOculto.setVisibility(View.GONE);
                                tvEstadoTaxi.setVisibility(View.GONE);
                                ivPerfil.setEnabled(false);     // bloquear el ícono de perfil completamente
                                ivPerfil.setAlpha(0.4f);       // visual para indicar que está deshabilitado
                                Toast.makeText(this, "Cuenta deshabilitada, contactese con el administrador", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.e("ACTIVADO", "Error: " + error.toString())
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orden", "verificar_activado");
                params.put("patente", Globales.patente);
                return params;
            }
        };
        cola.add(request);
    }

    // INICIO: ALARMA DE PEDIDO — sonido repetido cada 3 segundos
    private Handler beepHandler;
    /**
     * Both are null while no beep loop runs; detenerAlarma resets them.
     */
    private Runnable beepRunnable;

    private void iniciarAlarma() {
        // Stopping first keeps a single loop even when a new request arrives while one is already
        // beeping.
        detenerAlarma();
        beepHandler = new Handler(Looper.getMainLooper());
        beepRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        // A new MediaPlayer is made for each beep, with the previous one released
                        // first so players do not pile up. create returns null when the sound
                        // cannot be prepared; that beep is then skipped, but the loop continues.
                        mediaPlayer.release();
                    }
                    mediaPlayer = MediaPlayer.create(Menu.this, R.raw.beep2);
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                } catch (Exception e) {
                    Log.e("ALARMA", "Error al reproducir beep: " + e.getMessage());
                }
                // Reschedules itself every 3000 ms; removeCallbacks in detenerAlarma is what ends
                // the loop. Everything runs on the main looper, so a stop cannot interleave with a
                // run.
                beepHandler.postDelayed(this, 3000);
            }
        };
        beepHandler.post(beepRunnable);
    }

    private void detenerAlarma() {
        if (beepHandler != null && beepRunnable != null) {
            beepHandler.removeCallbacks(beepRunnable);
            beepHandler = null;
            beepRunnable = null;
        }
        // Releasing also stops a beep that is still playing.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    // FIN ALARMA

    // Guardar en el servidor el registro del viaje aceptado
    private void guardarRegistroViaje(String pasajeroId, String nombrePasajero,
                                      String telefonoPasajero, String mailPasajero,
                                      String direccion) {
        // POSTs orden=guardar_registro with the driver's identity from Globales and the
        // passenger's data. Null passenger fields and a null movil are sent as empty strings, and
        // the reply is only logged.
        StringRequest request = new StringRequest(Request.Method.POST,
                Globales.servidor + "api.php",
                response -> Log.d("REGISTRO", "Guardado: " + response),
                error -> Log.e("REGISTRO", "Error: " + error.toString())
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orden",             "guardar_registro");
                params.put("patente",            Globales.patente);
                params.put("nombre_conductor",   Globales.nombre);
                params.put("telefono_conductor", Globales.telefono);
                params.put("pasajero_id",        pasajeroId);
                params.put("nombre_pasajero",    nombrePasajero    != null ? nombrePasajero    : "");
                params.put("telefono_pasajero",  telefonoPasajero  != null ? telefonoPasajero  : "");
                params.put("mail_pasajero",      mailPasajero      != null ? mailPasajero      : "");
                params.put("direccion_origen",   direccion         != null ? direccion         : "");
                params.put("movil_conductor",    Globales.movil    != null ? Globales.movil    : "");
                return params;
            }
        };
        cola.add(request);
    }

    private void escucharAvisoLlegada(String pasajeroId) {
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("avisos/" + Globales.patente + "/" + pasajeroId);

        // Opens the arrival modal each time the node reads estado AVISANDO; absent nodes and other
        // states are ignored.
        listenerAvisoLlegada = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists()) return;
                String estado = snapshot.child("estado").getValue(String.class);
                if (!"AVISANDO".equals(estado)) return;
                mostrarModalAvisoConductor(pasajeroId);
            }
            @Override public void onCancelled(DatabaseError error) {}
        };
        ref.addValueEventListener(listenerAvisoLlegada);
    }

    private void mostrarModalAvisoConductor(String pasajeroId) {
        // Referencia al nodo que vamos a borrar
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("avisos/" + Globales.patente + "/" + pasajeroId);

        // The modal stays open until the avisos node is deleted, either by its own Aceptar button
        // or by any other writer, as the listener below shows.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Avisando llegada...")
                .setMessage("Esperando confirmación del pasajero.")
                .setCancelable(false)
                .setPositiveButton("Aceptar", (d, w) -> {
                    // Al tocar Aceptar, borramos el nodo del aviso
                    ref.removeValue();
                })
                .create();

        dialog.show();

        // --- LISTENER DINÁMICO ---
        // Este listener observa si alguien borra el nodo 'ref'
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Si el nodo ya no existe, cerramos el diálogo si sigue abierto
                if (!snapshot.exists()) {
                    if (dialog.isShowing()) dialog.dismiss(); // Cerramos el diálogo automáticamente
                    // Nos desuscribimos de este "observador dinámico" para no duplicar acciones
                    ref.removeEventListener(this);
                }
            }
            @Override public void onCancelled(DatabaseError error) {}
        });
    }

    private void cargarNombreCiudad() {
        StringRequest request = new StringRequest(
                Request.Method.POST,
                Globales.servidor + "api.php",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getString("estado").equals("OK")) {
                            JSONObject datos = json.getJSONObject("datos");
                            // registrarIngresoApp is chained after setText because its params read
                            // the city name back from tvCiudad.
                            tvCiudad.setText(datos.getString("ciudad"));
                            registrarIngresoApp();
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.e("CIUDAD", "Error: " + error.toString())
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orden", "obtener_ciudad");
                params.put("id", String.valueOf(Globales.idCiudad));
                return params;
            }
        };
        cola.add(request);
    }

    // ✅ Obtiene el correo del pasajero desde el servidor antes de guardar el registro
    private void obtenerMailPasajeroYGuardar(String pasajeroId, String nombre, String telefono, String direccion) {
        // Every outcome ends in exactly one guardarRegistroViaje call. optString yields an empty
        // mail when correo is absent, and parse or network errors send an empty mail as well.
        StringRequest request = new StringRequest(
                Request.Method.POST,
                Globales.servidor + "api.php",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        String mail = json.optString("correo", "");
                        guardarRegistroViaje(pasajeroId, nombre, telefono, mail, direccion);
                    } catch (Exception e) {
                        guardarRegistroViaje(pasajeroId, nombre, telefono, "", direccion);
                    }
                },
                error -> guardarRegistroViaje(pasajeroId, nombre, telefono, "", direccion)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orden", "obtener_correo_pasajero");
                params.put("id", pasajeroId);
                return params;
            }
        };
        cola.add(request);
    }

    private void registrarIngresoApp() {
        StringRequest request = new StringRequest(
                Request.Method.POST,
                Globales.servidor + "api.php",
                response -> Log.d("INGRESO_APP", "Registrado: " + response),
                error -> Log.e("INGRESO_APP", "Error: " + error.toString())
        ) {
            @Override
            protected Map<String, String> getParams() {
                // getParams runs when Volley sends the request, so it reads the tvCiudad text at
                // that moment.
                Map<String, String> params = new HashMap<>();
                params.put("orden", "registrar_ingreso_app");
                params.put("idCiudad", String.valueOf(Globales.idCiudad));
                params.put("ciudad", tvCiudad.getText().toString());
                return params;
            }
        };
        cola.add(request);
    }

    private void iniciarServicioUbicacion() {
        Intent intent = new Intent(this, UbicacionService.class);
        // startForegroundService requires the service to call startForeground promptly; calling it
        // while the service already runs just delivers another start command.
        startForegroundService(intent);
    }

    private void detenerServicioUbicacion() {
        Intent intent = new Intent(this, UbicacionService.class);
        // stopService just returns false when the service is not running.
        stopService(intent);
    }

    private void pedirPermisoSegundoPlano() {
        // ACCESS_BACKGROUND_LOCATION is a separate permission only from Android 10 on. The dialog
        // explains the choice before the system prompt, which is requested with code 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                new AlertDialog.Builder(this)
                        .setTitle("Permiso de ubicación")
                        .setMessage("Para seguir enviando tu posición con la pantalla apagada, seleccioná \"Permitir todo el tiempo\" en el siguiente paso.")
                        .setPositiveButton("Continuar", (d, w) ->
                                ActivityCompat.requestPermissions(this,
                                        new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2))
                        .setCancelable(false)
                        .show();
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Animación suave del marcador: ease-out de 1s con interpolación
    private void moverMarcadorSuave(Marker marker, LatLng destino) {
        // Animates over 1000 ms with the ease-out cubic t = 1 - (1 - p)^3. At 500 ms, p = 0.5 and
        // t = 0.875, so the marker is already 87.5% of the way there. Latitude and longitude are
        // interpolated linearly, and the runnable reposts itself until p reaches 1, ending exactly
        // on destino.
        LatLng  inicio    = marker.getPosition();
        long    startTime = android.os.SystemClock.uptimeMillis();
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                long  elapsed  = android.os.SystemClock.uptimeMillis() - startTime;
                float progress = Math.min(elapsed / 1000f, 1f);          // 1 segundo
                float t        = 1f - (float) Math.pow(1f - progress, 3); // ease-out cubic
                double lat = inicio.latitude  + (destino.latitude  - inicio.latitude)  * t;
                double lng = inicio.longitude + (destino.longitude - inicio.longitude) * t;
                marker.setPosition(new LatLng(lat, lng));
                if (progress < 1f) handler.post(this);
            }
        });
    }
    // ────────────────────────────────────────────────────────────────────────────

    // Oculta o muestra todos los marcadores de conductores menos el propio
    private void filtrarMarcadoresConductores(boolean ocultarTodos) {
        // The own marker is never stored in conductoresMarkers, so it stays visible.
        for (Map.Entry<String, Marker> entry : conductoresMarkers.entrySet()) {
            entry.getValue().setVisible(!ocultarTodos);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Picks up Globales values changed while the activity was stopped.
        telefono.setText(Globales.telefono);
        nombre.setText(Globales.nombre);
        if (ivPerfil != null) actualizarFotoMenu(ivPerfil);
        if (userMarker != null) actualizarIconoPerfilConductor();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mapView != null) mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        // Photo and marker icon are reloaded each time the screen returns to the foreground.
        if (ivPerfil != null) actualizarFotoMenu(ivPerfil);
        if (userMarker != null) actualizarIconoPerfilConductor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mapView != null) mapView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detener alarma si el conductor sale de la app sin responder
        detenerAlarma();
        // Stops the alarm, the location service and the queue's dispatchers.
        detenerServicioUbicacion();
        cola.stop();
        // Location updates and both stored listeners are detached through references built from
        // the same paths they were attached to.
        if (mapView != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            mDatabase.child("solicitudes/" + Globales.patente).removeEventListener(oyenteSolicitudes);
            mDatabase.child("pedidos").removeEventListener(oyentePedidos);
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // MapView needs onLowMemory and onSaveInstanceState forwarded as well.
        mapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
