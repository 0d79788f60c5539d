/*
 * Holds one inbox message: subject, plain and full content, date, id, photo, link and a boolean
 * read flag.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class InboxNotice implements Serializable {
	public String Subject;
	public String PlainContent;
	public String Date;
	public String NoticeId;
	public String Photo;
	public String Content;
	public boolean IsRead;
	public String Link;
}
