/*
 * Serializable holder of three public boolean flags with no logic; each stays false until set.
 */
package com.torrenor.hk.object.jsonbean.mtel;

import java.io.Serializable;

public class CheckUpdateResponse implements Serializable {

    public boolean GetContent;
    public boolean GetNDProductPacking;
    public boolean GetInit;
}
