/*
 * Wraps a list of Content entries and a separate list of MediaLib items with four string header
 * fields; there is no logic.
 */
package com.torrenor.hk.object.jsonbean.mtel;

import java.io.Serializable;
import java.util.ArrayList;

public class GetContentResponse implements Serializable {


    public String itemType;
    public String moduleType;
    public String TopTitle;
    public String TopSubTitle;

    public ArrayList<Content> content;
    public ArrayList<MediaLib> subscriptionFlow;
}
