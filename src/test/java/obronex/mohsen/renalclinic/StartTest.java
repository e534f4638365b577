/*
 * Starts the app as the launcher does, from the package's launch intent, checks that the first
 * screen is getinformation and saves a picture of it. It then identifies the patient by file
 * number through to the main menu. Native graphics mode is needed to draw the screen into a real
 * bitmap.
 */
package obronex.mohsen.renalclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: the launcher activity as Android opens it, then job 1 through to the main menu. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void startIdentifyByFileNumberOpensMainMenu() throws Exception {
        // The launcher class comes from the manifest, not from the test, so a change of launch
        // activity shows up here.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs the activity through create, start, resume and showing, as a real launch
        // would.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertTrue(activity instanceof getinformation);
        saveScreen(activity, "target/start-screen.png");

        ((EditText) activity.findViewById(R.id.txtFileNo)).setText("1001");
        activity.findViewById(R.id.cmdStart).performClick();
        Dialog dialog = waitForDialog();
        assertTrue(message(dialog).contains("علی رضایی"));
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);

        // Confirming saves the patient fields and the mobile from the lookup, then finishes
        // getinformation.
        assertEquals("1", prefs().getString("PatiantCode", null));
        assertEquals("1001", prefs().getString("FileNo", null));
        assertEquals("0012345678", prefs().getString("NationalCode", null));
        assertEquals("علی رضایی", prefs().getString("PatiantName", null));
        assertEquals("09120000001", prefs().getString("PatientMobile", null));
        assertEquals(Main2Activity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static void saveScreen(Activity activity, String path) throws Exception {
        // Runs pending main-thread work, so the layout has its size before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Moves drawables to their end state, so animated backgrounds are drawn finished.
        decor.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder is missing.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
