// Stand-in for the record-view library's RecordView (no registry here serves that library):
// it times one recording between a press and a release of its RecordButton and tells the
// listener how it ended. Time comes from SystemClock, so tests can move it.
package com.devlomi.record_view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RecordView extends FrameLayout {
    private static final long MIN_RECORD_TIME = 1000;
    private OnRecordListener listener;
    private long startTime;

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    void start() {
        startTime = SystemClock.elapsedRealtime();
        if (listener != null) listener.onStart();
    }

    void finish() {
        long recordTime = SystemClock.elapsedRealtime() - startTime;
        if (listener == null) return;
        if (recordTime < MIN_RECORD_TIME) listener.onLessThanSecond();
        else listener.onFinish(recordTime);
    }

    void cancel() {
        if (listener != null) listener.onCancel();
    }
}
