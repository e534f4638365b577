/*
 * Lets a patient write a question, attach at most one file, one photo, one voice recording and one
 * video, and post them to a server in two stages. The first press of send posts the question text
 * with the stored patient name and file number to AddQA; a positive Code in the JSON reply becomes
 * FatherCode, and each attachment is then posted on its own to AddQADetail under that code.
 * SendFile holds one slot per attachment kind, and the user is moved to Main2Activity once every
 * slot is non-zero. Attachments come in through onActivityResult for the file, photo and video,
 * and through the recorder callbacks for voice. Each one fills a uri plus a byte array or bitmap,
 * which the send handler and onBackPressed read.
 */
package obronex.mohsen.renalclinic;

import Classes.Global;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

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
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obronex.mohsen.renalclinic.ui.activities.ContentActivity;
import obronex.mohsen.renalclinic.utils.DialogHelper;
import obronex.mohsen.renalclinic.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements PermissionCallbacks so that EasyPermissions can hand grant results back to
 * onPermissionsGranted and onPermissionsDenied, which resume or drop the action that asked.
 */
public class getQuestion extends AppCompatActivity  implements EasyPermissions.PermissionCallbacks  {

    private final static String TAG = getQuestion.class.getSimpleName();

    /**
     * Request codes for startActivityForResult, matched in the onActivityResult switch; they must
     * stay distinct so each result reaches its own case.
     */
    private final static int REQUEST_FILE_PICK = 7;
    private final static int REQUEST_IMAGE_CAPTURE = 8;
    private final static int REQUEST_VIDEO_CAPTURE = 9;
    /**
     * Permission request codes given to EasyPermissions and matched in onPermissionsGranted to
     * re-run the action that made the request.
     */
    private static final int PERMISSION_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_IMAGE_CAPTURE = 2;
    private static final int PERMISSION_VIDEO_CAPTURE = 3;
    private static final int PERMISSION_RECORD_AUDIO = 4;



    /**
     * FileProvider uri made before the camera starts. While it is non-null, captureNewImage
     * refuses a second photo. It goes back to null on a cancelled capture or on delete.
     */
    private Uri attachedImagePath;
    /**
     * Non-null only while a recording runs. Stop, cancel, onStop and a failed prepare each release
     * it and set it to null, so the null checks in the stop and cancel methods make later
     * callbacks do nothing.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * File the current recording is written to. On finish it becomes the voice attachment, and on
     * cancel it is deleted.
     */
    private File recordingAudioFile;


    /**
     * ButterKnife fills these fields in onCreate, so nothing may touch them before
     * ButterKnife.bind runs.
     */
    @BindView(R.id.layout_main)
    View mainLayout;

    /**
     * Each layout stays hidden until its kind of attachment is loaded, and is hidden again by the
     * matching delete handler. Clicking it opens the attachment.
     */
    @BindView(R.id.layout_selected_image)
    View layoutSelectedImage;
    @BindView(R.id.layout_selected_video)
    View layoutSelectedVideo;
    @BindView(R.id.layout_selected_voice)
    View layoutSelectedVoice;
    @BindView(R.id.layout_selected_file)
    View layoutSelectedFile;

    /**
     * Labels that show the file name of the attachment loaded into each slot.
     */
    @BindView(R.id.lbl_image_name)
    TextView lblSelectedImageTitle;
    @BindView(R.id.lbl_video_name)
    TextView lblSelectedVideoTitle;
    @BindView(R.id.lbl_voice_name)
    TextView lblSelectedVoiceTitle;
    @BindView(R.id.lbl_file_name)
    TextView lblSelectedFileTitle;

    /**
     * Disabled while a send is in flight and enabled again by the failure paths, so a press can
     * retry.
     */
    @BindView(R.id.cmdSend)
    ImageButton btnSend;

    private String question;
    /**
     * Read for PatiantName and FileNo, both of which default to an empty string when absent.
     */
    SharedPreferences sharedpreferences;
    EditText txtmobile;
    private String mobile;
    EditText txtquestion;

    /**
     * Delete icons: placeholder1 is the file, 2 the image, 3 the video and 4 the voice. During a
     * send they also spin until SaveQaDetail accepts their slot.
     */
    ImageView cmdFiledel;
    ImageView cmdImagedel;
    ImageView cmdVideodel;
    ImageView cmdVoicedel;
    Context context=this;
    RecordButton btnRecord;

    /**
     * A non-null uri blocks a second attachment of the same kind in pickNewFile, captureNewVideo
     * and startRecordingAudio.
     */
    Uri attachedFilePath;
    Uri attachedVoicePath;
    Uri attachedVideoPath;
    /**
     * Contents read fully into memory when the attachment is made. The send handler treats null or
     * an empty array as no attachment of that kind.
     */
    byte[] generalFilebytes;
    byte[] voiceFilebytes;
    byte[] videoFilebytes;
    /**
     * Slots in the order file, image, voice, video. 0 means pending, -1 means no attachment, and a
     * positive value is the server code for an accepted upload. Example with only a photo: once
     * the question is accepted the array is {-1,0,-1,-1}. If the photo upload then returns 57, it
     * becomes {-1,57,-1,-1}, every slot is non-zero, and the user moves on.
     */
    int []SendFile=new int[]{0,0,0,0};
    /**
     * Becomes true on the first press of send. Every later press only retries attachments whose
     * SendFile slot is still 0; it does not post the question again. It is false again when the
     * question itself was not accepted.
     */
    boolean IsSendClick=false;
    /**
     * Server code of the accepted question. The retry branch of send posts pending attachments
     * under it.
     */
    Integer FatherCode=0;

    /**
     * The captured photo, decoded in onActivityResult. Non-null means an image attachment, which
     * is sent with the fixed type jpg.
     */
    Bitmap bitmap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fixed orientation stops rotation from recreating the activity, which would drop the
        // attachments and send state held in plain fields.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_get_question);

        ButterKnife.bind(this);

        cmdFiledel=findViewById(R.id.img_placeholder1);
        cmdImagedel=findViewById(R.id.img_placeholder2);
        cmdVideodel=findViewById(R.id.img_placeholder3);
        cmdVoicedel=findViewById(R.id.img_placeholder4);

        txtmobile=findViewById(R.id.txtMobile);
        sharedpreferences = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        // The mobile field only shows a fixed sentence around the stored patient name; a missing
        // name leaves a gap in that sentence.
        txtmobile.setText("سوال از طرف "+sharedpreferences.getString("PatiantName", "")+ " ارسال میگردد. ");
        txtquestion=findViewById(R.id.txtQuestion);
        initWidgets();
        initRecorderView();
    }

    /**
     * A successful result fills one attachment slot: a uri for display and opening, and the bytes
     * or bitmap that the send handler posts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, and the previous attachment state stays as it
        // was; only a cancelled photo drops the uri made for it, so another photo can be taken.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != RESULT_OK) attachedImagePath = null;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_FILE_PICK:
                    try {
                        // A null data intent throws here, and the catch below then shows the
                        // read-error toast.
                        Uri uri = data.getData();
                        attachedFilePath = uri;
                        layoutSelectedFile.setVisibility(View.VISIBLE);
                        lblSelectedFileTitle.setText(FileUtils.getFileName(this, uri));

                        generalFilebytes= FileUtils.getBytes(this,uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.error_in_reading_file), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case REQUEST_IMAGE_CAPTURE: {
                    // The camera wrote the photo to the uri passed as EXTRA_OUTPUT, so the photo
                    // is read from attachedImagePath and data is not used.
                    getContentResolver().notifyChange(attachedImagePath, null);
                    ContentResolver cr = getContentResolver();
                    try {
                         // The full photo is decoded into memory; the send handler encodes it
                         // later with getStringBmp.
                         bitmap = MediaStore.Images.Media.getBitmap(cr, attachedImagePath);
                        layoutSelectedImage.setVisibility(View.VISIBLE);
                        lblSelectedImageTitle.setText(FileUtils.getFileName(attachedImagePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.error_in_loading_image), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case REQUEST_VIDEO_CAPTURE:
                {
                    try{
                        Uri uri = data.getData();
                        attachedVideoPath = uri;
                        layoutSelectedVideo.setVisibility(View.VISIBLE);
                        // The label gets an .mp4 suffix appended to the name returned for the uri.
                        lblSelectedVideoTitle.setText(FileUtils.getFileName(uri) + ".mp4");

                        videoFilebytes=FileUtils.getBytes(this,uri);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Releases an active recorder once the screen is no longer visible. mMediaRecorder is then
     * null, so a later finish or cancel callback returns at once.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Hands the raw result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied on this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Re-runs the action that asked. Each action checks all its permissions again, so if only some
     * were granted it just asks again.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case PERMISSION_EXTERNAL_STORAGE:
                pickNewFile();
                break;
            case PERMISSION_IMAGE_CAPTURE:
                captureNewImage();
                break;
            case PERMISSION_VIDEO_CAPTURE:
                captureNewVideo();
                break;
        }
    }

    /**
     * On a denial nothing happens, and the user has to press the control again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        //do nothing
    }

    //region #Events
    private void initWidgets() {
        // The file and photo buttons both start at the same entry points that onPermissionsGranted
        // calls after a grant.
        findViewById(R.id.cmdFileAttached).setOnClickListener(v -> pickNewFile());
        findViewById(R.id.cmdPicAttached).setOnClickListener(v -> captureNewImage());
        btnSend.setOnClickListener(buttonView -> {
            // The button is disabled here and enabled again when the question or an attachment
            // fails, so the retry branch below can run.
            btnSend.setEnabled(false);
            // A question was already posted: only resend the attachments that are still pending
            if(IsSendClick==true)
            {
                // Each kind is posted again only if it still has data and its slot is still 0.
                // Example: the file was accepted with code 12 and the photo failed, so SendFile is
                // {12,0,-1,-1} and only the photo is sent again.
                if(generalFilebytes!=null && generalFilebytes.length!=0){
                    if(SendFile[0]==0)
                    {
                        // The file type sent is the extension taken from the file's display name.
                        SaveQaDetail(String.valueOf(FatherCode),FileUtils.getencoded(generalFilebytes), FileUtils.getFileExt(FileUtils.getFileName(this,attachedFilePath)),0);
                    }
                }
                if(bitmap !=null){

                    if(SendFile[1]==0){
                        SaveQaDetail(String.valueOf(FatherCode),FileUtils.getStringBmp(bitmap),"jpg",1);

                    }
                }
                if(voiceFilebytes!=null && voiceFilebytes.length!=0){
                    if(SendFile[2]==0){
                        SaveQaDetail(String.valueOf(FatherCode),FileUtils.getencoded(voiceFilebytes),FileUtils.getFileExt(attachedVoicePath),2);

                    }
                }
                if(videoFilebytes!=null && videoFilebytes.length!=0){
                    if(SendFile[3]==0){
                        SaveQaDetail(String.valueOf(FatherCode),FileUtils.getencoded(videoFilebytes), FileUtils.getFileExt(attachedVideoPath),3);

                    }
                }
            }
            else {
                // Set before the request is queued. The question failure paths in the response
                // listener set it back to false.
                IsSendClick=true;
                // All four icons start spinning together. SaveQaDetail stops each one when its own
                // slot is accepted.
                Animation startRotateAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.rotate);

                cmdFiledel.startAnimation(startRotateAnimation);
                cmdImagedel.startAnimation(startRotateAnimation);
                cmdVideodel.startAnimation(startRotateAnimation);
                cmdVoicedel.startAnimation(startRotateAnimation);

                    String URL = Global.GlobalServerAddress + "/AddQA";
                // A new queue for this single request; the finished listener stops it once the
                // request is done, so the queue does not linger.
                RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
                rq.addRequestFinishedListener(request -> rq.stop());

                StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            IsSendClick = false;
                            btnSend.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "اشکال در برقراری ارتباط با سرور!!!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            // The question counts as posted only when Code parses to a positive
                            // integer. For zero or a negative code, nothing is stored, no
                            // attachment is sent, and the next press posts the question again.
                            if (Integer.valueOf(jsonObject.getString("Code")) > 0) {
                                // Kept for the retry branch, which posts attachments that failed
                                // later under this same question code.
                                FatherCode = Integer.valueOf(jsonObject.getString("Code"));
                                // With no attachment at all, the send is complete as soon as the
                                // question is accepted.
                                if(generalFilebytes==null && bitmap ==null && videoFilebytes==null && voiceFilebytes==null)
                                {
                                    Toast.makeText(getApplicationContext(), "سوال شما در اسرع وقت پاسخ داده میشود", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(getApplicationContext(), Main2Activity.class);
                                    startActivity(intent);
                                }
                                // Every kind either uploads (if its slot is still 0) or sets its
                                // slot to -1. This lets the all-non-zero check in SaveQaDetail
                                // pass without kinds that were never attached.
                                if(generalFilebytes!=null && generalFilebytes.length!=0){

                                    if(SendFile[0]==0){
                                        // Passes the Code string from the reply, which is the same
                                        // value just stored in FatherCode.
                                        SaveQaDetail(jsonObject.getString("Code"),FileUtils.getencoded(generalFilebytes),FileUtils.getFileExt(FileUtils.getFileName(getQuestion.this,attachedFilePath)),0);

                                    }
                                }else{ SendFile[0]=-1;}
                                if(bitmap !=null){

                                    if(SendFile[1]==0){
                                        SaveQaDetail(jsonObject.getString("Code"),FileUtils.getStringBmp(bitmap),"jpg",1);

                                    }
                                }else{ SendFile[1]=-1;}
                                if(voiceFilebytes!=null && voiceFilebytes.length!=0){

                                    if(SendFile[2]==0){
                                        SaveQaDetail(jsonObject.getString("Code"),FileUtils.getencoded(voiceFilebytes),FileUtils.getFileExt(attachedVoicePath),2);

                                    }
                                }else{ SendFile[2]=-1;}
                                if(videoFilebytes!=null && videoFilebytes.length!=0){

                                    if(SendFile[3]==0){
                                        SaveQaDetail(jsonObject.getString("Code"),FileUtils.getencoded(videoFilebytes),FileUtils.getFileExt(attachedVideoPath),3);

                                    }
                                }else{ SendFile[3]=-1;}
                            } else {
                                IsSendClick = false;
                                btnSend.setEnabled(true);
                                Toast.makeText(getApplicationContext(), "اشکال در برقراری ارتباط با سرور!!!", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                            IsSendClick = false;
                            btnSend.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "اشکال در برقراری ارتباط با سرور!!!", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "اشکال در برقراری ارتباط با سرور!!!", Toast.LENGTH_LONG).show();
                        btnSend.setEnabled(true);
                        finish();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Question", txtquestion.getText().toString());
                        params.put("Name",sharedpreferences.getString("PatiantName", ""));
                        // Either branch sends FileNo, using an empty string when none is stored.
                        if(sharedpreferences.getString("FileNo", "")!="") {
                            params.put("FileNo", sharedpreferences.getString("FileNo", ""));
                        }
                        else
                        {
                            params.put("FileNo", "");
                        }
                        // NationalCode and Mobile are always sent empty, and IsPublish is always
                        // the text false.
                        params.put("NationalCode", "");
                        params.put("Mobile","");
                        params.put("IsPublish",String.valueOf(false));



                        return params;
                    }
                };
                // Volley adds timeout times multiplier to the timeout on each retry. With 1.0 the
                // three attempts wait 20, 40 and 80 seconds, about 140 seconds in all before the
                // error listener runs.
                sr.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
                rq.add(sr);
                // Shown as soon as the request is queued, before any reply arrives.
                Toast.makeText(this, getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
            }

        });

        // The image, video and voice are opened in ContentActivity; a general file goes to an
        // external viewer through showFile.
        layoutSelectedImage.setOnClickListener(v -> showFileContent(attachedImagePath,Const.ContentType.IMAGE));
        layoutSelectedVideo.setOnClickListener(v -> showFileContent(attachedVideoPath,Const.ContentType.VIDEO));
        layoutSelectedVoice.setOnClickListener(v->showFileContent(attachedVoicePath,Const.ContentType.VOICE));
        layoutSelectedFile.setOnClickListener(v->showFile(attachedFilePath));

        initRecorderView();
    }

    /**
     * Links the record button to its RecordView. The library then calls onStart, onCancel,
     * onFinish or onLessThanSecond as the user holds, slides or releases the button.
     */
    private void initRecorderView() {
        RecordView recordView = findViewById(R.id.record_view);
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
                // A recording shorter than a second goes through the cancel path, which discards
                // the partial file, before the toast appears.
                onCancel();
                Toast.makeText(getQuestion.this, getString(R.string.error_voice_duration_min), Toast.LENGTH_SHORT).show();
            }
        });
    }
    //endregion

    //region #Actions
    private void pickNewFile() {
        // Only one general file is allowed, until onDeleteFileClicked clears the uri.
        if (attachedFilePath != null) {
            Toast.makeText(this, R.string.error_files_count_limit, Toast.LENGTH_LONG).show();
            return;
        }

        // Asks for storage access and returns. After a grant, onPermissionsGranted calls this
        // method again.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_pick_file), PERMISSION_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }

        // Accepts content of any type through a system chooser. The uri that comes back is handled
        // under REQUEST_FILE_PICK.
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.setType("*/*");
        chooseFile = Intent.createChooser(chooseFile, "Choose a file");
        startActivityForResult(chooseFile, REQUEST_FILE_PICK);
    }

    private void captureNewImage() {
        if (attachedImagePath != null) {
            Toast.makeText(this, R.string.error_images_count_limit, Toast.LENGTH_LONG).show();
            return;
        }

        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_capture_Image), PERMISSION_IMAGE_CAPTURE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        boolean shouldExecWithError = false;
        // The resolve check runs only when the device reports a camera. Otherwise the flag stays
        // false and the intent is started as it is.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            if (takePictureIntent.resolveActivity(getPackageManager()) == null)
                shouldExecWithError = true;
        }

        if (shouldExecWithError) {
            Toast.makeText(this, getString(R.string.error_camera_problem), Toast.LENGTH_SHORT).show();

        }
        else {
            File imageFile = null;
            // Create the File where the photo should go
            try {
                // Only a path is built here. Deleting any file with the same name leaves the
                // camera a fresh target. An exception while building the path ends the capture
                // with a toast.
                imageFile = new File(FileUtils.getImagesPath() + File.separator + FileUtils.generateImageName());
                imageFile.delete();
            }
            catch (Exception e) {
                Log.e(TAG, "Can't create file to take picture!");
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.error_in_file_creation), Toast.LENGTH_LONG).show();
                return;
            }

            // Continue only if the File was successfully created

                attachedImagePath = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".myfileprovider",
                        imageFile);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The camera writes the full-size photo to this uri. The field is set before
                // launch so that onActivityResult reads the same uri.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, attachedImagePath);

                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

        }
    }

    /**
     * Only one video is allowed. No output uri is given, so the camera app chooses where to store
     * it and returns the uri in the result data.
     */
    private void captureNewVideo() {
        if (attachedVideoPath != null) {
            Toast.makeText(this, R.string.error_videos_count_limit, Toast.LENGTH_LONG).show();
            return;
        }

        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_capture_video), PERMISSION_IMAGE_CAPTURE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        boolean shouldExecWithError = false;
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (takeVideoIntent.resolveActivity(getPackageManager()) == null)
                shouldExecWithError = true;
        }

        if (shouldExecWithError) {
            Toast.makeText(this, getString(R.string.error_camera_problem), Toast.LENGTH_SHORT).show();
        }
        else {
            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        }
    }

    /**
     * Only one voice attachment is allowed. The early returns leave mMediaRecorder null, so the
     * later finish or cancel callback does nothing.
     */
    private void startRecordingAudio() {
        if (attachedVoicePath != null) {
            Toast.makeText(this, R.string.error_voices_count_limit, Toast.LENGTH_LONG).show();
            return;
        }

        if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.erro_record_audio), PERMISSION_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        // New file under the voices path, which onFinish turns into the voice attachment.
        recordingAudioFile = new File(FileUtils.getVoicesPath() + File.separator + FileUtils.generateVoiceName());

        mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs the source, output format, output file and encoder set in this order
        // before prepare; the encoder call is only valid after the format is set.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mMediaRecorder.setOutputFile(recordingAudioFile.getAbsolutePath());
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            // If prepare fails, the recorder is released and set to null, and the start is
            // abandoned with a toast.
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
        if (null == mMediaRecorder)
            return;

        mMediaRecorder.stop();
        mMediaRecorder.release();
        mMediaRecorder = null;

        if (recordingAudioFile != null) {
            // Uses the same FileProvider authority as the photo, so the viewer activities can read
            // the recording through the uri.
            attachedVoicePath = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".myfileprovider",
                    recordingAudioFile);
            layoutSelectedVoice.setVisibility(View.VISIBLE);
            lblSelectedVoiceTitle.setText(FileUtils.getFileName(attachedVoicePath));
            // The bytes are read now, so sending does not depend on the file still existing later.
            voiceFilebytes=FileUtils.getBytes(this,attachedVoicePath);
        }
        // Cleared so that a later cancel cannot delete the file that is now the voice attachment.
        recordingAudioFile = null;
    }

    private void cancelRecordingAudio() {
        if (null == mMediaRecorder)
            return;
        // stop() throws when nothing has been captured yet, for example on a very short recording.
        // The recorder is released either way.
        try {
            mMediaRecorder.stop();
        }
        catch (RuntimeException stopEx)
        {
            stopEx.printStackTrace();
        }
        mMediaRecorder.release();
        mMediaRecorder = null;

        // Removes the partial recording so that no attachment is left behind.
        if (recordingAudioFile != null)
            recordingAudioFile.delete();
        recordingAudioFile = null;
    }

    /**
     * Passes the uri and a Const content type to ContentActivity, which shows the attachment.
     */
    private void showFileContent(Uri pPath,int pContentType){
        Intent i = new Intent(this, ContentActivity.class);
        i.putExtra(Const.ExtraKeys.CONTENT_TYPE,pContentType);
        i.putExtra(Const.ExtraKeys.CONTENT,pPath);
        startActivity(i);
    }

    /**
     * Opens the file in whichever app handles its mime type. If no app is installed for it, a
     * toast is shown in place of a crash.
     */
    private void showFile(Uri uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = FileUtils.getMimeType(uri);
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e){
            Toast.makeText(this, getString(R.string.error_cant_open_file), Toast.LENGTH_LONG).show();
        }
    }

    //endregion

    //region #OnClicks
    @OnClick(R.id.img_placeholder2)
    public void onDeleteImageClicked() {
        // Deletes only after the user confirms. Clearing the uri lets a new photo be taken, and
        // clearing the bitmap makes send skip the image.
        DialogHelper.showOkCancelDialog(this, getString(R.string.dialog_title_delete_file), getString(R.string.dialog_content_delete_file), () -> {
            attachedImagePath = null;
            bitmap = null;
            layoutSelectedImage.setVisibility(View.GONE);
        });
    }

    @OnClick(R.id.img_placeholder3)
    public void onDeleteVideoClicked() {
        // After confirmation, clearing the uri lets a new video be recorded, and clearing the
        // bytes makes send skip the video.
        DialogHelper.showOkCancelDialog(this, getString(R.string.dialog_title_delete_file), getString(R.string.dialog_content_delete_file), () -> {
            attachedVideoPath = null;
            videoFilebytes = null;
            layoutSelectedVideo.setVisibility(View.GONE);
        });
    }

    @OnClick(R.id.img_placeholder4)
    public void onDeleteVoiceClicked() {
        // After confirmation, clearing the uri lets recording start again, and clearing the bytes
        // makes send skip the voice.
        DialogHelper.showOkCancelDialog(this, getString(R.string.dialog_title_delete_file), getString(R.string.dialog_content_delete_file), () -> {
            attachedVoicePath = null;
            voiceFilebytes = null;
            layoutSelectedVoice.setVisibility(View.GONE);
        });
    }

    @OnClick(R.id.img_placeholder1)
    public void onDeleteFileClicked() {
        // After confirmation, clearing the uri lets another file be picked, and clearing the bytes
        // makes send skip the file.
        DialogHelper.showOkCancelDialog(this, getString(R.string.dialog_title_delete_file), getString(R.string.dialog_content_delete_file), () -> {
            attachedFilePath = null;
            generalFilebytes = null;
            layoutSelectedFile.setVisibility(View.GONE);
        });
    }
    //endregion
    public void SaveQaDetail(final String code, final String generalfile, final String generalfiletype, final int fileindex){
        // Posts one attachment under the question code, with its encoded content and type.
        // fileindex chooses the SendFile slot and the icon, in the order file, image, voice,
        // video.
        String URL = Global.GlobalServerAddress +"/AddQADetail" ;
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        rq.addRequestFinishedListener(request -> rq.stop());

        StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    btnSend.setEnabled(true);
                    Toast.makeText(getApplicationContext(),"در ارسال یکی از فایلها مشکل ایجاد شد دوباره تلاش کنید یا فایل مورد نظر را حذف کنید",Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // A positive code marks the slot as done. Note that slot 2 is voice but uses
                    // placeholder4, and slot 3 is video but uses placeholder3.
                    if (Integer.valueOf(jsonObject.getString("Code"))>0){
                        SendFile[fileindex]=Integer.valueOf(jsonObject.getString("Code"));
                        if (fileindex==0){cmdFiledel.clearAnimation();}
                        else if(fileindex==1){cmdImagedel.clearAnimation();}
                        else if(fileindex==2){cmdVoicedel.clearAnimation();}
                        else if(fileindex==3){cmdVideodel.clearAnimation();}
                        // Completion means no slot is still 0. Slots at -1 had nothing to send,
                        // and the others hold accepted codes.
                        if(SendFile[0]!=0 && SendFile[1]!=0&&SendFile[2]!=0&&SendFile[3]!=0) {

                            Toast.makeText(getApplicationContext(), "سوال شما در اسرع وقت پاسخ داده میشود", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getApplicationContext(), Main2Activity.class);
                            startActivity(intent);
                        }

                    } else {
                        // A rejected upload leaves its slot at 0 and enables send again, so the
                        // next press repeats just this upload.
                        btnSend.setEnabled(true);
                        Toast.makeText(getApplicationContext(),"در ارسال یکی از فایلها مشکل ایجاد شد دوباره تلاش کنید یا فایل مورد نظر را حذف کنید",Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure leaves the slot at 0 and enables send again, so the retry
                // branch can post this upload on the next press.
                btnSend.setEnabled(true);
                Toast.makeText(getApplicationContext(),"در ارسال یکی از فایلها مشکل ایجاد شد دوباره تلاش کنید یا فایل مورد نظر را حذف کنید",Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Code links this attachment to the question accepted earlier.
                params.put("Code", code);
                params.put("GeneralFile", generalfile);
                params.put("GeneralFileType", generalfiletype);
                return params;
            }
        };
        // Same retry policy as the question: three attempts waiting 20, 40 and 80 seconds.
        sr.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
        rq.add(sr);
    }
    @Override
    public void onBackPressed() {
        // With no attachments, back goes straight to Main2Activity, whatever the send state.
        if(generalFilebytes==null && bitmap ==null && videoFilebytes==null && voiceFilebytes==null) {
            Intent intent = new Intent(getApplicationContext(), Main2Activity.class);
            startActivity(intent);
        }
        else if(IsSendClick==true)
        {
            // A slot still at 0 means an upload has not yet been accepted, so leaving needs
            // confirmation first.
            if(SendFile[0]==0 ||SendFile[1]==0 || SendFile[2]==0 ||SendFile[3]==0) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setMessage("ارسال فایلها درحال انجام است برای خروج مطمئن هستید؟");
                builder2.setCancelable(true);

                builder2.setPositiveButton(
                        "بله",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // On yes, the user leaves for Main2Activity and the pending
                                // uploads are not waited for.
                                Intent intent = new Intent(getApplicationContext(), Main2Activity.class);
                                startActivity(intent);
                                dialog.cancel();
                            }
                        });

                builder2.setNegativeButton(
                        "خیر",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // On no, the dialog closes and the user stays on this screen while
                                // uploads continue.
                                dialog.cancel();
                            }
                        });

                AlertDialog alert12 = builder2.create();
                alert12.show();
            }
        }
        else
        {
            // Attachments exist but send was never pressed, so the user leaves without a prompt
            // and nothing is uploaded.
            Intent intent = new Intent(getApplicationContext(), Main2Activity.class);

            startActivity(intent);
        }

    }
}
