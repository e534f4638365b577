/*
 * Exercises the getinformation launcher screen's three ways to identify a patient: by file number,
 * by national number, and by name as a new patient. Each case sets a radio and one field through
 * startWith and presses cmdStart. It then checks the toast or dialog, the patient fields saved in
 * preferences, and whether Main2Activity is started. Lookups that find a patient ask for
 * confirmation, and only the positive answer stores the patient and moves on.
 */
package obronex.mohsen.renalclinic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3: identifying the patient on the launcher screen getinformation. */
public class IdentifyTest extends AppTest {

    /**
     * Clicks the mode radio, then fills the given field; callers press cmdStart themselves, so a
     * case can add more input first.
     */
    private static getinformation startWith(int radio, int field, String value) {
        getinformation activity = start(getinformation.class);
        activity.findViewById(radio).performClick();
        ((EditText) activity.findViewById(field)).setText(value);
        return activity;
    }

    @Test
    public void unknownFileNumberToastsAndNoDialog() {
        getinformation activity = startWith(R.id.radioWithFileNo, R.id.txtFileNo, "9999");
        activity.findViewById(R.id.cmdStart).performClick();
        // 9999 is absent on the test server, so the lookup ends in the not-found toast.
        assertEquals("شماره پرونده شما یافت نشد", waitForToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noInDialogTurnsButtonOffAndStays() {
        getinformation activity = startWith(R.id.radioWithFileNo, R.id.txtFileNo, "1001");
        activity.findViewById(R.id.cmdStart).performClick();
        // Declining the confirmation turns cmdStart's background to buttonconfirmoff, starts
        // nothing and saves no file number.
        clickButton(waitForDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.drawable.buttonconfirmoff,
                shadowOf(activity.findViewById(R.id.cmdStart).getBackground()).getCreatedFromResId());
        assertNull(nextStarted(activity));
        assertNull(prefs().getString("FileNo", null));
    }

    @Test
    public void identifyByNationalNumber() {
        getinformation activity = startWith(R.id.radioWithoutFileNo, R.id.txtNationalCode, "0023456789");
        activity.findViewById(R.id.cmdStart).performClick();
        Dialog dialog = waitForDialog();
        assertTrue(message(dialog).contains("مریم احمدی"));
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming stores five values under keys spelled as the app writes them, PatiantCode and
        // PatiantName included, and then opens the main menu.
        assertEquals("2", prefs().getString("PatiantCode", null));
        assertEquals("1002", prefs().getString("FileNo", null));
        assertEquals("0023456789", prefs().getString("NationalCode", null));
        assertEquals("مریم احمدی", prefs().getString("PatiantName", null));
        assertEquals("09120000002", prefs().getString("PatientMobile", null));
        assertEquals(Main2Activity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void unknownNationalNumberToasts() {
        getinformation activity = startWith(R.id.radioWithoutFileNo, R.id.txtNationalCode, "0099999999");
        activity.findViewById(R.id.cmdStart).performClick();
        assertEquals("کدملی شما یافت نشد", waitForToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A reply that is not JSON, for either lookup, shows the server error and no dialog. */
    @Test
    public void unreadableReplyShowsServerError() throws Exception {
        // The failing server answers the two named lookups with an HTML body, which cannot be read
        // as JSON.
        useFailingServer();
        replies.put("GetPatientByFileNo", "<html>Server Error</html>");
        replies.put("GetPatientByNationalNo", "<html>Server Error</html>");
        startWith(R.id.radioWithFileNo, R.id.txtFileNo, "1001").findViewById(R.id.cmdStart).performClick();
        assertEquals("Server Connection Problem!!!", waitForToast());
        // Clears the first toast, so the second wait sees only the national-number lookup's own.
        ShadowToast.reset();
        startWith(R.id.radioWithoutFileNo, R.id.txtNationalCode, "0012345678").findViewById(R.id.cmdStart).performClick();
        assertEquals("Server Connection Problem!!!", waitForToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void identifyByNameAsNewPatient() {
        // radioName also uses txtNationalCode, plus a name; no lookup or dialog happens.
        getinformation activity = startWith(R.id.radioName, R.id.txtNationalCode, "0055555555");
        ((EditText) activity.findViewById(R.id.txtPatientName)).setText("سارا نوری");
        activity.findViewById(R.id.cmdStart).performClick();
        // A new patient is saved with an empty code and file number, and the screen finishes after
        // opening the menu.
        assertEquals("", prefs().getString("PatiantCode", null));
        assertEquals("", prefs().getString("FileNo", null));
        assertEquals("0055555555", prefs().getString("NationalCode", null));
        assertEquals("سارا نوری", prefs().getString("PatiantName", null));
        assertEquals(Main2Activity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
