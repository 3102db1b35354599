/*
 * Turns an RTF string into HTML: the Swing RTF kit parses it into a styled document, and a
 * MinimalHTMLWriter subclass walks that document and writes each text run with markup characters
 * escaped.
 */
package ee.jalnerex.konverter.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.MinimalHTMLWriter;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.commons.lang3.StringUtils;

/**
 * RTF-i teisendamine HTML-iks JDK vahenditega: RTFEditorKit loeb, MinimalHTMLWriter kirjutab (üks
 * p-element lõigu kohta, span iga fondilõigu kohta). Teksti märgid &amp;, &lt; ja &gt; kirjutatakse
 * olemitena.
 */
public class HTML2RTFUtil {

	public static String toHtml(String rtf) {
		try {
			DefaultStyledDocument dokument = new DefaultStyledDocument();
			// Reading at offset 0 into a fresh document means the document holds only this RTF's
			// content.
			new RTFEditorKit().read(new StringReader(rtf), dokument, 0);
			StringWriter html = new StringWriter();
			new OlemitegaHTMLWriter(html, dokument).write();
			return html.toString();
		} catch (IOException | BadLocationException e) {
			// Parse and write failures come out unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	private static class OlemitegaHTMLWriter extends MinimalHTMLWriter {

		OlemitegaHTMLWriter(Writer w, StyledDocument doc) {
			super(w, doc);
		}

		@Override
		protected void text(Element elem) throws IOException, BadLocationException {
			// The last run of a paragraph ends with the document's paragraph newline; dropping it
			// keeps line breaks out of the HTML, and a run that held only that newline writes
			// nothing.
			String tekst = StringUtils.removeEnd(getText(elem), "\n");
			if (!tekst.isEmpty()) {
				// replaceEach makes a single pass, so "a<b&c" becomes "a&lt;b&amp;c" and the
				// ampersands it inserts are not escaped a second time.
				write(StringUtils.replaceEach(tekst, new String[] {"&", "<", ">"}, new String[] {"&amp;", "&lt;", "&gt;"}));
			}
		}
	}
}
