/*
 * Drives getQuestion end to end: the helpers attach a PDF through the file picker, a small PNG
 * through the camera request and fixed voice bytes through the record button. The tests then send
 * and read back the server's qa and qadetails tables. Other cases check the per-kind attachment
 * limits, a cancelled photo, deletion with confirmation, retries after refused sends driven by
 * useFailingServer replies, and the back-press confirmation while an upload is pending.
 */
package obronex.mohsen.renalclinic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 12: getQuestion with a picked file, a photo and a voice recording. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AskQuestionTest extends AppTest {
    /**
     * Recognisable byte contents whose round trip through the server is compared byte for byte.
     */
    static final byte[] PDF = "%PDF-1.4 lab".getBytes(), VOICE = "#!AMR voice".getBytes();

    /** getQuestion as the main menu opens it, permissions granted. Shared with ContentTest. */
    static getQuestion open() {
        return openFromMenu(R.id.cmdQuestion, getQuestion.class);
    }

    /**
     * Consumes the last activity started for a result; the click must start one, since a null here
     * fails the test.
     */
    static Intent request(Activity a, int button) {
        a.findViewById(button).performClick();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static void pickFile(getQuestion a) throws Exception {
        Intent req = request(a, R.id.cmdFileAttached);
        // The file request carries the actual GET_CONTENT intent in its EXTRA_INTENT, as a chooser
        // does.
        assertEquals(Intent.ACTION_GET_CONTENT, req.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        File f = new File(a.getExternalFilesDir(null), "lab.pdf");
        // The file sits in the activity's external files folder so the app's FileProvider can give
        // a content uri for it; its display name lab.pdf later appears as the file label.
        Files.write(f.toPath(), PDF);
        shadowOf(a).receiveResult(req, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(a, "obronex.mohsen.renalclinic.myfileprovider", f)));
    }

    static void takePhoto(getQuestion a) throws Exception {
        Intent req = request(a, R.id.cmdPicAttached);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.getAction());
        // The camera writes to the uri the app passed as EXTRA_OUTPUT, so the test writes a 3×2
        // PNG there itself.
        try (OutputStream out = a.getContentResolver().openOutputStream(req.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, null);
    }

    @Test
    public void questionWithThreeAttachmentsIsSentThenMainMenu() throws Exception {
        getQuestion a = open();
        ((EditText) a.findViewById(R.id.txtQuestion)).setText("Is my result normal?");
        pickFile(a);
        takePhoto(a);
        record(a, 1500, VOICE);
        assertEquals("lab.pdf", text(a.findViewById(R.id.layout_main), R.id.lbl_file_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_selected_image).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_selected_voice).getVisibility());
        // Clears the intents queued so far so the wait below sees only what send starts.
        shadowOf(a).clearNextStartedActivities();

        a.findViewById(R.id.cmdSend).performClick();
        // The test treats the main menu's start as the end of the upload before reading the
        // tables.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(Main2Activity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertEquals("سوال شما در اسرع وقت پاسخ داده میشود", ShadowToast.getTextOfLatestToast());
        JSONArray qa = server.table("qa");
        JSONObject q = qa.getJSONObject(qa.length() - 1);
        assertEquals("Is my result normal?", q.getString("Question"));
        assertEquals("علی رضایی", q.getString("Name"));
        assertEquals("1001", q.getString("FileNo"));
        JSONArray details = server.table("qadetails");
        // Keyed by GeneralFileType, so a repeated type would overwrite an entry, and the size
        // check of 3 also proves the types differ.
        Map<String, byte[]> got = new HashMap<>();
        for (int i = 0; i < details.length(); i++) {
            JSONObject d = details.getJSONObject(i);
            assertEquals(q.getString("code"), d.getString("Code"));
            got.put(d.getString("GeneralFileType"), Files.readAllBytes(server.qaDetailFile(d).toPath()));
        }
        assertEquals(3, got.size());
        assertArrayEquals(PDF, got.get("pdf"));
        assertArrayEquals(VOICE, got.get("3gp"));
        // The stored jpg is checked only for decoding as an image, not against the PNG bytes
        // written.
        assertNotNull(BitmapFactory.decodeByteArray(got.get("jpg"), 0, got.get("jpg").length));
    }

    /** A second file or photo gets its limit toast; a recording under a second is not attached. */
    @Test
    public void secondAttachmentOfAKindAndShortRecordingAreRefused() throws Exception {
        getQuestion a = open();
        pickFile(a);
        takePhoto(a);
        // So the null check below proves the two refused clicks started nothing.
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.cmdFileAttached).performClick();
        assertEquals(a.getString(R.string.error_files_count_limit), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.cmdPicAttached).performClick();
        assertEquals(a.getString(R.string.error_images_count_limit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).peekNextStartedActivity());

        // Half a second, below the minimum the toast reports, so no voice is attached.
        record(a, 500, VOICE);
        assertEquals(a.getString(R.string.error_voice_duration_min), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.layout_selected_voice).getVisibility());
    }

    /** A cancelled photo leaves nothing attached, so another photo can be taken. */
    @Test
    public void cancelledPhotoLetsAnotherBeTaken() throws Exception {
        getQuestion a = open();
        // Cancelling the camera must leave the photo slot free; otherwise takePhoto's request
        // would hit the limit toast and find no started activity.
        shadowOf(a).receiveResult(request(a, R.id.cmdPicAttached), Activity.RESULT_CANCELED, null);
        takePhoto(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_selected_image).getVisibility());
    }

    /** A question or attachment the server doesn't take shows its error, and send works again until all are taken. */
    @Test
    public void refusedSendCanBeRetried() throws Exception {
        getQuestion a = open();
        pickFile(a);
        shadowOf(a).clearNextStartedActivities();
        useFailingServer();
        View send = a.findViewById(R.id.cmdSend);
        String serverError = "اشکال در برقراری ارتباط با سرور!!!";
        // Each row holds the AddQA reply, the AddQADetail reply or null for a 500, and the
        // expected toast. A non-JSON reply and a Code of 0 give the connection error; Code 7 with
        // a failing detail upload gives the file error.
        String[][] steps = {{"<html>Server Error</html>", null, serverError}, {"{\"Code\":\"0\"}", null, serverError},
                {"{\"Code\":\"7\"}", "<html>Server Error</html>",
                        "در ارسال یکی از فایلها مشکل ایجاد شد دوباره تلاش کنید یا فایل مورد نظر را حذف کنید"}};
        for (String[] step : steps) {
            replies.put("AddQA", step[0]);
            if (step[1] != null) replies.put("AddQADetail", step[1]);
            // The first two steps expect the same text, so the old toast is cleared to make the
            // second wait see a new one.
            ShadowToast.reset();
            send.performClick();
            waitForToast(step[2]);
            // Send must be enabled again after every refusal for the retry to happen.
            assertTrue(send.isEnabled());
        }
        // AddQA still answers Code 7 from the last step; now the detail upload succeeds too.
        replies.put("AddQADetail", "{\"Code\":\"9\"}");
        send.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(Main2Activity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    /** Deleting the picked file asks first: Cancel keeps it, OK removes it and a new file may be picked. */
    @Test
    public void deletingAnAttachmentAsksFirst() throws Exception {
        getQuestion a = open();
        pickFile(a);
        View selected = a.findViewById(R.id.layout_selected_file);
        a.findViewById(R.id.img_placeholder1).performClick();
        Dialog dialog = waitForDialog();
        assertEquals(a.getString(R.string.dialog_content_delete_file), message(dialog));
        clickButton(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, selected.getVisibility());

        a.findViewById(R.id.img_placeholder1).performClick();
        clickButton(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, selected.getVisibility());
        // A non-null request shows the file limit no longer blocks picking.
        assertNotNull(request(a, R.id.cmdFileAttached));
    }

    /** Back after send, before the server has answered, asks: "no" stays, "yes" opens the main menu. */
    @Test
    public void backWhileUploadPendingAsksToConfirm() throws Exception {
        getQuestion a = open();
        pickFile(a);
        shadowOf(a).clearNextStartedActivities();
        // The checks run inside a block holding the server object's monitor, and expect send to be
        // still unanswered throughout.
        synchronized (server) {
            a.findViewById(R.id.cmdSend).performClick();
            a.onBackPressed();
            Dialog dialog = waitForDialog();
            assertEquals("ارسال فایلها درحال انجام است برای خروج مطمئن هستید؟", message(dialog));
            clickButton(dialog, DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(a).peekNextStartedActivity());

            a.onBackPressed();
            clickButton(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(Main2Activity.class.getName(), nextStarted(a).getComponent().getClassName());
            // Leaving during the pending send has stored no attachment rows.
            assertEquals(0, server.table("qadetails").length());
        }
    }
}
