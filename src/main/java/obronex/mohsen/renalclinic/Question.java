/*
 * Shows the patient's question-and-answer thread and lets them post a new question. onCreate binds
 * the send button and input, attaches an adapter over the shared qalist, then calls getquestion,
 * which POSTs the stored FileNo to GetQAAllByFileNo and appends each returned row to qalist.
 * Pressing send calls SaveQuestion to POST the text to AddQA and, without waiting for the reply,
 * appends a local entry so the question appears at once. Server rows and locally added rows share
 * the one list in the order they arrive, so a question sent before the fetch returns is listed
 * above the fetched rows.
 */
package obronex.mohsen.renalclinic;

import Classes.Global;
import Classes.question;
import Classes.questionadabtor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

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

public class Question extends AppCompatActivity {
    ListView list;
    SharedPreferences sharedpreferences;
    questionadabtor adapter;
    /**
     * Backing list for the adapter, filled by both the fetch and the send button; it is only ever
     * appended to, so another call to getquestion would list the fetched rows twice.
     */
    ArrayList<question> qalist = new ArrayList<question>();
    ProgressDialog progressDialog;

    @BindView(R.id.btn_send)
    ImageButton btnSend;
    @BindView(R.id.txt_input)
    EditText txtMessageText;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        // Binding must follow setContentView, because it looks up btn_send and txt_input in the
        // inflated layout, and btnSend is used a few lines below.
        ButterKnife.bind(this);
        // setLayoutDirection exists only from API 17, so older devices keep the default direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        sharedpreferences = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        list=findViewById(R.id.list);
        // The adapter holds the same qalist object, so later add calls followed by
        // notifyDataSetChanged refresh the screen without a new adapter.
        adapter=new questionadabtor(Question.this,qalist);
        list.setAdapter(adapter);
        getquestion();
        btnSend.setOnClickListener((buttonView) ->
        {
            // The text is read here before the input is cleared at the end of this handler. The
            // local entry (code "0", empty response and date) is added whatever the server
            // replies, so a failed send still shows on this screen. Empty input is sent and listed
            // as well.
            SaveQuestion(txtMessageText.getText().toString());
            btnSend.setEnabled(false);
            question qa=new question("0",txtMessageText.getText().toString(),"","");
            qalist.add(qa);
            adapter.notifyDataSetChanged();
            btnSend.setEnabled(true);
            txtMessageText.setText("");
        });
    }
    public void getquestion(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا کمی صبر کنید ...");
        progressDialog.show();
        String URL = Global.GlobalServerAddress+"/GetQAAllByFileNo";
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        // Each call makes its own queue and stops it once its single request has finished, so no
        // queue outlives its request.
        rq.addRequestFinishedListener(request -> rq.stop());
        StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST,URL, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                JSONArray dataJsonArr = null;

                try {
                    // A reply that is not a JSON array shows the connection toast and leaves the
                    // list unchanged.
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

                // Each element is parsed on its own. A row missing any of code, Question, Response
                // or QuestionDate is logged and skipped while the other rows are still added. An
                // empty array adds nothing.
                for (int i = 0; i < dataJsonArr.length(); i++)
                {
                    try
                    {
                        JSONObject  obj = dataJsonArr.getJSONObject(i);
                        question qa=new question(obj.getString("code"),obj.getString("Question"),obj.getString("Response"),obj.getString("QuestionDate"));
                        qalist.add(qa);
                    } catch (JSONException e) {
                        Log.d("JSon Error", e.getMessage());
                    }
                }
                // One refresh after the loop covers all appended rows.
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
            }
        })

        {
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<String,String>();
                // An empty string is sent when no FileNo has been stored.
                params.put("FileNo", sharedpreferences.getString("FileNo", ""));
                return params;
            }
        };

        // 20000 ms timeout, 2 retries, backoff multiplier 1.0. Volley grows the timeout by timeout
        // × multiplier on each retry, so the attempts wait 20, 40 and 80 s, about 140 s in total,
        // before the error toast.
        sr.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
        rq.add(sr);
    }
    /**
     * Posts a new question to AddQA. The returned Code is parsed but not used, and nothing on
     * screen depends on the reply, but a reply that is not JSON shows the send error toast.
     */
    public void SaveQuestion(final String question){
        String URL = Global.GlobalServerAddress+"/AddQA";
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        rq.addRequestFinishedListener(request -> rq.stop());
        StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST, URL, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                JSONObject dataJson = null;
                try {
                    dataJson = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "در ارسال اشکالی ایجاد شد", Toast.LENGTH_LONG).show();
                    return;
                }
                int code=0;
                try {
                    code= Integer.valueOf(dataJson.getString("Code")) ;
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                Toast.makeText(getApplicationContext(), "در ارسال اشکالی ایجاد شد", Toast.LENGTH_LONG).show();
            }
        })

        {
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<String,String>();
                params.put("Question", question);
                // The name comes from the "PatiantName" key and the mobile number from
                // "PatientMobile". Each is sent as an empty string if absent.
                params.put("Name", sharedpreferences.getString("PatiantName", ""));
                if (sharedpreferences.getString("FileNo", "") != "")
                    params.put("FileNo", sharedpreferences.getString("FileNo", ""));
                else
                    params.put("FileNo","");
                // NationalCode is always sent empty, and IsPublish is always the text "false".
                params.put("NationalCode", "");
                params.put("Mobile", sharedpreferences.getString("PatientMobile", ""));
                params.put("IsPublish", String.valueOf(false));
                return params;
            }
        };

        // Same retry policy as the fetch: up to three attempts of 20, 40 and 80 s.
        sr.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
        rq.add(sr);
    }
}
