/*
 * Opens the virtual-visit payment page in a WebView with JavaScript enabled. The code, patient
 * name and file number taken from the intent are passed as URL query parameters.
 */
package obronex.mohsen.renalclinic;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class VirtualVisitPayment extends AppCompatActivity {
    String strCode;
    String strDate;
    String strFileNo;
    String strPatientName;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_payment);
        strCode = getIntent().getStringExtra("EXTRA_Code");
        strFileNo=getIntent().getStringExtra("EXTRA_FileNo");
        strPatientName=getIntent().getStringExtra("EXTRA_PatientName");
        WebView webView=findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        // Uri.encode escapes each value, so spaces and non-Latin names stay intact in the query.
        // Uri.encode returns null for a missing extra, and that parameter becomes the text "null".
        webView.loadUrl("https://clinic.example/home/PaymentVirtualVisit?PatientId="+Uri.encode(strCode)+"&paitientname="+Uri.encode(strPatientName)+"&fileno="+Uri.encode(strFileNo));
    }
}
