/*
 * Robolectric tests that drive the VirtualVisit chat screen and check both its list rows and the
 * "chat" table on the test server. open() starts the chat and waits for the four history rows, so
 * the first new row is list index 4 and makes the server's chat table 5 rows long. sent() waits
 * for such a server row and checks its sender pair. uploaded() then ties that row's Description to
 * a file on the FTP host. Results show up later than the action that causes them, so each check
 * waits instead of reading at once.
 */
package obronex.mohsen.renalclinic;

import static obronex.mohsen.renalclinic.VirtualVisitChoiceTest.JPG;
import static obronex.mohsen.renalclinic.VirtualVisitChoiceTest.MP4;
import static obronex.mohsen.renalclinic.VirtualVisitChoiceTest.PDF;
import static obronex.mohsen.renalclinic.VirtualVisitChoiceTest.VOICE;
import static obronex.mohsen.renalclinic.VirtualVisitChoiceTest.answer;
import static obronex.mohsen.renalclinic.VirtualVisitChoiceTest.click;
import static obronex.mohsen.renalclinic.VirtualVisitChoiceTest.onFtp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Map;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 15 and 16: the virtual visit chat, its attachments and downloads, and push messages. */
public class VirtualVisitTest extends AppTest {

    @Test
    public void chatShowsHistoryAndSendsText() throws Exception {
        VirtualVisit v = open();
        ListView list = v.findViewById(R.id.list);
        // Rows 0 and 1 fill the sender and receiver labels respectively, and row 2 is a file row
        // whose label shows its type.
        assertEquals("سلام دکتر", text(row(list, 0), R.id.lbldescriptionsender));
        assertEquals("سلام، حالتان چطور است؟", text(row(list, 1), R.id.lbldescriptionreciever));
        assertEquals("pdf", text(row(list, 2), R.id.lbltype));
        VirtualVisitChoiceTest.type(v, R.id.txt_input, "Headache since Monday");
        click(v, R.id.btn_send);
        // The typed text appears as the fifth row (index 4), and the input is cleared once it is
        // sent.
        assertEquals("Headache since Monday", text(row(list, 4), R.id.lbldescriptionsender));
        assertEquals("", text(v.getWindow().getDecorView(), R.id.txt_input));
        // On the server the same message is the fifth chat row, of type "text", with the typed
        // text as its Description.
        JSONObject r = sent(5, "text");
        assertEquals("Headache since Monday", r.getString("Description"));
    }

    /** A picked file, a photo, a video and a voice recording: AddChat each, then the file on the FTP host. */
    @Test
    public void attachmentsAreSentAndUploaded() throws Exception {
        VirtualVisit v = open();
        // Each attachment goes through the attach menu and then a picker answered with fixed
        // bytes. The four sends fill chat rows 5 to 8 in order, and each is checked before the
        // next one starts.
        click(v, R.id.btn_attach, R.id.btn_documents);
        answer(v, Intent.ACTION_GET_CONTENT, PDF);
        uploaded(sent(5, "pdf"), PDF);
        click(v, R.id.btn_attach, R.id.btn_camera);
        answer(v, MediaStore.ACTION_IMAGE_CAPTURE, JPG);
        uploaded(sent(6, "jpg"), JPG);
        click(v, R.id.btn_attach, R.id.btn_gallery);
        answer(v, MediaStore.ACTION_VIDEO_CAPTURE, MP4);
        uploaded(sent(7, "mp4"), MP4);
        record(v, 2000, VOICE);
        uploaded(sent(8, "3gp"), VOICE);
        // Four history rows plus the four sends give 8 list rows.
        assertEquals(8, ((ListView) v.findViewById(R.id.list)).getAdapter().getCount());
    }

    /** Tapping the doctor's file row downloads it by FTP into the app's folder and opens a viewer. */
    @Test
    public void fileRowDownloadsAndOpensViewer() throws Exception {
        VirtualVisit v = open();
        ListView list = v.findViewById(R.id.list);
        // Position 2 is the file row from the history. The tap starts a download, so the test
        // waits until some activity has been started.
        list.performItemClick(row(list, 2), 2, 2);
        waitFor(() -> shadowOf(v).peekNextStartedActivity() != null);
        Intent view = nextStarted(v);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets the downloaded file under a renalclinic folder. Reading it back through
        // the content resolver shows the bytes the FTP host served.
        assertTrue(view.getData().toString().endsWith("/renalclinic/prescription.pdf"));
        try (InputStream in = v.getContentResolver().openInputStream(view.getData())) {
            assertEquals("Prescription for patient 1001: rest and water.\n", new String(in.readAllBytes()));
        }
    }

    /** Back while an upload runs asks to confirm; "yes" leaves. */
    @Test
    public void backWithPendingUploadAsksToConfirm() throws Exception {
        VirtualVisit v = open();
        ListView list = v.findViewById(R.id.list);
        click(v, R.id.btn_attach, R.id.btn_camera);
        answer(v, MediaStore.ACTION_IMAGE_CAPTURE, JPG);
        // Runs the main looper one task at a time until the newest visible row shows a "/files/"
        // path, so back is pressed only after the photo's row has its server path. The 10-second
        // limit fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 10_000;
        while (!text(list.getChildAt(list.getChildCount() - 1), R.id.lbldescriptionsender).startsWith("/files/")) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        v.onBackPressed();
        Dialog dialog = waitForDialog();
        assertEquals("هنوز فایلهای ارسالی تمام نشده است .برای خروج مطمئن هستید؟", message(dialog));
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(v.isFinishing());
        // Leaving does not lose the send: the server still gets chat row 5 of type jpg, and the
        // FTP host gets the photo bytes.
        uploaded(sent(5, "jpg"), JPG);
    }

    /** The main menu's history opens the chat read-only: rows but no send bar. */
    @Test
    public void readOnlyHidesSendBar() {
        storePatient("1", "1001", "0012345678", "علی رضایی");
        // The chat is reached through the main menu's history button, after a patient is stored,
        // rather than through open(). That way it starts with the Intent that button builds.
        Main2Activity menu = start(Main2Activity.class);
        click(menu, R.id.cmdVirtualVisitHistory);
        VirtualVisit v = start(VirtualVisit.class, nextStarted(menu));
        waitForRows(v.findViewById(R.id.list), 4);
        // History rows still load (four of them), but the send bar's layout is GONE.
        assertEquals(View.GONE, v.findViewById(R.id.layout_send).getVisibility());
    }

    /** Job 16: a push message while the chat is open adds a doctor row, a text or a file. */
    @Test
    public void pushMessageAddsDoctorRow() throws Exception {
        VirtualVisit v = open();
        ListView list = v.findViewById(R.id.list);
        // The service is built by Robolectric and called directly. A "message" value starting with
        // "/files/" becomes a file row of type jpg, while plain text becomes a receiver text row.
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        push.onMessageReceived(new RemoteMessage(Map.of("message", "Take the pills at night")));
        push.onMessageReceived(new RemoteMessage(Map.of("message", "/files/scan.jpg")));
        // The two pushes add rows 4 and 5 after the four history rows.
        waitForRows(list, 6);
        assertEquals("Take the pills at night", text(row(list, 4), R.id.lbldescriptionreciever));
        View file = row(list, 5);
        assertEquals("jpg", text(file, R.id.lbltype));
        assertEquals(View.VISIBLE, file.findViewById(R.id.imgFileType).getVisibility());
    }

    /** The storage permission asked on tapping a file row opens no file chooser once granted. */
    @Test
    public void readPermissionForDownloadOpensNoChooser() throws Exception {
        VirtualVisit v = open();
        ShadowApplication app = shadowOf(v.getApplication());
        // Denying the read permission makes the tap ask for it. The request is captured so its
        // code and permissions can be fed back to the activity.
        app.denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ListView list = v.findViewById(R.id.list);
        list.performItemClick(row(list, 2), 2, 2);
        ShadowActivity.PermissionsRequest asked = shadowOf(v).getLastRequestedPermission();
        // Clearing started activities first means the null check sees only what the grant result
        // starts.
        shadowOf(v).clearNextStartedActivities();
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        v.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(v).peekNextStartedActivity());
    }

    /** With no viewer for a downloaded file, the chat says so. */
    @Test
    public void downloadWithNoViewerSaysSo() throws Exception {
        VirtualVisit v = open();
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, and the test expects the can't-open toast in that case.
        shadowOf(v.getApplication()).checkActivities(true);
        ListView list = v.findViewById(R.id.list);
        list.performItemClick(row(list, 2), 2, 2);
        waitForToast(v.getString(R.string.error_cant_open_file));
    }

    /** An upload the FTP host refuses is shown as a send error. */
    @Test
    public void failedUploadIsShown() throws Exception {
        VirtualVisit v = open();
        // dropFtpFolder runs after open(), so the history loads normally and only the upload that
        // follows fails, giving the send-error toast.
        VirtualVisitChoiceTest.dropFtpFolder();
        click(v, R.id.btn_attach, R.id.btn_documents);
        answer(v, Intent.ACTION_GET_CONTENT, PDF);
        waitForToast("در ارسال اشکالی ایجاد شد");
    }

    /** Chat history or a sent message whose reply is not JSON shows an error. */
    @Test
    public void unreadableRepliesShowErrors() throws Exception {
        // The chat intent is built before useFailingServer. After that, both endpoints the chat
        // calls answer with HTML, so loading the history gives the connection toast and sending
        // text gives the send-error toast.
        Intent chat = VirtualVisitChoiceTest.openChat();
        useFailingServer();
        replies.put("GetChatAllBySenderReciever", "<html>Server Error</html>");
        replies.put("AddChat", "<html>Server Error</html>");
        VirtualVisit v = start(VirtualVisit.class, chat);
        assertEquals("Server Connection Problem!!!", waitForToast());
        VirtualVisitChoiceTest.type(v, R.id.txt_input, "Headache");
        click(v, R.id.btn_send);
        waitForToast("در ارسال اشکالی ایجاد شد");
    }

    /**
     * Waits for four rows so tests can index history rows 0 to 3 and expect new rows from index 4.
     */
    private VirtualVisit open() throws Exception {
        VirtualVisit v = start(VirtualVisit.class, VirtualVisitChoiceTest.openChat());
        waitForRows(v.findViewById(R.id.list), 4);
        return v;
    }

    /** Waits for the chat table to hold count rows; the last is the patient's, of this type. */
    private JSONObject sent(int count, String type) throws Exception {
        // Polls the server's table rather than the list, because a chat row exists there only once
        // AddChat has been handled. For example, sent(5, "pdf") waits for the fifth row and checks
        // that it went from sender "1" to receiver "-1".
        waitFor(() -> server.table("chat").length() == count);
        JSONObject r = server.table("chat").getJSONObject(count - 1);
        assertEquals(type, r.getString("Type"));
        assertEquals("1", r.getString("SenderId"));
        assertEquals("-1", r.getString("RecieverId"));
        return r;
    }

    /**
     * Description must be "/files/<Id>.<Type>"; for example, Id 5 and Type pdf give
     * "/files/5.pdf". The test then waits until the FTP host holds exactly those bytes at that
     * path.
     */
    private static void uploaded(JSONObject row, byte[] bytes) throws Exception {
        String path = row.getString("Description");
        assertEquals("/files/" + row.getString("Id") + "." + row.getString("Type"), path);
        waitFor(() -> onFtp(path, bytes));
    }
}
