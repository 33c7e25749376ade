/*
 * Lets the user pick one of five title-bar styles, numbered 0 to 4 and stored as the integer
 * preference "StyleType". onCreate checks the box that matches the stored number. Each box click
 * keeps exactly one box checked, saves the new number, rebuilds the app-wide ThemeResources from
 * it and repaints this screen's title bar through applyTitleTheme. The back key and the left title
 * button both close the screen with the same slide-right transition.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.galletro.utils.PrefsManager;
import com.galletro.utils.ThemeResources;

public class StyleSwitch extends BaseActivity implements View.OnClickListener {

    private Activity activity;
    /**
     * The five boxes act as one single-choice group, and their order matches style numbers 0
     * (default) through 4 (D).
     */
    private CheckBox defaultStyleBox, styleABox, styleBBox, styleCBox, styleDBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.style_switch);
        App.getInstance().addActivity(this);

        activity = this;
        findViewById(R.id.btn_left).setOnClickListener(this);
        defaultStyleBox = (CheckBox) findViewById(R.id.cb_style);
        styleABox = (CheckBox) findViewById(R.id.cb_style_a);
        styleBBox = (CheckBox) findViewById(R.id.cb_style_b);
        styleCBox = (CheckBox) findViewById(R.id.cb_style_c);
        styleDBox = (CheckBox) findViewById(R.id.cb_style_d);
        // All five boxes share this class as their click listener, which is how onClick keeps them
        // mutually exclusive.
        defaultStyleBox.setOnClickListener(this);
        styleABox.setOnClickListener(this);
        styleBBox.setOnClickListener(this);
        styleCBox.setOnClickListener(this);
        styleDBox.setOnClickListener(this);
        // Restores the saved choice; a stored value outside 0–4 matches no case and leaves every
        // box unchecked.
        switch (PrefsManager.getInstance().getInt("StyleType")) {
            case 0:
                defaultStyleBox.setChecked(true);
                break;
            case 1:
                styleABox.setChecked(true);
                break;
            case 2:
                styleBBox.setChecked(true);
                break;
            case 3:
                styleCBox.setChecked(true);
                break;
            case 4:
                styleDBox.setChecked(true);
                break;
        }
        // Runs after the boxes are set up, so the title bar shows whatever theme App currently
        // holds.
        applyTitleTheme();
    }

    /**
     * Reads the current style from App on every call, so it must run after App.setStyle for a new
     * choice to show.
     */
    private void applyTitleTheme() {
        // 顶部
        this.findViewById(R.id.rl_title).setBackgroundResource(
                App.getInstance().getStyle().getTitleBackground());
        this.findViewById(R.id.top_line).setBackgroundResource(
                App.getInstance().getStyle().getTopLineBackground());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            // A CheckBox has already flipped its own state when onClick fires. If the default box
            // is now checked, the other boxes are cleared. If the user tapped it while it was
            // already selected, it is now unchecked, so it is checked again and one style always
            // stays chosen.
            case R.id.cb_style:
                if (defaultStyleBox.isChecked()) {
                    styleABox.setChecked(false);
                    styleBBox.setChecked(false);
                    styleCBox.setChecked(false);
                    styleDBox.setChecked(false);
                } else {
                    defaultStyleBox.setChecked(true);
                }
                // The value is stored and then read back to build the theme, so the theme and the
                // preference always carry the same number, here 0.
                PrefsManager.getInstance().putInt("StyleType", 0);
                App.getInstance().setStyle(new ThemeResources(PrefsManager.getInstance().getInt("StyleType")));
                applyTitleTheme();
                break;
            // Follows the same pattern as the default box with style number 1; the cases for B, C
            // and D use 2, 3 and 4.
            case R.id.cb_style_a:
                if (styleABox.isChecked()) {
                    defaultStyleBox.setChecked(false);
                    styleBBox.setChecked(false);
                    styleCBox.setChecked(false);
                    styleDBox.setChecked(false);
                } else {
                    styleABox.setChecked(true);
                }
                PrefsManager.getInstance().putInt("StyleType", 1);
                App.getInstance().setStyle(new ThemeResources(PrefsManager.getInstance().getInt("StyleType")));
                applyTitleTheme();
                break;
            case R.id.cb_style_b:
                if (styleBBox.isChecked()) {
                    defaultStyleBox.setChecked(false);
                    styleABox.setChecked(false);
                    styleCBox.setChecked(false);
                    styleDBox.setChecked(false);
                } else {
                    styleBBox.setChecked(true);
                }
                PrefsManager.getInstance().putInt("StyleType", 2);
                App.getInstance().setStyle(new ThemeResources(PrefsManager.getInstance().getInt("StyleType")));
                applyTitleTheme();
                break;
            case R.id.cb_style_c:
                if (styleCBox.isChecked()) {
                    defaultStyleBox.setChecked(false);
                    styleABox.setChecked(false);
                    styleBBox.setChecked(false);
                    styleDBox.setChecked(false);
                } else {
                    styleCBox.setChecked(true);
                }
                PrefsManager.getInstance().putInt("StyleType", 3);
                App.getInstance().setStyle(new ThemeResources(PrefsManager.getInstance().getInt("StyleType")));
                applyTitleTheme();
                break;
            case R.id.cb_style_d:
                if (styleDBox.isChecked()) {
                    defaultStyleBox.setChecked(false);
                    styleABox.setChecked(false);
                    styleBBox.setChecked(false);
                    styleCBox.setChecked(false);
                } else {
                    styleDBox.setChecked(true);
                }
                PrefsManager.getInstance().putInt("StyleType", 4);
                App.getInstance().setStyle(new ThemeResources(PrefsManager.getInstance().getInt("StyleType")));
                applyTitleTheme();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down half of a back press is consumed, so the screen closes once, with the
        // same animation as the left title button; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
