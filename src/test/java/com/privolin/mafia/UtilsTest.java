/*
 * Checks Utils.bbcode. Bracket tags become HTML and match in either case ([B]…[/b] still
 * converts). \r\n and \n both become <br>, raw angle brackets are escaped, and null gives an empty
 * string.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void bbcodeTurnsTagsIntoHtml() {
		assertEquals("<b>a</b> <i>b</i> <u>c</u> <b>d</b>", Utils.bbcode("[b]a[/b] [i]b[/i] [u]c[/u] [B]d[/b]"));
		assertEquals("<a href=\"http://x.example/p?q=1\">see</a>",
				Utils.bbcode("[url=http://x.example/p?q=1]see[/url]"));
		assertEquals("<a href=\"http://x.example/\">http://x.example/</a>",
				Utils.bbcode("[url]http://x.example/[/url]"));
		assertEquals("<img src=\"http://x.example/s.gif\">", Utils.bbcode("[img]http://x.example/s.gif[/img]"));
		assertEquals("<font color=\"#ff0000\">red</font> <font color=\"green\">g</font>",
				Utils.bbcode("[color=#ff0000]red[/color] [color=green]g[/color]"));
		assertEquals("a<br>b<br>c", Utils.bbcode("a\r\nb\nc"));
	}

	@Test
	public void bbcodeEscapesRawMarkup() {
		// Markup inside a bbcode tag is escaped as well, so every tag in the output comes from
		// bbcode itself.
		assertEquals("&lt;script&gt;x&lt;/script&gt; <b>&lt;i&gt;</b>",
				Utils.bbcode("<script>x</script> [b]<i>[/b]"));
		assertEquals("", Utils.bbcode(null));
	}
}
