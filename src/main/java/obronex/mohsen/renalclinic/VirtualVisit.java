/*
 * Runs a chat screen between the patient, whose code comes from shared preferences, and the
 * receiver in doctorid, using an HTTP server for message records and FTP for attachment bytes.
 * onCreate loads the history with getchat into chlist, which the chatadabtor adapter shows, and
 * registers for pushed messages that onMessageReceived appends. Sending text, a picked file, a
 * camera photo or video, or a recorded voice clip each adds a local row at once and calls
 * SaveChat; for attachments the server's new id names the file that UpLoadThread copies over FTP
 * while uploadQue counts transfers in progress. Tapping an attachment row downloads it with
 * DownloadThread into app storage and opens it in another app. Permission grants come back through
 * EasyPermissions to restart file picking or capture.
 */
package obronex.mohsen.renalclinic;

import Classes.FileInformation;
import Classes.Global;
import Classes.chat;
import Classes.chatadabtor;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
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

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obronex.mohsen.renalclinic.ui.activities.ContentActivity;
import obronex.mohsen.renalclinic.utils.DialogHelper;
import obronex.mohsen.renalclinic.utils.FileUtils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class VirtualVisit extends AppCompatActivity implements EasyPermissions.PermissionCallbacks,
        MyFirebaseMessagingService.MessageListener {

    private static final String TAG = VirtualVisit.class.getSimpleName();

    /**
     * Rows shown by the list; server history, local sends and pushed messages all append here, and
     * each change is followed by adapter.notifyDataSetChanged().
     */
    ArrayList<chat> chlist = new ArrayList<>();
    chatadabtor adapter;
    /**
     * Assigned in initRecorderView, which initWidgets calls before the text watcher can fire, so
     * the watcher's visibility toggles never see it null.
     */
    RecordButton btnRecord;
    ListView list;

    /**
     * Permission request codes handed to EasyPermissions; onPermissionsGranted maps the first
     * three back to the action that asked. They are kept apart from the activity-result codes
     * below.
     */
    private static final int PERMISSION_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_IMAGE_CAPTURE = 2;
    private static final int PERMISSION_VIDEO_CAPTURE = 3;
    private static final int PERMISSION_RECORD_AUDIO = 4;
    private static final int PERMISSION_READ_DOWNLOAD = 5;

    /**
     * Codes for startActivityForResult; onActivityResult acts on them only when the result is
     * RESULT_OK, so a cancelled picker or camera adds nothing.
     */
    private static final int REQUEST_FILE_PICK = 7;
    private static final int REQUEST_IMAGE_CAPTURE = 8;
    private static final int REQUEST_VIDEO_CAPTURE = 9;

    @BindView(R.id.layout_chat)
    View mainLayout;

    @BindView(R.id.layout_send)
    View sendLayout;

    @BindView(R.id.layout_selected_file)
    View layoutSelectedFile;

    @BindView(R.id.layout_selected_image)
    View layoutSelectedImage;

    @BindView(R.id.layout_selected_video)
    View layoutSelectedVideo;

    @BindView(R.id.layout_selected_voice)
    View layoutSelectedVoice;

    @BindView(R.id.reveal_items)
    LinearLayout attachMenu;

    @BindView(R.id.btn_attach)
    ImageButton btnAttach;

    @BindView(R.id.btn_send)
    ImageButton btnSend;

    @BindView(R.id.txt_input)
    EditText txtMessageText;

    @BindView(R.id.lbl_file_name)
    TextView lblSelectedFileTitle;

    @BindView(R.id.lbl_image_name)
    TextView lblSelectedImageTitle;

    @BindView(R.id.lbl_video_name)
    TextView lblSelectedVideoTitle;

    @BindView(R.id.lbl_voice_name)
    TextView lblSelectedVoiceTitle;


    /**
     * Content Uris of the current attachments; the image and video ones are FileProvider Uris
     * created before the camera starts, and the remove dialogs reset them to null.
     */
    private Uri attachedFilePath;
    private Uri attachedImagePath;
    private Uri attachedVideoPath;
    private Uri attachedVoicePath;

    /**
     * Local files the camera or recorder writes into; onActivityResult reads photo and video back
     * by path, so they must still be set when the result arrives.
     */
    private File photo;
    private File video;
    private File recordingAudioFile;
    /**
     * Non-null only while a recording is in progress; stop, cancel and onStop each release it and
     * reset it to null.
     */
    private MediaRecorder mMediaRecorder;
    ProgressDialog progressDialog;

    SharedPreferences sharedpreferences;
    /**
     * Number of FTP uploads running, changed only inside runOnUiThread blocks of UpLoadThread so
     * it is read and written on the main thread; onBackPressed asks for confirmation while it is
     * above zero.
     */
    private int uploadQue;

    /**
     * Sent as the Description of every non-text message in SaveChat; the uploaded file's full
     * path, such as /files/42.jpg, is only written into the local row.
     */
    private String SiteBaseURL = "/files";
    /**
     * The FTP host is the host part of the server address, so HTTP and FTP traffic go to the same
     * machine.
     */
    private String FTPIPAddress = Uri.parse(Global.GlobalServerAddress).getHost();
    /**
     * Login used by both the upload and the download methods.
     */
    private String FTPUserName = "clinic.example";
    private String FTPPassword = "FTP_PASSWORD_PLACEHOLDER";

    /**
     * Sent as RecieverId for every outgoing message and used as sender of pushed ones; nothing in
     * this class changes it from -1.
     */
    private String doctorid = "-1";

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters from the messaging service so later pushes are not delivered to a destroyed
        // activity whose views and adapter are gone.
        MyFirebaseMessagingService.setListener(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_visit);
        // Binds the @BindView fields and @OnClick handlers; it must run after setContentView and
        // before any bound view is touched.
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Global.GlobalAppState = 3;
        list = findViewById(R.id.list);

        adapter = new chatadabtor(this, chlist);

        list.setAdapter(adapter);


        // The patient code stored under PatiantCode in these preferences is used as sender for
        // uploads and history; an absent value becomes an empty string.
        sharedpreferences = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);

        // A value of 1 for EXTRA_ReadOnly hides the whole send bar, so the history can only be
        // read.
        if (getIntent().getStringExtra("EXTRA_ReadOnly").equals("1")) {
            sendLayout.setVisibility(View.GONE);
        }


        // Registered before getchat so pushes arriving while the history loads are still appended.
        MyFirebaseMessagingService.setListener(this::onMessageReceived);
        getchat();
        initWidgets();
        initRecorderView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch sends the attachment with SaveChat, then adds a placeholder row with
        // description *** and the file extension as type; when SaveChat's reply arrives,
        // UpLoadThread relabels the bottom visible row, which relies on that placeholder still
        // being last.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_FILE_PICK:
                    try {
                        Uri fileUri = data.getData();
                        attachedFilePath = fileUri;

                        // The type sent is the extension of the path FileInformation.getPath
                        // resolves from the content Uri, e.g. report.pdf gives pdf. The Uri itself
                        // is passed on so FileUtils.CreateFile receives it together with the
                        // server id.
                        SaveChat(FileUtils.CreateFilePath(this), FileUtils.getFileExt(FileInformation.getPath(this, fileUri)), doctorid, sharedpreferences.getString("PatiantCode", ""), fileUri, "");
                        chat ch = new chat("0", "***", FileUtils.getFileExt(FileInformation.getPath(this, fileUri)), doctorid, sharedpreferences.getString("PatiantCode", ""), "");
                        chlist.add(ch);
                        adapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.error_in_reading_file), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case REQUEST_IMAGE_CAPTURE: {
                    // Tells content observers that the FileProvider Uri now holds the captured
                    // photo; the photo is then sent by its file path with no Uri.
                    this.getContentResolver().notifyChange(attachedImagePath, null);

                    try {
                        SaveChat(FileUtils.CreateFilePath(this), FileUtils.getFileExt(photo.getAbsolutePath()), doctorid, sharedpreferences.getString("PatiantCode", ""), null, photo.getAbsolutePath());
                        chat ch = new chat("0", "***", FileUtils.getFileExt(photo.getAbsolutePath()), doctorid, sharedpreferences.getString("PatiantCode", ""), "");
                        chlist.add(ch);
                        adapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.error_in_loading_image), Toast.LENGTH_SHORT).show();
                    }

                    break;
                }
                case REQUEST_VIDEO_CAPTURE:
                    try {
                        this.getContentResolver().notifyChange(attachedVideoPath, null);

                        SaveChat(FileUtils.CreateFilePath(this), FileUtils.getFileExt(video.getAbsolutePath()), doctorid, sharedpreferences.getString("PatiantCode", ""), null, video.getAbsolutePath());
                        chat ch = new chat("0", "***", FileUtils.getFileExt(video.getAbsolutePath()), doctorid, sharedpreferences.getString("PatiantCode", ""), "");
                        chlist.add(ch);
                        adapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        // Failures here are only logged; no toast is shown.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen mid-recording frees the microphone; the partly written file stays in
        // place and no message is sent for it.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Restarts the action that requested the grant. Codes 4 and 5 have no case, so a granted
        // microphone or download permission takes effect on the user's next press or tap.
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

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }

    private void initWidgets() {
        // Starts INVISIBLE rather than GONE so the menu keeps its laid-out size, which both reveal
        // animations read as their radius.
        attachMenu.setVisibility(View.INVISIBLE);

        findViewById(R.id.btn_documents).setOnClickListener(v -> {
            hideAttachMenu(attachMenu);
            pickNewFile();
        });

        findViewById(R.id.btn_camera).setOnClickListener(v -> {
            hideAttachMenu(attachMenu);
            captureNewImage();
        });

        // This button records a video rather than opening a gallery.
        findViewById(R.id.btn_gallery).setOnClickListener(v -> {
            hideAttachMenu(attachMenu);
            captureNewVideo();
        });

        btnSend.setOnClickListener((View buttonView) -> {
            // Sends the typed text with type text, then appends a local row with id 0 and no date
            // so it appears before the server replies; clearing the field afterwards fires the
            // watcher, which swaps the send button back for attach and record.
            SaveChat(txtMessageText.getText().toString(), "text", doctorid, sharedpreferences.getString("PatiantCode", ""), null, "");
            chat ch = new chat("0", txtMessageText.getText().toString(), "text", doctorid, sharedpreferences.getString("PatiantCode", ""), "");
            chlist.add(ch);
            adapter.notifyDataSetChanged();

            txtMessageText.setText("");
        });

        btnAttach.setOnClickListener(buttonView -> switchAttachMenuState(attachMenu));

        mainLayout.setOnClickListener(v -> hideAttachMenu(attachMenu));

        txtMessageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any edit closes the attach menu. Non-empty text shows only the send button;
                // empty text restores attach and record, so send and record never show together.
                hideAttachMenu(attachMenu);

                if (charSequence.length() > 0) {
                    btnAttach.setVisibility(View.GONE);
                    btnRecord.setVisibility(View.GONE);

                    btnSend.setVisibility(View.VISIBLE);
                } else {
                    btnAttach.setVisibility(View.VISIBLE);
                    btnRecord.setVisibility(View.VISIBLE);

                    btnSend.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // These panels show the attached Uris in ContentActivity; the file panel instead hands its
        // Uri to an external viewer through showFile.
        layoutSelectedImage.setOnClickListener(v -> showFileContent(attachedImagePath, Const.ContentType.IMAGE));

        layoutSelectedVideo.setOnClickListener(v -> showFileContent(attachedVideoPath, Const.ContentType.VIDEO));

        layoutSelectedVoice.setOnClickListener(v -> showFileContent(attachedVoicePath, Const.ContentType.VOICE));

        layoutSelectedFile.setOnClickListener(v -> showFile(attachedFilePath));

        initRecorderView();
    }

    private void initRecorderView() {
        // Links the record button to the sliding record view, whose listener drives the
        // MediaRecorder lifecycle below.
        RecordView recordView = findViewById(R.id.record_view);
        btnRecord = findViewById(R.id.btn_record);
        btnRecord.setRecordView(recordView);

        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                // Hides the text field and attach button while recording so the record view has
                // the bar; the finish and cancel handlers restore both.
                btnAttach.setVisibility(View.GONE);

                txtMessageText.setVisibility(View.GONE);

                hideAttachMenu(attachMenu);

                startRecordingAudio();
            }

            @Override
            public void onCancel() {
                btnAttach.setVisibility(View.VISIBLE);

                txtMessageText.setVisibility(View.VISIBLE);

                cancelRecordingAudio();
            }

            @Override
            public void onFinish(long recordTime) {
                btnAttach.setVisibility(View.VISIBLE);

                txtMessageText.setVisibility(View.VISIBLE);

                // A completed gesture stops the recorder and sends the clip through
                // stopRecordingAudio.
                stopRecordingAudio();
            }

            @Override
            public void onLessThanSecond() {
                // A press under one second takes the cancel path, which restores the bar and
                // deletes the partial file, then explains why with a toast.
                onCancel();
                Toast.makeText(VirtualVisit.this, getString(R.string.error_voice_duration_min), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void switchAttachMenuState(LinearLayout menuLayout) {
        // Toggles on visibility: hideAttachMenu sets INVISIBLE only when its animation ends, so a
        // click during the shrink still sees VISIBLE and hides again.
        if (menuLayout.getVisibility() != View.VISIBLE) {
            showAttachMenu(menuLayout);
        } else {
            hideAttachMenu(menuLayout);
        }
    }

    @SuppressLint("NewApi")
    private void showAttachMenu(LinearLayout menuLayout) {
        // The reveal grows from the menu's left and bottom edges out to its larger side, e.g. a
        // 300 by 120 menu reveals to a radius of 300 px in 100 ms.
        int cx = attachMenu.getLeft();
        int cy = attachMenu.getBottom();
        int finalRadius = Math.max(menuLayout.getWidth(), menuLayout.getHeight());

        // Below Lollipop the circular reveal from the io.codetail library is used; in both
        // branches the view is made visible before start so the growing circle is drawn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SupportAnimator animator = ViewAnimationUtils.createCircularReveal(menuLayout, cx, cy, 0, finalRadius);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(100);
            menuLayout.setVisibility(View.VISIBLE);
            animator.start();
        } else {
            Animator anim = android.view.ViewAnimationUtils.createCircularReveal(menuLayout, cx, cy, 0, finalRadius);
            menuLayout.setVisibility(View.VISIBLE);
            anim.setDuration(100);
            anim.start();
        }
    }

    @SuppressLint("NewApi")
    private void hideAttachMenu(LinearLayout menuLayout) {
        int cx = attachMenu.getLeft();
        int cy = attachMenu.getBottom();
        // Shrinks with the same origin and radius as showAttachMenu, and sets INVISIBLE only when
        // the animation ends so the shrinking circle stays on screen.
        int initialRadius = Math.max(menuLayout.getWidth(), menuLayout.getHeight());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SupportAnimator animator = ViewAnimationUtils.createCircularReveal(menuLayout, cx, cy, 0, initialRadius);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(100);
            // A growing reveal is built and then reversed so it runs from the full radius down to
            // zero.
            SupportAnimator animatorReverse = animator.reverse();
            animatorReverse.addListener(new SupportAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart() {

                }

                @Override
                public void onAnimationEnd() {
                    menuLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel() {

                }

                @Override
                public void onAnimationRepeat() {

                }
            });
            animatorReverse.start();
        } else {
            // The platform call takes the radii directly, from full size down to 0.
            Animator anim = android.view.ViewAnimationUtils.createCircularReveal(menuLayout, cx, cy, initialRadius, 0);
            anim.setDuration(100);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    menuLayout.setVisibility(View.INVISIBLE);
                }
            });
            anim.start();
        }
    }

    private void pickNewFile() {
        // Without read access the request is made and the method returns; a grant calls it again
        // through onPermissionsGranted with code 1.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_pick_file),
                    PERMISSION_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }

        // Any MIME type is accepted; the chooser lets the user pick which app supplies the content
        // Uri returned in onActivityResult.
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.setType("*/*");
        chooseFile = Intent.createChooser(chooseFile, "Choose a file");
        startActivityForResult(chooseFile, REQUEST_FILE_PICK);
    }

    private void captureNewImage() {
        // Camera and storage are both required; a grant re-enters this method through code 2.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_capture_Image),
                    PERMISSION_IMAGE_CAPTURE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The error shows only when the device reports a camera yet no app handles the capture
        // intent; in every other case capture is attempted.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                cameraIntent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, getString(R.string.error_camera_problem), Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Builds a fresh name in the images folder and deletes any existing file of that
                // name so the camera writes a new one.
                photo = new File(FileUtils.getImagesPath(this) + File.separator +
                        FileUtils.generateImageName());
                photo.delete();
            } catch (Exception ex) {
                Log.e(TAG, "Can't create file to take picture!");
                ex.printStackTrace();
                Toast.makeText(this, getString(R.string.error_in_file_creation), Toast.LENGTH_LONG).show();
                return;
            }

            // The camera app gets a FileProvider content Uri with read permission granted by flag
            // instead of a raw path; the authority must match a provider declared for this package
            // or getUriForFile throws.
            attachedImagePath = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".myfileprovider", photo);

            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, attachedImagePath);
            startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private void captureNewVideo() {
        // Same flow as captureNewImage with a video name and code 3; the video is also placed in
        // the images folder.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_capture_video),
                    PERMISSION_VIDEO_CAPTURE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                takeVideoIntent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, getString(R.string.error_camera_problem), Toast.LENGTH_SHORT).show();
        } else {
            try {
                video = new File(FileUtils.getImagesPath(this) + File.separator +
                        FileUtils.generateVideoName());
                video.delete();
            } catch (Exception ex) {
                Log.e(TAG, "Can't create file to take picture!");
                ex.printStackTrace();
                Toast.makeText(this, getString(R.string.error_in_file_creation), Toast.LENGTH_LONG).show();
                return;
            }

            attachedVideoPath = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".myfileprovider", video);
            takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, attachedVideoPath);
            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        }
    }

    private void startRecordingAudio() {
        // Without permission the recorder is never created, so the later finish or cancel
        // callbacks find it null and do nothing.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.erro_record_audio),
                    PERMISSION_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        recordingAudioFile = new File(FileUtils.getVoicesPath(this) + File.separator +
                FileUtils.generateVoiceName());

        // MediaRecorder needs this order: source, then output format, then output file and
        // encoder, then prepare and start; here a 3GP container with AMR narrowband audio.
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mMediaRecorder.setOutputFile(recordingAudioFile.getAbsolutePath());
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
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
        // A null recorder means recording never started, so there is nothing to send.
        if (mMediaRecorder == null)
            return;

        mMediaRecorder.stop();
        mMediaRecorder.release();
        mMediaRecorder = null;

        if (recordingAudioFile != null) {
            // The clip becomes a FileProvider Uri for the preview panel and the row's name, while
            // SaveChat and the upload use its absolute path.
            attachedVoicePath = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".myfileprovider", recordingAudioFile);

            SaveChat(FileUtils.CreateFilePath(this), FileUtils.getFileExt(recordingAudioFile.getAbsolutePath()), doctorid, sharedpreferences.getString("PatiantCode", ""), null, recordingAudioFile.getAbsolutePath());
            chat ch = new chat("0", FileUtils.getFileName(attachedVoicePath), FileUtils.getFileExt(recordingAudioFile.getAbsolutePath()), doctorid, sharedpreferences.getString("PatiantCode", ""), "");
            chlist.add(ch);
            adapter.notifyDataSetChanged();

        }

        // Cleared so a later cancel cannot delete a clip already queued for upload.
        recordingAudioFile = null;
    }

    private void cancelRecordingAudio() {
        if (mMediaRecorder == null)
            return;

        try {
            // MediaRecorder.stop throws when no valid audio was captured, as after a very short
            // press; the exception is only printed so release and deletion still run.
            mMediaRecorder.stop();
        } catch (RuntimeException stopException) {
            stopException.printStackTrace();
        }
        mMediaRecorder.release();

        mMediaRecorder = null;

        // Discards the partial recording; nothing was sent to the server for it.
        if (recordingAudioFile != null)
            recordingAudioFile.delete();

        recordingAudioFile = null;
    }

    private void showFileContent(Uri filePath, int contentType) {
        Intent i = new Intent(this, ContentActivity.class);
        // ContentActivity receives the content type and the Uri under the Const extra keys.
        i.putExtra(Const.ExtraKeys.CONTENT_TYPE, contentType);
        i.putExtra(Const.ExtraKeys.CONTENT, filePath);
        startActivity(i);
    }

    private void showFile(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The viewer app is chosen by the MIME type FileUtils derives from the Uri; when no app
        // matches, a toast is shown instead of crashing.
        String mime = FileUtils.getMimeType(uri);

        intent.setDataAndType(uri, mime);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.error_cant_open_file), Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.btn_remove_image)
    public void onDeleteImageClicked() {
        // After the user confirms in the OK/Cancel dialog, the attachment Uri is cleared and its
        // preview panel hidden; the file itself is left on disk.
        DialogHelper.showOkCancelDialog(this, getString(R.string.dialog_title_delete_file), getString(R.string.dialog_content_delete_file), () -> {
            attachedImagePath = null;
            layoutSelectedImage.setVisibility(View.GONE);
        });
    }

    @OnClick(R.id.btn_remove_video)
    public void onDeleteVideoClicked() {
        DialogHelper.showOkCancelDialog(this, getString(R.string.dialog_title_delete_file), getString(R.string.dialog_content_delete_file), () -> {
            attachedVideoPath = null;
            layoutSelectedVideo.setVisibility(View.GONE);
        });
    }

    @OnClick(R.id.btn_remove_voice)
    public void onDeleteVoiceClicked() {
        DialogHelper.showOkCancelDialog(this, getString(R.string.dialog_title_delete_file), getString(R.string.dialog_content_delete_file), () -> {
            attachedVoicePath = null;
            layoutSelectedVoice.setVisibility(View.GONE);
        });
    }

    @OnClick(R.id.btn_remove_file)
    public void onDeleteFileClicked() {
        DialogHelper.showOkCancelDialog(this, getString(R.string.dialog_title_delete_file), getString(R.string.dialog_content_delete_file), () -> {
            attachedFilePath = null;
            layoutSelectedFile.setVisibility(View.GONE);
        });
    }

    public void getchat() {

        // Shown until either the success or the error callback dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا کمی صبر کنید ...");
        progressDialog.show();

        // Posts the patient code as SenderId and doctorid as RecieverId, asking for page 1 with a
        // page size of 10000, so histories up to that many messages arrive in one reply.
        String URL = Global.GlobalServerAddress + "/GetChatAllBySenderReciever";
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        // Each call builds its own queue and stops it once its single request finishes, so no
        // queue outlives the request.
        rq.addRequestFinishedListener(request -> rq.stop());
        final StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                JSONArray dataJsonArr = null;
                try {
                    // A reply that is not a JSON array counts as a connection problem and adds
                    // nothing.
                    dataJsonArr = new JSONArray(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    // Probes the first element; on an empty array this throws and is only logged,
                    // and the loop below then runs zero times.
                    dataJsonArr.getJSONObject(0);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                for (int i = 0; i < dataJsonArr.length(); i++) {
                    try {
                        JSONObject e = dataJsonArr.getJSONObject(i);
                        // Each row maps Id, Description, Type, RecieverId, SenderId and ChatDate
                        // into chat in that argument order; a row missing any of them is logged
                        // and skipped without stopping the rest.
                        chat ch = new chat(e.getString("Id"), e.getString("Description"), e.getString("Type"), e.getString("RecieverId"), e.getString("SenderId"), e.getString("ChatDate"));
                        chlist.add(ch);
                    } catch (JSONException e) {
                        Log.d("JSon Error", e.getMessage());
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("SenderId", sharedpreferences.getString("PatiantCode", ""));
                params.put("RecieverId", doctorid);
                params.put("Page", "1");
                params.put("PageSize", "10000");

                return params;
            }
        };

        // 20 seconds initial timeout and up to 2 retries with Volley's default backoff multiplier.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        rq.add(sr);

        // The handler reads each row's labels rather than chlist, so it works for history, local
        // and pushed rows alike once they are rendered.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                // Only non-text rows download. The path comes from whichever description label is
                // non-empty, sender first, e.g. /files/42.jpg.
                if (!((TextView) view.findViewById(R.id.lbltype)).getText().toString().equals("text")) {
                    String descriptionsender = ((TextView) view.findViewById(R.id.lbldescriptionsender)).getText().toString();
                    String descriptionreciever = ((TextView) view.findViewById(R.id.lbldescriptionreciever)).getText().toString();
                    String description = "";
                    if (!descriptionsender.isEmpty()) {
                        description = descriptionsender;
                    } else {
                        description = descriptionreciever;
                    }

                    // From Android 6 storage read access is a runtime permission; below that it is
                    // granted at install, so the download starts directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int result = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            Thread downloadThread = new DownloadThread(description, view);
                            downloadThread.start();
                        } else {
                            // Its own request code: the grant starts nothing, the row is tapped again.
                            ActivityCompat.requestPermissions(VirtualVisit.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_DOWNLOAD);
                        }
                    } else {
                        new DownloadThread(description, view).start();
                    }
                }
            }
        });

    }

    /**
     * Fetches one attachment off the main thread, since FTP calls block; every view change is
     * posted back with runOnUiThread.
     */
    public class DownloadThread extends Thread {
        String description;
        View view;

        public DownloadThread(String description, View view) {
            this.description = description;
            this.view = view;
        }

        @Override
        public void run() {
            super.run();
            runOnUiThread(new Runnable() {
                public void run() {
                    // Shows the tapped row's progress bar while the transfer runs.
                    view.findViewById(R.id.pb).setVisibility(View.VISIBLE);
                }
            });
            // Saves into the renalclinic folder of app external storage under the name
            // FileUtils.getFilenamefromURL extracts from the path.
            final boolean downloaded = DownloadFromFTP(description, getExternalFilesDir(null) + "/renalclinic/" + FileUtils.getFilenamefromURL(description));
            File ShowContentFile = new File(getExternalFilesDir(null) + "/renalclinic/" + FileUtils.getFilenamefromURL(description));
            // The Uri is built whether or not the download succeeded, but it is only opened when
            // it did.
            Uri ShowContent = FileProvider.getUriForFile(VirtualVisit.this,
                    getApplicationContext().getPackageName() + ".myfileprovider", ShowContentFile);
            runOnUiThread(new Runnable() {
                public void run() {
                    view.findViewById(R.id.pb).setVisibility(View.GONE);
                    if (downloaded) showFile(ShowContent);
                    else Toast.makeText(getApplicationContext(), "Server Connection Problem!!!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Registers one message with the server. Text sends its own words as Description; any other
     * type sends /files with the extension as Type, and only after the server answers with a
     * positive Id is the file prepared and uploaded under that Id.
     */
    public void SaveChat(String description, String type, String recieverId, String senderId, Uri fileUri, String sourcefile) {
        String URL = Global.GlobalServerAddress + "/AddChat";
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        rq.addRequestFinishedListener(request -> rq.stop());
        final StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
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
                try {
                    // An Id of 0 or below means the server did not store the message, so no upload
                    // starts.
                    if (Integer.valueOf(dataJson.getString("Id")) > 0) {
                        if (!type.equals("text")) {

                            // FileUtils.CreateFile gets either the picked Uri or the source path,
                            // with the server Id, and returns the local file name to upload.
                            String filename = FileUtils.CreateFile(VirtualVisit.this, fileUri, sourcefile, dataJson.getString("Id"));

                            // Picks the last visible row, expected to be the placeholder added
                            // just before the request; UpLoadThread relabels it and shows its
                            // progress.
                            int lastVisiblePosition = list.getLastVisiblePosition();
                            int firstVisiblePosition = list.getFirstVisiblePosition();
                            View view = list.getChildAt(lastVisiblePosition - firstVisiblePosition);

                            Thread upLoadThread = new UpLoadThread(filename, dataJson.getString("Id"), view);
                            upLoadThread.start();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "در ارسال اشکالی ایجاد شد", Toast.LENGTH_LONG).show();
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

        sr.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        rq.add(sr);

    }

    public boolean CopyToFTP(String sourcefile, String targetname) {
        // The remote name is the server Id plus the source extension, e.g. Id 42 and a source
        // ending in .3gp give 42.3gp, stored in the fixed Files folder.
        targetname = targetname + "." + FileUtils.getFileExt(sourcefile);
        FTPClient con;
        boolean stored = false;
        try {
            // Lifts StrictMode limits for the calling thread, which in this class is always an
            // upload or download worker thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

            con = new FTPClient();
            con.connect(FTPIPAddress);

            // A failed login or any exception during connect or transfer leaves the result false,
            // which the caller turns into a toast.
            if (con.login(FTPUserName, FTPPassword)) {
                // Passive mode lets the client open the data connection, and binary type keeps
                // image, audio and video bytes unchanged.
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

    /**
     * Called only from DownloadThread; mirrors CopyToFTP but retrieves the fixed remote root plus
     * SourceFile into TargetFile, returning true only if the transfer completed.
     */
    public boolean DownloadFromFTP(String SourceFile, String TargetFile) {
        FileUtils.CreateFilePath(this);
        FTPClient con;
        boolean retrieved = false;

        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

            con = new FTPClient();
            con.connect(FTPIPAddress);

            if (con.login(FTPUserName, FTPPassword)) {
                con.enterLocalPassiveMode();
                con.setFileType(FTP.BINARY_FILE_TYPE);
                OutputStream out = new FileOutputStream(new File(TargetFile));

                // SourceFile is appended to the remote web root as is, so it must begin with a
                // slash, as /files/42.jpg does.
                retrieved = con.retrieveFile("/clinic.example/clinic.example/wwwroot" + SourceFile, out);
                out.close();

                con.logout();
                con.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retrieved;
    }

    @Override
    public void onMessageReceived(String message) {
        // The push may arrive off the main thread, so the row is added on the UI thread where the
        // adapter can be notified.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chat ch;
                // A message like /files/42.jpg splits on slash into an empty string, files and
                // 42.jpg; a second part of files marks an attachment whose type is the text after
                // the first dot, here jpg. Anything else becomes a text row with id 1.
                if ((message.split("/").length) > 1) {
                    if ((message.split("/")[1]).equals("files")) {
                        String filename = message.split("/")[2];
                        // Pushed rows have the patient as receiver and doctorid as sender, the
                        // reverse of outgoing ones.
                        ch = new chat("0", message, filename.split("\\.")[1], sharedpreferences.getString("PatiantCode", ""), doctorid, "");
                    } else {
                        ch = new chat("1", message, "text", sharedpreferences.getString("PatiantCode", ""), doctorid, "");
                    }
                } else {
                    ch = new chat("1", message, "text", sharedpreferences.getString("PatiantCode", ""), doctorid, "");
                }
                chlist.add(ch);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBackPressed() {

        // With uploads in progress the user must confirm leaving; otherwise the activity finishes
        // at once.
        if (uploadQue > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("هنوز فایلهای ارسالی تمام نشده است .برای خروج مطمئن هستید؟");
            builder.setCancelable(true);

            builder.setPositiveButton(
                    "بله",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(
                    "خیر",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();

            alert.show();
        } else {
            finish();
        }
    }

    /**
     * Upload to ftp
     */
    public class UpLoadThread extends Thread {
        String sourcefile;
        String targetname;
        View view;

        public UpLoadThread(String sourcefile, String targetname, View view) {
            this.sourcefile = sourcefile;
            this.targetname = targetname;
            this.view = view;
        }

        /**
         * The first post relabels the target row from *** to its final path, e.g. /files/42.jpg,
         * shows its progress bar and counts the upload; the second hides the bar, uncounts it and
         * reports failure. Both run on the main thread in posting order, so the counter never sees
         * the decrement first.
         */
        @Override
        public void run() {
            super.run();
            runOnUiThread(new Runnable() {
                public void run() {
                    view.findViewById(R.id.pb).setVisibility(View.VISIBLE);
                    TextView sender = view.findViewById(R.id.lbldescriptionsender);
                    sender.setText("/files/" + targetname + "." + FileUtils.getFileExt(sourcefile));
                    uploadQue++;
                }
            });
            final boolean stored = CopyToFTP(sourcefile, targetname);
            runOnUiThread(new Runnable() {
                public void run() {
                    view.findViewById(R.id.pb).setVisibility(View.GONE);
                    uploadQue--;
                    if (!stored) Toast.makeText(getApplicationContext(), "در ارسال اشکالی ایجاد شد", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
