/*
 * Checks the Usermessage screen's first page of messages fetched for the stored patient and its
 * handling of an unreadable reply. It also checks that messageadabtor and qaadabtor bind each
 * field of their rows.
 */
package obronex.mohsen.renalclinic;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import Classes.message;
import Classes.messageadabtor;
import Classes.qa;
import Classes.qaadabtor;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** Job 13: the patient's messages; job 19: the row adapters with no screen of their own. */
public class MessagesTest extends AppTest {

    @Test
    public void listsFirstPageOfTheStoredPatientsMessages() throws Exception {
        // Nine more rows for user 1 are added after those the server already holds, so there are
        // more than one page shows.
        for (int i = 5; i <= 13; i++) {
            server.table("usermessages").put(new JSONObject().put("UserCode", "1").put("Id", "" + i)
                    .put("Description", "پیام " + i).put("MessageDate", "2030/01/01"));
        }
        storePatient("1", "1001", "0012345678", "علی رضایی");
        ListView list = start(Usermessage.class).findViewById(R.id.list);
        // Only ten rows appear; row 9 is message 11, so messages 12 and 13 fall beyond the first
        // page.
        waitForRows(list, 10);
        assertEquals(10, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("1", text(first, R.id.lblId));
        assertEquals("نوبت شما ثبت شد", text(first, R.id.lblDescription));
        assertEquals("2029/12/20", text(first, R.id.lblMessageDate));
        assertEquals("جواب آزمایش شما آماده است", text(row(list, 1), R.id.lblDescription));
        assertEquals("پیام 11", text(row(list, 9), R.id.lblDescription));
    }

    @Test
    public void unreadableReplyShowsServerError() throws Exception {
        storePatient("1", "1001", "0012345678", "علی رضایی");
        useFailingServer();
        replies.put("GetAllUserMessage", "<html>Server Error</html>");
        start(Usermessage.class);
        assertEquals("Server Connection Problem!!!", waitForToast());
    }

    @Test
    public void messageAndQaAdaptersFillTheirRows() {
        Question activity = start(Question.class);
        ListView parent = activity.findViewById(R.id.list);
        // Each adapter is built by hand with one item, and the Question screen's list is the
        // parent, so the rows inflate inside a real activity.
        View m = new messageadabtor(activity, new ArrayList<>(Arrays.asList(
                new message("7", "نوبت", "فردا ساعت ۹", "2030/01/05")))).getView(0, null, parent);
        assertEquals("7", text(m, R.id.lblcode));
        assertEquals("نوبت", text(m, R.id.lblTitle));
        assertEquals("فردا ساعت ۹", text(m, R.id.lblMessage));
        assertEquals("2030/01/05", text(m, R.id.lblMessageDate));

        View q = new qaadabtor(activity, new ArrayList<>(Arrays.asList(
                new qa("8", "سوال", "جواب", "2029/12/01")))).getView(0, null, parent);
        assertEquals("8", text(q, R.id.lblcode));
        assertEquals("سوال", text(q, R.id.lblQuestion));
        assertEquals("جواب", text(q, R.id.lblResponse));
        assertEquals("2029/12/01", text(q, R.id.lblResponseDate));
    }
}
