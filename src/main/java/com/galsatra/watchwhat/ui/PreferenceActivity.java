/*
 * Preference screen that adds nothing to its base class; onCreate only delegates.
 */
package com.galsatra.watchwhat.ui;

import android.os.Bundle;

import com.lorravik.mx2video.ui.BasePreferenceActivity;

public class PreferenceActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
