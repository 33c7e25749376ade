package com.yw.aodiheng;

import android.view.View;

/**
 * A screen under the app's title bar: rl_title and top_line in the chosen style, btn_left going
 * back (sliding out to the right).
 */
public abstract class TitleBarActivity extends BaseActivity {

    /** Shows the layout and sets up its title bar. */
    protected void setContentWithTitleBar(int layoutResID) {
        setContentView(layoutResID);
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides out to the right, the reverse of the push_left transition screens open
                // with.
                finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        // The style is read each time a layout is set, so a theme chosen earlier applies to
        // screens opened afterwards.
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
    }
}
