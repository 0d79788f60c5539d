/*
 * Serializable holder for one news item: string fields plus an isRead boolean that defaults to
 * false; no methods.
 */
package com.torrenor.hk.object.jsonbean.mtel;

import java.io.Serializable;

public class NewsObject implements Serializable {



    public String id;
    public String title;
    public String plainContent;
    public String description;
    public String photo;
    public String link;
    public String sourceType;
    public boolean isRead;
    public String modifiedAt;


}
