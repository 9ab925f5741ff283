/*
 * Robolectric tests of the miperfil screen against the test server. They cover saving name, phone
 * and a new password, the checks that reject a save, uploading a gallery photo and deleting it,
 * and signing out. Each test opens the screen with a saved session through abrir. It then compares
 * the screen, the "MobbiConductor" preferences, Globales and the server's own replies to api
 * calls.
 */
package com.example.mimuni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import com.google.firebase.database.FirebaseDatabase;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PerfilTest extends PruebaBase {

    private miperfil abrir() {
        sesionGuardada();
        miperfil p = Robolectric.buildActivity(miperfil.class).setup().get();
        // The screen opens with a dialog that closes when its load ends; tests start only after it
        // is gone.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        return p;
    }

    private static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    private SharedPreferences prefs() {
        // This is the preferences file Main_Activity writes on login; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MobbiConductor", 0);
    }

    @Test
    public void perfilGuardaDatosYClaveNueva() throws Exception {
        miperfil p = abrir();
        escribir(p, R.id.etNombrePerfil, "Juan P");
        escribir(p, R.id.etTelefonoPerfil, "3884000000");
        // etClave1 holds the current password, 1234 in the saved session, and etClave2 the new
        // one.
        escribir(p, R.id.etClave1, "1234");
        escribir(p, R.id.etClave2, "5678");
        p.findViewById(R.id.btnAceptarPerfil).performClick();
        esperar(p::isFinishing);
        assertEquals("Datos guardados correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals("Juan P", prefs().getString("nombre", ""));
        assertEquals("3884000000", prefs().getString("telefono", ""));
        assertEquals("5678", prefs().getString("clave", ""));
        assertEquals("5678", Globales.clave);
        // Signing in with the new password shows that the server stored it together with the new
        // name and phone.
        String s = api("orden", "iniciar_sesion", "patente", "ABC123", "clave", "5678");
        assertTrue(s, s.contains("\"nombre\":\"Juan P\"") && s.contains("\"telefono\":\"3884000000\""));
    }

    @Test
    public void perfilRechazaCampoVacioClaveActualIncorrectaYSinServidor() throws Exception {
        miperfil p = abrir();
        escribir(p, R.id.etTelefonoPerfil, "");
        p.findViewById(R.id.btnAceptarPerfil).performClick();
        // No wait follows these clicks, so each check runs on the click itself, in this order:
        // empty editable field, wrong current password, then a current password without a new one.
        assertEquals("Por favor complete los campos editables", ShadowToast.getTextOfLatestToast());
        escribir(p, R.id.etTelefonoPerfil, "3884000000");
        escribir(p, R.id.etClave1, "0000");
        escribir(p, R.id.etClave2, "5678");
        p.findViewById(R.id.btnAceptarPerfil).performClick();
        assertEquals("Las clave actual es incorrecta", ShadowToast.getTextOfLatestToast());
        escribir(p, R.id.etClave1, "1234");
        escribir(p, R.id.etClave2, "");
        p.findViewById(R.id.btnAceptarPerfil).performClick();
        assertEquals("Ingrese la clave nueva", ShadowToast.getTextOfLatestToast());

        // With the server stopped, a save with both password fields blank fails once the dialog
        // closes; the screen stays open and neither Globales nor the preferences change.
        servidor.detener();
        escribir(p, R.id.etClave1, "");
        escribir(p, R.id.etClave2, "");
        p.findViewById(R.id.btnAceptarPerfil).performClick();
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(p.isFinishing());
        assertEquals("3884123456", Globales.telefono);
        assertFalse(prefs().contains("telefono"));
    }

    @Test
    public void fotoDeGaleriaSeSubeYLuegoSeBorra() throws Exception {
        miperfil p = abrir();
        ImageView foto = p.findViewById(R.id.ivVacioPerfil);
        // Without an uploaded photo the view shows the taxi drawable, and tapping it opens the
        // gallery picker.
        assertEquals(R.drawable.taxi, shadowOf(foto.getDrawable()).getCreatedFromResId());
        foto.performClick();
        Intent galeria = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, galeria.getAction());

        File png = File.createTempFile("foto", ".png");
        png.deleteOnExit();
        // A real 40 by 20 PNG is written, and the hint gives Robolectric's BitmapFactory the same
        // size for that Uri.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(png), 40, 20);
        shadowOf(p).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        View rotar = p.findViewById(R.id.btnRotarPerfil);
        assertEquals(View.VISIBLE, rotar.getVisibility());
        assertEquals(40, ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth());
        rotar.performClick();
        // A quarter turn swaps the sides, so the width of 40 becomes 20.
        assertEquals(20, ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth());
        escribir(p, R.id.etNombrePerfil, "Juan P");
        p.findViewById(R.id.btnAceptarPerfil).performClick();
        esperar(p::isFinishing);
        // Saving uploads the photo: the server reports that it exists, serves it as
        // conductores/ABC123.jpg and keeps the new name.
        assertTrue(api("orden", "verificar_imagen", "patente", "ABC123").contains("\"existe\":true"));
        URL url = new URL(servidor.url() + "conductores/ABC123.jpg");
        assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
        assertTrue(api("orden", "iniciar_sesion", "patente", "ABC123", "clave", "1234").contains("Juan P"));

        miperfil otra = abrir();
        otra.findViewById(R.id.ivVacioPerfil).performClick();
        // Once a photo is on the server, tapping it asks whether to delete it instead of opening
        // the gallery.
        assertNull(shadowOf(otra).getNextStartedActivity());
        AlertDialog borrar = ShadowAlertDialog.getLatestAlertDialog();
        borrar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> "Imagen eliminada".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(api("orden", "verificar_imagen", "patente", "ABC123").contains("\"existe\":false"));
    }

    @Test
    public void cerrarSesionLimpiaTodoYVuelveAlIngreso() {
        // Seeds a live session, a driver record and tracking on, all of which signing out must
        // clear.
        prefs().edit().putBoolean("sesion", true).putString("patente", "ABC123").commit();
        FirebaseDatabase.getInstance().getReference("conductores/ABC123/libre").setValue("S");
        Globales.isTracking = true;
        miperfil p = abrir();
        assertTrue(leer("conductores/ABC123").exists());
        p.findViewById(R.id.cerrarSesion).performClick();
        // Item 0 of the sign-out dialog confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        esperar(p::isFinishing);
        assertTrue(prefs().getAll().isEmpty());
        assertFalse(leer("conductores/ABC123").exists());
        assertFalse(Globales.isTracking);
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(Main_Activity.class.getName(), i.getComponent().getClassName());
        // Main_Activity opens in a cleared task, so Back cannot return to the signed-in screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
    }
}
