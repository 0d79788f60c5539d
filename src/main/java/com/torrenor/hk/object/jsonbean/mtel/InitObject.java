/*
 * Serializable holder of string texts plus one boolean. versionControlAOS is a String, while
 * isForceUpdateAOS is a boolean that defaults to false.
 */
package com.torrenor.hk.object.jsonbean.mtel;

import java.io.Serializable;

public class InitObject implements Serializable {


    public String fbBBMessage;
    public String fbNonBBMessage;
    public String disclaimer;
    public String privacyPolicy;
    public String versionControlAOS;
    public boolean isForceUpdateAOS;
    public String modifiedAt;
    public String aboutTorreNor;


}
