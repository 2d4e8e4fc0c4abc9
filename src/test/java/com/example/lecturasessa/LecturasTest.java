/*
 * Drives MainActivity and Tomalecturas under Robolectric against a ServidorLecturas started for
 * each test on a loopback port and fed from stubs/lecturas.txt. Setup points ServiceHandler at
 * that server through its system property and sends AsyncTask work to a paused executor, so no
 * background step runs until esperar drains it together with the main looper. Each test opens the
 * activity with a tetoma extra, picks a street and a number through the spinners, clicks views and
 * dialog buttons, then checks toasts, label texts and the parameter maps the server recorded in
 * grabadas.
 */
package com.example.lecturasessa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorLecturas;

/** The jobs of the app, driven through its activities against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LecturasTest {

    /**
     * Built again in arrancar for every test, so grabadas starts empty and any previous reading
     * changed by an earlier save is read fresh from the data file.
     */
    ServidorLecturas servidor;
    /**
     * Holds the AsyncTask work the activities queue until esperar runs it; parar shuts it down
     * after each test.
     */
    PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void arrancar() throws Exception {
        // Port 0 lets the JDK pick a free port, read back through port(); the data path is
        // relative, so the working directory must contain stubs/lecturas.txt.
        servidor = new ServidorLecturas(0, Path.of("stubs/lecturas.txt"));
        // ServiceHandler reads this property on every call and keeps only the path of the app's
        // URL, so a request for /app/datos.php goes to this server's host and port with that same
        // path.
        System.setProperty(ServiceHandler.SERVER, "http://127.0.0.1:" + servidor.port());
        // Set before any activity is built, so their tasks queue on executor instead of running at
        // once.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void parar() {
        // Stopping the server and clearing the property keep one test's server from answering the
        // next; shutdownNow drops any queued task that no test ran.
        servidor.stop();
        System.clearProperty(ServiceHandler.SERVER);
        executor.shutdownNow();
    }

    /** Runs the background tasks and the main looper until both are idle. */
    void esperar() {
        // Main-looper tasks can queue background work and background results post back to the main
        // looper, so both are drained in turn until a round runs no background task.
        do {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        } while (executor.runAll() > 0);
    }

    Tomalecturas abrir(String tetoma) {
        // setup() takes the activity through create, start and resume; tetoma carries the value
        // that MainActivity hands on after a valid login, as the login test checks.
        Tomalecturas toma = Robolectric.buildActivity(Tomalecturas.class,
                new Intent().putExtra("tetoma", tetoma)).setup().get();
        // Lets the street list requested at start arrive before the caller looks at the spinners.
        esperar();
        return toma;
    }

    /** Picks the street and the number at these positions of their spinners. */
    void elegir(Tomalecturas toma, int calle, int nro) {
        ((Spinner) toma.findViewById(R.id.spinnercalles)).setSelection(calle);
        // The wait lets the street selection's background request fill the number spinner before a
        // number position is picked.
        esperar();
        ((Spinner) toma.findViewById(R.id.spinnernro)).setSelection(nro);
        esperar();
    }

    void click(View view) {
        view.performClick();
        esperar();
    }

    void clickDialogo(int boton) {
        // boton is a DialogInterface.BUTTON_* constant, and the click goes to the most recent
        // dialog shown.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(boton));
    }

    static String titulo() {
        // trim drops whitespace around the dialog title so the assertions compare only its words.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().trim();
    }

    static String texto(Tomalecturas toma, int id) {
        return ((TextView) toma.findViewById(id)).getText().toString();
    }

    Map<String, String> ultima() {
        // Throws when nothing has been recorded, since the index is then -1.
        return servidor.grabadas.get(servidor.grabadas.size() - 1);
    }

    @Test
    public void login() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText user = main.findViewById(R.id.user);
        EditText password = main.findViewById(R.id.password);
        user.setText("jperez");
        // The user field is expected to turn lower-case input into capitals.
        assertEquals("JPEREZ", user.getText().toString());

        // Each wrong pair, a bad password, an empty password and an empty user, must show exactly
        // one new error toast and start no activity.
        for (String[] wrong : new String[][] {{"jperez", "clave2"}, {"jperez", ""}, {"", "clave1"}}) {
            user.setText(wrong[0]);
            password.setText(wrong[1]);
            int toasts = ShadowToast.shownToastCount();
            click(main.findViewById(R.id.ingresar));
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("Usuario o Clave Incorrecto..", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());
        }

        // The password still holds clave1 from the last loop round, so only the user has to be set
        // back for a valid login.
        user.setText("jperez");
        click(main.findViewById(R.id.ingresar));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Tomalecturas.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("tetoma"));
    }

    @Test
    public void calles() {
        Tomalecturas toma = abrir("1");
        Spinner calles = toma.findViewById(R.id.spinnercalles);
        // The streets follow a leading entry at position 0, in the order the server first meets
        // them in its data.
        assertEquals(3, calles.getCount());
        assertEquals("LOS AROMOS", calles.getItemAtPosition(1));
        assertEquals("LAS ACACIAS", calles.getItemAtPosition(2));
        // The activity is expected to ask for a street with a toast once the list has loaded.
        assertEquals("por favor Seleccione Calle", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void numeros() {
        Tomalecturas toma = abrir("1");
        ((Spinner) toma.findViewById(R.id.spinnercalles)).setSelection(1);
        esperar();
        Spinner numeros = toma.findViewById(R.id.spinnernro);
        // Choosing a street shows the number spinner, with Seleccione first and the numbers of
        // that street after it.
        assertEquals(View.VISIBLE, numeros.getVisibility());
        assertEquals(3, numeros.getCount());
        assertEquals("Seleccione", numeros.getItemAtPosition(0));
        assertEquals("120", numeros.getItemAtPosition(1));
        assertEquals("122", numeros.getItemAtPosition(2));
    }

    @Test
    public void cliente() {
        Tomalecturas toma = abrir("1");
        elegir(toma, 1, 1);
        assertEquals("Codigo MAP: MAP1001", texto(toma, R.id.textView5));
        assertEquals("Nombre: Juan Soto", texto(toma, R.id.textView7));
        assertEquals("Serie MAP: SN-4411", texto(toma, R.id.textView8));
        assertEquals("UTM Norte: 6280150 UTM Sur: 345210", texto(toma, R.id.textView6));
        assertEquals("Maxima Medicion: 99999", texto(toma, R.id.textView9));
        assertEquals("Lectura Anterior: 12345", texto(toma, R.id.textView10));
        // Once a client has loaded, the reading, comment and key views and the register button
        // must be visible.
        for (int id : new int[] {R.id.textView5, R.id.textView6, R.id.textView10, R.id.txtLectura,
                R.id.editTextcmt, R.id.clavesLec, R.id.btnRegistrar}) {
            assertEquals(View.VISIBLE, toma.findViewById(id).getVisibility());
        }
        RadioGroup claves = toma.findViewById(R.id.clavesLec);
        // The first key starts checked; registrar shows it is sent as LN (Lectura Normal).
        assertTrue(((RadioButton) claves.getChildAt(0)).isChecked());

        // With the server stopped, picking another number makes the client request fail, so the
        // error toast must appear and registering must then be refused with the verify-client
        // toast even though a reading is typed.
        servidor.stop();
        ((Spinner) toma.findViewById(R.id.spinnernro)).setSelection(2);
        esperar();
        assertEquals("NO SE HAN PODIDO OBTENER LOS DATOS DEL CLIENTE", ShadowToast.getTextOfLatestToast());
        ((TextView) toma.findViewById(R.id.txtLectura)).setText("13000");
        click(toma.findViewById(R.id.btnRegistrar));
        assertEquals("Por Favor Verifique Cliente, Ingrese LECTURA y CLAVE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void claves() {
        Tomalecturas toma = abrir("1");
        elegir(toma, 1, 1);
        RadioGroup claves = toma.findViewById(R.id.clavesLec);
        TextView lectura = toma.findViewById(R.id.txtLectura);
        View motivos = toma.findViewById(R.id.SinLectura);

        // Keys 1 and 2 copy the previous reading into the field, grouped with commas (12345 shows
        // as 12,345), and leave it editable.
        for (int meMo : new int[] {1, 2}) {
            click(claves.getChildAt(meMo));
            assertEquals("12,345", lectura.getText().toString());
            assertTrue(lectura.isEnabled());
        }
        // Key 3 also copies the previous reading but locks the field and shows the SinLectura
        // reasons.
        click(claves.getChildAt(3));
        assertEquals("12,345", lectura.getText().toString());
        assertFalse(lectura.isEnabled());
        assertEquals(View.VISIBLE, motivos.getVisibility());

        // Going back to key 0 empties and unlocks the field and hides the reasons again, as
        // INVISIBLE rather than GONE.
        click(claves.getChildAt(0));
        assertEquals("", lectura.getText().toString());
        assertTrue(lectura.isEnabled());
        assertEquals(View.INVISIBLE, motivos.getVisibility());
    }

    @Test
    public void registrar() {
        Tomalecturas toma = abrir("1");
        elegir(toma, 1, 1);
        TextView lectura = toma.findViewById(R.id.txtLectura);
        View registrar = toma.findViewById(R.id.btnRegistrar);

        // With no reading typed, registering is refused and the server records nothing.
        click(registrar);
        assertEquals("Por Favor Verifique Cliente, Ingrese LECTURA y CLAVE", ShadowToast.getTextOfLatestToast());
        assertTrue(servidor.grabadas.isEmpty());

        // 13000 is above the previous 12345, so it is saved with no dialog.
        lectura.setText("13000");
        ((TextView) toma.findViewById(R.id.editTextcmt)).setText("sin novedad");
        click(registrar);
        assertTrue(ShadowToast.showedToast("Lectura registrada con Exito!!!!"));
        // The server gets the reading without commas, together with the client's code, the key
        // text and the comment under these parameter names.
        assertEquals("13000", ultima().get("lecturActual"));
        assertEquals("MAP1001", ultima().get("clien"));
        assertEquals("LN (Lectura Normal)", ultima().get("clave"));
        assertEquals("sin novedad", ultima().get("coment"));
        // After a save the field is emptied and hidden, and the street spinner still holds its
        // three entries.
        assertEquals("", lectura.getText().toString());
        assertEquals(View.INVISIBLE, lectura.getVisibility());
        assertEquals(3, ((Spinner) toma.findViewById(R.id.spinnercalles)).getCount());

        elegir(toma, 1, 1);
        // The previous reading is now 13000, because the server keeps a saved value while it runs.
        assertEquals("Lectura Anterior: 13000", texto(toma, R.id.textView10));
        lectura.setText("12000");
        // 12000 is below 13000, so a confirmation dialog opens; the negative button sends nothing
        // and leaves the reading shown as 12,000, and the positive one sends it as the second
        // record.
        click(registrar);
        assertEquals("¡Lectura Inferior Ingresada!", titulo());
        clickDialogo(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, servidor.grabadas.size());
        assertEquals("12,000", lectura.getText().toString());
        click(registrar);
        clickDialogo(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, servidor.grabadas.size());
        assertEquals("12000", ultima().get("lecturActual"));

        elegir(toma, 1, 1);
        // Key 3 without a reason is refused; after radioButton6 the reason text goes as the key
        // while the reading sent is the previous one, now 12000.
        click(((RadioGroup) toma.findViewById(R.id.clavesLec)).getChildAt(3));
        click(registrar);
        assertEquals("Seleccione MOTIVO", ShadowToast.getTextOfLatestToast());
        click(toma.findViewById(R.id.radioButton6));
        click(registrar);
        assertEquals("Perro Bravo", ultima().get("clave"));
        assertEquals("12000", ultima().get("lecturActual"));

        // Reader 2's client at number position 3 has the decimal previous reading 4500.5; the
        // whole reading 4600 is above it and is sent as typed.
        Tomalecturas decimal = abrir("2");
        elegir(decimal, 1, 3);
        assertEquals("Lectura Anterior: 4500.5", texto(decimal, R.id.textView10));
        ((TextView) decimal.findViewById(R.id.txtLectura)).setText("4600");
        click(decimal.findViewById(R.id.btnRegistrar));
        assertEquals("4600", ultima().get("lecturActual"));
    }

    @Test
    public void clienteCortado() {
        Tomalecturas toma = abrir("1");
        // This client is flagged as cut, so choosing it opens a CLIENTE CORTADO dialog; accepting
        // saves 1500 with key EN CORTE and a fixed comment.
        elegir(toma, 1, 2);
        assertEquals("CLIENTE CORTADO", titulo());
        clickDialogo(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1500", ultima().get("lecturActual"));
        assertEquals("EN CORTE", ultima().get("clave"));
        assertEquals("Cliente Con Corte Efectivo", ultima().get("coment"));

        elegir(toma, 1, 2);
        // Declining puts 1,500 in the field and lets a new reading be typed; the typed comment is
        // then sent with MAP AVANZO before it.
        clickDialogo(DialogInterface.BUTTON_NEGATIVE);
        TextView lectura = toma.findViewById(R.id.txtLectura);
        assertEquals("1,500", lectura.getText().toString());
        lectura.setText("1600");
        ((TextView) toma.findViewById(R.id.editTextcmt)).setText("medidor gira");
        click(toma.findViewById(R.id.btnRegistrar));
        assertEquals("1600", ultima().get("lecturActual"));
        assertEquals("MAP AVANZO medidor gira", ultima().get("coment"));
    }

    @Test
    public void fallasAlGrabar() {
        Tomalecturas toma = abrir("1");
        elegir(toma, 1, 1);
        ((TextView) toma.findViewById(R.id.txtLectura)).setText("13000");
        // cli is set to a code the server's data does not hold, so grabar.php answers with error
        // true, which the app is expected to report as Error 2 with a server-problem dialog.
        toma.cli = "MAP9999";
        click(toma.findViewById(R.id.btnRegistrar));
        assertEquals("NO SE HA PODIDO GUARDAR Error 2", ShadowToast.getTextOfLatestToast());
        assertEquals("¡Problemas con el Servidor!", titulo());

        // With the server stopped the connection fails, ServiceHandler returns null, and the app
        // is expected to report Error 3 with a no-signal dialog.
        servidor.stop();
        click(toma.findViewById(R.id.btnRegistrar));
        assertEquals("NO SE HA PODIDO GUARDAR Error 3", ShadowToast.getTextOfLatestToast());
        assertEquals("¡No Hay Señal de Internet!", titulo());
    }

    /** The device's geocoder, answering the address that a test gives it. */
    @Implements(Geocoder.class)
    public static class GeocoderConDireccion {
        /**
         * Static, so the test can change the answer after the activity has made its Geocoder; it
         * stays empty, meaning no address, until posicionGps sets one.
         */
        static List<Address> direcciones = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The coordinates and max are ignored; every lookup returns the current list.
            return direcciones;
        }
    }

    @Test
    @Config(shadows = GeocoderConDireccion.class)
    public void posicionGps() {
        ShadowLocationManager gps = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // GPS starts disabled, which later makes the activity open the location settings once
        // permission is given.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Tomalecturas toma = abrir("1");
        // Without the location permission the activity asks for it with request code 1000 and
        // registers no location listener.
        assertEquals(1000, shadowOf(toma).getLastRequestedPermission().requestCode);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        // Granting the permission and replaying its result makes the activity open the location
        // settings, as GPS is off, and listen on both the network and GPS providers.
        shadowOf(toma.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        toma.onRequestPermissionsResult(1000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(toma).getNextStartedActivity().getAction());
        shadowOf(toma).clearNextStartedActivities();
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // Switching the GPS provider on and off rewrites mensaje_id2 with the matching status
        // text.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        esperar();
        assertEquals("GPS Activado", texto(toma, R.id.mensaje_id2));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        esperar();
        assertEquals("GPS Desactivado", texto(toma, R.id.mensaje_id2));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // While the geocoder returns no address, a fix shows its raw coordinates; once it returns
        // one, the same fix shows that address's first line.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.45);
        fix.setLongitude(-70.66);
        gps.simulateLocation(fix);
        esperar();
        assertEquals("Lat = -33.45\nLong = -70.66", texto(toma, R.id.mensaje_id2));
        Address direccion = new Address(Locale.getDefault());
        direccion.setAddressLine(0, "Av. Matta 123, Santiago");
        GeocoderConDireccion.direcciones = List.of(direccion);
        gps.simulateLocation(fix);
        esperar();
        assertEquals("Av. Matta 123, Santiago", texto(toma, R.id.mensaje_id2));

        // The last fix's coordinates are sent with the reading as lati and long.
        elegir(toma, 1, 1);
        ((TextView) toma.findViewById(R.id.txtLectura)).setText("13000");
        click(toma.findViewById(R.id.btnRegistrar));
        assertEquals("-33.45", ultima().get("lati"));
        assertEquals("-70.66", ultima().get("long"));

        // A second activity, built with the permission granted and GPS on, adds its own network
        // listener and opens no settings screen; destroying it removes its listeners, leaving the
        // first activity's one on each provider.
        ActivityController<Tomalecturas> concedido = Robolectric.buildActivity(Tomalecturas.class,
                new Intent().putExtra("tetoma", "1")).setup();
        esperar();
        assertEquals(2, gps.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertNull(shadowOf(concedido.get()).getNextStartedActivity());
        concedido.pause().stop().destroy();
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }
}
