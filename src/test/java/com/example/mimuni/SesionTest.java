/*
 * Exercises sign-in, sign-up and the menu header against the local API server. ingreso fills plate
 * and password on the login screen and taps the button, and the tests then wait through esperar
 * for the toast, for a finishing activity or for the views that the network answers fill in. A
 * session is checked in the MobbiConductor shared preferences and in Globales, and the menu is
 * expected to restore it from there. The last two tests first seed server state, an uploaded photo
 * or an account that is not activated, and then open the menu.
 */
package com.example.mimuni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SesionTest extends PruebaBase {

    /**
     * Builds and shows the login screen, then submits the given plate and password. The server
     * answers later, so callers must wait for its effects.
     */
    private Main_Activity ingreso(String patente, String clave) {
        Main_Activity a = Robolectric.buildActivity(Main_Activity.class).setup().get();
        ((EditText) a.findViewById(R.id.etPatente)).setText(patente);
        ((EditText) a.findViewById(R.id.etClave)).setText(clave);
        a.findViewById(R.id.btnIngresar).performClick();
        return a;
    }

    /**
     * Polls until the newest toast has exactly this text; earlier toasts do not count.
     */
    private static void esperarToast(String texto) {
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String texto(Menu m, int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    /**
     * Returns the text of the Glide request kept on the profile image view. That text names the
     * request's model, so tests can see which picture was asked for.
     */
    private static String foto(Menu m) {
        return String.valueOf(new DrawableImageViewTarget(m.findViewById(R.id.imageView3)).getRequest());
    }

    @Test
    public void ingresoGuardaSesionYMenuLaRestaura() {
        // With no saved session, the menu is expected to finish at once and open the login screen.
        Menu sinSesion = Robolectric.buildActivity(Menu.class).setup().destroy().get();
        assertTrue(sinSesion.isFinishing());
        assertEquals(Main_Activity.class.getName(),
                shadowOf(sinSesion).getNextStartedActivity().getComponent().getClassName());

        // These are the seeded driver's plate and password, so the login is expected to succeed.
        Main_Activity a = ingreso("ABC123", "1234");
        esperar(a::isFinishing);
        Intent menu = shadowOf(a).getNextStartedActivity();
        assertEquals(Menu.class.getName(), menu.getComponent().getClassName());
        // Mode 0 is MODE_PRIVATE. The login must have stored the session flag, city id 1 and
        // mobile number 7.
        SharedPreferences p = a.getSharedPreferences("MobbiConductor", 0);
        assertTrue(p.getBoolean("sesion", false));
        assertEquals(1, p.getInt("idciudad", 0));
        assertEquals("7", p.getString("movil", ""));

        // Plate, name, mobile and city are cleared here, so the asserts below can pass only if the
        // menu reloads them from the stored session.
        Globales.patente = Globales.nombre = Globales.movil = "";
        Globales.idCiudad = 0;
        Robolectric.buildActivity(Menu.class, menu).setup();
        assertEquals("ABC123", Globales.patente);
        assertEquals("1234", Globales.clave);
        assertEquals("Juan Perez", Globales.nombre);
        assertEquals("TAXI", Globales.tipo);
        assertEquals(1, Globales.idCiudad);
    }

    @Test
    public void ingresoRechazaCampoVacioClaveIncorrectaYSinServidor() {
        // An empty password is refused before anything goes to the server, so the toast is already
        // there without waiting.
        Main_Activity a = ingreso("ABC123", "");
        assertEquals("Por favor completa todos los datos", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.etClave)).setText("9999");
        a.findViewById(R.id.btnIngresar).performClick();
        esperarToast("Patente o clave incorrecta");
        // With the server stopped, the third attempt cannot connect. It must give the offline
        // toast, keep the login screen open and store no session.
        servidor.detener();
        ((EditText) a.findViewById(R.id.etClave)).setText("1234");
        a.findViewById(R.id.btnIngresar).performClick();
        esperarToast("Sin conexión");
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.getSharedPreferences("MobbiConductor", 0).getBoolean("sesion", false));
    }

    @Test
    public void registroCreaCuentaYCierra() throws Exception {
        Main_Activity m = Robolectric.buildActivity(Main_Activity.class).setup().get();
        m.findViewById(R.id.btnRegistrarse).performClick();
        // The sign-up screen is built from the intent that the login screen started, the way the
        // app itself would open it.
        registro r = Robolectric.buildActivity(registro.class, shadowOf(m).getNextStartedActivity()).setup().get();
        int[] ids = {R.id.etPatente, R.id.etNombre, R.id.etTelefono, R.id.etPass};
        // The password is left empty, so the first submit must be refused.
        String[] datos = {"XYZ789", "Ana Ruiz", "3884999999", ""};
        for (int i = 0; i < 4; i++) ((EditText) r.findViewById(ids[i])).setText(datos[i]);
        ((RadioButton) r.findViewById(R.id.rbMoto)).setChecked(true);
        r.findViewById(R.id.btnAceptar).performClick();
        assertEquals("Por favor completa todos los datos", ShadowToast.getTextOfLatestToast());
        // The server must not know XYZ789 yet, which shows that the refused form sent nothing.
        assertFalse(api("orden", "iniciar_sesion", "patente", "XYZ789", "clave", "").contains("OK"));

        ((EditText) r.findViewById(R.id.etPass)).setText("abcd");
        r.findViewById(R.id.btnAceptar).performClick();
        esperar(r::isFinishing);
        assertEquals("XYZ789", Globales.patente);
        assertEquals("Ana Ruiz", Globales.nombre);
        assertEquals("TAXIFLET", Globales.tipo);
        String s = api("orden", "iniciar_sesion", "patente", "XYZ789", "clave", "abcd");
        // The whole answer is passed as the message, so a failure shows what the server returned.
        assertTrue(s, s.contains("\"nombre\":\"Ana Ruiz\"") && s.contains("\"tipo\":\"TAXIFLET\""));
    }

    @Test
    public void menuMuestraCabeceraCiudadYFoto() throws Exception {
        // The photo is uploaded first so that the menu can find it for ABC123.
        subirFoto();
        sesionGuardada();
        // TAXIFLET is expected to show the camioneta icon, which is checked below.
        Globales.tipo = "TAXIFLET";
        Menu m = Robolectric.buildActivity(Menu.class).setup().get();
        // City name and photo both arrive over the network, so the test waits for both. City 1
        // comes from the base setup and must be named Tupiza.
        esperar(() -> texto(m, R.id.textView2).equals("Tupiza") && foto(m).contains("conductores/ABC123.jpg"));
        assertEquals("ABC123", texto(m, R.id.textView6));
        assertEquals("3884123456", texto(m, R.id.textView5));
        assertEquals("Juan Perez", texto(m, R.id.textView7));
        assertEquals("Móvil 7", texto(m, R.id.textView8));
        assertEquals(R.drawable.camioneta,
                shadowOf(((ImageView) m.findViewById(R.id.imageView6)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, m.findViewById(R.id.textView4).getVisibility());
        assertTrue(m.findViewById(R.id.imageView3).isEnabled());
        // No toast at all may appear here, unlike for the account that is not activated in the
        // next test.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void cuentaNoActivadaSinFotoBloqueaMenu() throws Exception {
        // A new account that was never activated and has no uploaded photo.
        api("orden", "nuevo_usuario", "patente", "XYZ789", "nombre", "Ana", "telefono", "1", "clave", "1", "tipo", "TAXI");
        Globales.patente = "XYZ789";
        Globales.tipo = "TAXI";
        Menu m = Robolectric.buildActivity(Menu.class).setup().get();
        esperarToast("Cuenta deshabilitada, contactese con el administrador");
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals(View.GONE, m.findViewById(R.id.textView4).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.textView3).getVisibility());
        View perfil = m.findViewById(R.id.imageView3);
        assertFalse(perfil.isEnabled());
        // The disabled profile image is dimmed to 0.4 opacity, and the 0.01 tolerance covers float
        // rounding.
        assertEquals(0.4f, perfil.getAlpha(), 0.01f);
        // With no photo on the server, the profile image must fall back to the cara drawable,
        // which shows up as Glide's model.
        esperar(() -> foto(m).contains("model=" + R.drawable.cara));
    }

    /**
     * Posts a multipart body built by hand with boundary b. It holds orden=subir_imagen,
     * patente=ABC123 and a file part f.jpg carrying the three bytes JPG. Each part opens with --b,
     * a blank line ends its headers, and --b-- closes the body. setDoOutput makes
     * HttpURLConnection use POST.
     */
    private void subirFoto() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(servidor.url() + "api.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        String p = "--b\r\nContent-Disposition: form-data; name=\"";
        try (OutputStream o = c.getOutputStream()) {
            o.write((p + "orden\"\r\n\r\nsubir_imagen\r\n" + p + "patente\"\r\n\r\nABC123\r\n"
                    + p + "foto\"; filename=\"f.jpg\"\r\n\r\nJPG\r\n--b--\r\n").getBytes());
        }
        // Asking for the status sends the request; 200 means the upload was accepted.
        assertEquals(200, c.getResponseCode());
    }
}
