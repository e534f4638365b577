/*
 * Robolectric tests that walk the booking chain frmVisitlist, then frmVisitListDay, then
 * SaveTurnActivity, starting each screen with the Intent the previous screen started on a row tap.
 * click() and slot() do the taps, and save() presses save and returns the resulting toast. visit()
 * reads the booked state back from the server's "visits" table. Bookings change that table, so
 * each test reads it right after its own saves.
 */
package obronex.mohsen.renalclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8-10: visit days, slots of a day and confirming a slot, chained as the app starts them. */
public class VisitListTest extends AppTest {

    /**
     * Builds the first screen's Intent for one file number. The later screens are expected to pass
     * these extras on unchanged.
     */
    private static Intent forPatient(String fileNo) {
        return new Intent(context(), frmVisitlist.class).putExtra("EXTRA_FileNo", fileNo)
                .putExtra("EXTRA_PatientName", "علی رضایی").putExtra("EXTRA_GetPatientFileNo", "1");
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    /**
     * Waits for position + 1 rows so the tapped row exists, then returns the Intent the tap
     * started, ready to start the next screen.
     */
    private static Intent click(Activity activity, int position) {
        ListView list = list(activity);
        waitForRows(list, position + 1);
        list.performItemClick(row(list, position), position, position);
        return nextStarted(activity);
    }

    /**
     * Starts the visit-days list and taps the given day, then starts that day's slot list with the
     * resulting Intent and taps the given slot. It returns the SaveTurnActivity Intent.
     */
    private static Intent slot(Intent visitList, int day, int slot) {
        return click(start(frmVisitListDay.class, click(start(frmVisitlist.class, visitList), day)), slot);
    }

    private String save(Intent slot) {
        // Toasts are reset first so waitForToast returns the save's own toast rather than one left
        // over from an earlier screen.
        ShadowToast.reset();
        start(SaveTurnActivity.class, slot).findViewById(R.id.cmdSave).performClick();
        return waitForToast();
    }

    private JSONObject visit(String code) throws Exception {
        // Linear search by slot code; a missing code fails the test with that code as the message.
        for (int i = 0; i < server.table("visits").length(); i++) {
            JSONObject v = server.table("visits").getJSONObject(i);
            if (v.getString("code").equals(code)) return v;
        }
        throw new AssertionError(code);
    }

    @Test
    public void visitDaysOpenTheChosenDay() {
        frmVisitlist days = start(frmVisitlist.class, forPatient("1001"));
        waitForRows(list(days), 2);
        assertEquals(2, list(days).getAdapter().getCount());
        // 2030/01/05 is a Saturday and 2030/01/06 a Sunday. The test server's DAYS table maps
        // DayOfWeek values 6 and 7 to these two names, and the far-off year keeps both days from
        // being dropped as past.
        assertEquals("2030/01/05", text(row(list(days), 0), R.id.lblDate));
        assertEquals("شنبه", text(row(list(days), 0), R.id.lblTime));
        assertEquals("یکشنبه", text(row(list(days), 1), R.id.lblTime));

        Intent day = click(days, 1);
        assertEquals(frmVisitListDay.class.getName(), day.getComponent().getClassName());
        assertEquals("2030/01/06", day.getStringExtra("EXTRA_Date"));
        assertEquals("1001", day.getStringExtra("EXTRA_FileNo"));
        assertEquals("علی رضایی", day.getStringExtra("EXTRA_PatientName"));
        assertEquals("1", day.getStringExtra("EXTRA_GetPatientFileNo"));
    }

    @Test
    public void slotsOfADayOpenSaveTurn() {
        frmVisitListDay slots = start(frmVisitListDay.class, click(start(frmVisitlist.class, forPatient("1001")), 0));
        waitForRows(list(slots), 3);
        assertEquals(3, list(slots).getAdapter().getCount());
        // Slot 1 (code 102) is booked, so it shows the patient's name. Slot 2 (code 103) has no
        // trace number, and the server blanks the name of such slots.
        assertEquals("102", text(row(list(slots), 1), R.id.lblcode));
        assertEquals("09:30", text(row(list(slots), 1), R.id.lblTime));
        assertEquals("علی رضایی", text(row(list(slots), 1), R.id.lblPatientName));
        assertEquals("", text(row(list(slots), 2), R.id.lblPatientName));

        Intent save = click(slots, 2);
        assertEquals(SaveTurnActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("103", save.getStringExtra("EXTRA_ID"));
        assertEquals("1001", save.getStringExtra("EXTRA_FileNo"));
        assertEquals("علی رضایی", save.getStringExtra("EXTRA_PatientName"));
        // No trace number was given, so the tracking extra passes on empty.
        assertEquals("", save.getStringExtra("EXTRA_TarceNo"));
    }

    @Test
    public void saveBooksTheSlot() throws Exception {
        // Day 0, slot 2 is code 103. With file 1001 found and the slot free, the server gives the
        // next trace number, one above the largest in the table, here 5002.
        assertEquals("نوبت شما ثبت شد", save(slot(forPatient("1001"), 0, 2)));
        JSONObject booked = visit("103");
        assertEquals("1001", booked.getString("FileNo"));
        assertEquals("علی رضایی", booked.getString("PatientName"));
        assertEquals("5002", booked.getString("TraceNo"));
    }

    /** A failed request ends the wait with the server error; a reply that is not JSON shows it too. */
    @Test
    public void failedOrUnreadableRepliesEndTheWait() throws Exception {
        // The save Intent is built before useFailingServer, because reaching it needs the day and
        // slot lists to load.
        Intent save = slot(forPatient("1001"), 0, 2);
        useFailingServer();
        start(frmVisitlist.class, forPatient("1001"));
        assertEquals("Server Connection Problem!!!", waitForToast());
        // After the failure the waiting dialog is dismissed, not left over the screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Server Connection Problem!!!", save(save));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        replies.put("GetAllVisitDay", "<html>Server Error</html>");
        ShadowToast.reset();
        start(frmVisitlist.class, forPatient("1001"));
        assertEquals("Server Connection Problem!!!", waitForToast());
        // An HTML body and a JSON body whose Code is "x" both end in the same connection toast.
        for (String reply : new String[] {"<html>Server Error</html>", "{\"Code\":\"x\"}"}) {
            replies.put("UpdateVisitByCode", reply);
            assertEquals("Server Connection Problem!!!", save(save));
        }
    }

    @Test
    public void changeTimeMovesTheTracedVisit() throws Exception {
        // Trace number 5001 marks an existing booking to move. The server clears the slot holding
        // it (code 102) and puts its file number and name on the chosen slot, day 1 slot 0, which
        // is code 104.
        Intent traced = new Intent(context(), frmVisitlist.class).putExtra("EXTRA_PatientCode", "102")
                .putExtra("EXTRA_PatientName", "علی رضایی").putExtra("EXTRA_GetPatientFileNo", "1")
                .putExtra("EXTRA_TarceNo", "5001");
        assertEquals("نوبت شما ثبت شد", save(slot(traced, 1, 0)));
        assertEquals("", visit("102").getString("TraceNo"));
        assertEquals("", visit("102").getString("FileNo"));
        assertEquals("1001", visit("104").getString("FileNo"));
        assertEquals("علی رضایی", visit("104").getString("PatientName"));
    }

    @Test
    public void unknownFileNumberAndTakenSlotShowTheirToasts() throws Exception {
        // The server checks the file number before the slot. 9999 matches no patient, so it gives
        // the not-found toast and leaves slot 103 untraced. 1002 on slot 1 (code 102, already
        // booked) gives the booking-error toast and leaves 102 with file 1001.
        assertEquals("شماره پرونده یافت نشد", save(slot(forPatient("9999"), 0, 2)));
        assertEquals("", visit("103").getString("TraceNo"));
        assertEquals("اشکال در ثبت", save(slot(forPatient("1002"), 0, 1)));
        assertEquals("1001", visit("102").getString("FileNo"));
    }
}
