/*
 * Builds and shows a two-button alert dialog: OK calls the given Runnable, while Cancel has no
 * listener and only dismisses it, so okAction must not be null.
 */
package obronex.mohsen.renalclinic.utils;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class DialogHelper {
    /**
     * Shows an OK/Cancel dialog; the action runs on OK only.
     */
    public static void showOkCancelDialog(Context context, String title, String content, Runnable okAction) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> okAction.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
