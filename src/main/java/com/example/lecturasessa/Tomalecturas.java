/*
 * Runs a meter-reading screen in three lookups: a street list for the route code passed in the
 * launching intent, then the numbers on a chosen street, then one client's record, which reveals
 * the reading form. Each lookup and the final save is an AsyncTask that sends name/value
 * parameters through ServiceHandler, parses the JSON reply off the UI thread and updates views in
 * onPostExecute. Activity fields carry state between the steps: cli and anterior come from the
 * client record, clave from the radio groups, cmt from the cut-off dialog, and latit and longi
 * from location updates, and GrabarLectura reads them all when saving. A successful save hides the
 * form and reloads the street list for the next client. Location updates start once permission is
 * granted and are removed in onDestroy.
 */
package com.example.lecturasessa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tomalecturas extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * Each task's onPreExecute assigns a new dialog here, and its onPostExecute dismisses
     * whichever dialog the field holds at that moment.
     */
    ProgressDialog pDialog;
    private Button btnRegistrar;
    private ScrollView Scroll;
    private TextView txtLectura, textView2, textView4,
            textView5, textView7, textView8,
            textView9,textView10,textView11 ,mensaje1, mensaje2, textView6;
    private TextView txtComentario;
    private RadioGroup CLAVERG , sinlectura;
    private Spinner spinnercalles,spinnernro;
    /**
     * Filled by Getfrutas in the background, copied into spinnercalles labels by populateSpinner,
     * then cleared there.
     */
    private ArrayList<Frutas> frutasList;
    /**
     * Filled by preguntanro with a leading "Seleccione" entry of id 0 ahead of the server's
     * numbers, then cleared by populateSpinner2.
     */
    private ArrayList<base> baseList;
    /**
     * Client records from preguntardatos; only the element at index 0 is ever read, by
     * cargartextviews, aceptar and cancelar.
     */
    private ArrayList<datos> datosList;
    /**
     * Each endpoint gets its parameters through ServiceHandler.makeServiceCall; the lists and
     * client data come back as JSON arrays, and the save reply carries an "error" flag.
     */
    private String URL_GRABAR = "https://medidores.example/app/grabar.php";
    private String URL_DATOS = "https://medidores.example/app/datos.php";
    private String URL_LISTA_NRO = "https://medidores.example/app/listarnro.php";
    private String URL_LISTA_FRUTA = "https://medidores.example/app/listarcalles.php";
    /**
     * Set by the sinlectura listener to the checked reason's text, or to null when that group has
     * no check; on the SL path the register button shows "Seleccione MOTIVO" while it is null.
     */
    public String estado = "";
    /**
     * Route code from the intent extra; every street, number and client request sends it as
     * "etoma".
     */
    public String tetoma="";
    /**
     * Key sent with the save: the checked CLAVERG text, replaced by the reason text on the SL
     * path, or "EN CORTE" when set by aceptar or cancelar.
     */
    public String clave = "";
    /**
     * The street text chosen in spinnercalles; preguntardatos sends it as "idcalle" together with
     * the number.
     */
    public String CalleSelect = "";
    /**
     * Client code from the record's Codigo_Fac; while it is empty the register button only shows a
     * toast and nothing is sent.
     */
    public String cli = "";
    /**
     * Prefix put in front of the typed comment when GrabarLectura starts; set by aceptar or
     * cancelar and emptied after a successful save.
     */
    public String cmt = "";
    /**
     * Coordinates as text, "0" until the first location fix arrives, then overwritten by every
     * update from either provider.
     */
    public String latit ="0";
    public String longi = "0";
    /**
     * Previous reading text from the client record; the register button parses it to compare
     * against the new reading, and some keys copy it into the reading field.
     */
    public String anterior = "";
    /**
     * The location listener, created in locationStart and unregistered in onDestroy when it
     * exists.
     */
    private Localizacion Local;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tomalecturas);

        Scroll = (ScrollView) findViewById(R.id.ScrlPrincipal);
        btnRegistrar = (Button) findViewById(R.id.btnRegistrar);
        spinnercalles =  (Spinner) findViewById(R.id.spinnercalles);
        spinnernro = (Spinner) findViewById(R.id.spinnernro);
        txtLectura =  (TextView) findViewById (R.id.txtLectura);
        txtComentario =  (TextView) findViewById (R.id.editTextcmt);
        textView2 = (TextView) findViewById(R.id.textView2);
        textView4 = (TextView) findViewById(R.id.textView4);
        textView5 = (TextView) findViewById(R.id.textView5);
        textView7 = (TextView) findViewById(R.id.textView7);
        textView8 = (TextView) findViewById(R.id.textView8);
        textView6 = (TextView) findViewById(R.id.textView6);
        textView9 = (TextView) findViewById(R.id.textView9);
        textView10 = (TextView) findViewById(R.id.textView10);
        textView11 = (TextView) findViewById(R.id.textView11);
        mensaje1 =  (TextView) findViewById(R.id.mensaje_id);
        mensaje2 =  (TextView) findViewById(R.id.mensaje_id2);

        // The lists must exist before Getfrutas starts below, because its background work adds to
        // frutasList.
        frutasList = new ArrayList<Frutas>();
        baseList = new ArrayList<base>();
        datosList = new ArrayList<datos>();

        spinnercalles.setFocusable(true);

        CLAVERG = (RadioGroup) findViewById(R.id.clavesLec);
        sinlectura = (RadioGroup) findViewById(R.id.SinLectura);
        final Button radioButton6 = (Button) findViewById(R.id.radioButton6);

        Bundle bundle = getIntent().getExtras();
        // Read before any task starts, since every later request sends tetoma.
        tetoma = bundle.getString("tetoma");

        // Starts the street lookup at once; the form stays hidden until a client record arrives.
        new Getfrutas().execute(tetoma);

        // Updates start here only if fine or coarse location is already granted; otherwise fine
        // location is requested with code 1000, and onRequestPermissionsResult calls locationStart
        // on a grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION }, 1000);
        }
        else
        {
            locationStart();
        }

        // Reacts to the chosen reading key by changing what the reading field allows;
        // cargartextviews checks the first option whenever a client loads, which runs this
        // listener too.
        CLAVERG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                int selectedId = CLAVERG.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) findViewById(selectedId);
                String decod = (radioButton.getText().toString());
                // A misted or blocked meter starts with the previous reading in the field, still
                // editable, so the reader can keep or change it.
                if(decod.equals("ME (Map Empañado)") || decod.equals("MO (Map Obstruido)")) {
                    txtLectura.setText(anterior);
                    txtLectura.setVisibility(txtLectura.VISIBLE);
                    btnRegistrar.setVisibility(btnRegistrar.VISIBLE);
                    txtLectura.setEnabled(true);
                }
                // No reading: the previous reading is copied in and the field locked, and the
                // reason group is shown because the register button requires a reason on this
                // path.
                if(decod.equals("SL (Sin Lectura)")){
                    txtLectura.setText(anterior);
                    txtLectura.setEnabled(false);
                    btnRegistrar.setVisibility(btnRegistrar.VISIBLE);
                    sinlectura.setVisibility(RadioGroup.VISIBLE);
                }
                // A normal reading starts from an empty field; clearing the reason group makes its
                // listener set estado to null.
                if(decod.equals("LN (Lectura Normal)")){
                    txtLectura.setEnabled(true);
                    txtLectura.setText("");
                    sinlectura.setVisibility(RadioGroup.INVISIBLE);
                    sinlectura.clearCheck();
                }

                Toast.makeText(getBaseContext(), decod,
                        Toast.LENGTH_SHORT).show();

            }

        });

        // clearCheck also fires this listener with no checked button, which is how estado returns
        // to null after a normal reading or a save.
        sinlectura.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                if(sinlectura.getCheckedRadioButtonId()!=-1){
                    int id= sinlectura.getCheckedRadioButtonId();
                    RadioButton btn = (RadioButton) findViewById(id);
                    String selection = btn.getText().toString();
                    estado=selection;
                }
                else{
                    estado=null;
                }

            }

        });

        // Both branches need a non-blank reading, a loaded client and a key, then require the
        // reading not to be below anterior before saving; a lower one goes through the Problema
        // confirmation instead.
        btnRegistrar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                int selectedId = CLAVERG.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) findViewById(selectedId);
                // clave is taken from the radio group on every press, so any earlier value is
                // overwritten here.
                clave = radioButton.getText().toString();

                if(clave.equals("SL (Sin Lectura)")){

                    if(estado!=null){
                        // On the SL path the server receives the reason text as the key in place
                        // of "SL (Sin Lectura)".
                        int selectedId2 = sinlectura.getCheckedRadioButtonId();
                        RadioButton radioButton2 = (RadioButton) findViewById(selectedId2);
                        clave= radioButton2.getText().toString();

                        if(txtLectura.getText().toString().trim().length()>0 && cli.length()>0 && clave.length()>0){

                            // Commas are stripped, so "1,234" becomes 1234. Readings and anterior
                            // from the server compare as decimal numbers; when either is not a
                            // number, the toast below asks to check them and nothing is saved.
                            String nrolect = txtLectura.getText().toString().replace(",","");

                            double lectu, Anter;
                            try {
                                lectu = Double.parseDouble(nrolect);
                                Anter = Double.parseDouble(anterior);
                            } catch (NumberFormatException e) {
                                Toast.makeText(getApplicationContext(), "Por Favor Verifique Cliente, Ingrese LECTURA y CLAVE", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Equal readings are accepted, so an unchanged meter saves directly.
                            if(lectu>=Anter) {
                                new GrabarLectura().execute(nrolect);
                            }
                            else
                            {
                                Problema();
                            }
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), "Por Favor Verifique Cliente, Ingrese LECTURA y CLAVE", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "Seleccione MOTIVO", Toast.LENGTH_SHORT).show();
                    }

                }
                else {
                    // Every key other than SL takes this path, with the same checks but no reason
                    // required.
                    if (txtLectura.getText().toString().trim().length() > 0 && cli.length() > 0 && clave.length() > 0) {

                        String nrolect = txtLectura.getText().toString().replace(",","");

                        double lectu, Anter;
                        try {
                            lectu = Double.parseDouble(nrolect);
                            Anter = Double.parseDouble(anterior);
                        } catch (NumberFormatException e) {
                            Toast.makeText(getApplicationContext(), "Por Favor Verifique Cliente, Ingrese LECTURA y CLAVE", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Example: anterior "1200" and typed "1,250" give 1250 >= 1200, so the
                        // save starts; typed "1150" gives 1150 < 1200 and opens the Problema
                        // dialog.
                        if(lectu>=Anter){
                            new GrabarLectura().execute(nrolect);
                        }
                        else
                        {
                            Problema();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Por Favor Verifique Cliente, Ingrese LECTURA y CLAVE", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        spinnercalles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                String calle = parent.getItemAtPosition(position).toString();

                // For an ArrayAdapter the item id equals the position, so the entry at position 0
                // never starts a lookup.
                if(spinnercalles.getSelectedItemId() > 0) {

                    Toast.makeText(getApplicationContext(),
                            calle + " Seleccionado" ,
                            Toast.LENGTH_LONG)
                            .show();

                    // The street text itself is sent as "idcalle" for the numbers lookup and kept
                    // in CalleSelect for the later client lookup.
                    new preguntanro().execute(calle);

                    CalleSelect = calle;

                }
                else {
                    Toast.makeText(getApplicationContext(),
                            "por favor Seleccione Calle" ,
                            Toast.LENGTH_SHORT)
                            .show();

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        spinnernro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                // Position 0 here is the "Seleccione" entry that preguntanro puts first, so only a
                // real number loads a client.
                if(spinnernro.getSelectedItemId() > 0) {

                    String Nro = spinnernro.getItemAtPosition(position).toString();

                    // The number text is sent as "idnro"; the street comes from CalleSelect.
                    new preguntardatos().execute(Nro);

                }
                else {
                    Toast.makeText(getApplicationContext(),
                            "por favor Seleccione Nro" ,
                            Toast.LENGTH_SHORT)
                            .show();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

    }

    /**
     * When GPS is off the system location settings screen is opened, but updates are still
     * registered for both providers afterwards if permission allows.
     */
    private void locationStart()
    {
        LocationManager mlocManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        Local = new Localizacion();
        Local.setMainActivity(this);
        final boolean gpsEnabled = mlocManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled)
        {
            Intent settingsIntent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION }, 1000);
            // Without permission it asks again and returns; a later grant calls this method once
            // more.
            return;
        }
        // Both the network and GPS providers feed the same listener with zero minimum time and
        // distance, so the last update from either one sets the coordinates.
        mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                Local);
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                Local);
        // Status lines: the first confirms registration, the second is cleared until a fix or a
        // provider change fills it.
        mensaje1.setText("Localización agregada");
        mensaje2.setText("");
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops updates to the listener once the activity is gone; Local stays null
        // if location never started.
        super.onDestroy();
        if (Local != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(Local);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Only the first result is read, which is fine location, the one permission this activity
        // requests.
        if (requestCode == 1000)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                locationStart();
            }
        }
    }

    /**
     * Writes the outer activity's fields and views directly; the mainActivity reference is set by
     * locationStart but the methods here do not read it.
     */
    public class Localizacion implements LocationListener
    {
        Tomalecturas mainActivity;
        public Tomalecturas getMainActivity()
        {
            return mainActivity;
        }

        public void setMainActivity(Tomalecturas mainActivity)
        {
            this.mainActivity = mainActivity;
        }

        @Override
        public void onLocationChanged(Location loc)
        {
            // Concatenation turns each double into its decimal text, which GrabarLectura sends as
            // "lati" and "long".
            latit = loc.getLatitude()+"";
            longi = loc.getLongitude()+"";

            String Text = "Lat = "
                    + loc.getLatitude() + "\nLong = " + loc.getLongitude();
            mensaje2.setText(Text);
            // Replaces the coordinate text with a street address when reverse geocoding finds one.
            setLocation(loc);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            mensaje2.setText("GPS Desactivado");
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            mensaje2.setText("GPS Activado");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            // Status changes are only logged; they do not touch the coordinates or the screen.
            switch (status)
            {
                case LocationProvider.AVAILABLE:
                    Log.d("debug", "LocationProvider.AVAILABLE");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
                    break;
            }
        }
    }

    public void setLocation(Location loc)
    {
        // A coordinate of exactly 0.0 on either axis skips the address lookup and leaves the
        // coordinate text shown.
        if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0){
            try
            {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // Asks for at most one address; an IOException is printed and the status line
                // keeps the coordinates.
                List<Address> list = geocoder.getFromLocation(
                        loc.getLatitude(), loc.getLongitude(), 1);
                if (!list.isEmpty())
                {
                    Address DirCalle = list.get(0);
                    mensaje2.setText(DirCalle.getAddressLine(0));
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Labels come from each Frutas entry's getName, in the order received; no placeholder is added
     * here.
     */
    private void populateSpinner() {
        List<String> labels = new ArrayList<String>();

        for (int i = 0; i < frutasList.size(); i++) {
            labels.add(frutasList.get(i).getName());
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, labels);
        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnercalles.setAdapter(spinnerAdapter);
        // The adapter holds labels, a separate list, so clearing frutasList leaves the spinner
        // entries in place and lets the next Getfrutas start from empty.
        frutasList.clear();
    }

    private void populateSpinner2() {

        // The old numbers adapter is dropped before the new one is built from baseList.
        spinnernro.setAdapter(null);

        List<String> labels = new ArrayList<String>();

        for (int i = 0; i < baseList.size(); i++) {
            labels.add(baseList.get(i).getName());
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, labels);
        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnernro.setAdapter(spinnerAdapter);
        // As with frutasList, the adapter keeps its own labels list, and the next preguntanro
        // starts from an empty baseList.
        baseList.clear();
    }

    /**
     * Loads the numbers for one street; the street text and route code go out, and each element of
     * the "frutasnro" array becomes a base entry of id and nro.
     */
    private class preguntanro extends
            AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(Tomalecturas.this);
            pDialog.setMessage("Cargando Numeros, Porfavor Espere...");
            pDialog.setCancelable(false);
            pDialog.show();

        }
        @Override
        protected Void doInBackground(String... arg0) {
            String idcalle = arg0[0];

            // Building parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("idcalle", idcalle));
            params.add(new BasicNameValuePair("etoma", tetoma));

            ServiceHandler sh = new ServiceHandler();

            String jsonStr = sh.makeServiceCall(URL_LISTA_NRO,
                    1, params);

            Log.d("Create Response: ", "> " + jsonStr);

            // A null reply is only logged, so baseList stays empty and spinnernro is shown with no
            // entries.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray frutas = jsonObj.getJSONArray("frutasnro");

                    // The placeholder is added only after the "frutasnro" array is read, so a
                    // reply without that array leaves the list empty.
                    base home = new base(0, "Seleccione");
                    baseList.add(home);

                    for (int i = 0; i < frutas.length(); i++) {

                        // A missing "id" or "nro" throws JSONException, which stops the loop and
                        // keeps the entries already added.
                        JSONObject c = (JSONObject) frutas.get(i);

                        base frut = new base(c.getInt("id"),
                                c.getString("nro"));
                        baseList.add(frut);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("JSON Data", "¿No ha recibido ningún dato desde el servidor!");
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing())
                pDialog.dismiss();

            // The numbers spinner and its label are revealed even when the lookup returned
            // nothing.
            populateSpinner2();
            textView2.setVisibility(textView2.VISIBLE);
            spinnernro.setVisibility(spinnernro.VISIBLE);
        }
    }

    /**
     * Loads one client record for the chosen street and number; the reply's "datoscliente" array
     * fills datosList, and onPostExecute shows the form only when it holds at least one record.
     */
    private class preguntardatos extends
            AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(Tomalecturas.this);
            pDialog.setMessage("Obteniendo Datos de Cliente, Porfavor Espere...");
            pDialog.setCancelable(false);
            pDialog.show();

        }
        @Override
        protected Void doInBackground(String... arg0) {
            String idnro = arg0[0];

            // Building parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("idcalle", CalleSelect));
            params.add(new BasicNameValuePair("idnro", idnro));
            params.add(new BasicNameValuePair("etoma", tetoma));

            ServiceHandler sh = new ServiceHandler();

            String jsonStr = sh.makeServiceCall(URL_DATOS, 1, params);

            Log.d("Create Response: ", "> " + jsonStr);

            // Cleared on every request, so a failed one leaves no previous client to show again.
            datosList.clear();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray datoscliente = jsonObj.getJSONArray("datoscliente");

                    for (int i = 0; i < datoscliente.length(); i++) {
                        JSONObject c = (JSONObject) datoscliente.get(i);

                        // id and cortado are read as integers and the rest as text; any missing
                        // key throws JSONException and ends the loop with the records read so far.
                        datos frut = new datos(c.getInt("id"),
                                c.getString("Codigo_Fac"),
                                c.getString("Nombre"),
                                c.getString("serie"),
                                c.getString("UTM_Norte"),
                                c.getString("UTM_Este"),
                                c.getString("maxima_medicion"),
                                c.getString("lecturaAnt"),
                                c.getInt("cortado"));
                        datosList.add(frut);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Log.e("JSON Data", "¿No ha recibido ningún dato desde el servidor!");
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing())
                pDialog.dismiss();
            if (datosList.isEmpty()) {
                // No client arrived: cli is emptied so that Registrar saves nothing for the
                // client shown before.
                cli = "";
                Toast.makeText(getApplicationContext(), "NO SE HAN PODIDO OBTENER LOS DATOS DEL CLIENTE", Toast.LENGTH_LONG).show();
                return;
            }
            // Fills the views and stores cli and anterior before the form is revealed.
            cargartextviews();
            textView4.setVisibility(textView4.VISIBLE);
            textView5.setVisibility(textView5.VISIBLE);
            textView7.setVisibility(textView7.VISIBLE);
            textView8.setVisibility(textView8.VISIBLE);
            textView6.setVisibility(textView6.VISIBLE);
            textView10.setVisibility(textView10.VISIBLE);
            txtLectura.setVisibility(txtLectura.VISIBLE);
            textView11.setVisibility(textView11.VISIBLE);
            txtComentario.setVisibility(txtComentario.VISIBLE);
            btnRegistrar.setVisibility(btnRegistrar.VISIBLE);
            textView9.setVisibility(textView9.VISIBLE);
            CLAVERG.setVisibility(CLAVERG.VISIBLE);
        }
    }

    /**
     * Loads the street list for a route code; it runs when the screen opens and again after each
     * successful save.
     */
    private class Getfrutas extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(Tomalecturas.this);
            pDialog.setMessage("Obtencion de las Calles..");
            pDialog.setCancelable(false);
            pDialog.show();
            // Returns the view to the top so the street spinner is visible while the list loads.
            Scroll.fullScroll(ScrollView.FOCUS_UP);
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            String etoma = arg0[0];

            // Building parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("etoma", etoma));

            // The route code is the only parameter, sent as "etoma".
            String jsonStr = sh.makeServiceCall(URL_LISTA_FRUTA,
                    1 , params);

            Log.e("Response: ", "> " + jsonStr);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    JSONArray frutas = jsonObj.getJSONArray("frutas");

                    // Each element of the "frutas" array becomes a Frutas built from its "id",
                    // "calles" and "nro" values.
                    for (int i = 0; i < frutas.length(); i++) {

                        JSONObject c = (JSONObject) frutas.get(i);

                        Frutas frut = new Frutas(c.getInt("id"),
                                c.getString("calles"),
                                c.getString("nro"));
                        frutasList.add(frut);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // With no reply, frutasList stays empty and populateSpinner sets an empty adapter.
                Log.e("JSON Data", "¿No ha recibido ningún dato desde el servidor!");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();
            // Runs on the UI thread after the background fill, so the adapter sees the complete
            // list.
            populateSpinner();
        }
    }

    /**
     * Fills the client panel from the first record of datosList only; preguntardatos calls it
     * only when the list holds one. It also stores cli and anterior,
     * which the register button and the save task depend on, and checks the first radio option of
     * CLAVERG, which fires its change listener.
     */
    private void cargartextviews(){
            // Reading and comment fields are emptied so a new client never starts with the
            // previous client's input.
            txtLectura.setText("");
            txtComentario.setText("");
            textView5.setText( "Codigo MAP: "+datosList.get(0).getCodigo_fac());
            cli = datosList.get(0).getCodigo_fac();
            textView7.setText( "Nombre: "+datosList.get(0).getNombre());
            textView8.setText( "Serie MAP: "+datosList.get(0).getSerie());
            textView6.setText("UTM Norte: "+datosList.get(0).getUtm_norte()+" UTM Sur: "+datosList.get(0).getUtm_este());
            textView9.setText( "Maxima Medicion: "+datosList.get(0).getMaxima_medicion());
            textView10.setText( "Lectura Anterior: "+datosList.get(0).getLecturaAnt());
            // Kept as text; the register button parses it when a reading is saved, not here.
            anterior = datosList.get(0).getLecturaAnt();
            ((RadioButton) CLAVERG.getChildAt(0)).setChecked(true);

            // A cortado value of 1 marks the client as cut off; any other value skips the dialog.
            Boolean cont = false;
            int enteroCortado = datosList.get(0).getCortado();
            if(enteroCortado==1)
            {
                cont = true;
            }
            else {
                cont = false;
            }

            // The dialog cannot be dismissed without a choice: CORRECTO saves the previous reading
            // at once through aceptar, and INCORRECTO prefills it for editing through cancelar.
            if(cont == true) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(Html.fromHtml("<H1><font color='#FF0000'>CLIENTE CORTADO</font></H1>"));

                builder.setMessage(Html.fromHtml("¡ El Cliente "+datosList.get(0).getCodigo_fac()+" se encuentra en CORTE DE SUMINISTRO ! <br><br> <b>Su Lectura actual es: "+datosList.get(0).getLecturaAnt()+" <br><br>¿Lectura Correcta?</b>"));


                builder.setCancelable(false);

                builder.setPositiveButton("CORRECTO, REGISTRAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        aceptar();
                    }
                });
                builder.setNegativeButton("INCORRECTO, EDITAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelar();
                    }
                });

                builder.show();

            }

        // Focus goes to the key group after loading.
        CLAVERG.requestFocus();
    }

    /**
     * Sends whatever is in the reading field, with commas removed, skipping the comparison against
     * anterior that the register button already made.
     */
    public void grabalec(){
        new GrabarLectura().execute(txtLectura.getText().toString().replace(",",""));

    }

    /**
     * Shown when the new reading is below the previous one; it cannot be dismissed without a
     * choice, CONFIRMAR saves through grabalec, and VOLVER ATRAS calls editar and leaves the typed
     * value in place.
     */
    private void Problema(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(Html.fromHtml("<H1><font color='#FF0000'>¡Lectura Inferior Ingresada!</font></H1>"));

        builder.setMessage("La lectura Ingresada es inferior a la Lectura Anterior, si efectivamente es correcto este dato Presione CONFIRMAR, de lo contrario Presione VOLVER ATRAS y modifique.");

        builder.setCancelable(false);

        builder.setPositiveButton("CONFIRMAR Y GRABAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                grabalec();

            }
        });
        builder.setNegativeButton("VOLVER ATRAS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editar();
            }
        });

        builder.show();
    }

    /**
     * Saves one reading with the client, key, comment and coordinates, and reports the outcome
     * through GuardadoExitoso.
     */
    private class GrabarLectura extends AsyncTask<String, Void, Void> {
        /**
         * Outcome code: 0 when the reply could not be parsed, 1 saved, 2 the server reported an
         * error, 3 no reply; 0 and 3 both show the connection dialog.
         */
        int GuardadoExitoso = 0;
        String coment;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(Tomalecturas.this);
            pDialog.setMessage("Grabando Datos....");
            pDialog.setCancelable(false);
            pDialog.show();
            // A prefix set by aceptar() or cancelar() ("Cliente Con Corte Efectivo", "MAP AVANZO ")
            // is kept ahead of the typed comment. cmt holds only the prefix and is reset after a
            // successful save, so a retry after a failed save sends the comment once.
            coment = cmt+txtComentario.getText().toString();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            String lecturActual = arg0[0];

            // Building parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Reads cli, clave, latit and longi from the activity fields at send time on the
            // background thread, so they must already hold this reading's values before execute()
            // is called.
            params.add(new BasicNameValuePair("lecturActual",lecturActual));
            params.add(new BasicNameValuePair("clien",cli));
            params.add(new BasicNameValuePair("clave",clave));
            params.add(new BasicNameValuePair("coment",coment));
            params.add(new BasicNameValuePair("lati", latit));
            params.add(new BasicNameValuePair("long", longi));

            ServiceHandler sh = new ServiceHandler();

            String jsonStr = sh.makeServiceCall(URL_GRABAR, 1, params);

            Log.d("Create Response: ", "> " + jsonStr);

            if (jsonStr != null)
            {try {
                JSONObject jsonObj = new JSONObject(jsonStr);

                // A reply without an "error" key throws JSONException, so the code stays 0.
                boolean error = jsonObj.getBoolean("error");

                // Checking for error node in json
                if (!error) {

                       GuardadoExitoso = 1;
                } else {
                    GuardadoExitoso = 2;
                    Log.e("Error en la creacion: ", "> " + jsonObj.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            } else {
                // A null reply from makeServiceCall is treated as a connection failure.
                GuardadoExitoso = 3;
                Log.e("JSON Data", "No ha recibido ningún dato desde el servidor!");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();

            // Exactly one of these branches runs, since GuardadoExitoso holds a single value from
            // 0 to 3.
            if(GuardadoExitoso==0)
            {
                Toast.makeText(getApplicationContext(),"NO SE HA PODIDO GUARDAR Error 3" , Toast.LENGTH_LONG).show();
                ProblemaInternet();
            }

            if(GuardadoExitoso==1)
            {
                Toast.makeText(getApplicationContext(),"Lectura registrada con Exito!!!!" , Toast.LENGTH_LONG).show();
                // onPostExecute already runs on the UI thread, so this block runs at once.
                runOnUiThread(new Runnable() {
                    public void run()
                    {

                        // Reloading the street list returns the screen to its first step for the
                        // next client.
                        new Getfrutas().execute(tetoma);
                        frutasList.clear();
                        txtLectura.setText("");
                        textView5.setText("");
                        textView7.setText("");
                        textView8.setText("");
                        textView6.setText("");
                        textView9.setText("");
                        txtComentario.setText("");
                        // The comment prefix is emptied only after a successful save, so the next
                        // client does not inherit it.
                        cmt = "";
                        spinnernro.setAdapter(null);
                        txtLectura.setVisibility(txtLectura.INVISIBLE);
                        txtComentario.setVisibility(txtComentario.INVISIBLE);
                        btnRegistrar.setVisibility(btnRegistrar.INVISIBLE);
                        textView2.setVisibility(textView2.INVISIBLE);
                        spinnernro.setVisibility(spinnernro.INVISIBLE);
                        textView4.setVisibility(textView4.INVISIBLE);
                        textView5.setVisibility(textView5.INVISIBLE);
                        textView7.setVisibility(textView7.INVISIBLE);
                        textView8.setVisibility(textView8.INVISIBLE);
                        textView6.setVisibility(textView6.INVISIBLE);
                        textView10.setVisibility(textView10.INVISIBLE);
                        textView11.setVisibility(textView11.INVISIBLE);
                        textView9.setVisibility(textView9.INVISIBLE);
                        CLAVERG.setVisibility(CLAVERG.INVISIBLE);
                        // Clearing the reason group sets estado back to null through its listener.
                        sinlectura.setVisibility(sinlectura.INVISIBLE);
                        sinlectura.clearCheck();
                        Scroll.fullScroll(ScrollView.FOCUS_UP);
                    }
                });

            }

            if(GuardadoExitoso==2)
            {
                Toast.makeText(getApplicationContext(),"NO SE HA PODIDO GUARDAR Error 2" , Toast.LENGTH_LONG).show();
                ProblemaServidor();
            }
            if(GuardadoExitoso==3)
            {
                Toast.makeText(getApplicationContext(),"NO SE HA PODIDO GUARDAR Error 3" , Toast.LENGTH_LONG).show();
                ProblemaInternet();
            }

        }
    }

    /**
     * Both buttons only close the dialog; the form keeps its values so the reader can press
     * Registrar again once the connection is back.
     */
    private void ProblemaInternet(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(Html.fromHtml("<H1><font color='#FF0000'>¡No Hay Señal de Internet!</font></H1>"));

        builder.setMessage("No se ha podido guardar, Favor verifique la intensidad de su señal, que el dispositivo se encuentra con Datos Moviles activados y vuelva a intentar.");

        builder.setCancelable(false);
        builder.setPositiveButton("CERRAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Shown when the server answers with its error flag set; both buttons only close the dialog
     * and the form keeps its values.
     */
    private void ProblemaServidor(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(Html.fromHtml("<H1><font color='#FF0000'>¡Problemas con el Servidor!</font></H1>"));

        builder.setMessage("Al parecer existe un problema de conexion con el servidor, No se ha podido guardar Favor contactarse con el Soporte Informatico ACME en Oficina Principal para notificar problema.");

        builder.setCancelable(false);
        builder.setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton("CERRAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Saves the previous reading as the current one with key "EN CORTE" and the cut-off comment
     * prefix, without the comparison against anterior.
     */
    public void aceptar(){
        txtLectura.setText(datosList.get(0).getLecturaAnt());
        clave = "EN CORTE";

        cmt = "Cliente Con Corte Efectivo";
        // cmt is set before execute because onPreExecute reads it while execute runs on this
        // thread; clearing datosList afterwards does not affect the task, which never reads that
        // list.
        new GrabarLectura().execute(txtLectura.getText().toString().replace(",",""));
        datosList.clear();
    }
    /**
     * Prefills the previous reading and the "MAP AVANZO " prefix but saves nothing; the reader
     * then edits the value and presses Registrar, which takes clave from the checked CLAVERG
     * option again.
     */
    public void cancelar(){

        clave = "EN CORTE";

        cmt = "MAP AVANZO ";
        // datosList.get(0) is read before the clear below, so a record must still be present when
        // this runs.
        txtLectura.setText(datosList.get(0).getLecturaAnt());
        datosList.clear();
    }

    /**
     * Shows the text of the item at the selected position in a toast.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Toast.makeText(getApplicationContext(), parent.getItemAtPosition(position)
                .toString() + " Seleccionado" , Toast.LENGTH_LONG)
                .show();

    }

    /**
     * Runs from the Problema dialog's VOLVER ATRAS; doing nothing leaves the typed reading in the
     * field for correction.
     */
    public void editar(){

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
