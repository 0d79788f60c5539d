/*
 * Wraps a list of BeautyBoxWOMFeed entries; the wrapper itself does not implement Serializable.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.util.ArrayList;

public class BeautyBoxWOMFeedResponse {
	public ArrayList<BeautyBoxWOMFeed> feed_list;
}
