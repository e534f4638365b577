/*
 * Lets the user identify a patient in one of three modes chosen with a radio group. Two modes look
 * the patient up on the server, one by file number and one by national code; the third stores a
 * typed national code and name without a lookup. A lookup that matches shows a confirmation dialog
 * with the returned name, and confirming writes the patient's code, file number, national code,
 * name and mobile into the private MyPREFERENCES store, then moves to Main2Activity and finishes
 * this screen. The radio listener only changes which fields are visible, and the start button
 * reads the current mode at tap time to pick the path.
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

public class getinformation extends AppCompatActivity {
    /**
     * Which of these are visible depends on the chosen mode; hidden ones keep their space because
     * INVISIBLE, not GONE, is used.
     */
    EditText txtfileno,txtnationalno,txtpatientname;
    TextView lblfileno,lblnationalno,lblpatientname;
    Button cmdStart;
    /**
     * Shared with the dialog handlers, which write the chosen patient under the keys PatiantCode,
     * FileNo, NationalCode, PatiantName and PatientMobile.
     */
    SharedPreferences sharedpreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getinformation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        lblfileno=findViewById(R.id.lblFileNo);
        txtfileno=findViewById(R.id.txtFileNo);
        lblnationalno=findViewById(R.id.lblNationalCode);
        txtnationalno=findViewById(R.id.txtNationalCode);
        lblpatientname=findViewById(R.id.lblPatientName);
        txtpatientname=findViewById(R.id.txtPatientName);
        cmdStart=findViewById(R.id.cmdStart);
        sharedpreferences = getSharedPreferences("MyPREFERENCES",
                Context.MODE_PRIVATE);
        RadioGroup radioGroup = findViewById(R.id.radio);
        // The change listener is attached after this call, so it does not run for the initial
        // selection, and the starting visibility comes from the layout itself.
        radioGroup.check(R.id.radioWithFileNo);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                int selectedId = radioGroup.getCheckedRadioButtonId();
                // File number mode shows only the file number label and field.
                if (selectedId == R.id.radioWithFileNo) {
                    lblfileno.setVisibility(View.VISIBLE);
                    txtfileno.setVisibility(View.VISIBLE);
                    lblnationalno.setVisibility(View.INVISIBLE);
                    txtnationalno.setVisibility(View.INVISIBLE);
                    lblpatientname.setVisibility(View.INVISIBLE);
                    txtpatientname.setVisibility(View.INVISIBLE);
                } else if (selectedId == R.id.radioWithoutFileNo) {
                    lblfileno.setVisibility(View.INVISIBLE);
                    txtfileno.setVisibility(View.INVISIBLE);
                    lblnationalno.setVisibility(View.VISIBLE);
                    txtnationalno.setVisibility(View.VISIBLE);
                    lblpatientname.setVisibility(View.INVISIBLE);
                    txtpatientname.setVisibility(View.INVISIBLE);
                    txtnationalno.setText("");
                } else if (selectedId == R.id.radioName) {
                    lblfileno.setVisibility(View.INVISIBLE);
                    txtfileno.setVisibility(View.INVISIBLE);
                    lblnationalno.setVisibility(View.VISIBLE);
                    txtnationalno.setVisibility(View.VISIBLE);
                    lblpatientname.setVisibility(View.VISIBLE);
                    txtpatientname.setVisibility(View.VISIBLE);
                    txtnationalno.setText("");
                }
            }
        });
        cmdStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The pressed drawable is set on every tap; only the No button of a confirmation
                // dialog sets the off drawable again.
                cmdStart.setBackgroundResource(R.drawable.buttonconfirmon);
                final RadioGroup radioGroup = findViewById(R.id.radio);
                int selectedId = radioGroup.getCheckedRadioButtonId();
                if (selectedId == R.id.radioWithFileNo) {
                    OldPatient();
                } else if (selectedId == R.id.radioWithoutFileNo) {
                    OldPatientNationalNo();
                } else if (selectedId == R.id.radioName) {
                    // This path makes no server call and checks nothing: code and file number are
                    // stored as empty strings and the typed text is stored as is. PatientMobile is
                    // not written, so any value saved by an earlier lookup stays in the store.
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("PatiantCode", "");
                    editor.putString("FileNo","");
                    editor.putString("NationalCode", txtnationalno.getText().toString());
                    editor.putString("PatiantName", txtpatientname.getText().toString());
                    editor.apply();
                    Intent intent = new Intent(getApplicationContext(), Main2Activity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slideinleft, R.anim.slideinright);
                    // Finishing removes this screen, so going back from Main2Activity does not
                    // return here.
                    finish();
                }

            }
        });


    }

    /**
     * Posts the typed file number to GetPatientByFileNo and handles the reply on the main thread.
     * A non-JSON body, an object missing code, or a match missing Fname or Lname gives a
     * connection-problem toast; a code of "0" means no match, and any other code opens the
     * confirmation dialog.
     */
    private void OldPatient()
    {

        String URL = Global.GlobalServerAddress+"/GetPatientByFileNo";
        // Each call makes its own queue and stops it when its single request finishes; no retry
        // policy is set, so Volley's defaults apply, unlike the visit list.
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        rq.addRequestFinishedListener(request -> rq.stop());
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

                // A final copy is needed because the dialog's anonymous listeners capture it, and
                // dataJsonobj is assigned more than once.
                final JSONObject e = dataJsonobj;
                try {
                    // Only "0" is treated as no match: a reply with code "0" clears the name field
                    // and shows the not-found toast, while any other value, such as a patient
                    // code, goes to the dialog.
                    if(e.getString("code").equals("0") && !e.getString("code").equals("-1"))
                    {
                        txtpatientname.setText("");
                        Toast.makeText(getApplicationContext(), "شماره پرونده شما یافت نشد", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(getinformation.this);
                        builder2.setMessage("شماره پرونده متعلق به بیمار " +e.getString("Fname") + " " + e.getString("Lname")+ " میباشد برای ادامه مطمئن هستید؟");
                        // Being cancelable, the dialog can be dismissed with back without running
                        // either button, which leaves the start button on its pressed drawable.
                        builder2.setCancelable(true);
                        builder2.setPositiveButton(
                                "بله",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // All five values are put before apply, so if any key is
                                        // missing the JSONException skips apply, nothing is saved
                                        // and this screen stays open.
                                        SharedPreferences.Editor editor = sharedpreferences.edit();
                                        try {
                                            editor.putString("PatiantCode", e.getString("code"));
                                            editor.putString("FileNo", e.getString("FileNo"));
                                            editor.putString("NationalCode",  e.getString("NationalCode"));
                                            editor.putString("PatiantName",  e.getString("Fname") + " " + e.getString("Lname"));
                                            editor.putString("PatientMobile",  e.getString("Mobile"));
                                            editor.apply();
                                            Intent intent = new Intent(getApplicationContext(), Main2Activity.class);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slideinleft, R.anim.slideinright);
                                            finish();
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                });

                        builder2.setNegativeButton(
                                "خیر",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Declining restores the button's off drawable and leaves
                                        // the typed value in place, so the user can edit it and
                                        // try again.
                                        cmdStart.setBackgroundResource(R.drawable.buttonconfirmoff);
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert12 = builder2.create();
                        alert12.show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError){
                // A network failure or timeout shows the same toast as an unreadable reply, and
                // the button keeps its pressed drawable.
                Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
            }
        })  {
            @Override
            protected Map<String, String> getParams()  {
                Map<String,String> params=new HashMap<String, String>();
                // The field text is sent as typed, so an empty field is sent as an empty FileNo.
                params.put("FileNo",txtfileno.getText().toString());
                return params;
            }
        };
        rq.add(sr);

    }
    /**
     * Follows the same flow as OldPatient, but posts the national code field as NationalNo to
     * GetPatientByNationalNo and uses its own not-found message; confirming stores the same five
     * keys.
     */
    private void OldPatientNationalNo()
    {

        String URL = Global.GlobalServerAddress+"/GetPatientByNationalNo";
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        rq.addRequestFinishedListener(request -> rq.stop());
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

                final JSONObject e = dataJsonobj;
                try {
                    if(e.getString("code").equals("0") && !e.getString("code").equals("-1"))
                    {
                        // Clearing the name field does not change what is posted, since this
                        // request sends only the national code.
                        txtpatientname.setText("");
                        Toast.makeText(getApplicationContext(), "کدملی شما یافت نشد", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(getinformation.this);
                        builder2.setMessage("شماره پرونده متعلق به بیمار " +e.getString("Fname") + " " + e.getString("Lname")+ " میباشد برای ادامه مطمئن هستید؟");
                        builder2.setCancelable(true);
                        builder2.setPositiveButton(
                                "بله",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        SharedPreferences.Editor editor = sharedpreferences.edit();
                                        try {
                                            editor.putString("PatiantCode", e.getString("code"));
                                            editor.putString("FileNo", e.getString("FileNo"));
                                            editor.putString("NationalCode",  e.getString("NationalCode"));
                                            editor.putString("PatiantName",  e.getString("Fname") + " " + e.getString("Lname"));
                                            editor.putString("PatientMobile",  e.getString("Mobile"));
                                            editor.apply();
                                            Intent intent = new Intent(getApplicationContext(), Main2Activity.class);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slideinleft, R.anim.slideinright);
                                            finish();
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                });

                        builder2.setNegativeButton(
                                "خیر",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        cmdStart.setBackgroundResource(R.drawable.buttonconfirmoff);
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert12 = builder2.create();
                        alert12.show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError){
                Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
            }
        })  {
            @Override
            protected Map<String, String> getParams()  {
                Map<String,String> params=new HashMap<String, String>();
                // Sends the national code text unvalidated; it is empty right after switching to
                // this mode, because that switch clears it.
                params.put("NationalNo",txtnationalno.getText().toString());
                return params;
            }
        };
        rq.add(sr);


    }
}
