// Stand-in for the record-view library's listener (no registry here serves that library):
// only the calls this app makes, written from them.
package com.devlomi.record_view;

public interface OnRecordListener {
    void onStart();

    void onCancel();

    void onFinish(long recordTime);

    void onLessThanSecond();
}
