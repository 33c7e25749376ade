package com.yw.aodiheng;

import android.os.Bundle;
import android.view.View;

/**
 * How to use the app (Settings, Instructions).
 */
public class AppInstructions extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_instructions);
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
    }
}
