/*
 * Serializable pairing of a product id with its list of PackingObject entries, which is null until
 * assigned.
 */
package com.torrenor.hk.object.jsonbean.mtel;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductObject implements Serializable {
    public String product_id;
    public ArrayList<PackingObject> product_packings;

}
