/*
 * Binds VirtualVisit's chat views and its four remove buttons for image, video, voice and file.
 * The constructor finds each required view by id under the given root, throwing if one is missing
 * or of the wrong type, and wires each remove button to the matching VirtualVisit handler through
 * a debouncing listener. The four button references are kept so unbind can detach their listeners.
 * unbind nulls every bound field on the target and may run only once.
 */
package obronex.mohsen.renalclinic;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class VirtualVisit_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null target marks the bindings as already cleared.
   */
  private VirtualVisit target;

  /**
   * These four references are held only so unbind can remove the click listeners it attached.
   */
  private View deleteImageView;
  private View deleteVideoView;
  private View deleteVoiceView;
  private View deleteFileView;

  public VirtualVisit_ViewBinding(VirtualVisit target) {
    // Uses the window's decor view as the root, so setContentView must have run first.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * target is final so the anonymous listeners can capture it. They call the captured target
   * rather than this.target, so clicks reach the activity until unbind removes the listeners.
   */
  public VirtualVisit_ViewBinding(final VirtualVisit target, View source) {
    this.target = target;

    // The four layouts are looked up as plain Views. The typed lookups that follow also check and
    // cast the view's class.
    target.mainLayout = Utils.findRequiredView(source, R.id.layout_chat, "field 'mainLayout'");
    target.sendLayout = Utils.findRequiredView(source, R.id.layout_send, "field 'sendLayout'");
    target.btnAttach = Utils.findRequiredViewAsType(source, R.id.btn_attach, "field 'btnAttach'", ImageButton.class);
    target.attachMenu = Utils.findRequiredViewAsType(source, R.id.reveal_items, "field 'attachMenu'", LinearLayout.class);
    target.btnSend = Utils.findRequiredViewAsType(source, R.id.btn_send, "field 'btnSend'", ImageButton.class);
    target.txtMessageText = Utils.findRequiredViewAsType(source, R.id.txt_input, "field 'txtMessageText'", EditText.class);
    target.layoutSelectedImage = Utils.findRequiredView(source, R.id.layout_selected_image, "field 'layoutSelectedImage'");
    target.layoutSelectedVideo = Utils.findRequiredView(source, R.id.layout_selected_video, "field 'layoutSelectedVideo'");
    target.layoutSelectedVoice = Utils.findRequiredView(source, R.id.layout_selected_voice, "field 'layoutSelectedVoice'");
    target.layoutSelectedFile = Utils.findRequiredView(source, R.id.layout_selected_file, "field 'layoutSelectedFile'");
    target.lblSelectedImageTitle = Utils.findRequiredViewAsType(source, R.id.lbl_image_name, "field 'lblSelectedImageTitle'", TextView.class);
    target.lblSelectedVideoTitle = Utils.findRequiredViewAsType(source, R.id.lbl_video_name, "field 'lblSelectedVideoTitle'", TextView.class);
    target.lblSelectedVoiceTitle = Utils.findRequiredViewAsType(source, R.id.lbl_voice_name, "field 'lblSelectedVoiceTitle'", TextView.class);
    target.lblSelectedFileTitle = Utils.findRequiredViewAsType(source, R.id.lbl_file_name, "field 'lblSelectedFileTitle'", TextView.class);
    View view = Utils.findRequiredView(source, R.id.btn_remove_image, "method 'onDeleteImageClicked'");
    deleteImageView = view;
    // A DebouncingOnClickListener ignores further clicks until it re-enables itself after handling
    // one, so a quick double tap calls the handler only once. The same applies to the three
    // buttons below.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteImageClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_remove_video, "method 'onDeleteVideoClicked'");
    deleteVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteVideoClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_remove_voice, "method 'onDeleteVoiceClicked'");
    deleteVoiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteVoiceClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_remove_file, "method 'onDeleteFileClicked'");
    deleteFileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteFileClicked();
      }
    });
  }

  @Override
  public void unbind() {
    VirtualVisit target = this.target;
    // Reading target into a local and nulling the field before clearing means a second unbind call
    // fails here and does not touch the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainLayout = null;
    target.sendLayout = null;
    target.btnAttach = null;
    target.attachMenu = null;
    target.btnSend = null;
    target.txtMessageText = null;
    target.layoutSelectedImage = null;
    target.layoutSelectedVideo = null;
    target.layoutSelectedVoice = null;
    target.layoutSelectedFile = null;
    target.lblSelectedImageTitle = null;
    target.lblSelectedVideoTitle = null;
    target.lblSelectedVoiceTitle = null;
    target.lblSelectedFileTitle = null;

    // Each listener is removed before its reference is dropped, because the listener holds the
    // target activity and would otherwise keep calling it.
    deleteImageView.setOnClickListener(null);
    deleteImageView = null;
    deleteVideoView.setOnClickListener(null);
    deleteVideoView = null;
    deleteVoiceView.setOnClickListener(null);
    deleteVoiceView = null;
    deleteFileView.setOnClickListener(null);
    deleteFileView = null;
  }
}
