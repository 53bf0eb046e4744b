/*
 * Static helpers for showing chat text and reading server replies; the lenient ones print the
 * stack trace and return a fallback ("" or defValue) rather than throw.
 */
package com.privolin.mafia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.w3c.dom.Document;

public class Utils {

	/**
	 * Applied in this order; the newline rule comes last, after tags spanning lines have matched.
	 */
	private static final String[][] BBCODES = {
			{ "\\[b\\](.*?)\\[/b\\]", "<b>$1</b>" },
			{ "\\[i\\](.*?)\\[/i\\]", "<i>$1</i>" },
			{ "\\[u\\](.*?)\\[/u\\]", "<u>$1</u>" },
			{ "\\[url=([^\\]]+)\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>" },
			{ "\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\">$1</a>" },
			{ "\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\">" },
			{ "\\[color=([#\\w]+)\\](.*?)\\[/color\\]", "<font color=\"$1\">$2</font>" },
			{ "\r?\n", "<br>" } };

	// Turns the BBCode of a chat message into the HTML that Html.fromHtml shows
	static String bbcode(String text) {
		if (text == null) return "";
		// Escaping first keeps typed markup as text: "[b]<hi>[/b]" becomes "<b>&lt;hi&gt;</b>".
		String html = text.replace("<", "&lt;").replace(">", "&gt;");
		for (String[] code : BBCODES) {
			// (?is) lets tags match in any case and lets . cross newlines; the lazy .*? stops at
			// the nearest closing tag.
			html = html.replaceAll("(?is)" + code[0], code[1]);
		}
		return html;
	}

	static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException | NullPointerException e) {
			e.printStackTrace();
		}
		return "";
	}

	static String getDeviceId() {
		return Settings.Secure.getString(MyApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// The attribute of the first element with this tag as a number, or defValue
	static int parseInt(Document document, String tag, String attribute, int defValue) {
		try {
			// A missing document, element or attribute throws NullPointerException and a
			// non-number throws NumberFormatException; both give defValue.
			return Integer.parseInt(document.getElementsByTagName(tag).item(0).getAttributes().getNamedItem(attribute).getNodeValue());
		} catch (NullPointerException | NumberFormatException e) {
			e.printStackTrace();
		}
		return defValue;
	}

	static String padDate(int value) {
		// 7 gives "07", and 12 gives "12".
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
