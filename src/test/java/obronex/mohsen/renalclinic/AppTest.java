/*
 * Base for the app's Robolectric tests. Before each test it clears FileProvider's root cache,
 * starts a fresh ClinicServer and points Global.GlobalServerAddress at it; after each test it
 * stops that server and any failing server. Helpers drive the app the way a user does: they open
 * screens from the main menu with a stored patient, hold the record button and click dialog
 * buttons. The wait methods keep idling the main looper until Volley's answers, toasts, dialogs or
 * list rows appear.
 */
package obronex.mohsen.renalclinic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;



import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import Classes.Global;
import clinicserver.ClinicServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against a fresh stand-in clinic server on this machine, as the app's users run it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ClinicServer server;
    /** What the failing server of useFailingServer answers, by request name. */
    protected final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Created only by useFailingServer, so stopServer checks it for null.
     */
    private HttpServer failing;

    @Before
    public void startServer() throws Exception {
        // FileProvider caches its roots statically, while each test has its own external files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Screens build their urls from GlobalServerAddress, as frmVisitListDay does, so setting
        // it here sends this test's requests to the server just started.
        server = ClinicServer.start();
        Global.GlobalServerAddress = server.address();
    }

    @After
    public void stopServer() {
        server.stop();
        if (failing != null) failing.stop(0);
    }

    /** Points the app at a server that answers each request from replies by its name, and with HTTP 500 where replies has none. */
    protected void useFailingServer() throws IOException {
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only the last path segment is looked up, so a request to .../clinic/AddQA uses
            // replies.get("AddQA") whatever prefix the app adds.
            String body = replies.get(path.substring(path.lastIndexOf('/') + 1));
            byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body: a missing reply gives status 500 with an empty body,
            // and a present one gives status 200 with its UTF-8 bytes.
            ex.sendResponseHeaders(body == null ? 500 : 200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        failing.start();
        // Set after start so the real port is known; it replaces the address set by startServer
        // for the rest of the test.
        Global.GlobalServerAddress = "http://127.0.0.1:" + failing.getAddress().getPort() + "/clinic/";
    }

    /** Waits for a toast with this text. */
    protected static void waitForToast(String text) {
        // Matches the latest toast only, so an equal toast left from earlier also satisfies it
        // unless ShadowToast is reset first.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
    }

    protected static void storePatient(String code, String fileNo, String nationalCode, String name) {
        // The keys PatiantCode, FileNo and PatiantName are the ones Main2Activity reads for the
        // payment screen; NationalCode is stored as well.
        prefs().edit().putString("PatiantCode", code).putString("FileNo", fileNo)
                .putString("NationalCode", nationalCode).putString("PatiantName", name).apply();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(context(), type));
    }

    /** Patient 1 identified and the device's permissions granted, the screen opened from the main menu. */
    protected static <T extends Activity> T openFromMenu(int button, Class<T> type) {
        // Granted up front so screens that check camera, storage or microphone permissions go on
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        storePatient("1", "1001", "0012345678", "علی رضایی");
        Main2Activity menu = start(Main2Activity.class);
        menu.findViewById(button).performClick();
        // The menu's queued intent is taken and used to start the screen, so any extras the menu
        // adds reach it; the button must be the one that opens type.
        return start(type, nextStarted(menu));
    }

    /** Holds btn_record for the given time, acting as the microphone that fills the recorder's file. */
    protected static File record(Activity a, long millis, byte[] voice) throws Exception {
        View button = a.findViewById(R.id.btn_record);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Moves the main looper's clock forward by millis, so the hold lasts that long as far as
        // the activity can tell.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // getDeclaredField finds only fields declared on the activity's own class, not inherited
        // ones.
        Field field = a.getClass().getDeclaredField("recordingAudioFile");
        field.setAccessible(true);
        File file = (File) field.get(a);
        // Written between press and release so the file holds these bytes when the release handler
        // uses it.
        Files.write(file.toPath(), voice);
        button.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, 0, 0));
        return file;
    }

    /** Lets the main looper run until the condition holds (Volley answers on it), at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        // Real wall-clock time, since Volley's network threads run outside the looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs callbacks Volley has posted, such as response listeners, on this thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String waitForToast() {
        // Returns at once if any toast was shown earlier in the test.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog waitForDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks a dialog's button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    protected static void clickButton(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitForRows(ListView list, int count) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= count);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        // Removes the intent from the queue, unlike peekNextStartedActivity.
        return shadowOf(activity).getNextStartedActivity();
    }
}
