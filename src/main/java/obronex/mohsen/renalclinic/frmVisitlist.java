/*
 * Shows a list of visit days fetched from the server and opens a per-day screen when one is
 * tapped. onCreate reads five patient extras from the launching intent, shows a wait dialog and
 * posts one request to GetAllVisitDay. The response listener dismisses the dialog, turns the JSON
 * array into Visit objects and puts them on the list through the visit-day adapter. The tap
 * handler forwards the same five extras, plus the date and weekday text read from the tapped row.
 */
package obronex.mohsen.renalclinic;

import Classes.Global;
import Classes.Visit;
import Classes.allvisitdayadabtor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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

public class frmVisitlist extends AppCompatActivity {
    /**
     * Gets an adapter only after a successful parse in the response listener; until then it shows
     * nothing.
     */
    ListView list;
    /**
     * Shown before the request is queued, and dismissed in both the success and the error
     * listener.
     */
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_visitlist);
        // View.setLayoutDirection exists from API 17, so older devices keep the default
        // left-to-right layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        list=findViewById(R.id.list);

        // Any of these extras is null if the caller did not set it; none is checked here, and each
        // is passed on unchanged to the next screen.
        final String strFileNo = getIntent().getStringExtra("EXTRA_FileNo");
        final String strPatientName = getIntent().getStringExtra("EXTRA_PatientName");
        final String strGetPatientFileNo = getIntent().getStringExtra("EXTRA_GetPatientFileNo");
        final String strTarceNo = getIntent().getStringExtra("EXTRA_TarceNo");
        final String strPatientCode = getIntent().getStringExtra("EXTRA_PatientCode");

        //Initialization of the progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا کمی صبر کنید ...");
        progressDialog.show();
        String URL = Global.GlobalServerAddress+"/GetAllVisitDay";
        // A fresh queue is made for this one request, and the finished listener stops it once the
        // request completes, whether it succeeded, failed or was cancelled.
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        rq.addRequestFinishedListener(request -> rq.stop());
        StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String> ()  {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                ArrayList<Visit> visitlist = new ArrayList<>();
                JSONArray dataJsonArr = null;
                try {
                    // A body that is not a JSON array ends handling here with a toast, and no
                    // adapter is set.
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

                // Each element that is not an object or lacks code, VisitDate, DayOfWeek or
                // PatientName is logged and skipped, and the rest are kept; for example, three
                // elements with the second missing VisitDate yield a two-item list.
                for (int i = 0; i < dataJsonArr.length(); i++) {
                    try {
                        JSONObject obj = dataJsonArr.getJSONObject(i);
                        Visit visit = new Visit(
                                obj.getString("code"),
                                obj.getString("VisitDate"),
                                obj.getString("DayOfWeek"),
                                obj.getString("PatientName"));

                        visitlist.add(visit);

                    } catch (JSONException e) {
                        Log.d("JSon Error", e.getMessage());
                    }

                }
                allvisitdayadabtor adapter = new allvisitdayadabtor(frmVisitlist.this, visitlist);
                list.setAdapter(adapter);

            }
        }, new Response.ErrorListener()  {
            @Override
            public void onErrorResponse(VolleyError volleyError){
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
            }
        })  {
            @Override
            protected Map<String, String> getParams()  {
                Map<String,String> params=new HashMap<String, String>();
                // The body always asks for Page 1 with PageSize 10, and this screen never requests
                // any other page.
                params.put("Page","1");
                params.put("PageSize","10");
                return params;
            }
        };
        // A 20000 ms timeout, two retries and a backoff multiplier of 1.0, so each of up to three
        // attempts waits 20 seconds.
        sr.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 2, 1.0f));
        rq.add(sr);

        // The date and weekday come from the row's lblDate and lblTime views, so they are whatever
        // text the adapter put there, not values read from the Visit object.
        list.setOnItemClickListener((parent, view, position, id) -> {


            TextView txtDate=view.findViewById(R.id.lblDate);
            TextView txtWeakDay=view.findViewById(R.id.lblTime);

            Intent intent = new Intent(
                    frmVisitlist.this.getApplicationContext(),
                    frmVisitListDay.class);
            intent.putExtra("EXTRA_FileNo", strFileNo);
            intent.putExtra("EXTRA_PatientName", strPatientName);
            intent.putExtra("EXTRA_PatientCode", strPatientCode);
            intent.putExtra("EXTRA_GetPatientFileNo", strGetPatientFileNo);
            intent.putExtra("EXTRA_Date", txtDate.getText().toString());
            intent.putExtra("EXTRA_Time", txtWeakDay.getText().toString());
            intent.putExtra("EXTRA_TarceNo", strTarceNo);
            frmVisitlist.this.startActivity(intent);


        });

    }
    //تنظیمات دکمه برگشت
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The action bar's home (up) button behaves like the system back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
