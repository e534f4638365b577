/*
 * Lets a patient build one or more requests for a virtual visit and sends each as its own chat
 * message. Check boxes reveal the inputs for a repeat-drug request, a test request, test-result
 * attachments (a picked file or a camera photo) and a question (typed text or a voice recording).
 * Attachments wait in the fields fileUri, photo and recordingAudioFile until Save. On Save, each
 * filled item goes through SaveChat, and the field is cleared. When the server returns a positive
 * Id for a non-text message, the file is copied locally under that Id and UpLoadThread sends it
 * over FTP through CopyToFTP behind a blocking dialog.
 */
package obronex.mohsen.renalclinic;

import Classes.FileInformation;
import Classes.Global;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obronex.mohsen.renalclinic.utils.FileUtils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class virtualvisitChoice extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {



    /**
     * Used as the Log tag, so entries from this screen appear under VirtualVisit's simple class
     * name.
     */
    private static final String TAG = VirtualVisit.class.getSimpleName();

    /**
     * Request codes that onActivityResult uses to tell a camera result from a file-pick result.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 8;
    private static final int REQUEST_FILE_PICK = 7;

    /**
     * Codes passed with the EasyPermissions requests below.
     */
    private static final int PERMISSION_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_IMAGE_CAPTURE = 2;
    private static final int PERMISSION_RECORD_AUDIO = 4;

    /**
     * Holds "PatiantCode", which every SaveChat call sends as the sender id, or an empty string
     * when it is absent.
     */
    SharedPreferences sharedpreferences;
    /**
     * File the camera writes into. Non-null means a photo is waiting to be sent on Save. It is set
     * to null when the capture is cancelled and after it is sent.
     */
    private File photo;
    /**
     * FileProvider content Uri for photo. It is handed to the camera as EXTRA_OUTPUT and later
     * passed to notifyChange.
     */
    private Uri attachedImagePath;
    private Uri attachedVoicePath;
    private Uri attachedFilePath;
    /**
     * Non-null only between a successful prepare/start and the next stop or cancel. Both stop and
     * cancel return early while it is null.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Set on every recording start and replaced by the next one, so only the latest recording is
     * sent. Cancel deletes it and sets it to null.
     */
    private File recordingAudioFile;
    RecordButton btnRecord;
    /**
     * Content Uri returned by the file picker. Save sends it, then sets it to null.
     */
    Uri fileUri;
    /**
     * Sent as the Description of every non-text message instead of the caller's description.
     */
    private String SiteBaseURL="/files";
    /**
     * Set to 1 when the upload dialog appears and to -1 when it closes.
     */
    private int uploadQue;
    private  String FTPIPAddress=Uri.parse(Global.GlobalServerAddress).getHost();
    /**
     * Login pair passed to FTPClient.login in CopyToFTP.
     */
    private String FTPUserName="clinic.example";
    private String FTPPassword="FTP_PASSWORD_PLACEHOLDER";
    /**
     * Receiver id for every message. The shown code never changes it.
     */
    private  String doctorid="-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.virtualvisitchoice);
        // Must follow setContentView, because initRecorderView looks up the record views in the
        // inflated layout.
        initRecorderView();
        // Forces right-to-left layout on API 17 and up, the level where setLayoutDirection exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        sharedpreferences = getSharedPreferences("MyPREFERENCES", MODE_PRIVATE);


        final CheckBox chkLastDrugRequest=findViewById(R.id.chkLastDrugRequest);
        final CheckBox chkTestRequest=findViewById(R.id.chkTestRequest);
        final CheckBox chkTestResponse=findViewById(R.id.chkTestResponse);
        final CheckBox chkQuestion=findViewById(R.id.chkQuestion);
        final RadioGroup radioLastDrugRequestIn = findViewById(R.id.radioLastDrugRequestIn);
        final RadioButton radioLastDrugRequestAll = findViewById(R.id.radioLastDrugRequestAll);
        final RadioButton radioLastDrugRequestSection = findViewById(R.id.radioLastDrugRequestSection);
        final RadioGroup radioTestRequestIn = findViewById(R.id.radioTestRequestIn);
        final RadioButton radioTestRequestRotin = findViewById(R.id.radioTestRequestRotin);
        final RadioButton radioTestRequestSection = findViewById(R.id.radioTestRequestSection);
        final RadioButton radioTestRequestDate = findViewById(R.id.radioTestRequestDate);
        final EditText txtLastDrugRequestSection =findViewById(R.id.txtLastDrugRequestSection);
        final EditText txtTestRequestSection =findViewById(R.id.txtTestRequestSection);
        final EditText txtQuestion =findViewById(R.id.txtQuestion);
        final Button cmdFile =findViewById(R.id.cmdFile);
        final Button cmdFilePic =findViewById(R.id.cmdFilePic);
        final  Button cmdSave =findViewById(R.id.cmdSave);
        final RecordView recordView = findViewById(R.id.record_view);

        // Checking shows only the radio choices; the section text stays hidden until "Section" is
        // picked. Unchecking also clears the choice, so checking again starts with nothing
        // selected.
        chkLastDrugRequest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true)
                {
                    radioLastDrugRequestIn.setVisibility(View.VISIBLE);
                    txtLastDrugRequestSection.setVisibility(View.GONE);
                }
                else {
                    radioLastDrugRequestIn.setVisibility(View.GONE);
                    radioLastDrugRequestIn.clearCheck();
                    txtLastDrugRequestSection.setVisibility(View.GONE);
                }
            }
        });
        chkTestRequest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true)
                {
                    radioTestRequestIn.setVisibility(View.VISIBLE);
                    txtTestRequestSection.setVisibility(View.GONE);
                }
                else {
                    radioTestRequestIn.setVisibility(View.GONE);
                    radioTestRequestIn.clearCheck();
                    txtTestRequestSection.setVisibility(View.GONE);
                }
            }
        });
        // Shows the file and camera buttons only while attachments are wanted. Already chosen
        // attachments stay set when the box is unchecked.
        chkTestResponse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true)
                {
                    cmdFile.setVisibility(View.VISIBLE);
                    cmdFilePic.setVisibility(View.VISIBLE);
                }
                else {
                    cmdFile.setVisibility(View.GONE);
                    cmdFilePic.setVisibility(View.GONE);
                }
            }
        });
        // The question text box, the record view and the record button are shown or hidden
        // together.
        chkQuestion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true)
                {
                    txtQuestion.setVisibility(View.VISIBLE);
                    recordView.setVisibility(View.VISIBLE);
                    btnRecord.setVisibility(View.VISIBLE);
                }
                else {
                    txtQuestion.setVisibility(View.GONE);
                    recordView.setVisibility(View.GONE);
                    btnRecord.setVisibility(View.GONE);

                }
            }
        });

        // clearCheck fires this listener with no button selected, so neither branch runs. The text
        // field is already hidden by the check box listener.
        radioLastDrugRequestIn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedId = radioLastDrugRequestIn.getCheckedRadioButtonId();
                if (selectedId==R.id.radioLastDrugRequestAll)
                {
                    txtLastDrugRequestSection.setVisibility(View.GONE);
                }
                else if (selectedId==R.id.radioLastDrugRequestSection)
                {
                    txtLastDrugRequestSection.setVisibility(View.VISIBLE);
                }

            }
        });

        // "Section" and "Date" share one text field, so txtTestRequestSection holds either a test
        // list or a date, depending on the checked radio.
        radioTestRequestIn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedId = radioTestRequestIn.getCheckedRadioButtonId();
                if (selectedId==R.id.radioTestRequestRotin)
                {
                    txtTestRequestSection.setVisibility(View.GONE);
                }
                else if (selectedId==R.id.radioTestRequestSection)
                {
                    txtTestRequestSection.setVisibility(View.VISIBLE);
                }
                else if (selectedId==R.id.radioTestRequestDate)
                {
                    txtTestRequestSection.setVisibility(View.VISIBLE);
                }
            }
        });
        cmdFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without read permission, the tap only asks for it. onPermissionsGranted does
                // nothing, so the user must tap again to open the picker.
                if (!EasyPermissions.hasPermissions(virtualvisitChoice.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    EasyPermissions.requestPermissions(virtualvisitChoice.this, getString(R.string.permission_pick_file),
                            PERMISSION_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    Intent intent;
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent = Intent.createChooser(intent, "Choose a file");

                    startActivityForResult(intent, REQUEST_FILE_PICK);
                }
            }
        });

        cmdFilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera capture needs both camera and storage-write permission. If either is
                // missing, the request is made and the tap ends.
                if (!EasyPermissions.hasPermissions(virtualvisitChoice.this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    EasyPermissions.requestPermissions(virtualvisitChoice.this, getString(R.string.permission_capture_Image),
                            PERMISSION_IMAGE_CAPTURE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The error toast appears only when the device reports a camera but no app can
                // handle the capture intent. A device without the camera feature goes on to start
                // the intent.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && cameraIntent.resolveActivity(getPackageManager()) == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_camera_problem), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // The path is built from FileUtils' image folder and a generated name.
                    // delete() clears any file already at that path before the camera writes
                    // there. Any failure aborts the capture with a toast.
                    photo = new File(FileUtils.getImagesPath(getApplicationContext()) + File.separator + FileUtils.generateImageName());
                    photo.delete();
                } catch (Exception ex) {
                    Log.e(TAG, "Can't create file to take picture!");
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_in_file_creation), Toast.LENGTH_LONG).show();
                    return;
                }
                // The authority is the package name plus ".myfileprovider", which must match the
                // provider declared for the app, or getUriForFile throws.
                attachedImagePath = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".myfileprovider", photo);
                // Grants the receiving camera app read access to the Uri.
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, attachedImagePath);
                startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
            }
        });

        // Each checked section sends its own independent request, so one tap can post several
        // messages. Nothing here stops a second tap from posting the text items again.
        cmdSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "All" sends a fixed message. "Section" sends the typed text as entered, and only
                // when it is non-empty; matches("") is true only for an empty string. With no
                // radio chosen, nothing is sent.
                if (chkLastDrugRequest.isChecked()==true)
                {
                    if (radioLastDrugRequestAll.isChecked()==true)
                    {
                        SaveChat("تقاضای تجدید همه داروها را دارم ","text",doctorid,sharedpreferences.getString("PatiantCode", ""),null,"");
                    }
                    else  if (radioLastDrugRequestSection.isChecked()==true && !txtLastDrugRequestSection.getText().toString().matches(""))
                    {
                        SaveChat( txtLastDrugRequestSection.getText().toString(),"text",doctorid,sharedpreferences.getString("PatiantCode", ""),null,"");
                    }
                }
                // "Routine" sends a fixed message. "Section" and "Date" put a fixed heading and a
                // newline before the typed text, and each needs non-empty text.
                if (chkTestRequest.isChecked()==true)
                {
                    if (radioTestRequestRotin.isChecked()==true)
                    {
                        SaveChat("تقاضای آزمایشات روتین را دارم",
                                "text",doctorid,sharedpreferences.getString("PatiantCode", ""),null,"");
                    }
                    else  if (radioTestRequestSection.isChecked()==true && !txtTestRequestSection.getText().toString().matches(""))
                    {
                        SaveChat("تقاضای آزمایشات ذیل را دارم:  \n" + txtTestRequestSection.getText().toString(),
                                "text",doctorid,sharedpreferences.getString("PatiantCode", ""),null,"");
                    }
                    else  if (radioTestRequestDate.isChecked()==true && !txtTestRequestSection.getText().toString().matches(""))
                    {
                        SaveChat("تقاضای آزمایشات در تاریخ ذیل را دارم:  \n"+txtTestRequestSection.getText().toString(),
                                "text",doctorid,sharedpreferences.getString("PatiantCode", ""),null,"");
                    }
                }
                // A picked file and a photo are both sent when both are set. The description comes
                // from CreateFilePath and the type is the file extension. The file case passes the
                // Uri with an empty path; the photo case passes a null Uri with the photo's
                // absolute path.
                if (chkTestResponse.isChecked()==true)
                {
                    if (fileUri!=null) {
                        SaveChat(FileUtils.CreateFilePath(virtualvisitChoice.this),
                                FileUtils.getFileExt(FileInformation.getPath(virtualvisitChoice.this,fileUri)),doctorid,sharedpreferences.getString("PatiantCode", ""), fileUri, "");
                        fileUri=null;
                    }
                    if (photo!=null) {
                        SaveChat(FileUtils.CreateFilePath(virtualvisitChoice.this),
                                FileUtils.getFileExt( photo.getAbsolutePath()),doctorid,sharedpreferences.getString("PatiantCode", ""), null, photo.getAbsolutePath());
                        photo=null;

                    }
                }
                // Typed text and the voice recording go as separate messages. Either can be sent
                // without the other.
                if (chkQuestion.isChecked()==true)
                {
                    if (!txtQuestion.getText().toString().matches(""))
                    {
                        SaveChat(txtQuestion.getText().toString(),"text",doctorid,sharedpreferences.getString("PatiantCode", ""),null,"");

                    }
                    if (recordingAudioFile!=null) {
                        SaveChat(FileUtils.CreateFilePath(virtualvisitChoice.this),
                                FileUtils.getFileExt(recordingAudioFile.getAbsolutePath()),doctorid,sharedpreferences.getString("PatiantCode", ""), null, recordingAudioFile.getAbsolutePath());
                        recordingAudioFile=null;
                    }
                }
                // With no box checked, Save sends nothing and opens VirtualVisit with
                // EXTRA_ReadOnly "0".
                if (chkLastDrugRequest.isChecked()==false && chkTestRequest.isChecked()==false && chkTestResponse.isChecked()==false && chkQuestion.isChecked()==false )
                {
                    Intent intent = new Intent(getApplicationContext(),VirtualVisit.class);
                    intent.putExtra("EXTRA_ReadOnly","0");
                    virtualvisitChoice.this.startActivity(intent);
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture clears photo so Save won't send a file the camera never wrote. This
        // must come before the RESULT_OK early return below, or it would never run.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != Activity.RESULT_OK)
            photo = null;
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_FILE_PICK:
                try {
                    // If data is null, the call throws. The exception is caught, a toast is shown,
                    // and fileUri keeps its previous value.
                    fileUri = data.getData();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(this, getString(R.string.error_in_reading_file), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_IMAGE_CAPTURE:
                // Tells observers of the photo Uri that its content was written by the camera.
                getContentResolver().notifyChange(attachedImagePath, null);

                break;

        }
    }
    /**
     * Binds the record button to the record view. The view's gesture callbacks drive the start,
     * cancel and finish of the MediaRecorder.
     */
    private void initRecorderView() {
        final RecordView recordView = findViewById(R.id.record_view);
        btnRecord = findViewById(R.id.btn_record);
        btnRecord.setRecordView(recordView);
        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                startRecordingAudio();
            }

            @Override
            public void onCancel() {
                cancelRecordingAudio();
            }

            @Override
            public void onFinish(long recordTime) {
                stopRecordingAudio();
            }

            @Override
            public void onLessThanSecond() {
                // A recording under one second is cancelled, which deletes its file, and an error
                // toast is shown.
                onCancel();
                Toast.makeText(virtualvisitChoice.this, getString(R.string.error_voice_duration_min), Toast.LENGTH_SHORT).show();
            }
        });
       } // end initRecorderView()

    /**
     * Without microphone and storage-write permission, this only asks for them and returns.
     * mMediaRecorder stays null, so the finish and cancel callbacks do nothing.
     */
    private void startRecordingAudio() {

        if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.erro_record_audio),
                    PERMISSION_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        recordingAudioFile = new File(FileUtils.getVoicesPath(this) + File.separator + FileUtils.generateVoiceName());

        mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, then the output file and
        // encoder, all before prepare(). The encoder call must come after setOutputFormat. The
        // result is AMR narrow-band audio in a 3GP container.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mMediaRecorder.setOutputFile(recordingAudioFile.getAbsolutePath());
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            // If prepare fails, the recorder is released and set to null, so a later stop or
            // cancel returns early.
            mMediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            e.printStackTrace();
            mMediaRecorder.release();
            mMediaRecorder = null;
            Toast.makeText(this, getString(R.string.error_in_file_creation), Toast.LENGTH_LONG).show();
            return;
        }

        mMediaRecorder.start();
    }

    private void stopRecordingAudio() {
        if (mMediaRecorder == null)
            return;

        // stop() finalises the file before release(). recordingAudioFile is kept so Save can send
        // it.
        mMediaRecorder.stop();
        mMediaRecorder.release();
        mMediaRecorder = null;

        if (recordingAudioFile != null) {
            attachedVoicePath = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".myfileprovider", recordingAudioFile);
        }
    }

    /**
     * Discards the current recording, if any, and leaves no voice to send.
     */
    private void cancelRecordingAudio() {
        if (mMediaRecorder == null)
            return;

        try {
            // stop() throws a RuntimeException when almost nothing was recorded, e.g. on a very
            // short press. It is caught so release() still runs.
            mMediaRecorder.stop();
        } catch (RuntimeException stopException) {
            stopException.printStackTrace();
        }
        mMediaRecorder.release();

        mMediaRecorder = null;

        if (recordingAudioFile != null)
            recordingAudioFile.delete();

        recordingAudioFile = null;
    }
    /**
     * Neither callback acts, so a granted permission does not resume the action that requested it.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Posts one chat message as form fields to GlobalServerAddress + "/AddChat". For any type
     * other than "text", Description carries SiteBaseURL. A reply with a positive Id for a
     * non-text type starts the file copy and FTP upload, named by that Id.
     */
    public  void SaveChat(final String description, final String type, final String recieverId, final String senderId,Uri fileUri,String sourcefile) {


        String URL = Global.GlobalServerAddress + "/AddChat" ;
        // A new queue is created for each message. The finished listener stops it after its one
        // request completes, so its threads don't stay running.
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        rq.addRequestFinishedListener(request -> rq.stop());
        StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject e = null;
                try {
                    // A reply that is not a JSON object shows the send-error toast and ends
                    // handling.
                    e = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Toast.makeText(getApplicationContext(), "در ارسال اشکالی ایجاد شد", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                        // Only a positive Id counts as stored. CreateFile copies from fileUri or
                        // sourcefile under that Id and returns the local path that is uploaded.
                        if (Integer.valueOf(e.getString("Id")) > 0) {
                            if (!type.equals("text")) {
                                String filename =FileUtils.CreateFile(virtualvisitChoice.this,fileUri,sourcefile,e.getString("Id")) ;
                                // The root view is passed so the upload thread can find and set
                                // the sender label.
                                View view = findViewById(android.R.id.content).getRootView();
                                final Thread upLoadThread = new UpLoadThread(filename, e.getString("Id"), view);
                                upLoadThread.start();
                            }
                        }
                    } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "در ارسال اشکالی ایجاد شد", Toast.LENGTH_LONG)
                        .show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("code", "0");
                if (!type.equals("text")) {
                    params.put("Description", SiteBaseURL);
                } else {
                    params.put("Description", description);
                }
                params.put("Type", type);
                params.put("RecieverId", recieverId);
                params.put("SenderId", senderId);
                return params;
            }
        };
        // Each attempt times out after 20000 ms, with up to 2 retries. With Volley's default
        // multiplier of 1, the timeout doubles per retry: 20000, 40000, then 80000 ms.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        rq.add(sr);
    }
    /**
     * Runs on its own thread, because the FTP transfer blocks. Only the two posted Runnables touch
     * the UI.
     */
    private class UpLoadThread extends  Thread{

        String sourcefile;
        String targetname;
        View view;

        public UpLoadThread(String sourcefile, String targetname, View view) {
            this.sourcefile = sourcefile;
            this.targetname = targetname;
            this.view = view;
        }

        @Override
        public void run() {
            super.run();

            // A one-element array lets both anonymous Runnables share the dialog, which the first
            // one creates.
            final AlertDialog[] alert = new AlertDialog[1];
            // Both Runnables are posted in order to the main thread's queue. The first therefore
            // runs before the second, and alert[0] is set before cancel() is called.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(virtualvisitChoice.this, R.style.AlertDialogStyle);
                    builder.setMessage("در حال انتقال اطلاعات .... لطفا کمی صبر کنید ");
                    builder.setCancelable(false);
                    alert[0] = builder.create();
                    alert[0].show();
                    // The label reads "/files/" plus the Id and extension, e.g. Id "42" and
                    // "a.jpg" give "/files/42.jpg".
                    TextView sender = view.findViewById(R.id.lbldescriptionsender);
                    sender.setText("/files/"+targetname+"."+FileUtils.getFileExt(sourcefile));
                    uploadQue=1;


                }
            });

            // Blocks this background thread until the transfer succeeds or fails.
            final boolean stored = CopyToFTP(sourcefile,targetname);




            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alert[0].cancel();
                    uploadQue=-1;
                    // Only a failure shows a toast. A successful upload just closes the dialog.
                    if (!stored) Toast.makeText(getApplicationContext(), "در ارسال اشکالی ایجاد شد", Toast.LENGTH_LONG).show();

                }
            });


        }
    }

    /**
     * Appends the source extension to the Id, e.g. "42" and ".../img.jpg" give "42.jpg". It
     * connects, and only after a successful login does it store the file under a fixed remote
     * folder. Any exception is printed and yields false.
     */
    private boolean CopyToFTP(String sourcefile,String targetname) {
        targetname+= "." + FileUtils.getFileExt(sourcefile);
        boolean stored = false;
        try {
            // Relaxes StrictMode for the calling thread so the blocking network calls are not
            // flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            FTPClient con = new FTPClient();

            con.connect(FTPIPAddress);

            if (con.login(FTPUserName, FTPPassword)) {
                // Passive mode has the client open the data connection. Binary type keeps image
                // and audio bytes unchanged in transfer.
                con.enterLocalPassiveMode();
                con.setFileType(FTP.BINARY_FILE_TYPE);
                FileInputStream in = new FileInputStream(new File(sourcefile));
                stored = con.storeFile("/clinic.example/clinic.example/wwwroot/Files/" + targetname, in);
                in.close();
                con.logout();
                con.disconnect();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return stored;
    }
}
