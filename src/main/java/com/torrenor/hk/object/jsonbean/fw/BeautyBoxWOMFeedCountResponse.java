/*
 * Declares an empty class with no fields that does not implement Serializable.
 */
package com.torrenor.hk.object.jsonbean.fw;

public class BeautyBoxWOMFeedCountResponse {
}
