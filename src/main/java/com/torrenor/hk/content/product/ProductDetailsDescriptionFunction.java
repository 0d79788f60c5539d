/*
 * Shows a horizontal strip of product function icons. setFunctions looks each function key up in
 * one of two fixed icon tables and builds a row of ImageViews from the matches; the hero flag
 * picks the table. The tables are filled once in the static initializer and wrapped read-only.
 * setIsHeroProduct must be called before setFunctions, because the flag is read only while the row
 * is built and changing it later does not redraw. If no key matches, the view is hidden and any
 * earlier row is left in place.
 */
package com.torrenor.hk.content.product;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrenor.hk.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ProductDetailsDescriptionFunction extends HorizontalScrollView {

    /**
     * Maps function keys to the brown icons used for normal products.
     */
    public final static Map<String, Integer> functionImageMapNormal;
    /**
     * Holds the same key set as the normal map but points to green icons, so a key either resolves
     * in both tables or in neither.
     */
    public final static Map<String, Integer> functionImageMapHero;


    public ProductDetailsDescriptionFunction(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProductDetailsDescriptionFunction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductDetailsDescriptionFunction(Context context) {
        super(context);
    }

    static {

        // Keys are matched exactly and case-sensitively; the OTHER| entries are literal strings
        // that include the bar, so an incoming function string needs that same prefix to match.
        Map<String, Integer> normal = new HashMap<String, Integer>();
        normal.put("ANTIAGING", R.drawable.product_icon_brown_11);
        normal.put("CLEANSING", R.drawable.product_icon_brown_10);
        normal.put("EYE_CARE", R.drawable.product_icon_brown_9);
        normal.put("LIGHTEN_DEPIGMENT", R.drawable.product_icon_brown_8);
        normal.put("OIL_N_SPOT_CONTROL", R.drawable.product_icon_brown_7);
        normal.put("OTHER|BODY", R.drawable.product_icon_brown_4);
        normal.put("OTHER|HAIR", R.drawable.product_icon_brown_3);
        normal.put("OTHER|LIP", R.drawable.product_icon_brown_2);
        normal.put("OTHER|MOTHERBABY", R.drawable.product_icon_brown_1);
        normal.put("REGAIN_HYDRATION", R.drawable.product_icon_brown_6);
        normal.put("SUN_PROTECTION", R.drawable.product_icon_brown_5);
        functionImageMapNormal = Collections.unmodifiableMap(normal);

        Map<String, Integer> hero = new HashMap<String, Integer>();
        hero.put("ANTIAGING", R.drawable.product_icon_green_11);
        hero.put("CLEANSING", R.drawable.product_icon_green_10);
        hero.put("EYE_CARE", R.drawable.product_icon_green_9);
        hero.put("LIGHTEN_DEPIGMENT", R.drawable.product_icon_green_8);
        hero.put("OIL_N_SPOT_CONTROL", R.drawable.product_icon_green_7);
        hero.put("OTHER|BODY", R.drawable.product_icon_green_4);
        hero.put("OTHER|HAIR", R.drawable.product_icon_green_3);
        hero.put("OTHER|LIP", R.drawable.product_icon_green_2);
        hero.put("OTHER|MOTHERBABY", R.drawable.product_icon_green_1);
        hero.put("REGAIN_HYDRATION", R.drawable.product_icon_green_6);
        hero.put("SUN_PROTECTION", R.drawable.product_icon_green_5);
        functionImageMapHero = Collections.unmodifiableMap(hero);

    }


    /**
     * Read only inside setFunctions; the default false selects the brown table.
     */
    boolean isHeroProduct = false;

    public void setIsHeroProduct(boolean flag) {
        this.isHeroProduct = flag;
    }

    /**
     * Builds a new row on each call. Unmatched keys are skipped without leaving a gap, and
     * repeated keys give repeated icons: ["EYE_CARE", "FOO", "EYE_CARE"] on a normal product
     * yields two brown_9 icons.
     */
    public void setFunctions(String[] functionsArray) {

        boolean noitem = true;

        LinearLayout linear = new LinearLayout(getContext());
        // The unqualified LayoutParams is the one HorizontalScrollView inherits from FrameLayout,
        // which matches the scroll view that will hold this row.
        linear.setLayoutParams(new LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linear.setOrientation(LinearLayout.HORIZONTAL);
        if (isHeroProduct) {

            for (String function : functionsArray) {

                Log.d("devtag", "setFunctions " + function);
                Integer res = functionImageMapHero.get(function);
                if (res != null) {
                    ImageView image = new ImageView(getContext());
                    image.setLayoutParams(new LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    image.setImageResource(res);
                    linear.addView(image);
                    noitem = false;
                }
            }
        } else {
            for (String function : functionsArray) {

                Log.d("devtag", "setFunctions " + function);
                Integer res = functionImageMapNormal.get(function);
                if (res != null) {
                    ImageView image = new ImageView(getContext());
                    image.setLayoutParams(new LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    image.setImageResource(res);
                    linear.addView(image);
                    noitem = false;
                }
            }
        }
        // With no match, the previous row stays attached but hidden; it is only replaced by a
        // later call that matches at least one key.
        if (noitem) {
            setVisibility(View.GONE);
        } else {
            // The old row is removed first because a HorizontalScrollView can host only one direct
            // child, and adding a second would throw.
            removeAllViews();
            addView(linear);
            setVisibility(View.VISIBLE);
        }
    }
}
