/*
 * Serializable holder for one content entry, made of public string fields, one int day count and
 * two lists of MediaLib type and url pairs. Fields named like flags, such as isInAppBrowser and
 * isDisplayBanner, are typed String and not boolean, so they are read as text.
 */
package com.torrenor.hk.object.jsonbean.mtel;

import java.io.Serializable;
import java.util.ArrayList;

public class Content implements Serializable {





    public String mappingProductId;
    public String mappingPackageId;
    public String mappingReferenceId;
    public String modifiedAt;
    public int DisplayPeriodDay;
    public String description1;
    public String description2;
    public String description3;
    public String description4;
    public String description5;
    public String id;
    public String faq;
    public String tnc;
    public String displayAt;
    public String title;
    public String subtitle;
    public String isInAppBrowser;
    public String isDisplayBanner;
    public String isDisplayDetail;
    public String toAppPage;
    public String toExternalURL;


    /**
     * Both lists hold the same MediaLib element type and stay null until assigned, since the class
     * has no constructor or initialiser.
     */
    public ArrayList<MediaLib> mediaLib;
    public ArrayList<MediaLib> subMediaLib;


}
