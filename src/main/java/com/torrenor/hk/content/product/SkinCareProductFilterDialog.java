/*
 * Builds a full-screen filter dialog with four choice spinners for product category, skin
 * solution, brand and sort order, filled at construction from lists loaded through CacheManager.
 * The first three lists start with an "all" entry, so a spinner index n above zero maps to item
 * n-1 of the matching list, while index 0 or -1 means no filter. Submit turns the choices into IDs
 * and a sort constant, hands them to the FilterCallback and closes the dialog. Clear only resets
 * the spinners, and tapping the dark backdrop closes the dialog without reporting anything.
 */
package com.torrenor.hk.content.product;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torrenor.hk.CacheManager;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.view.MTELChoiceSpinner;
import com.torrenor.hk.object.jsonbean.mtel.ProductBrandObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductCategoryObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductSolutionObject;

import java.util.ArrayList;

public class SkinCareProductFilterDialog extends Dialog {
    /**
     * function lists categories and skin lists solutions. Each of the first three spinners is
     * offset by one from its list below.
     */
    MTELChoiceSpinner function, skin, brand, sort;
    /**
     * Kept so that Submit can map a spinner index back to an ID. Loaded once in setupDialog.
     */
    ArrayList<ProductCategoryObject> categoryList;
    ArrayList<ProductBrandObject> brandList;
    ArrayList<ProductSolutionObject> solutionList;
    /**
     * Must be set before Submit is pressed. With none set, Submit does nothing and the dialog
     * stays open.
     */
    FilterCallback mFilterCallback;
    TextView clear, submit;

    /**
     * All views and lists are set up here, so the dialog is ready to show as soon as it is
     * constructed.
     */
    protected SkinCareProductFilterDialog(Context context) {
        super(context);
        setupDialog();
    }

    public void setFilterCallback(FilterCallback cb) {
        mFilterCallback = cb;
    }

    private void setupDialog() {
        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // The transparent window background lets the layout's own backdrop show, and setLayout
        // below then stretches the window to the full display size in pixels.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.skincareproduct_filter_dialog);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        window.setLayout(metrics.widthPixels, metrics.heightPixels);

        function = (MTELChoiceSpinner) findViewById(R.id.skincareproduct_filter_dialog_function);
        skin = (MTELChoiceSpinner) findViewById(R.id.skincareproduct_filter_dialog_skin);
        brand = (MTELChoiceSpinner) findViewById(R.id.skincareproduct_filter_dialog_brand);
        sort = (MTELChoiceSpinner) findViewById(R.id.skincareproduct_filter_dialog_sort);
        submit = (TextView) findViewById(R.id.skincareproduct_filter_dialog_submit);
        clear = (TextView) findViewById(R.id.skincareproduct_filter_dialog_clear);

        ArrayList<String> categoryNameList = new ArrayList<String>();
        categoryList = CacheManager.loadProductCategory(getContext());
        // "All" goes in at index 0, which moves each category to its list index plus one. Brands
        // and solutions below follow the same pattern.
        categoryNameList.add(getContext().getString(R.string.skincareproduct_filter_all));
        for (ProductCategoryObject obj : categoryList) {
            categoryNameList.add(obj.name);
        }
        function.setContentList(categoryNameList);

        ArrayList<String> brandNameList = new ArrayList<String>();
        brandList = CacheManager.loadProductBrand(getContext());
        brandNameList.add(getContext().getString(R.string.skincareproduct_filter_all));
        for (ProductBrandObject obj : brandList) {
            brandNameList.add(obj.name);
        }
        brand.setContentList(brandNameList);

        ArrayList<String> solutionNameList = new ArrayList<String>();
        solutionList = CacheManager.loadProductSolution(getContext());
        solutionNameList.add(getContext().getString(R.string.skincareproduct_filter_all));
        for (ProductSolutionObject obj : solutionList) {
            solutionNameList.add(obj.name);
        }
        skin.setContentList(solutionNameList);

        // Sort has no "all" entry; its three items map to constants in the Submit handler.
        ArrayList<String> sortList = new ArrayList<String>();
        sortList.add(getContext().getString(R.string.skincareproduct_filter_sort_hottest));
        sortList.add(getContext().getString(R.string.skincareproduct_filter_sort_high));
        sortList.add(getContext().getString(R.string.skincareproduct_filter_sort_low));
        sort.setContentList(sortList);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilterCallback != null) {
                    String product_category_id = null;
                    // Example: index 3 picks categoryList.get(2), while index 0 ("all") or -1
                    // (after Clear) leaves the ID null.
                    if (function.getSelectedIndex() > 0) product_category_id = categoryList.get(function.getSelectedIndex() - 1).product_category_id;

                    String product_brand_id = null;
                    if (brand.getSelectedIndex() > 0) product_brand_id = brandList.get(brand.getSelectedIndex() - 1).product_brand_id;

                    Log.d("filter", "product_brand_id: " + product_brand_id);

                    String product_solution_id = null;
                    if (skin.getSelectedIndex() > 0) product_solution_id = solutionList.get(skin.getSelectedIndex() - 1).product_solution_id;

                    int sortOrder = SORT_DEFAULT;
                    // The checks must follow the order of sortList above: 0 is hottest, 1 is high
                    // to low, 2 is low to high. No choice (-1, as after Clear) keeps the default.
                    if (sort.getSelectedIndex() == 0) {
                        sortOrder = SORT_DEFAULT;
                    } else if (sort.getSelectedIndex() == 1) {
                        sortOrder = SORT_HIGH_TO_LOW;
                    } else if (sort.getSelectedIndex() == 2) {
                        sortOrder = SORT_LOW_TO_HIGH;
                    }
                    // The arguments go in the order category, solution, brand, which differs from
                    // the order in which the values are computed above. A null means no filter for
                    // that field.
                    mFilterCallback.onConfirmed(product_category_id, product_solution_id, product_brand_id, sortOrder);
                    dismiss();
                }
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 selects nothing, and Submit then treats each field as unfiltered and the sort
                // as SORT_DEFAULT. The dialog stays open and the callback is not called.
                function.setSelected(-1);
                brand.setSelected(-1);
                skin.setSelected(-1);
                sort.setSelected(-1);
            }
        });
        // Tapping the backdrop closes the dialog without calling the callback.
        findViewById(R.id.skincarproduct_dark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Sort codes passed to onConfirmed; the submit handler only needs the three to be distinct.
     */
    public static final int SORT_DEFAULT = 787;
    public static final int SORT_LOW_TO_HIGH = 788;
    public static final int SORT_HIGH_TO_LOW = 789;

    /**
     * Receives the chosen IDs, each null for "all", and one of the three SORT_ constants.
     */
    public interface FilterCallback {
        void onConfirmed(String category, String solution, String brand, int sort);
    }
}
