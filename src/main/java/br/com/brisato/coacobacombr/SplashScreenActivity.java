/*
 * Shows a splash screen for 3000 ms, then opens DashBoardActivity and closes itself. Meanwhile it
 * makes sure a push token is stored and posted to the app server. With a stored token it posts it
 * straight away; otherwise it asks Firebase for one asynchronously, saves it and then posts it.
 * The token field is shared by the Firebase callback and the request's getParams, which reads it
 * when Volley builds the body.
 */
package br.com.brisato.coacobacombr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

public class SplashScreenActivity extends Activity implements Runnable {

    private Context applicationContext;
    private RequestQueue requestQueue;
    private RequestParams params = new RequestParams();
    /**
     * Empty until a stored or fetched token is assigned; getParams sends whatever it holds at that
     * moment.
     */
    private String token = "";
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        applicationContext = getApplicationContext();
        requestQueue = Volley.newRequestQueue(this);

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.arquivo_preferencia_key), Context.MODE_PRIVATE);
        String registrationId = sharedPreferences.getString(getString(R.string.arquivo_preferencia_token), "");

        // An empty stored token means none was ever saved, so one is fetched; otherwise the stored
        // token is posted again on every launch.
        if(TextUtils.isEmpty(registrationId)){
            Log.d("testeApp", "não tem registrationId então vai criar um");
            RegisterUser();
        }else {
            Log.d("testeApp", "já tem registrationId");
            token = registrationId;
            storeRegIdinServer();
        }

        // The activity is its own Runnable, so run starts the dashboard after the delay.
        handler.postDelayed(this, 3000);
    }

    // Leaving the splash before the 3000 ms cancels the pending start of the dashboard.
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    public void run() {
        startActivity(new Intent(this, DashBoardActivity.class));
        // Finishing removes the splash from the back stack, so back from the dashboard does not
        // return to it.
        finish();
    }

    public void RegisterUser(){

        // The result arrives later on a callback; a failed or empty result stores nothing, leaving
        // the preference empty so the next launch tries again.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.d("testeApp", "!task.isSuccessful()");
                    return;
                }

                token = task.getResult().getToken();
                if(!TextUtils.isEmpty(token)){
                    Log.d("testeApp", "tem registrationId");
                    storeRegIdinSharedPref();
                }else{
                    Log.d("testeApp", "não tem registrationId");
                }
            }
        });

    }

    /**
     * Saves before posting, so the token is kept even when the server call fails.
     */
    private void storeRegIdinSharedPref() {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.arquivo_preferencia_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.arquivo_preferencia_token), token);
        editor.commit();

        storeRegIdinServer();
    }

    private void storeRegIdinServer() {

        // Both listeners do nothing, so a failed post is not recorded; the next launch posts the
        // stored token again.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getResources().getText(R.string.app_server_url).toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("token", token);
                params.put("id_agencia", getResources().getString(R.string.id_agencia));

                return params;
            }
        };
        // Turns off response caching for this POST.
        stringRequest.setShouldCache(false);

        requestQueue.add(stringRequest);
    }
}
