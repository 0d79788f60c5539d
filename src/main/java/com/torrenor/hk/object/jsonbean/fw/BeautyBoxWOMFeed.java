/*
 * Holds one feed post: its id, link, publish date, author nickname and avatar, cover photo, body
 * text and a list of tag strings.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;
import java.util.ArrayList;

public class BeautyBoxWOMFeed implements Serializable {
	public String WOM_feed_id;
	public String Url;
	public String PublishDate;
	public String Nickname;
	public ArrayList<String> Tags;
	public String CoverPhoto;
	public String Avatar;
	public String Body;
}
