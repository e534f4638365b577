/*
 * Lets the user pick, through a radio group, whose visit to handle, and opens the matching screen:
 * the stored patient's own visit list, a file-number entry screen, or a lookup by trace number for
 * moving an existing visit. The self option decides from values kept in the MyPREFERENCES shared
 * preferences, and when a file number is stored it first asks the server who owns it. The
 * trace-number option sends the typed number to the server and, after the user confirms the
 * returned description, opens the visit list with patient data from the reply. Both server calls
 * are Volley POST requests whose JSON replies carry a code field that selects a dialog or a toast.
 */
package obronex.mohsen.renalclinic;

import Classes.Global;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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

/**
 * The four fields are bound in onCreate and then used by the listeners and request callbacks, so
 * onCreate must run before any of them. sharedpreferences is only read in this class, never
 * written.
 */
public class getvisittype extends AppCompatActivity {

    Button cmdSearch;
    SharedPreferences sharedpreferences ;
    TextView lbltraceno;
    EditText txttraceno;
    @Override
    public void onResume() {
        super.onResume();
        // The search button's background switches to the on drawable when tapped and back to off
        // here or when a confirmation dialog is declined, so returning to this screen always shows
        // it unpressed.
        cmdSearch.setBackgroundResource(R.drawable.buttonconfirmoff);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getvisittype);

        // Check if Android version is Jelly Bean MR1 or greater.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Set the layout direction as RTL
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        lbltraceno = findViewById(R.id.lblTraceNo);
        txttraceno = findViewById(R.id.txtTraceNo);
        cmdSearch = findViewById(R.id.cmdSearch);

        // The keys read below are FileNo, NationalCode and PatiantName; getString with an empty
        // default makes a missing key behave the same as a stored empty value.
        sharedpreferences = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);

        final RadioGroup radioGroup = findViewById(R.id.radioAll);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Selecting an option acts at once, so picking the self or other option opens a
                // screen without the search button being pressed.
                int checkedRadioId = radioGroup.getCheckedRadioButtonId();

                if (checkedRadioId == R.id.radioMySelf) {
                    lbltraceno.setVisibility(View.INVISIBLE);
                    txttraceno.setVisibility(View.INVISIBLE);
                    cmdSearch.setVisibility(View.GONE);

                    // Three cases in order: a stored file number goes to the server check first;
                    // otherwise a stored national code plus name opens the visit list with -100 in
                    // place of a file number; otherwise the visit list opens with whatever FileNo
                    // holds, which is empty here. For example, FileNo empty, NationalCode set and
                    // PatiantName empty takes the last branch.
                    if(!sharedpreferences.getString("FileNo","").isEmpty()){

                        OldPatient();

                    } else if (!sharedpreferences.getString("NationalCode","").isEmpty() && !sharedpreferences.getString("PatiantName","").isEmpty()) {
                        Intent intent = new Intent(getApplicationContext(),frmVisitlist.class);
                        intent.putExtra("EXTRA_FileNo", "-100");
                        intent.putExtra("EXTRA_PatientName", sharedpreferences.getString("PatiantName",""));
                        // Both paths that skip the server check pass 2 as EXTRA_GetPatientFileNo;
                        // the confirmed path in OldPatient passes 1 instead.
                        intent.putExtra("EXTRA_GetPatientFileNo", "2");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(),frmVisitlist.class);
                        intent.putExtra("EXTRA_FileNo", sharedpreferences.getString("FileNo",""));
                        intent.putExtra("EXTRA_PatientName", sharedpreferences.getString("PatiantName",""));
                        intent.putExtra("EXTRA_GetPatientFileNo", "2");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    }



                } else if (checkedRadioId == R.id.radioOther) {
                    lbltraceno.setVisibility(View.INVISIBLE);
                    txttraceno.setVisibility(View.INVISIBLE);
                    cmdSearch.setVisibility(View.GONE);

                    Intent intent = new Intent(getApplicationContext(), GetFileNo.class);
                    startActivity(intent);
                } else if (checkedRadioId == R.id.radioChangeTime) {
                    lbltraceno.setVisibility(View.VISIBLE);
                    txttraceno.setVisibility(View.VISIBLE);
                    cmdSearch.setVisibility(View.VISIBLE);

                    // Clearing the field means a trace number typed before switching options is
                    // not sent again unless retyped.
                    txttraceno.setText("");

                }

            }
        });

        cmdSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks the button as pressed; it stays so until onResume or a declined dialog
                // resets it.
                cmdSearch.setBackgroundResource(R.drawable.buttonconfirmon);


                RadioGroup radioGroup = findViewById(R.id.radioAll);
                int checkedRadioId = radioGroup.getCheckedRadioButtonId();

                // Repeats the radio listener's routing for the current choice; only the
                // trace-number option does something the listener does not, since the listener
                // just shows the field for it.
                if(checkedRadioId == R.id.radioMySelf) {
                    if(!sharedpreferences.getString("FileNo","").isEmpty()){
                        OldPatient();
                    } else if (!sharedpreferences.getString("NationalCode","").isEmpty() && !sharedpreferences.getString("PatiantName","").isEmpty()) {
                        Intent intent = new Intent(getApplicationContext(),frmVisitlist.class);
                        intent.putExtra("EXTRA_FileNo", "-100");
                        intent.putExtra("EXTRA_PatientName", sharedpreferences.getString("PatiantName",""));
                        intent.putExtra("EXTRA_GetPatientFileNo", "2");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(),frmVisitlist.class);
                        intent.putExtra("EXTRA_FileNo", sharedpreferences.getString("FileNo",""));
                        intent.putExtra("EXTRA_PatientName", sharedpreferences.getString("PatiantName",""));
                        intent.putExtra("EXTRA_GetPatientFileNo", "2");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    }

                } else if (checkedRadioId == R.id.radioOther) {
                    Intent intent = new Intent(getApplicationContext(), GetFileNo.class);
                    startActivity(intent);
                } else if (checkedRadioId == R.id.radioChangeTime) {
                    TraceNoPatient();
                }
            }
        });

    }

    /**
     * Asks the server who owns the stored file number and, on a match, lets the user confirm
     * before the visit list opens. The outcome reaches the user only through a dialog or a toast;
     * nothing is returned or stored.
     */
    private void OldPatient() {
        String URL = Global.GlobalServerAddress + "/GetPatientByFileNo";

        // A new request queue is created on every call and stopped once its request has ended.
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        rq.addRequestFinishedListener(request -> rq.stop());

        // Volley delivers the reply on the main thread, so this listener can build dialogs and
        // toasts directly.
        StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject dataJsonobj = null;
                try {
                    dataJsonobj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                    return;
                }
                // getString throws JSONException for a missing field, and the catch below only
                // logs it, so a reply lacking code, Fname or Lname shows the user nothing.
                JSONObject e = dataJsonobj;
                try {
                    // Any code other than "0" and "-1" opens the confirmation dialog with the
                    // patient name from the reply; "-1" gets its own toast in the next branch.
                    if(!e.getString("code").equals("0") && !e.getString("code").equals("-1")) {

                        AlertDialog.Builder builder2 = new AlertDialog.Builder(
                                getvisittype.this);
                        builder2.setMessage("شماره پرونده متعلق به بیمار "+e.getString("Fname")+" "+e.getString("Lname")+" میباشد برای ادامه مطمئن هستید؟");
                        builder2.setCancelable(true);

                        builder2.setPositiveButton(
                                "بله",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        Intent intent = new Intent(getApplicationContext(),frmVisitlist.class);
                                        // The extras are read from preferences again, not from the
                                        // reply, so the visit list gets the stored file number and
                                        // name even though the dialog showed the server's first
                                        // and last name.
                                        intent.putExtra("EXTRA_FileNo", sharedpreferences.getString("FileNo",""));
                                        intent.putExtra("EXTRA_PatientName", sharedpreferences.getString("PatiantName",""));
                                        intent.putExtra("EXTRA_GetPatientFileNo", "1");
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                                    }
                                });

                        builder2.setNegativeButton("خیر",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        // Declining leaves the user on this screen, so the button
                                        // is reset the same way onResume does it.
                                        cmdSearch.setBackgroundResource(R.drawable.buttonconfirmoff);

                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert12 = builder2.create();
                        alert12.show();
                    } else if(e.getString("code").equals("-1")) {
                        Toast.makeText(getApplicationContext(), "یک نوبت شما هنوز استفاده نشده است", Toast.LENGTH_LONG).show();
                    } else {
                        // Reached only for code 0, since every other value was handled by the two
                        // branches above.
                        Toast.makeText(getApplicationContext(), "شماره پرونده شما یافت نشد", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network failures and HTTP error statuses end here with a toast; the button keeps its
            // pressed background until the screen resumes.
            @Override
            public void onErrorResponse(VolleyError error) {
                // error occurred
                Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these pairs as a form-encoded POST body and calls getParams when
                // the request is sent, so the preference value is read at that moment.
                Map<String, String> params = new HashMap<String, String>();

                params.put("FileNo", sharedpreferences.getString("FileNo",""));

                return params;
            }
        };

        rq.add(sr);

    }

    /**
     * Looks up the visit behind the typed trace number and, if the server reports it can be
     * changed, lets the user confirm before opening the visit list with the details from the
     * reply.
     */
    private void TraceNoPatient() {
        String URL = Global.GlobalServerAddress + "/GetVisitByTraceNo";

        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        // The listener is registered before the request is added, so the queue stops once its
        // single request finishes, whether it succeeded or failed after all retries.
        rq.addRequestFinishedListener(request -> rq.stop());

        StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // If parsing fails, the server error toast is shown and nothing else happens.
                JSONObject dataJsonobj = null;
                try {
                    dataJsonobj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject e = dataJsonobj;
                try {
                    // A positive code selects the confirmation dialog and is also passed on as
                    // EXTRA_PatientCode. Example: code 12 shows the dialog, -1 and -2 each get
                    // their own toast, and 0 or -5 fall through to the last toast.
                    if(Integer.parseInt(e.getString("code")) > 0) {

                        AlertDialog.Builder builder2 = new AlertDialog.Builder(
                                getvisittype.this);
                        // The dialog text is the server's Description followed by a fixed
                        // question, so its wording depends on the reply.
                        builder2.setMessage(e.getString("Description")+" میباشد برای تعویض مطمئن هستید؟");
                        builder2.setCancelable(true);

                        builder2.setPositiveButton(
                                "بله",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        Intent intent = new Intent(getApplicationContext(),frmVisitlist.class);
                                        // e is assigned once, so the click handler can capture it
                                        // and read its fields at tap time; a missing field throws
                                        // before startActivity, and the tap then only logs the
                                        // error.
                                        try {
                                            intent.putExtra("EXTRA_PatientCode", e.getString("code"));
                                            intent.putExtra("EXTRA_PatientName", e.getString("PatientName"));
                                            intent.putExtra("EXTRA_GetPatientFileNo", e.getString("PatientKind"));
                                            // The trace number is read from the field again at tap
                                            // time, not taken from the request that was sent.
                                            intent.putExtra("EXTRA_TarceNo", txttraceno.getText().toString());
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });

                        builder2.setNegativeButton("خیر",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        cmdSearch.setBackgroundResource(R.drawable.buttonconfirmoff);
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert12 = builder2.create();
                        alert12.show();
                    } else if(e.getString("code").equals("-1")) {
                        Toast.makeText(getApplicationContext(), "شماره پیگیری یافت نشد", Toast.LENGTH_LONG).show();
                    } else if(e.getString("code").equals("-2")) {
                        Toast.makeText(getApplicationContext(), "این وقت قابل جابجایی نمیباشد", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "شماره پرونده شما یافت نشد", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error occurred
                Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // The parameter key is TarceNo exactly as written, matching the EXTRA_TarceNo
                // extra; changing its spelling changes what the server receives.
                params.put("TarceNo", txttraceno.getText().toString());

                return params;
            }
        };

        // Each attempt waits up to 20000 ms with at most 2 retries; with backoff 1.0 Volley adds
        // the current timeout to itself after each failed attempt, so the three attempts time out
        // at 20 s, 40 s and 80 s. OldPatient sets no policy and keeps Volley's default.
        sr.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));

        rq.add(sr);

    }
}
