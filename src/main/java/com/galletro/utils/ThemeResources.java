/*
 * Maps a theme style number, 0 to 4, to the resource ids its screens use: background image, title
 * bar, top line colour, logo, buttons and secondary text colour. Every getter switches on the
 * style given at construction; any other number makes each getter return 0, which is not a valid
 * resource id. Getters return different resource kinds, mipmap, drawable or color ids, so callers
 * must load each with the matching Resources call.
 */
package com.galletro.utils;

import com.yw.aodiheng.R;

public class ThemeResources {

    /**
     * Package-private and not final, so code in this package can change the style after
     * construction.
     */
    int style;

    public ThemeResources(int style) {
        this.style = style;
    }

    /**
     * Mipmap ids, a different background image per style.
     */
    public int getBackgroundRes() {
        switch (style) {
            case 0:
                return R.mipmap.pic_bg;
            case 1:
                return R.mipmap.pic_bg_a;
            case 2:
                return R.mipmap.pic_bg_b;
            case 3:
                return R.mipmap.pic_bg_c;
            case 4:
                return R.mipmap.pic_bg_d;
            default:
                return 0;
        }
    }

    /**
     * Drawable ids, one per style.
     */
    public int getTitleBackground() {
        switch (style) {
            case 0:
                return R.drawable.bg_top;
            case 1:
                return R.drawable.bg_top_a;
            case 2:
                return R.drawable.bg_top_b;
            case 3:
                return R.drawable.bg_top_c;

            case 4:
                return R.drawable.bg_top_d;
            default:
                return 0;
        }
    }

    /**
     * Style 0 uses a light-blue top line; the other styles use white.
     */
    public int getTopLineBackground() {
        switch (style) {
            case 0:
                return R.color.blue_light;
            case 1:
                return R.color.white;
            case 2:
                return R.color.white;
            case 3:
                return R.color.white;
            case 4:
                return R.color.white;
            default:
                return 0;
        }
    }

    /**
     * All five styles share one logo; only unknown styles differ, with 0.
     */
    public int getLogoRes() {
        switch (style) {
            case 0:
                return R.mipmap.pic_logo;
            case 1:
                return R.mipmap.pic_logo;
            case 2:
                return R.mipmap.pic_logo;
            case 3:
                return R.mipmap.pic_logo;
            case 4:
                return R.mipmap.pic_logo;
            default:
                return 0;
        }
    }

    /**
     * All five styles return the same drawable.
     */
    public int getButtonBackground() {
        switch (style) {
            case 0:
                return R.drawable.bg_btn_white_t_r;
            case 1:
                return R.drawable.bg_btn_white_t_r;
            case 2:
                return R.drawable.bg_btn_white_t_r;
            case 3:
                return R.drawable.bg_btn_white_t_r;
            case 4:
                return R.drawable.bg_btn_white_t_r;
            default:
                return 0;
        }
    }

    /**
     * Style 0 gets a blue rounded button, styles 1 to 4 a white one.
     */
    public int getButtonBackgroundRounded() {
        switch (style) {
            case 0:
                return R.drawable.bg_btn_blue_r;
            case 1:
                return R.drawable.bg_btn_white_r;
            case 2:
                return R.drawable.bg_btn_white_r;
            case 3:
                return R.drawable.bg_btn_white_r;
            case 4:
                return R.drawable.bg_btn_white_r;
            default:
                return 0;
        }
    }

    /**
     * Color ids: white for style 0, a distinct colour for each other style.
     */
    public int getSecondaryTextColorRes() {
        switch (style) {
            case 0:
                return R.color.white;
            case 1:
                return R.color.style_a_blue_dark;
            case 2:
                return R.color.style_b_navy;
            case 3:
                return R.color.style_c_green;
            case 4:
                return R.color.style_d_blue_light;
            default:
                return 0;
        }
    }


}
