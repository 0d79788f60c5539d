/*
 * Plain holder for one brand: an id, a name, two allow_purchase strings, a last-updated string and
 * four image URL strings. Unlike most classes here, it does not implement Serializable.
 */
package com.torrenor.hk.object.jsonbean.mtel;

public  class ProductBrandObject {
    public String product_brand_id;
    public String name;

    public String allow_purchase_member;
    public String allow_purchase_staff;


    public String datetime_lastupdated;
    public String myFavouriteImageUrl;
    public String myCartImageUrl;
    public String purchaseHistoryImageUrl;
    public String listingPageImageUrl;
}
