/*
 * Callback that hands over the application once its settings have been retrieved.
 */
package com.raltatia.ui.listener;

import com.raltatia.ui.application.MyApplication;

public interface OnApplicationSettingsRetrieved {
    void onApplicationSettingsRetrieved(MyApplication application);
}
