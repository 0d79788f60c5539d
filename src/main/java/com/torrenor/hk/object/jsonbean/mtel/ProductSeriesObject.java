/*
 * Plain holder for one series, with its own id, its brand id and two allow_purchase strings; it is
 * not Serializable.
 */
package com.torrenor.hk.object.jsonbean.mtel;

public class ProductSeriesObject {

    public String product_series_id;
    public String name;

    public String product_brand_id;

    public String allow_purchase_member;
    public String allow_purchase_staff;

    public String datetime_lastupdated;




}
