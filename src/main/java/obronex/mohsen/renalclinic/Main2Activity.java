/*
 * Main menu screen: after fixing portrait orientation and right-to-left layout, it wires each menu
 * button to start one screen with a slide animation. The payment button copies the stored patient
 * code, file number and name from the MyPREFERENCES store into its intent. The history button
 * opens VirtualVisit with the read-only flag.
 */
package obronex.mohsen.renalclinic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main menu, opened once the patient is identified: one button for each screen.
 */
public class Main2Activity extends AppCompatActivity {
    /**
     * Opened in onCreate and read only when the payment button is clicked, so later changes to the
     * stored patient are picked up.
     */
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the activity is fixed to portrait from its first layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        sharedpreferences = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);

        findViewById(R.id.cmdVisit).setOnClickListener(v -> open(new Intent(this, getvisittype.class)));
        findViewById(R.id.cmdQuestion).setOnClickListener(v -> open(new Intent(this, getQuestion.class)));
        findViewById(R.id.cmdQA).setOnClickListener(v -> open(new Intent(this, Question.class)));
        findViewById(R.id.cmdMessage).setOnClickListener(v -> open(new Intent(this, Usermessage.class)));
        findViewById(R.id.cmdVirtualVisit).setOnClickListener(v -> open(new Intent(this, virtualvisitChoice.class)));
        findViewById(R.id.cmdPayment).setOnClickListener(v -> {
            Intent intent = new Intent(this, VirtualVisitPayment.class);
            // Missing keys give empty strings, so the payment screen never receives null for these
            // three extras.
            intent.putExtra("EXTRA_Code", sharedpreferences.getString("PatiantCode", ""));
            intent.putExtra("EXTRA_FileNo", sharedpreferences.getString("FileNo", ""));
            intent.putExtra("EXTRA_PatientName", sharedpreferences.getString("PatiantName", ""));
            open(intent);
        });
        findViewById(R.id.cmdVirtualVisitHistory).setOnClickListener(v -> {
            Intent intent = new Intent(this, VirtualVisit.class);
            intent.putExtra("EXTRA_ReadOnly", "1");
            open(intent);
        });
    }

    /**
     * Every button goes through here so each screen opens with the same slide animation;
     * overridePendingTransition must follow startActivity to apply to that transition.
     */
    private void open(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slideinleft, R.anim.slideinright);
    }
}
