/*
 * Serializable record of one product packing that, besides its public fields, derives values from
 * them. getRating averages the cumulative rating total over the comment count, and getMedia splits
 * the comma-separated media field, a list that getFirstImage then scans for the first image path.
 * getWebLink formats a shop link from the brand, product and packing ids, and
 * getBBExcitmentPacking builds a copy that points at an alternate packing id. None of the methods
 * change this object, so they can be called in any order and any number of times.
 */
package com.torrenor.hk.object.jsonbean.mtel;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackingObject implements Serializable {
    public String product_id;
    public String packing_id;

    public String product_brand_id;
    public String product_series_id;
    public String product_category_id;
    public String product_solution_id;
    public String is_product_sample_or_gift_only;
    public String is_product_hero;
    public String unit;

    public String allow_purchase_member;
    public String allow_purchase_staff;
    public int amt_unit_member_regular_price;
    public int amt_unit_staff_quota_price;
    public int amt_unit_staff_nonquota_price;

    public String allow_purchase_point_earn;
    public String allow_purchase_point_use;
    public String allow_purchase_bdaycoupon_use;
    public String allow_bb_discount;

    public int qty_max_per_order_member;
    public int qty_max_per_order_staff;
    public int qty_inv_member_available;
    public int qty_inv_staff_nonquota_available;
    public int qty_inv_staff_quota_available;
    public int qty_sales_cumulative;

    /**
     * These two counts are the divisor and dividend of getRating; a zero comment count makes the
     * rating 0.
     */
    public int count_commented_cumulative;
    public int count_rating_cumulative;

    public String product_packing_detail_name;
    public String product_packing_detail_name_en;

    public String effect;
    public String ingredient;
    public String how_to_use;
    public String tips;
    public String remark;

    public String remark_gift;
    public String remark_gift_for_staff_only;
    public String related_product;
    public String product_tag_id;

    /**
     * Read through getMedia, which splits on commas without trimming.
     */
    public String product_media_link; // CSV string
    public String product_userguide_link;
    public String barcode_upc;

    public String datetime_lastupdated;

    public String show_in_catalog_member;
    public String show_in_catalog_staff;

    public int displayed_price;

    /**
     * When non-null, getBBExcitmentPacking uses this value as the packing_id of the copy it
     * returns.
     */
    public String bb_excitment_packing;

    /**
     * Rounds the mean rating to the nearest whole number, and the float factor keeps the division
     * from truncating. Example: a total of 23 over 5 comments gives 4.6, which rounds to 5, where
     * int division would give 4. With no comments it returns 0 instead of dividing by zero.
     */
    public int getRating() {

        return (count_commented_cumulative == 0) ? 0 : Math.round(count_rating_cumulative * 1.0F / count_commented_cumulative);
    }

    /**
     * Returns an empty, growable ArrayList for a null or empty field. Otherwise it returns a
     * fixed-size list backed by the split array, so add or remove on it throws
     * UnsupportedOperationException. Example: "a.jpg,b.mp4" gives ["a.jpg", "b.mp4"].
     */
    public List<String> getMedia() {
        List<String> mediaList;
        if (product_media_link == null || product_media_link.equals(""))
            mediaList = new ArrayList<String>();
        else {
            // split keeps the spaces around each entry and drops trailing empty entries, so
            // "a.jpg, b.png," yields "a.jpg" and " b.png".
            String[] medias = product_media_link.split(",");
            mediaList = Arrays.asList(medias);
        }
        return mediaList;
    }

    /**
     * Returns the first media entry, in field order, whose text ends in .png or .jpg. The match is
     * case-sensitive, so .JPG or .jpeg entries are skipped. Returns null when nothing matches,
     * including when the media field is null or empty.
     */
    public String getFirstImage() {
        List<String> list = getMedia();
        for( String each : list) {
            if (each.endsWith(".png") || each.endsWith(".jpg")) {
                return each;
            }

        }

        return null;


    }

    /**
     * Builds the link by putting the brand id, product id and packing id, in that order, into a
     * fixed template; a null id appears as the text null. Each call also writes the link to the
     * debug log.
     */
    public String getWebLink() {
        String webLink = String.format("http://shop.example/Shop/Brand/%s/All/Product/%s/%s", this.product_brand_id, this.product_id, this.packing_id);
        Log.d("debug", "webLink:" + webLink);
        return webLink;
    }

    /**
     * Returns this object itself when bb_excitment_packing is null. Otherwise it returns a new
     * object whose packing_id is that value and whose other fields are copied from this one.
     * Fields are copied by hand, so a field added to the class keeps its default in the copy
     * unless a line for it is added here.
     */
    public PackingObject getBBExcitmentPacking() {
        if(this.bb_excitment_packing != null) {
            PackingObject bbExcitmentPacking = new PackingObject();

            bbExcitmentPacking.product_id = this.product_id;
            // This is the one copied field whose value differs from the source, apart from the
            // cleared bb_excitment_packing below.
            bbExcitmentPacking.packing_id = this.bb_excitment_packing;
            bbExcitmentPacking.product_brand_id = this.product_brand_id;
            bbExcitmentPacking.product_series_id = this.product_series_id;
            bbExcitmentPacking.product_category_id = this.product_category_id;
            bbExcitmentPacking.product_solution_id = this.product_solution_id;
            bbExcitmentPacking.is_product_sample_or_gift_only = this.is_product_sample_or_gift_only;
            bbExcitmentPacking.is_product_hero = this.is_product_hero;
            bbExcitmentPacking.unit = this.unit;


            bbExcitmentPacking.allow_purchase_member = this.allow_purchase_member;
            bbExcitmentPacking.allow_purchase_staff = this.allow_purchase_staff;
            bbExcitmentPacking.amt_unit_member_regular_price = this.amt_unit_member_regular_price;
            bbExcitmentPacking.amt_unit_staff_quota_price = this.amt_unit_staff_quota_price;
            bbExcitmentPacking.amt_unit_staff_nonquota_price = this.amt_unit_staff_nonquota_price;

            bbExcitmentPacking.show_in_catalog_member = this.show_in_catalog_member;
            bbExcitmentPacking.show_in_catalog_staff = this.show_in_catalog_staff;


            bbExcitmentPacking.allow_purchase_point_earn = this.allow_purchase_point_earn;
            bbExcitmentPacking.allow_purchase_point_use = this.allow_purchase_point_use;
            bbExcitmentPacking.allow_purchase_bdaycoupon_use = this.allow_purchase_bdaycoupon_use;
            bbExcitmentPacking.allow_bb_discount = this.allow_bb_discount;

            bbExcitmentPacking.qty_sales_cumulative = this.qty_sales_cumulative;
            bbExcitmentPacking.qty_max_per_order_member = this.qty_max_per_order_member;
            bbExcitmentPacking.qty_max_per_order_staff = this.qty_max_per_order_staff;
            bbExcitmentPacking.qty_inv_member_available = this.qty_inv_member_available;
            bbExcitmentPacking.qty_inv_staff_nonquota_available = this.qty_inv_staff_nonquota_available;
            bbExcitmentPacking.qty_inv_staff_quota_available = this.qty_inv_staff_quota_available;


            bbExcitmentPacking.count_commented_cumulative = this.count_commented_cumulative;
            bbExcitmentPacking.count_rating_cumulative = this.count_rating_cumulative;


            bbExcitmentPacking.product_packing_detail_name = this.product_packing_detail_name;
            bbExcitmentPacking.product_packing_detail_name_en = this.product_packing_detail_name_en;

            bbExcitmentPacking.effect = this.effect;
            bbExcitmentPacking.ingredient = this.ingredient;
            bbExcitmentPacking.how_to_use = this.how_to_use;
            bbExcitmentPacking.tips = this.tips;
            bbExcitmentPacking.remark = this.remark;



            bbExcitmentPacking.remark_gift = this.remark_gift;
            bbExcitmentPacking.remark_gift_for_staff_only = this.remark_gift_for_staff_only;
            bbExcitmentPacking.product_tag_id=this.product_tag_id;

            bbExcitmentPacking.product_media_link = this.product_media_link;
            bbExcitmentPacking.product_userguide_link =  this.product_userguide_link;
            bbExcitmentPacking.barcode_upc = this.barcode_upc;

            bbExcitmentPacking.datetime_lastupdated = this.datetime_lastupdated;
            bbExcitmentPacking.displayed_price = this.displayed_price;

            // Cleared so that calling getBBExcitmentPacking on the copy returns the copy itself
            // rather than deriving another one.
            bbExcitmentPacking.bb_excitment_packing = null;
            bbExcitmentPacking.related_product = this.related_product;

            return bbExcitmentPacking;
        } else {
            return this;
        }


    }


}
