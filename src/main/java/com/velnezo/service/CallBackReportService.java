/*
 * Registers a callback that receives saved objects and integer counts.
 */
package com.velnezo.service;

public interface CallBackReportService {

    interface OperationCallback {
        void onSave(Object d);
        void onCount(int count);
    }

    void addCallBack(OperationCallback callBack);
}
