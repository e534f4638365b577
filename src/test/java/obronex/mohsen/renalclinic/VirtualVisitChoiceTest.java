/*
 * Drives virtualvisitChoice, reached from the main menu, through check boxes, radios, text, file
 * picking, photo capture and voice recording. It then checks the chat rows the server receives and
 * the files on its FTP host. Helpers click views in order, type text, and answer the activity's
 * picker or camera requests by writing the bytes to the URI involved. onFtp compares a stored FTP
 * file with its expected bytes. Other cases cover a short recording, an empty form that opens the
 * chat screen, a cancelled photo and send or upload failures.
 */
package obronex.mohsen.renalclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import Classes.Global;
import clinicserver.ClinicFtpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 14: virtualvisitChoice sends one AddChat per chosen item and uploads the files by FTP. */
public class VirtualVisitChoiceTest extends AppTest {
    /**
     * Small fixed contents for each attachment kind; onFtp compares the uploads against them byte
     * for byte.
     */
    static final byte[] PDF = "%PDF lab results".getBytes(), JPG = "jpeg photo".getBytes(),
            MP4 = "mp4 video".getBytes(), VOICE = "#!AMR voice".getBytes();

    @Test
    public void choicesSendOneChatEachAndUploadTheirFiles() throws Exception {
        virtualvisitChoice a = open();
        // Clicks run in order: each check box comes before its radio, and cmdFile comes last, so
        // it starts the picker that answer then serves.
        click(a, R.id.chkLastDrugRequest, R.id.radioLastDrugRequestAll, R.id.chkTestRequest, R.id.radioTestRequestRotin,
                R.id.chkTestResponse, R.id.cmdFile);
        answer(a, Intent.ACTION_GET_CONTENT, PDF);
        click(a, R.id.cmdFilePic);
        answer(a, MediaStore.ACTION_IMAGE_CAPTURE, JPG);
        click(a, R.id.chkQuestion);
        type(a, R.id.txtQuestion, "Can I travel?");
        // A two-second recording, above the one-second minimum checked in shortRecordingIsRefused.
        record(a, 2000, VOICE);
        click(a, R.id.cmdSave);
        // The first save makes ten chat rows in all; the server's table held four before, as the
        // loop from index 4 assumes.
        waitFor(() -> server.table("chat").length() == 10);

        // Clicks toggle: test response and question are turned off, and the section radios switch
        // to typed requests, so the second save adds two rows.
        click(a, R.id.chkTestResponse, R.id.chkQuestion, R.id.radioLastDrugRequestSection, R.id.radioTestRequestSection);
        type(a, R.id.txtLastDrugRequestSection, "Aspirin");
        type(a, R.id.txtTestRequestSection, "CBC");
        click(a, R.id.cmdSave);
        waitFor(() -> server.table("chat").length() == 12);
        // Turning off the drug request leaves only the dated test request, so one row is added.
        click(a, R.id.chkLastDrugRequest, R.id.radioTestRequestDate);
        type(a, R.id.txtTestRequestSection, "1403/01/10");
        click(a, R.id.cmdSave);
        waitFor(() -> server.table("chat").length() == 13);

        Set<String> texts = new HashSet<>();
        Map<String, String> files = new HashMap<>();
        // Rows 4 to 12 are the nine this test added; texts go to a set, and attachments are keyed
        // by their Type, with their Description as the FTP path.
        for (int i = 4; i < 13; i++) {
            JSONObject r = server.table("chat").getJSONObject(i);
            assertEquals("1", r.getString("SenderId"));
            assertEquals("-1", r.getString("RecieverId"));
            if (r.getString("Type").equals("text")) texts.add(r.getString("Description"));
            else files.put(r.getString("Type"), r.getString("Description"));
        }
        assertEquals(Set.of("تقاضای تجدید همه داروها را دارم ", "تقاضای آزمایشات روتین را دارم", "Can I travel?", "Aspirin",
                "تقاضای آزمایشات ذیل را دارم:  \nCBC", "تقاضای آزمایشات در تاریخ ذیل را دارم:  \n1403/01/10"), texts);
        assertEquals(Set.of("pdf", "jpg", "3gp"), files.keySet());
        // Uploads may finish after the rows are saved, so the test waits until each path holds its
        // bytes.
        waitFor(() -> onFtp(files.get("pdf"), PDF) && onFtp(files.get("jpg"), JPG) && onFtp(files.get("3gp"), VOICE));
        // After saving, the chat view shows one of the uploaded paths in lbldescriptionsender.
        waitFor(() -> files.containsValue(text(a.getWindow().getDecorView(), R.id.lbldescriptionsender)));
    }

    /** A recording shorter than a second is thrown away with a toast. */
    @Test
    public void shortRecordingIsRefused() throws Exception {
        virtualvisitChoice a = open();
        click(a, R.id.chkQuestion);
        // 300 ms is under the one-second minimum, so the recorded file is deleted.
        File voice = record(a, 300, VOICE);
        assertEquals(a.getString(R.string.error_voice_duration_min), waitForToast());
        assertFalse(voice.exists());
    }

    /** Nothing checked: cmdSave opens the chat, VirtualVisit, writable. */
    @Test
    public void nothingCheckedOpensVirtualVisit() throws Exception {
        Intent chat = openChat();
        assertEquals(VirtualVisit.class.getName(), chat.getComponent().getClassName());
        assertEquals("0", chat.getStringExtra("EXTRA_ReadOnly"));
    }

    /** A cancelled photo is not sent. */
    @Test
    public void cancelledPhotoIsNotSent() throws Exception {
        virtualvisitChoice a = open();
        click(a, R.id.chkTestResponse, R.id.cmdFilePic);
        // Cancels the camera request without data, so no photo is attached.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        click(a, R.id.chkQuestion);
        type(a, R.id.txtQuestion, "Can I travel?");
        click(a, R.id.cmdSave);
        // Only the question row is added; the pause and the idle looper give a late photo row time
        // to appear before the count is checked again.
        waitFor(() -> server.table("chat").length() == 5);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, server.table("chat").length());
    }

    /** A reply that is not JSON, or an upload the FTP host refuses, is shown as a send error. */
    @Test
    public void failedSendOrUploadIsShown() throws Exception {
        virtualvisitChoice a = open();
        click(a, R.id.chkQuestion);
        type(a, R.id.txtQuestion, "Can I travel?");
        // The failing server is switched in after the form is filled, so only the AddChat call
        // meets the HTML reply.
        useFailingServer();
        replies.put("AddChat", "<html>Server Error</html>");
        click(a, R.id.cmdSave);
        waitForToast("در ارسال اشکالی ایجاد شد");

        ShadowToast.reset();
        // Points back at the working server, then removes the FTP folder, so the chat row is saved
        // but the upload fails.
        Global.GlobalServerAddress = server.address();
        dropFtpFolder();
        // The question is toggled off again, which leaves only the PDF attachment to send.
        click(a, R.id.chkQuestion, R.id.chkTestResponse, R.id.cmdFile);
        answer(a, Intent.ACTION_GET_CONTENT, PDF);
        click(a, R.id.cmdSave);
        waitForToast("در ارسال اشکالی ایجاد شد");
    }

    /** Removes the FTP host's Files folder, so that uploads fail; the next test's server makes it anew. */
    static void dropFtpFolder() {
        // Only files directly inside are removed; folder.delete, and so the assertion, fails if
        // anything else remains.
        File folder = ClinicFtpServer.filesFolder();
        for (File f : folder.listFiles()) f.delete();
        assertTrue(folder.delete());
    }

    /**
     * With nothing checked, cmdSave starts the chat screen instead of sending.
     */
    static Intent openChat() throws Exception {
        virtualvisitChoice a = open();
        click(a, R.id.cmdSave);
        return nextStarted(a);
    }

    static virtualvisitChoice open() {
        return openFromMenu(R.id.cmdVirtualVisit, virtualvisitChoice.class);
    }

    static void click(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Answers the camera or file picker the activity started, writing the file it returns. */
    static void answer(Activity a, String action, byte[] bytes) throws Exception {
        // A capture request names its output URI in EXTRA_OUTPUT and returns no data. A picker
        // request has no such URI: its action is checked on the wrapped intent, and it gets a
        // FileProvider URI to lab.pdf as result data.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent result = null;
        if (out == null) {
            assertEquals(action, ((Intent) request.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            out = FileProvider.getUriForFile(a, "obronex.mohsen.renalclinic.myfileprovider",
                    new File(a.getExternalFilesDir(null), "lab.pdf"));
            result = new Intent().setData(out);
        } else {
            assertEquals(action, request.getAction());
        }
        // The bytes are written before the result is delivered, so the activity reads a complete
        // file.
        try (OutputStream o = a.getContentResolver().openOutputStream(out)) {
            o.write(bytes);
        }
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** Whether the FTP host holds path ("/files/<name>") with these bytes. */
    static boolean onFtp(String path, byte[] bytes) {
        try {
            // substring(7) strips the 7-character "/files/" prefix, leaving the name inside the
            // host's folder; a missing file or a bad path counts as not there yet.
            return Arrays.equals(bytes, Files.readAllBytes(new File(ClinicFtpServer.filesFolder(), path.substring(7)).toPath()));
        } catch (Exception e) {
            return false;
        }
    }
}
