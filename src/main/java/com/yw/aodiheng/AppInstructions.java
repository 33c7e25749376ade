package com.yw.aodiheng;

import android.os.Bundle;

/**
 * How to use the app (Settings, Instructions).
 */
public class AppInstructions extends TitleBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout only; the title bar's back button is its one action.
        setContentWithTitleBar(R.layout.app_instructions);
    }
}
