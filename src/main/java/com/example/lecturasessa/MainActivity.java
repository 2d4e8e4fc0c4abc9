/*
 * Runs the login screen: it reads an upper-cased user name and a password and sends them as "usu"
 * and "pas" through ServiceHandler on a background AsyncTask. It then reads the first entry of the
 * "datoslogin" array in the JSON reply. If that entry's username equals the typed name, it starts
 * Tomalecturas with the entry's ID. The field UserC carries the returned name from doInBackground
 * to onPostExecute, which shows an error toast when the name is empty or does not match.
 * onPreExecute clears UserC first, so a name from an earlier attempt never counts.
 */
package com.example.lecturasessa;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{


	Button ingreso;
	EditText usuario,clave;
	ProgressDialog pDialog;
    /**
     * Scratch list for the parsed login record: one item is added and then cleared in the same
     * doInBackground run, so index 0 always refers to the current reply.
     */
    private ArrayList<base> baseList;
	/**
	 * Name returned by the server for the current attempt; it is written on the background thread
	 * and read in onPostExecute, and it stays empty when there is no reply or the reply cannot be
	 * parsed.
	 */
	String UserC = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ingreso = (Button)findViewById(R.id.ingresar);
		usuario = (EditText)findViewById(R.id.user);
		usuario.setFilters(new InputFilter[] {new InputFilter.AllCaps()}); //Para que el nombre de usuario sea siempre en MAYUSCULA 
		clave = (EditText)findViewById(R.id.password);
		baseList = new ArrayList<base>();
        baseList.clear();
        
		ingreso.setOnClickListener(this);				
	}
	// FIN OnCreate()
	
	public void onClick(View v) {				
		
			// The texts are captured on the UI thread and passed as the task arguments, so
			// doInBackground sees them as arg[0] and arg[1].
			final String txtusuario = usuario.getText().toString();
			final String txtclave = clave.getText().toString();	

			// Each click builds a new task because an AsyncTask instance can be executed only
			// once.
			enviarDatosGET tareaenviarget = new enviarDatosGET();
			tareaenviarget.execute(txtusuario, txtclave); //Llama a un metodo                				
			
		
	}
	
	private class enviarDatosGET extends AsyncTask<String, Void, Void> {
		
		 boolean Login = false;

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();			
			UserC = ""; // Sin datos de una entrada anterior
		
			pDialog = new ProgressDialog(MainActivity.this);
			pDialog.setMessage("Login....");
			// The non-cancelable dialog blocks further taps until onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(String... arg) {
			final String usuario = arg[0];
			final String clave = arg[1];			
			
			// Creación de los parametros
			List<NameValuePair> parametros = new ArrayList<NameValuePair>(); 
			parametros.add(new BasicNameValuePair("usu",usuario));
			parametros.add(new BasicNameValuePair("pas",clave));
				 
			ServiceHandler jsonParser = new ServiceHandler(); 
			String json = jsonParser.makeServiceCall("https://lecturas.example/app/login.php", 1, parametros);	 
			Log.d("Create Response: ", "> " + json);
	 
			if (json != null) {
				try {
	                JSONObject jObj = new JSONObject(json);
					// Only index 0 is read; an empty array or a missing key throws JSONException,
					// which is caught below and leaves UserC empty, so the toast is shown.
					JSONObject user =  (JSONObject) jObj.getJSONArray("datoslogin").get(0); //Primer registro de la tabla login
					int ID = user.getInt("ID");
					String name = user.getString("username");					    
											    
					//Metemos datos del JSONObject al arraylist
					 base ViewItem = new base(ID, name);				                    
                    baseList.add(ViewItem);
                	
                	UserC = baseList.get(0).getName(); //Obtengo el nombre de usuario de la base de datos
                	String IDC = String.valueOf(baseList.get(0).getId());
                	// The comparison is exact and case-sensitive, and the typed name is
                	// upper-cased by the filter in onCreate, so a server name "juan" against typed
                	// "JUAN" fails and no screen opens.
                	if(UserC.equals(usuario)){
                		Intent siguiente = new Intent(MainActivity.this,Tomalecturas.class);
                		// The ID is passed as a String under the key "tetoma", so the receiver
                		// must read a String extra.
                		siguiente.putExtra("tetoma",IDC);
            			startActivity(siguiente);
            		}

                    // Clearing keeps the list empty for the next attempt, so get(0) never returns
                    // a stale record.
                    baseList.clear();	                	 
				} catch (JSONException e) {
					e.printStackTrace();		
				}
			}
        else  { 
			Log.e("JSON Data", "¿No ha recibido ningún dato desde el servidor!");
		    }		 
			
			return null;
		}

		@Override
		protected void onPostExecute (Void result){
			
			super.onPostExecute(result);			
			
			final String txtusuario = usuario.getText().toString();
			
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			
			// The toast appears for a missing reply, an unparsable reply or a name mismatch; on
			// success only the new screen is started.
			if(UserC.isEmpty() || !UserC.equals(txtusuario)){
					Toast.makeText(getApplicationContext(),"Usuario o Clave Incorrecto..", Toast.LENGTH_LONG).show();
				}
		}
	}
}
