package com.yw.views;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.yw.aodiheng.R;
import com.yw.model.CommandItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The form of a command with parameters, built from its config: one field per '|'-separated
 * format (the same separator its values use), each "kind-label-required-min-max-options":
 * kind 0 a whole number from min to max (either may be left empty), 1 a choice among the
 * comma-separated options, 2 free text; required "1" means the field may not be left empty.
 * E.g. "0-Radius (m)-1-100-1000-|1-Alarm-1---on,off".
 */
public class ParamView {

    public CommandItem item;
    /** Each field's kind, its view (EditText or Spinner) and its format, in order. */
    public List<Integer> types = new ArrayList<Integer>();
    public List<View> views = new ArrayList<View>();
    public String[] formats;
    private Activity activity;

    public ParamView(Activity activity, CommandItem item) {
        this.activity = activity;
        this.item = item;
        // The bar is escaped because split takes a regex; trailing empty strings are dropped, so a
        // closing '|' adds no field.
        formats = item.getConfig().split("\\|");
    }

    /** The fields, each under its label. */
    public View createView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String format : formats) {
            // A limit of -1 keeps trailing empty parts, so "1-Alarm-1---on,off" gives six parts
            // with min and max empty; part() covers shorter formats.
            String[] parts = format.split("-", -1);
            // A kind that is not a number throws here and no form is built.
            int type = Integer.parseInt(part(parts, 0).trim());
            TextView label = new TextView(activity);
            label.setText(part(parts, 1));
            label.setTextColor(activity.getResources().getColor(R.color.dialog_text));
            layout.addView(label);
            View field;
            if (type == 1) {
                Spinner spinner = new Spinner(activity);
                spinner.setAdapter(new ArrayAdapter<String>(activity,
                        android.R.layout.simple_spinner_item, part(parts, 5).split(",")));
                field = spinner;
            } else {
                EditText edit = new EditText(activity);
                if (type == 0) {
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // The hint shows only when a bound is given: "100-1000" hints "100 - 1000", a
                    // lone min "100 - ".
                    if (!(part(parts, 3) + part(parts, 4)).isEmpty()) {
                        edit.setHint(part(parts, 3) + " - " + part(parts, 4));
                    }
                }
                field = edit;
            }
            // Appended on each call, so index i lines up with formats[i] only while createView
            // runs once.
            types.add(type);
            views.add(field);
            layout.addView(field);
        }
        return layout;
    }

    /** A number field's value: a whole number within the format's range, or empty if optional. */
    public boolean isValid(String fmt, String v) {
        if (TextUtils.isEmpty(v.trim())) {
            // A blank value passes unless the field is required.
            return isRequiredValid(fmt, v);
        }
        String[] parts = fmt.split("-", -1);
        try {
            // Bounds are inclusive: with "100-1000", 100 and 1000 pass and 99 fails; a value or
            // bound that is not a whole long is false.
            long value = Long.parseLong(v.trim());
            return (part(parts, 3).isEmpty() || value >= Long.parseLong(part(parts, 3)))
                    && (part(parts, 4).isEmpty() || value <= Long.parseLong(part(parts, 4)));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** False only for an empty value of a required field. */
    public boolean isRequiredValid(String fmt, String v) {
        return !"1".equals(part(fmt.split("-", -1), 2)) || !TextUtils.isEmpty(v.trim());
    }

    private static String part(String[] parts, int i) {
        // A missing part reads as empty, the same as an empty one.
        return i < parts.length ? parts[i] : "";
    }
}
