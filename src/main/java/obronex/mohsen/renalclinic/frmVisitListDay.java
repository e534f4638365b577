/*
 * Lists the visit slots of one date. onCreate posts the date from the intent to GetAllVisitByDate,
 * turns each object of the returned JSON array into a Visit, and shows them through
 * visitbydateadabtor. A waiting dialog stays up until the answer or the error arrives. Clicking a
 * row passes that slot's code, plus the file number, patient name and tarce number from this
 * screen's intent, on to SaveTurnActivity.
 */
package obronex.mohsen.renalclinic;

import Classes.Global;
import Classes.Visit;
import Classes.visitbydateadabtor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The visit slots of the day chosen in frmVisitlist; a row opens SaveTurnActivity for that slot.
 */
public class frmVisitListDay extends AppCompatActivity {
    ListView list;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_visit_list_day);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        list = findViewById(R.id.list);

        final String strDate = getIntent().getStringExtra("EXTRA_Date");
        // SaveTurnActivity posts these, and Volley refuses a null value.
        final String strFileNo = orEmpty(getIntent().getStringExtra("EXTRA_FileNo"));
        final String strPatientName = orEmpty(getIntent().getStringExtra("EXTRA_PatientName"));
        final String strTarceNo = orEmpty(getIntent().getStringExtra("EXTRA_TarceNo"));
        // Filled by the response callback and read by the click listener, so row positions map one
        // to one onto this list.
        final ArrayList<Visit> visitlist = new ArrayList<>();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا کمی صبر کنید ...");
        progressDialog.show();
        String URL = Global.GlobalServerAddress + "/GetAllVisitByDate";
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        // Each screen load makes its own queue; stopping it once its request finishes lets its
        // dispatcher threads end.
        rq.addRequestFinishedListener(request -> rq.stop());
        StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONArray dataJsonArr = new JSONArray(response);
                    for (int i = 0; i < dataJsonArr.length(); i++) {
                        JSONObject obj = dataJsonArr.getJSONObject(i);
                        // The date is not read from the response; every row carries the date this
                        // screen was opened with.
                        visitlist.add(new Visit(obj.getString("code"), strDate,
                                obj.getString("VisitTime"), obj.getString("PatientName")));
                    }
                } catch (JSONException e) {
                    // On a malformed answer the rows parsed before the bad element are kept and
                    // shown; an unparsable body leaves the list empty.
                    Log.d("JSon Error", e.getMessage());
                }
                // Set after the try so the list gets an adapter even when parsing fails.
                list.setAdapter(new visitbydateadabtor(frmVisitListDay.this, visitlist));
            }
        }, error -> {
            progressDialog.dismiss();
            // The list gets no adapter in this case, so no row can be clicked.
            Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("VisitDate", strDate);
                return params;
            }
        };
        // 20 seconds for the first attempt and up to two retries before the error listener runs.
        sr.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 2, 1.0f));
        rq.add(sr);

        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent saveturn = new Intent(getApplicationContext(), SaveTurnActivity.class);
            saveturn.putExtra("EXTRA_ID", visitlist.get(position).code);
            saveturn.putExtra("EXTRA_FileNo", strFileNo);
            saveturn.putExtra("EXTRA_PatientName", strPatientName);
            saveturn.putExtra("EXTRA_TarceNo", strTarceNo);
            startActivity(saveturn);
        });
    }

    /**
     * Turns a missing extra into "" so the values handed on to SaveTurnActivity are never null.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
