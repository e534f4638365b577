/*
 * Connects a getQuestion screen's fields to the views of its layout and routes clicks on four
 * delete buttons to its handler methods; unbind undoes all of it. Binding happens once per target
 * in a constructor, and unbind may be called only once afterwards.
 */
package obronex.mohsen.renalclinic;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class getQuestion_ViewBinding implements Unbinder {
  /**
   * Held so unbind can clear the screen's fields; it is null once unbound, which unbind uses to
   * reject a second call.
   */
  private getQuestion target;

  /**
   * The four click views are kept so unbind can remove their listeners.
   */
  private View btnDeleteImage;
  private View btnDeleteVideo;
  private View btnDeleteVoice;
  private View btnDeleteFile;

  /**
   * Uses the activity window's decor view as the root, so every id is searched across the whole
   * window.
   */
  public getQuestion_ViewBinding(getQuestion target) {
    this(target, target.getWindow().getDecorView());
  }

  public getQuestion_ViewBinding(final getQuestion target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the quoted field if the id is absent from the root,
    // so a layout missing any of these views cannot be bound.
    target.mainLayout = Utils.findRequiredView(source, R.id.layout_main, "field 'mainLayout'");
    target.btnSend = Utils.findRequiredViewAsType(source, R.id.cmdSend, "field 'btnSend'", ImageButton.class);
    target.layoutSelectedImage = Utils.findRequiredView(source, R.id.layout_selected_image, "field 'layoutSelectedImage'");
    target.layoutSelectedVideo = Utils.findRequiredView(source, R.id.layout_selected_video, "field 'layoutSelectedVideo'");
    target.layoutSelectedVoice = Utils.findRequiredView(source, R.id.layout_selected_voice, "field 'layoutSelectedVoice'");
    target.layoutSelectedFile = Utils.findRequiredView(source, R.id.layout_selected_file, "field 'layoutSelectedFile'");
    target.lblSelectedImageTitle = Utils.findRequiredViewAsType(source, R.id.lbl_image_name, "field 'lblSelectedImageTitle'", TextView.class);
    target.lblSelectedVideoTitle = Utils.findRequiredViewAsType(source, R.id.lbl_video_name, "field 'lblSelectedVideoTitle'", TextView.class);
    target.lblSelectedVoiceTitle = Utils.findRequiredViewAsType(source, R.id.lbl_voice_name, "field 'lblSelectedVoiceTitle'", TextView.class);
    target.lblSelectedFileTitle = Utils.findRequiredViewAsType(source, R.id.lbl_file_name, "field 'lblSelectedFileTitle'", TextView.class);
    // The placeholder ids do not follow the button order: 2 deletes the image, 3 the video, 4 the
    // voice and 1 the file.
    btnDeleteImage = Utils.findRequiredView(source, R.id.img_placeholder2, "method 'onDeleteImageClicked'");
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap runs
    // the handler once.
    btnDeleteImage.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteImageClicked();
      }
    });
    btnDeleteVideo = Utils.findRequiredView(source, R.id.img_placeholder3, "method 'onDeleteVideoClicked'");
    btnDeleteVideo.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteVideoClicked();
      }
    });
    btnDeleteVoice = Utils.findRequiredView(source, R.id.img_placeholder4, "method 'onDeleteVoiceClicked'");
    btnDeleteVoice.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteVoiceClicked();
      }
    });
    btnDeleteFile = Utils.findRequiredView(source, R.id.img_placeholder1, "method 'onDeleteFileClicked'");
    btnDeleteFile.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteFileClicked();
      }
    });
  }

  @Override
  public void unbind() {
    getQuestion target = this.target;
    // A second unbind throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainLayout = null;
    target.btnSend = null;
    target.layoutSelectedImage = null;
    target.layoutSelectedVideo = null;
    target.layoutSelectedVoice = null;
    target.layoutSelectedFile = null;
    target.lblSelectedImageTitle = null;
    target.lblSelectedVideoTitle = null;
    target.lblSelectedVoiceTitle = null;
    target.lblSelectedFileTitle = null;

    // Listeners are removed before the references are dropped, so a later click cannot call into
    // the released screen.
    btnDeleteImage.setOnClickListener(null);
    btnDeleteImage = null;
    btnDeleteVideo.setOnClickListener(null);
    btnDeleteVideo = null;
    btnDeleteVoice.setOnClickListener(null);
    btnDeleteVoice = null;
    btnDeleteFile.setOnClickListener(null);
    btnDeleteFile = null;
  }
}
