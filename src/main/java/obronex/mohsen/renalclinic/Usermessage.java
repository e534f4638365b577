/*
 * Lists the user's messages. onCreate shows a progress dialog and POSTs the stored PatiantCode
 * with Page 1 and PageSize 10 to GetAllUserMessage. From the reply it builds a fresh list and a
 * new adapter. Only the first page is ever requested, and the adapter is set only when a JSON
 * array arrives, so an error or a bad reply leaves the list view with no adapter.
 */
package obronex.mohsen.renalclinic;

import Classes.Global;
import Classes.usermessage;
import Classes.usermessageadabtor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Usermessage extends AppCompatActivity {
    ListView list;
    SharedPreferences sharedpreferences;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The orientation is requested before super.onCreate and setContentView, so the screen is
        // built in portrait and never rotates. Without rotation the activity is not recreated, so
        // the request below is not sent again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        list=findViewById(R.id.list);

        sharedpreferences = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا کمی صبر کنید ...");
        progressDialog.show();
        String URL = Global.GlobalServerAddress+"/GetAllUserMessage";
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        rq.addRequestFinishedListener(request -> rq.stop());
        StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST,URL, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // A new list is made for each reply instead of being kept on the activity, so
                // nothing from an earlier load carries over.
                ArrayList <usermessage>messagelist=new ArrayList<usermessage>();
                JSONArray dataJsonArr = null;

                try {
                    // A reply that is not a JSON array shows the connection toast and returns
                    // before any adapter is set.
                    dataJsonArr = new JSONArray(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    dataJsonArr.getJSONObject(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Each element is parsed on its own. A row missing Id, Description or MessageDate
                // is logged and skipped while the others are kept.
                for (int i = 0; i < dataJsonArr.length(); i++)
                {
                    try
                    {
                        JSONObject  obj = dataJsonArr.getJSONObject(i);
                        usermessage mes=new usermessage(obj.getString("Id"),obj.getString("Description"),obj.getString("MessageDate"));
                        messagelist.add(mes);
                    } catch (JSONException e) {
                        Log.d("JSon Error", e.getMessage());
                    }
                }
                // The adapter is created once, after all rows are parsed. An empty array gives an
                // empty list.
                usermessageadabtor adapter=new usermessageadabtor(Usermessage.this,messagelist);
                list.setAdapter(adapter);
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                // error.getMessage() may be null, for example on a timeout.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        })

        {
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<String,String>();
                // An empty UserCode is sent when PatiantCode has not been stored.
                params.put("UserCode", sharedpreferences.getString("PatiantCode", ""));
                // Page and PageSize are fixed, so at most the first 10 messages the server returns
                // are requested.
                params.put("Page", "1");
                params.put("PageSize", "10");
                return params;
            }
        };
        // Timeouts of 20, 40 and 80 s across the three attempts, since the multiplier 1.0 doubles
        // the timeout on each retry.
        sr.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
        rq.add(sr);
    }
}
