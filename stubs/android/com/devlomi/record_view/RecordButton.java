// Stand-in for the record-view library's RecordButton (no registry here serves that library):
// holding it down records, releasing it on the button finishes, releasing it elsewhere or a
// cancelled touch cancels.
package com.devlomi.record_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class RecordButton extends ImageButton {
    private RecordView recordView;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recordView == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                recordView.start();
                break;
            case MotionEvent.ACTION_UP:
                boolean inside = event.getX() >= 0 && event.getX() <= getWidth()
                        && event.getY() >= 0 && event.getY() <= getHeight();
                if (inside) recordView.finish();
                else recordView.cancel();
                break;
            case MotionEvent.ACTION_CANCEL:
                recordView.cancel();
                break;
        }
        return true;
    }
}
