/*
 * Plain holder of a category id, name and last-updated string; it is not Serializable.
 */
package com.torrenor.hk.object.jsonbean.mtel;

public  class ProductCategoryObject {

    public String product_category_id;

    public String name;


    public String datetime_lastupdated;




}
