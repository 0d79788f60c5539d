/*
 * Declares an empty Serializable class that carries no fields at all.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class ProductComment implements Serializable {

}
