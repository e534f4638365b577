/*
 * Confirms a visit booking. The calling intent supplies the id, file number, patient name and
 * TarceNo, and each click on the save button POSTs them to UpdateVisitByCode behind a modal
 * progress dialog. The reply is a JSON object whose Code, and otherwise ResponseCode, picks which
 * toast is shown. The dialog is dismissed on both the reply path and the error path before any
 * toast appears.
 */
package obronex.mohsen.renalclinic;

import Classes.Global;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveTurnActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_turn);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // parseInt throws NumberFormatException when EXTRA_ID is absent (null) or not a decimal
        // string such as "42", so the activity fails in onCreate. The other extras are read as
        // they are, and any of them may be null.
        final int id = Integer.parseInt(getIntent().getStringExtra("EXTRA_ID"));
        final String strFileNo=getIntent().getStringExtra("EXTRA_FileNo");
        final String strPatientName=getIntent().getStringExtra("EXTRA_PatientName");
        final String strTarceNo=getIntent().getStringExtra("EXTRA_TarceNo");
        Button cmdsave = findViewById(R.id.cmdSave);
        cmdsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The last argument makes the dialog indeterminate: it shows no progress amount,
                // only that work is running.
                final ProgressDialog dialog = ProgressDialog.show(SaveTurnActivity.this,"درحال پردازش", "لطفا کمی صبر کنید ..." ,true);
                String URL = Global.GlobalServerAddress + "/UpdateVisitByCode";
                // A new RequestQueue is made on every click and stopped once its request has ended.
                // Repeated clicks send repeated update requests, since the button is never disabled.
                RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
                rq.addRequestFinishedListener(request -> rq.stop());
                StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is closed first, so it goes away even when the reply cannot
                        // be parsed.
                        dialog.dismiss();
                        JSONObject dataJson = null;
                        try {
                            // A reply that is not a JSON object shows the connection toast and
                            // stops here.
                            dataJson = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                            return;
                        }

                        int code = 0;
                        try {
                            // Code > 0 means success. Otherwise ResponseCode tells the failure
                            // apart: -2 is an unknown file number, -1 is a save error, and any
                            // other value shows nothing. A missing or non-numeric value shows the
                            // server error toast.
                            code = Integer.valueOf(dataJson.getString("Code"));
                            // Worked cases: {"Code":"17"} shows the success toast.
                            // {"Code":"0","ResponseCode":"-2"} shows the file-number toast.
                            // {"Code":"0","ResponseCode":"3"} shows nothing.
                            if (code > 0) {
                                Toast.makeText(getApplicationContext(), "نوبت شما ثبت شد", Toast.LENGTH_LONG).show();
                            } else {
                                // ResponseCode is read only when Code is 0 or below. getString
                                // also turns a JSON number into text, so "Code":5 and "Code":"5"
                                // parse the same.
                                int responseCode = Integer.valueOf(dataJson.getString("ResponseCode"));
                                if (responseCode == -2) {
                                    Toast.makeText(getApplicationContext(), "شماره پرونده یافت نشد", Toast.LENGTH_LONG).show();
                                } else if (responseCode == -1) {
                                    Toast.makeText(getApplicationContext(), "اشکال در ثبت", Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // The id parsed in onCreate is sent back as a decimal string, e.g. 42
                        // becomes "42".
                        params.put("Code", String.valueOf(id));
                        params.put("FileNo", strFileNo);
                        params.put("PatientName", strPatientName);
                        params.put("TarceNo", strTarceNo);
                        return params;
                    }
                };
                // The timeout grows by itself × 1.0 on each of the 2 retries: 20, 40 and 80 s,
                // about 140 s before the error toast.
                sr.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
                rq.add(sr);
            }
        });
    }
}
