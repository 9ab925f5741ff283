/*
 * Profile screen for the logged-in driver: it shows the values held in Globales and lets the user
 * edit the name, phone and password, pick, rotate or delete a profile photo, and log out. On
 * create it asks the server whether a photo exists for the patente, and that flag decides whether
 * tapping the image opens the gallery or offers deletion. Saving with a newly chosen bitmap first
 * uploads it through subirImagenServidor, and only an accepted upload chains into
 * actualizarPerfilServidor; without a bitmap the update is sent directly. A successful update
 * copies the new values into Globales and SharedPreferences and closes the screen. All server
 * calls are POSTs to api.php with an orden parameter, sent through one Volley queue.
 */
package com.example.mimuni;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gallery launcher is registered as a field initializer, so it exists before the activity
 * starts, which registerForActivityResult requires.
 */
public class miperfil extends AppCompatActivity {

    TextView tvTipo, tvPatente, sesion;
    EditText etNombre, etTelefono, etClaveActual, etClaveNueva;
    ImageView ivVacio;
    Button btnAceptar, btnCancelar, btnRotar;
    private DatabaseReference mDatabase;
    private RequestQueue cola;

    private String urlImagenConductor;
    /**
     * Non-null only after a gallery pick; its presence makes the save path upload a photo, it is
     * replaced on each rotation, and it is reset to null after a server-side delete.
     */
    private Bitmap bitmapSeleccionado = null;
    /**
     * Stays false until the check reply says otherwise, and also on any check failure, so a tap
     * then opens the gallery.
     */
    private boolean existeImagenServidor = false;

    // Selección de imagen desde la galería
    private final ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A successful pick shows the decoded image and reveals the rotate button, but
                // leaves existeImagenServidor unchanged, so later taps still follow the server
                // flag.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Uri imageUri = result.getData().getData();
                    try {
                        bitmapSeleccionado = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        ivVacio.setImageBitmap(bitmapSeleccionado);
                        btnRotar.setVisibility(View.VISIBLE);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Error al cargar imagen", Toast.LENGTH_SHORT).show();
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_miperfil);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        cola = Volley.newRequestQueue(this);

        // Vincular campos
        tvTipo = findViewById(R.id.tvTipoPerfil);
        tvPatente = findViewById(R.id.tvPatentePerfil);
        etNombre = findViewById(R.id.etNombrePerfil);
        etTelefono = findViewById(R.id.etTelefonoPerfil);
        ivVacio = findViewById(R.id.ivVacioPerfil);
        btnAceptar = findViewById(R.id.btnAceptarPerfil);
        btnCancelar = findViewById(R.id.btnCancelarPerfil);
        sesion = findViewById(R.id.cerrarSesion);
        etClaveActual = findViewById(R.id.etClave1);
        etClaveNueva = findViewById(R.id.etClave2);

        tvTipo.setText(Globales.tipo);
        tvPatente.setText(Globales.patente);
        etNombre.setText(Globales.nombre);
        etTelefono.setText(Globales.telefono);

        // Built from the patente with the same file name that the upload uses, so after an upload
        // this URL points at the new photo.
        urlImagenConductor = Globales.servidor + "conductores/" + Globales.patente + ".jpg";

        // Verificar si existe imagen en el servidor
        verificarExistenciaImagen();

        // While the existence check is still pending, the flag is false and a tap opens the
        // gallery.
        ivVacio.setOnClickListener(v -> {
            if (!existeImagenServidor) {
                abrirGaleria();
            } else {
                mostrarDialogoBorrar();
            }
        });

        // Choosing "Aceptar" turns tracking off, deletes this driver's node under "conductores" in
        // Firebase, clears the stored session and restarts Main_Activity with NEW_TASK|CLEAR_TASK,
        // so back navigation cannot return to the profile.
        sesion.setOnClickListener(v -> {
            final CharSequence[] opciones = { "Aceptar", "Cancelar" };
            final AlertDialog.Builder alertOpciones = new AlertDialog.Builder(miperfil.this);
            alertOpciones.setTitle("Desea cerrar sesion...");
            alertOpciones.setItems(opciones, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    if (opciones[i].equals("Aceptar")) {
                        Globales.isTracking = false;
                        mDatabase.child("conductores").child(Globales.patente).removeValue();
                        SharedPreferences prefs = getSharedPreferences("MobbiConductor", Context.MODE_PRIVATE);
                        prefs.edit().clear().apply();
                        Intent intent = new Intent(miperfil.this, Main_Activity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                    if (opciones[i].equals("Cancelar")) {
                        dialog.dismiss();
                    }
                }
            });
            alertOpciones.show();
        });

        // Each tap turns the chosen image 90 degrees, so four taps bring it back to its original
        // orientation; taps before a pick do nothing.
        btnRotar = findViewById(R.id.btnRotarPerfil);
        btnRotar.setOnClickListener(v -> {
            if (bitmapSeleccionado != null) {
                bitmapSeleccionado = rotarBitmap(bitmapSeleccionado, 90);
                ivVacio.setImageBitmap(bitmapSeleccionado);
            }
        });
        btnCancelar.setOnClickListener(v -> finish());

        btnAceptar.setOnClickListener(v -> {
            String nuevoNombre = etNombre.getText().toString().trim();
            String nuevoTelefono = etTelefono.getText().toString().trim();
            String claveActual = etClaveActual.getText().toString().trim();
            String claveNueva = etClaveNueva.getText().toString().trim();

            // Name and phone are required after trimming; the password fields are optional.
            if (nuevoNombre.isEmpty() || nuevoTelefono.isEmpty()) {
                Toast.makeText(this, "Por favor complete los campos editables", Toast.LENGTH_SHORT).show();
                return;
            }

            // Validación de la clave
            String claveFinal = Globales.clave; // Por defecto mantenemos la actual

            // The password block runs if either field has text: the current password must equal
            // Globales.clave and the new one must be non-empty. With both fields empty, claveFinal
            // stays Globales.clave and the unchanged password is resent.
            if (!claveActual.isEmpty() || !claveNueva.isEmpty()) {
                if (!claveActual.equals(Globales.clave)) {
                    Toast.makeText(this, "Las clave actual es incorrecta", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (claveNueva.isEmpty()) {
                    Toast.makeText(this, "Ingrese la clave nueva", Toast.LENGTH_SHORT).show();
                    return;
                }
                claveFinal = claveNueva; // Usamos la nueva si fue validada
            }

            // With a new photo, the profile update happens only inside the upload success
            // callback.
            if (bitmapSeleccionado != null) {
                subirImagenServidor(nuevoNombre, nuevoTelefono, claveFinal);
            } else {
                actualizarPerfilServidor(nuevoNombre, nuevoTelefono, claveFinal);
            }
        });
    }

    private void abrirGaleria() {
        // Opens the system picker over external media images; the result arrives in
        // galleryLauncher's callback.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryLauncher.launch(intent);
    }

    // Verificar existencia de la imagen en el servidor
    private void verificarExistenciaImagen() {
        // The progress dialog is dismissed in both the success and error callbacks.
        ProgressDialog cargando = ProgressDialog.show(this, "Mensaje", "Actualizando Datos...");

        // Usamos StringRequest para recibir la respuesta JSON
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Globales.servidor + "api.php",
                response -> {
                    cargando.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply whose estado is not OK leaves the layout's image and the false
                        // flag; a missing "existe" key throws JSONException and falls back to the
                        // default icon.
                        if (jsonObject.getString("estado").equals("OK")) {
                            existeImagenServidor = jsonObject.getBoolean("existe");

                            if (existeImagenServidor) {
                                // Forzamos a que NO use caché para que vea la foto nueva
                                Glide.with(this)
                                        .load(urlImagenConductor)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .skipMemoryCache(true)
                                        .into(ivVacio);
                            } else {
                                cargarImagenPorDefecto();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cargarImagenPorDefecto();
                    }
                },
                error -> {
                    Log.e("VERIFICAR_IMG", error.toString());
                    cargando.dismiss();
                    cargarImagenPorDefecto();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orden", "verificar_imagen");
                params.put("patente", Globales.patente);
                return params;
            }
        };

        cola.add(stringRequest);
    }

    private void mostrarDialogoBorrar() {
        // Confirmation guard before the server delete; cancelling leaves everything as it is.
        new AlertDialog.Builder(this).setTitle("Borrar Imagen").setMessage("¿Estás seguro de que deseas eliminar la foto de perfil?").setPositiveButton("SÍ, ELIMINAR", (dialog, which) -> eliminarImagenServidor()).setNegativeButton("CANCELAR", null).show();
    }

    /**
     * On estado OK this clears the flag, drops any picked bitmap, hides the rotate button and
     * restores the type icon; another estado changes nothing and shows no message.
     */
    private void eliminarImagenServidor() {
        ProgressDialog cargando = ProgressDialog.show(this, "Eliminando", "Borrando archivo...");
        StringRequest request = new StringRequest(Request.Method.POST, Globales.servidor + "api.php", response -> {
            cargando.dismiss();
            try {
                if (new JSONObject(response).getString("estado").equals("OK")) {
                    existeImagenServidor = false;
                    // Limpiamos variables y volvemos al icono inicial
                    bitmapSeleccionado = null;
                    btnRotar.setVisibility(View.INVISIBLE);
                    cargarImagenPorDefecto();
                    Toast.makeText(this, "Imagen eliminada", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Error al borrar la imagen", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            cargando.dismiss();
            Toast.makeText(this, "Error de red", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orden", "borrar_imagen");
                params.put("patente", Globales.patente);
                return params;
            }
        };
        cola.add(request);
    }

    /**
     * Sends a multipart POST with orden and patente as text fields and the photo as the "foto"
     * part named patente.jpg; the reply bytes are decoded to a String with the platform charset
     * before JSON parsing.
     */
    private void subirImagenServidor(String nombre, String telefono, String clave) {
        ProgressDialog cargando = ProgressDialog.show(this, "Guardando", "Subiendo imagen...");
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, Globales.servidor + "api.php", response -> {
            cargando.dismiss();
            try {
                // Only estado OK continues to the profile update; every other outcome falls
                // through to the failure toast, and the profile fields are not saved.
                if (new JSONObject(new String(response.data)).getString("estado").equals("OK")) {
                    actualizarPerfilServidor(nombre, telefono, clave);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(this, "Fallo al subir la imagen", Toast.LENGTH_SHORT).show();
        }, error -> {
            cargando.dismiss();
            Toast.makeText(this, "Fallo al subir la imagen", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orden", "subir_imagen");
                params.put("patente", Globales.patente);
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                String imagenNombre = Globales.patente + ".jpg";
                params.put("foto", new DataPart(imagenNombre, getBytesFromBitmap(bitmapSeleccionado), "image/jpeg"));
                return params;
            }
        };
        cola.add(multipartRequest);
    }

    /**
     * Returns the quality-80 JPEG when it is at most 102400 bytes. Otherwise it scales both sides
     * by integer division by 3 and re-encodes at 80 once, with no second size check; for example,
     * a 3000x4000 image becomes 1000x1333.
     */
    public byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // 1. Primer intento con calidad 80
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        byte[] bytesOriginales = stream.toByteArray();

        // 2. Definir el límite de 100kB en bytes
        final int limite100KB = 100 * 1024;

        // Si con calidad 80 ya pesa menos de 100kB, no perdemos resolución y mandamos eso.
        if (bytesOriginales.length <= limite100KB) {
            return bytesOriginales;
        }

        // 3. Si sigue pesando más, dividimos tamaño original por 3
        // El operador '/' en enteros descarta decimales (ej: 1080/3 = 360)
        stream.reset(); // Limpiamos el intento anterior
        int nuevoAncho = bitmap.getWidth() / 3;
        int nuevoAlto = bitmap.getHeight() / 3;

        // Escalamos el objeto Bitmap con la nueva dimensión
        Bitmap bitmapRedimensionado = Bitmap.createScaledBitmap(bitmap, nuevoAncho, nuevoAlto, true);

        // Comprimimos el Bitmap ya redimensionado con calidad 80
        bitmapRedimensionado.compress(Bitmap.CompressFormat.JPEG, 80, stream);

        // Liberar la memoria del bitmap redimensionado
        if (bitmapRedimensionado != bitmap) {
            // Recycled only when a new bitmap was created; if createScaledBitmap returned the
            // input itself, recycling it would destroy the caller's bitmapSeleccionado.
            bitmapRedimensionado.recycle();
        }

        return stream.toByteArray();
    }

    /**
     * Sends all four fields. Only estado OK updates Globales and the stored session and closes the
     * screen; any other estado or a parse error falls through to the failure toast and the screen
     * stays open.
     */
    private void actualizarPerfilServidor(String nombre, String telefono, String clave) {
        ProgressDialog cargando = ProgressDialog.show(this, "Actualizando", "Guardando cambios...");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Globales.servidor + "api.php", response -> {
            cargando.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);

                // Verificamos la respuesta que envía el servidor
                if (jsonObject.getString("estado").equals("OK")) {

                    // 1. Actualizamos las variables globales con los nuevos datos
                    Globales.nombre = nombre;
                    Globales.telefono = telefono;
                    Globales.clave = clave;

                    // 2. Actualizamos la memoria persistente (SharedPreferences)
                    SharedPreferences prefs = getSharedPreferences("MobbiConductor", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // The full session set, including sesion=true, is rewritten so the stored
                    // values match Globales even though only the name, phone and password can
                    // change here.
                    editor.putString("patente", Globales.patente);
                    editor.putString("clave", clave); // Si actualizaste la clave, ya queda guardada aquí
                    editor.putString("nombre", nombre);
                    editor.putString("tipo", Globales.tipo);
                    editor.putString("telefono", telefono);
                    editor.putBoolean("sesion", true);

                    editor.apply(); // Guardado asíncrono

                    Toast.makeText(this, "Datos guardados correctamente", Toast.LENGTH_SHORT).show();
                    finish(); // Cerramos la activity tras guardar
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(this, "No se pudieron guardar los datos", Toast.LENGTH_SHORT).show();
        }, error -> {
            cargando.dismiss();
            Toast.makeText(this, "No se pudieron guardar los datos", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orden", "actualizar_perfil");
                params.put("patente", Globales.patente);
                params.put("nombre", nombre);
                params.put("telefono", telefono);
                params.put("clave", clave);
                return params;
            }
        };
        cola.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared queue when the screen closes.
        cola.stop();
    }

    private void cargarImagenPorDefecto() {
        // The type is upper-cased and trimmed, so " taxi" matches "TAXI"; a type matching none of
        // the three leaves the current image unchanged.
        String tipoServicio = Globales.tipo.toUpperCase().trim();
        if (tipoServicio.equals("TAXI")) ivVacio.setImageResource(R.drawable.taxi);
        if (tipoServicio.equals("TAXIFLET")) ivVacio.setImageResource(R.drawable.camioneta);
        if (tipoServicio.equals("MOTODELIVERY")) ivVacio.setImageResource(R.drawable.moto);
    }

    /**
     * Rotates through a matrix in createBitmap, so 90 degrees swaps width and height. The source
     * is recycled when a distinct bitmap is returned, so callers must replace their reference with
     * the result, as the rotate button handler does.
     */
    private Bitmap rotarBitmap(Bitmap source, float grados) {
        Matrix matrix = new Matrix();
        matrix.postRotate(grados);
        Bitmap bitmapRotado = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        // Liberar el bitmap anterior
        if (bitmapRotado != source) {
            source.recycle();
        }
        return bitmapRotado;
    }
}
