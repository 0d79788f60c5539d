/*
 * Plain holder of a solution id, name and last-updated string; it is not Serializable.
 */
package com.torrenor.hk.object.jsonbean.mtel;

public class ProductSolutionObject {
    public String product_solution_id;
    public String name;

    public String datetime_lastupdated;

}
