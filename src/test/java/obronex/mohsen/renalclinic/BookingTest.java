/*
 * Drives the getvisittype screen, and GetFileNo behind its other-patient option, against the test
 * server that AppTest provides, and checks the extras each path puts on the intent to
 * frmVisitlist. Small helpers start the screens, click radios, fill fields and confirm the name
 * dialog. lookupsAnswered and eachShows put all patient lookups behind one canned reply and check
 * that each ends in the same toast with no dialog. The trace-number path, which changes a visit's
 * time, is exercised through trace.
 */
package obronex.mohsen.renalclinic;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-7: getvisittype's three ways to the visit list. */
public class BookingTest extends AppTest {

    /**
     * Takes the next activity that activity started and checks that it is frmVisitlist, carrying
     * the file number, patient name and lookup kind; the intent is returned so callers can check
     * more extras, such as the trace number.
     */
    private static Intent visitList(Activity activity, String fileNo, String name, String kind) {
        Intent intent = nextStarted(activity);
        assertEquals(frmVisitlist.class.getName(), intent.getComponent().getClassName());
        assertEquals(fileNo, intent.getStringExtra("EXTRA_FileNo"));
        assertEquals(name, intent.getStringExtra("EXTRA_PatientName"));
        assertEquals(kind, intent.getStringExtra("EXTRA_GetPatientFileNo"));
        return intent;
    }

    /**
     * Waits for the confirmation dialog, checks that its message names the patient and presses the
     * positive button, which lets the screen go on to the visit list.
     */
    private static void confirm(String name) {
        Dialog dialog = waitForDialog();
        assertTrue(message(dialog).contains(name));
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Reaches GetFileNo as a user does: radioOther on a fresh getvisittype starts it, and the
     * started intent is passed to start. The radios are then clicked in the given order; with
     * none, the screen keeps its initial mode, which the file-number case uses.
     */
    private static GetFileNo otherPatient(int... radios) {
        getvisittype type = start(getvisittype.class);
        type.findViewById(R.id.radioOther).performClick();
        GetFileNo activity = start(GetFileNo.class, nextStarted(type));
        for (int radio : radios) activity.findViewById(radio).performClick();
        return activity;
    }

    private static void type(Activity activity, int field, String value) {
        ((EditText) activity.findViewById(field)).setText(value);
    }

    @Test
    public void bookForMyselfWithStoredFileNo() {
        // With a stored file number, the myself path asks for confirmation first and then sends
        // kind "1" with that file number.
        storePatient("1", "1001", "0012345678", "علی رضایی");
        getvisittype activity = start(getvisittype.class);
        activity.findViewById(R.id.radioMySelf).performClick();
        confirm("علی رضایی");
        visitList(activity, "1001", "علی رضایی", "1");
    }

    @Test
    public void bookForMyselfKnownByNationalCodeOnly() {
        // The stored patient has an empty code and file number, so no dialog appears and the
        // intent carries "-100" as file number with kind "2".
        storePatient("", "", "0055555555", "سارا نوری");
        getvisittype activity = start(getvisittype.class);
        activity.findViewById(R.id.radioMySelf).performClick();
        visitList(activity, "-100", "سارا نوری", "2");
    }

    @Test
    public void bookForOtherByFileNumber() {
        GetFileNo activity = otherPatient();
        type(activity, R.id.txtFileNo, "1002");
        activity.findViewById(R.id.cmdSearch).performClick();
        confirm("مریم احمدی");
        // This file-number lookup confirms a name but passes an empty patient name on, unlike the
        // national-number lookup below.
        visitList(activity, "1002", "", "1");
    }

    @Test
    public void bookForOtherByNationalNumber() {
        GetFileNo activity = otherPatient(R.id.radioWithoutFileNo, R.id.radioNationalNo);
        type(activity, R.id.txtNationalCode, "0034567890");
        activity.findViewById(R.id.cmdSearch).performClick();
        confirm("حسین کریمی");
        visitList(activity, "1003", "حسین کریمی", "1");
    }

    @Test
    public void bookForOtherNewPatient() {
        GetFileNo activity = otherPatient(R.id.radioWithoutFileNo, R.id.radioNewPatient);
        // A new patient is not looked up: no dialog, an empty file number and kind "2".
        type(activity, R.id.txtNationalCode, "0055555555");
        type(activity, R.id.txtPatientName, "سارا نوری");
        activity.findViewById(R.id.cmdSearch).performClick();
        visitList(activity, "", "سارا نوری", "2");
    }

    /** The patient lookups of getvisittype and GetFileNo, on a server that answers each of them with reply. */
    private List<Runnable> lookupsAnswered(String reply) throws Exception {
        // The stored patient and both GetFileNo screens are set up before useFailingServer, so
        // only the lookups run by the returned actions meet the canned reply.
        storePatient("1", "1001", "0012345678", "علی رضایی");
        GetFileNo byFile = otherPatient();
        type(byFile, R.id.txtFileNo, "1002");
        GetFileNo byNational = otherPatient(R.id.radioWithoutFileNo, R.id.radioNationalNo);
        type(byNational, R.id.txtNationalCode, "0034567890");
        useFailingServer();
        // Every lookup name gets the same reply body, including GetVisitByTraceNo, which the trace
        // path uses.
        for (String name : new String[] {"GetPatientByFileNo", "GetPatientByNationalNo", "GetVisitByTraceNo"}) {
            replies.put(name, reply);
        }
        // A mutable ArrayList, so unreadableRepliesShowServerError can append the trace lookup;
        // the myself action starts a fresh getvisittype only when run, using the stored patient.
        return new ArrayList<>(List.of(() -> start(getvisittype.class).findViewById(R.id.radioMySelf).performClick(),
                () -> byFile.findViewById(R.id.cmdSearch).performClick(),
                () -> byNational.findViewById(R.id.cmdSearch).performClick()));
    }

    private static void eachShows(List<Runnable> lookups, String toast) {
        for (Runnable lookup : lookups) {
            // Each lookup is checked against its own toast, so the previous one is cleared first.
            ShadowToast.reset();
            lookup.run();
            assertEquals(toast, waitForToast());
        }
        // No lookup got as far as a confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Code "-1" (a visit not used yet) gets its toast on every file or national number lookup. */
    @Test
    public void unusedVisitCodeShowsItsToast() throws Exception {
        eachShows(lookupsAnswered("{\"code\":\"-1\"}"), "یک نوبت شما هنوز استفاده نشده است");
    }

    /** A reply that is not JSON shows the server error on each lookup, the trace number's too. */
    @Test
    public void unreadableRepliesShowServerError() throws Exception {
        List<Runnable> lookups = lookupsAnswered("<html>Server Error</html>");
        lookups.add(() -> trace("5001"));
        eachShows(lookups, "Server Connection Problem!!!");
    }

    /**
     * Opens a fresh getvisittype in change-time mode and searches by the trace number; the caller
     * checks the toast or dialog that follows.
     */
    private static getvisittype trace(String traceNo) {
        getvisittype activity = start(getvisittype.class);
        activity.findViewById(R.id.radioChangeTime).performClick();
        type(activity, R.id.txtTraceNo, traceNo);
        activity.findViewById(R.id.cmdSearch).performClick();
        return activity;
    }

    @Test
    public void changeVisitTime() {
        getvisittype activity = trace("5001");
        // For trace 5001 the dialog text gives the visit's date, time and patient name.
        confirm("نوبت تاریخ 2030/01/05 ساعت 09:30 به نام علی رضایی");
        // The change-time path sends no file number; it sends the trace number and the patient
        // code as extras instead.
        Intent intent = visitList(activity, null, "علی رضایی", "1");
        assertEquals("5001", intent.getStringExtra("EXTRA_TarceNo"));
        assertEquals("102", intent.getStringExtra("EXTRA_PatientCode"));
    }

    @Test
    public void changeTimeOfUnknownOrPastVisitToasts() {
        // Trace 9999 has no visit, and 4001 has one that cannot be moved; each gives its own
        // toast, so the toast is reset between them.
        trace("9999");
        assertEquals("شماره پیگیری یافت نشد", waitForToast());
        ShadowToast.reset();
        trace("4001");
        assertEquals("این وقت قابل جابجایی نمیباشد", waitForToast());
    }
}
