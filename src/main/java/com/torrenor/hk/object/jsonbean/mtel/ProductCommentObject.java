/*
 * Serializable holder for one product comment, with an int rating and string fields for the rest.
 */
package com.torrenor.hk.object.jsonbean.mtel;

import java.io.Serializable;

public class ProductCommentObject implements Serializable {
    public String product_id;

    public String member_name;
    public String member_profile_pic_relative_url_path;
    public int rating;
    public String comment_masked_banned_word;
    public String datetime_comment;

    /**
     * Starts as an empty string, so it is not null unless something sets it to null.
     */
    public String language = "";
}
