/*
 * Checks the Question screen. It loads the stored patient's questions from the server into a list,
 * answered or not. Sending txt_input posts a new row with the patient's name, file number and
 * mobile, appends it to the list and clears the input. A second case checks the toasts when the
 * server fails or returns a body that is not JSON.
 */
package obronex.mohsen.renalclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the patient's questions and answers, and sending a new question. */
public class QuestionTest extends AppTest {

    @Test
    public void listsQuestionsAndSendsANewOne() throws Exception {
        storePatient("1", "1001", "0012345678", "علی رضایی");
        // The question sent later carries the mobile stored here.
        prefs().edit().putString("PatientMobile", "09120000001").apply();
        Question activity = start(Question.class);
        ListView list = activity.findViewById(R.id.list);
        waitForRows(list, 2);
        assertEquals(2, list.getAdapter().getCount());
        View answered = row(list, 0);
        assertEquals("آیا قبل از آزمایش باید ناشتا باشم؟", text(answered, R.id.lblQuestion));
        assertEquals("بله، دوازده ساعت ناشتا باشید", text(answered, R.id.lblResponse));
        assertEquals("داروی فشار خون را ادامه بدهم؟", text(row(list, 1), R.id.lblQuestion));
        // An unanswered question shows an empty response.
        assertEquals("", text(row(list, 1), R.id.lblResponse));

        ((EditText) activity.findViewById(R.id.txt_input)).setText("نوبت بعدی کی است؟");
        activity.findViewById(R.id.btn_send).performClick();
        JSONArray qa = server.table("qa");
        // The send reaches the server in the background, so the test waits until the qa table has
        // its third row.
        waitFor(() -> qa.length() == 3);
        JSONObject sent = qa.getJSONObject(2);
        assertEquals("نوبت بعدی کی است؟", sent.getString("Question"));
        assertEquals("علی رضایی", sent.getString("Name"));
        assertEquals("1001", sent.getString("FileNo"));
        assertEquals("09120000001", sent.getString("Mobile"));
        // The new question is appended to the list at index 2, and the input is cleared.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("نوبت بعدی کی است؟", text(row(list, 2), R.id.lblQuestion));
        assertEquals("", ((EditText) activity.findViewById(R.id.txt_input)).getText().toString());
    }

    /** A failed load ends the wait; a reply that is not JSON shows an error, for the list and for a new question. */
    @Test
    public void failedOrUnreadableRepliesShowErrors() throws Exception {
        storePatient("1", "1001", "0012345678", "علی رضایی");
        useFailingServer();
        start(Question.class);
        assertEquals("Server Connection Problem!!!", waitForToast());
        // The loading dialog is still the latest dialog but is no longer shown once the failure
        // arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // From here the two calls get HTML bodies: loading shows the server error, and sending
        // shows its own send-error toast.
        replies.put("GetQAAllByFileNo", "<html>Server Error</html>");
        replies.put("AddQA", "<html>Server Error</html>");
        ShadowToast.reset();
        Question activity = start(Question.class);
        assertEquals("Server Connection Problem!!!", waitForToast());
        ((EditText) activity.findViewById(R.id.txt_input)).setText("نوبت بعدی کی است؟");
        activity.findViewById(R.id.btn_send).performClick();
        waitForToast("در ارسال اشکالی ایجاد شد");
    }
}
