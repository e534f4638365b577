/*
 * Checks that each Main2Activity button starts its screen with the patient's stored data, and that
 * the payment screen loads its web page with a query built from that data. The patient is stored
 * before the menu starts, because the extras come from it.
 */
package obronex.mohsen.renalclinic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;

/** Jobs 4 and 17: the main menu's buttons and the payment page it opens. */
public class MainMenuTest extends AppTest {

    /**
     * Clicks button and checks the target of the intent started; it is called repeatedly on one
     * menu, each call taking the intent of its own click.
     */
    private static Intent open(Activity menu, int button, Class<?> screen) {
        menu.findViewById(button).performClick();
        Intent intent = nextStarted(menu);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void eachButtonOpensItsScreen() {
        storePatient("2", "1002", "0023456789", "مریم احمدی");
        Main2Activity menu = start(Main2Activity.class);
        open(menu, R.id.cmdVisit, getvisittype.class);
        open(menu, R.id.cmdQuestion, getQuestion.class);
        open(menu, R.id.cmdQA, Question.class);
        open(menu, R.id.cmdMessage, Usermessage.class);
        open(menu, R.id.cmdVirtualVisit, virtualvisitChoice.class);
        Intent payment = open(menu, R.id.cmdPayment, VirtualVisitPayment.class);
        assertEquals("2", payment.getStringExtra("EXTRA_Code"));
        assertEquals("1002", payment.getStringExtra("EXTRA_FileNo"));
        assertEquals("مریم احمدی", payment.getStringExtra("EXTRA_PatientName"));
        Intent history = open(menu, R.id.cmdVirtualVisitHistory, VirtualVisit.class);
        // The history button opens VirtualVisit read-only, marked by "1".
        assertEquals("1", history.getStringExtra("EXTRA_ReadOnly"));
    }

    @Test
    public void paymentPageLoadsEncodedAddress() {
        storePatient("2", "1002", "0023456789", "مریم احمدی");
        Intent intent = open(start(Main2Activity.class), R.id.cmdPayment, VirtualVisitPayment.class);
        VirtualVisitPayment page = start(VirtualVisitPayment.class, intent);
        String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
        // The prefix fixes the parameter order, PatientId first; the parameter names are checked
        // exactly as spelled.
        assertTrue(url.startsWith("https://clinic.example/home/PaymentVirtualVisit?PatientId=2&paitientname="));
        // No raw space survives, so the space in the name was encoded, and parsing the URL back
        // must give the original name.
        assertFalse(url.contains(" "));
        Uri uri = Uri.parse(url);
        assertEquals("2", uri.getQueryParameter("PatientId"));
        assertEquals("مریم احمدی", uri.getQueryParameter("paitientname"));
        assertEquals("1002", uri.getQueryParameter("fileno"));
    }
}
