// Start of the app here: starts the API server's stand-in on 127.0.0.1, points Globales.servidor at it
// and opens the launcher activity under Robolectric (the host), printing the texts that the screen shows.
// Run with: mvn -q test -Dtest=Inicio -Dsurefire.failIfNoSpecifiedTests=false
package servidor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.mimuni.Globales;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void abrir() throws Exception {
        ServidorApi api = ServidorApi.iniciar();
        Globales.servidor = api.url();
        System.out.println("Servidor: " + api.url());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity pantalla = abrir(intent);
        // Como Android: si la actividad se cierra al abrir otra, se muestra la siguiente
        while (pantalla.isFinishing() && (intent = shadowOf(pantalla).getNextStartedActivity()) != null) {
            pantalla = abrir(intent);
        }
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Pantalla: " + pantalla.getClass().getSimpleName());
        mostrar(pantalla.getWindow().getDecorView());
        api.detener();
    }

    private static Activity abrir(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    private static void mostrar(View vista) {
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView) {
            TextView tv = (TextView) vista;
            String texto = tv.getText().length() > 0 ? tv.getText().toString()
                    : tv instanceof EditText && tv.getHint() != null ? "[" + tv.getHint() + "]" : "";
            if (!texto.isEmpty()) System.out.println("  " + texto);
        }
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) mostrar(grupo.getChildAt(i));
        }
    }
}
