package com.torrenor.hk.helper.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Lists for Html.fromHtml: each <li> starts a line with a bullet, or with its number inside <ol>.
 * Newer platforms handle <ul> and <li> themselves and pass only <ol> here.
 */
public class HtmlTagHandler implements Html.TagHandler {

	/** The next number inside an <ol>, 0 outside one. */
	private int number;

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
			number = opening && tag.equalsIgnoreCase("ol") ? 1 : 0;
			newLine(output);
		} else if (tag.equalsIgnoreCase("li") && opening) {
			newLine(output);
			output.append(number == 0 ? "\u2022 " : (number++) + ". ");
		}
	}

	private static void newLine(Editable output) {
		if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
			output.append('\n');
		}
	}
}
