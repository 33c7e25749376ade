package com.galletro.utils;

import com.yw.aodiheng.R;

/**
 * Finds the icon a command's pic names: the app's drawable of that name, or the logo when the app
 * has none.
 */
public class IconResolver {

    /** The drawable id for a name such as "audio_icon". */
    public int resolve(String picName) {
        try {
            // Looked up by field name through reflection; an unknown or null name lands in the
            // catch.
            return R.drawable.class.getField(picName).getInt(null);
        } catch (Exception e) {
            return R.mipmap.pic_logo;
        }
    }
}
