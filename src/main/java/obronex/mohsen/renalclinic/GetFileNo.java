/*
 * Lets a clinic user pick how to identify a patient, shows only the input fields for that choice,
 * and on search either asks the server or goes straight to frmVisitlist. Two radio groups drive
 * the fields: the outer one picks file number or no file number, and the inner one, shown only in
 * the second case, picks national number or new patient. OldPatient and OldPatientNationalNo POST
 * one form field and read a JSON "code" from the reply. Other codes open a confirmation dialog,
 * while "-1" and "0" show toasts. Confirming starts frmVisitlist with the file number, name and a
 * mode flag ("1" for a found patient, "2" for a new one). cmdSearch's background is set to its
 * "on" drawable when clicked and set back to "off" by onResume or the dialog's negative button.
 */
package obronex.mohsen.renalclinic;

import Classes.Global;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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

public class GetFileNo extends AppCompatActivity {

    TextView lblfileno;
    EditText txtfileno;
    TextView lblnationalno;
    EditText txtnationalno;
    TextView lblpatientname;
    EditText txtpatientname;
    /**
     * Outer choice between searching with a file number and without one.
     */
    RadioGroup radio;
    /**
     * Inner choice, only visible without a file number, between lookup by national number and a
     * new patient.
     */
    RadioGroup radionofile;
    Button cmdSearch;
    SharedPreferences sharedpreferences;

    /**
     * Resets the search button to its idle look whenever the screen comes back, for example after
     * returning from frmVisitlist. That covers the server-error and toast paths, which leave it in
     * the "on" state. cmdSearch is already set, because onCreate runs before the first onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        cmdSearch.setBackgroundResource(R.drawable.buttonconfirmoff);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait, so the layout is never rebuilt on rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_get_file_no);
        // setLayoutDirection exists only from API 17, so older devices keep the default direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        lblfileno = findViewById(R.id.lblFileNo);
        txtfileno = findViewById(R.id.txtFileNo);
        lblnationalno = findViewById(R.id.lblNationalCode);
        txtnationalno = findViewById(R.id.txtNationalCode);
        lblpatientname = findViewById(R.id.lblPatientName);
        txtpatientname = findViewById(R.id.txtPatientName);
        radio = findViewById(R.id.radio);
        radionofile = findViewById(R.id.radioNoFile);
        // Opens the app-private preferences file named "MyPREFERENCES".
        sharedpreferences = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        // Hidden fields use INVISIBLE rather than GONE, so they keep their space and the layout
        // does not shift between modes.
        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedId = radio.getCheckedRadioButtonId();
                if (selectedId == R.id.radioWithFileNo) {
                    lblfileno.setVisibility(View.VISIBLE);
                    txtfileno.setVisibility(View.VISIBLE);
                    lblnationalno.setVisibility(View.INVISIBLE);
                    txtnationalno.setVisibility(View.INVISIBLE);
                    lblpatientname.setVisibility(View.INVISIBLE);
                    txtpatientname.setVisibility(View.INVISIBLE);
                    // Clearing the name here means OldPatient's positive button sends an empty
                    // EXTRA_PatientName unless the text is entered again later.
                    txtpatientname.setText("");
                    radionofile.setVisibility(View.INVISIBLE);
                } else if (selectedId == R.id.radioWithoutFileNo) {
                    lblfileno.setVisibility(View.INVISIBLE);
                    txtfileno.setVisibility(View.INVISIBLE);
                    lblnationalno.setVisibility(View.INVISIBLE);
                    txtnationalno.setVisibility(View.INVISIBLE);
                    lblpatientname.setVisibility(View.INVISIBLE);
                    txtpatientname.setVisibility(View.INVISIBLE);
                    radionofile.setVisibility(View.VISIBLE);
                    // A RadioGroup holds one checked-change listener, so choosing "without file
                    // number" again replaces this listener rather than adding another. The fields
                    // change only when the inner selection changes, so the inner group's earlier
                    // choice is not applied again on its own when it reappears.
                    radionofile.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            int selectednofileId = radionofile.getCheckedRadioButtonId();
                            if (selectednofileId == R.id.radioNationalNo) {
                                lblfileno.setVisibility(View.INVISIBLE);
                                txtfileno.setVisibility(View.INVISIBLE);
                                lblnationalno.setVisibility(View.VISIBLE);
                                txtnationalno.setVisibility(View.VISIBLE);
                                lblpatientname.setVisibility(View.INVISIBLE);
                                txtpatientname.setVisibility(View.INVISIBLE);
                                // The national-number path takes the name from the server reply,
                                // so any typed name is cleared.
                                txtpatientname.setText("");
                            } else if (selectednofileId == R.id.radioNewPatient) {
                                lblfileno.setVisibility(View.INVISIBLE);
                                txtfileno.setVisibility(View.INVISIBLE);
                                // New-patient mode shows both the national number and name fields
                                // together.
                                lblnationalno.setVisibility(View.VISIBLE);
                                txtnationalno.setVisibility(View.VISIBLE);
                                lblpatientname.setVisibility(View.VISIBLE);
                                txtpatientname.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
        // cmdSearch is looked up after the radio listeners are set, and both onResume and the
        // dialog callbacks use this field.
        cmdSearch = findViewById(R.id.cmdSearch);
        cmdSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cmdSearch.setBackgroundResource(R.drawable.buttonconfirmon);
                // These lookups return the same groups as the radio and radionofile fields. If no
                // button is checked, the ID is -1 and neither branch runs.
                RadioGroup radioGroup = findViewById(R.id.radio);
                int selectedId = radioGroup.getCheckedRadioButtonId();
                if (selectedId == R.id.radioWithFileNo) {
                    OldPatient();
                } else if (selectedId == R.id.radioWithoutFileNo) {
                    RadioGroup radioGroupnofile = findViewById(R.id.radioNoFile);
                    int selectednofileId = radioGroupnofile.getCheckedRadioButtonId();
                    if (selectednofileId == R.id.radioNationalNo) {
                        OldPatientNationalNo();
                    } else if (selectednofileId == R.id.radioNewPatient) {
                        // A new patient skips the server. The intent carries txtfileno's current
                        // text, which is hidden in this mode, plus the typed name and mode flag
                        // "2".
                        Intent mainpage;
                        mainpage = new Intent(getApplicationContext(), frmVisitlist.class);
                        mainpage.putExtra("EXTRA_FileNo", txtfileno.getText().toString());
                        mainpage.putExtra("EXTRA_PatientName", txtpatientname.getText().toString());
                        mainpage.putExtra("EXTRA_GetPatientFileNo", "2");
                        startActivity(mainpage);
                    }
                }
            }
        });
    }

    /**
     * Posts the typed file number to GetPatientByFileNo and handles the JSON reply on the main
     * thread. For example, {"code":"0"} gives the last toast, {"code":"-1"} the middle toast, and
     * {"code":"7","Fname":"A","Lname":"B"} a dialog naming "A B".
     */
    private void OldPatient() {
        String URL = Global.GlobalServerAddress + "/GetPatientByFileNo";

        // A new Volley queue is created on every search, using the application context so the
        // queue is not tied to this activity, and stopped once its request has ended.
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        rq.addRequestFinishedListener(request -> rq.stop());
        StringRequest sr = new StringRequest(Request.Method.POST,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A body that is not a JSON object is reported like a network failure, and
                        // the method returns before any code is read.
                        JSONObject dataJsonobj = null;
                        try {
                            dataJsonobj = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        final JSONObject e = dataJsonobj;
                        try {
                            // Any code other than "0" and "-1" is taken as a match and opens a
                            // confirmation dialog built from Fname and Lname. The response must then
                            // also carry those keys, or getString throws JSONException and the
                            // server error toast is shown.
                            if (!e.getString("code").equals("0") && !e.getString("code").equals("-1")) {
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(GetFileNo.this);
                                // The message puts the patient's first and last names from the
                                // reply into the confirmation text.
                                builder2.setMessage("شماره پرونده متعلق به بیمار " + e.getString("Fname") + " " + e.getString("Lname") + " میباشد برای ادامه مطمئن هستید؟");
                                // Dismissing with back or an outside tap calls neither button, so
                                // the button stays in its "on" look until onResume.
                                builder2.setCancelable(true);

                                // Confirming sends the typed file number, the name field's text
                                // (usually empty, see the radio listener) and flag "1", then
                                // slides the new screen up.
                                builder2.setPositiveButton(
                                        "بله",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent mainpage;
                                                mainpage = new Intent(getApplicationContext(), frmVisitlist.class);
                                                mainpage.putExtra("EXTRA_FileNo", txtfileno.getText().toString());
                                                mainpage.putExtra("EXTRA_PatientName", txtpatientname.getText().toString());
                                                mainpage.putExtra("EXTRA_GetPatientFileNo", "1");
                                                startActivity(mainpage);
                                                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                                            }
                                        });

                                builder2.setNegativeButton(
                                        "خیر",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Declining restores the idle button look so the
                                                // user can search again.
                                                cmdSearch.setBackgroundResource(R.drawable.buttonconfirmoff);
                                                dialog.cancel();
                                            }
                                        });

                                AlertDialog alert12 = builder2.create();
                                alert12.show();


                            } else if (e.getString("code").equals("-1")) {
                                Toast.makeText(getApplicationContext(), "یک نوبت شما هنوز استفاده نشده است", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "شماره پرونده شما یافت نشد", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("FileNo", txtfileno.getText().toString());

                return params;
            }
        };
        rq.add(sr);
    }
    /**
     * Works like OldPatient but searches by national number. The file number and name for
     * frmVisitlist come from the server reply rather than from the input fields.
     */
    private void OldPatientNationalNo() {
        String URL = Global.GlobalServerAddress + "/GetPatientByNationalNo";
        // A one-element array lets the anonymous response listener assign the file number, since a
        // captured local must be effectively final. It stays empty until a response with a code
        // other than "0" and "-1" arrives.
        final String[] fileno = {""};
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        rq.addRequestFinishedListener(request -> rq.stop());
        StringRequest sr = new StringRequest(Request.Method.POST,
                URL,
                new Response.Listener<String>() {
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
                        final JSONObject e = dataJsonobj;
                        try {
                            // Any code other than "0" and "-1" opens the confirmation dialog. Fname,
                            // Lname and FileNo must all be present, or JSONException skips the
                            // dialog and shows the server error toast.
                            if (!e.getString("code").equals("0") && !e.getString("code").equals("-1")) {
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(GetFileNo.this);
                                builder2.setMessage("کدملی متعلق به بیمار " + e.getString("Fname") + " " + e.getString("Lname") + " میباشد برای ادامه مطمئن هستید؟");
                                // The name is captured as a final local so the positive button can
                                // pass it on after this callback returns.
                                final String name = e.getString("Fname") + " " + e.getString("Lname");
                                // The reply's FileNo is stored before the dialog is shown, so it
                                // is set by the time the positive button reads it.
                                fileno[0] = e.getString("FileNo");
                                builder2.setCancelable(true);

                                builder2.setPositiveButton(
                                        "بله",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent mainpage;
                                                mainpage = new Intent(getApplicationContext(), frmVisitlist.class);
                                                // Passes the file number found by the server, not
                                                // txtfileno, which is hidden in this mode.
                                                mainpage.putExtra("EXTRA_FileNo", fileno[0]);
                                                mainpage.putExtra("EXTRA_PatientName", name);
                                                mainpage.putExtra("EXTRA_GetPatientFileNo", "1");
                                                startActivity(mainpage);
                                                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                                            }
                                        });

                                builder2.setNegativeButton(
                                        "خیر",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                cmdSearch.setBackgroundResource(R.drawable.buttonconfirmoff);
                                                dialog.cancel();
                                            }
                                        });

                                AlertDialog alert12 = builder2.create();
                                alert12.show();


                            } else if (e.getString("code").equals("-1")) {
                                Toast.makeText(getApplicationContext(), "یک نوبت شما هنوز استفاده نشده است", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "کدملی شما یافت نشد", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // The national number field is read when Volley builds the POST body.
                params.put("NationalNo", txtnationalno.getText().toString());

                return params;
            }
        };
        rq.add(sr);
    }
}
