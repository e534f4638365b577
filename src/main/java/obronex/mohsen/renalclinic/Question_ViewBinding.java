/*
 * Binds Question's send button and text input from a root view and clears both on unbind. unbind
 * works once; a second call throws IllegalStateException.
 */
package obronex.mohsen.renalclinic;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class Question_ViewBinding implements Unbinder {
  private Question target;

  public Question_ViewBinding(Question target) {
    // Uses the window's decor view as the root, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  public Question_ViewBinding(Question target, View source) {
    this.target = target;

    target.btnSend = Utils.findRequiredViewAsType(source, R.id.btn_send, "field 'btnSend'", ImageButton.class);
    target.txtMessageText = Utils.findRequiredViewAsType(source, R.id.txt_input, "field 'txtMessageText'", EditText.class);
  }

  @Override
  public void unbind() {
    Question target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnSend = null;
    target.txtMessageText = null;
  }
}
