/*
 * Serializable pair of two strings, type and url, used as list elements by Content and
 * GetContentResponse.
 */
package com.torrenor.hk.object.jsonbean.mtel;

import java.io.Serializable;

public class MediaLib implements Serializable{



    public String type;
    public String url;


}
