/*
 * Static string helpers that rewrite HTML or XML markup with regular expressions. cleanHTML runs
 * them in a fixed order: comments go first, then attributes are cut from opening tags, then whole
 * head, title, style, meta and script elements are dropped with their content, then the listed
 * tags are unwrapped, and finally whitespace is collapsed and gaps between adjacent tags are
 * closed. The other methods are standalone helpers for line breaks, bold tags and empty
 * self-closing formatting tags. No state is shared, and each method returns a new string.
 */
package ee.jalnerex.konverter.util;

public class HTMLCleaner {

	/**
	 * Each name becomes a case-insensitive pattern in removeHtmlTagWithContent, so one lowercase
	 * entry also covers uppercase tags.
	 */
	private static String[] htmlElementsForRemoval = {"head", "title", "style", "meta", "script"};
	/**
	 * stripXmlTags matches names case-sensitively, so each tag is listed in both cases; mixed case
	 * such as Div is not matched.
	 */
	private static String[] htmlElementsForStrip = {"SPAN", "span", "H1", "h1", "H2", "h2", "H3", "h3", "H4", "h4", "H5", "h5", "H6", "h6", "DIV", "div"};

	public static String cleanHTML(String fileAsStr) {
		//eemaldab kõik HTML kommentaarid
		fileAsStr = removeAllHTMLComments(fileAsStr);

		//eemaldame XML HTML elementide attribuudid
		fileAsStr = removeXMLTagAttributes(fileAsStr);

		//eemaldab HTML elemendid koos sisuga
		for (int k = 0; k < htmlElementsForRemoval.length; k++) {
			// (?s) lets the content span lines. The (?i) also applies to the closing tag.
			fileAsStr = removeHtmlTagWithContent(fileAsStr, htmlElementsForRemoval[k]);
		}

		//eemaldab HTML tagid, sisu jääb alles
		for (int i = 0; i < htmlElementsForStrip.length; i++) {
			fileAsStr = stripXmlTags(fileAsStr, htmlElementsForStrip[i]);
		}

		// This runs after all removals so that gaps left by deleted elements collapse too; it also
		// turns newlines and tabs into single spaces.
		fileAsStr = removeAdditionalSpaces(fileAsStr);

		// Whitespace is already a single space here, so this closes every whitespace-only gap
		// between tags, e.g. "<p>\n  <i>" becomes "<p> <i>" and then "<p><i>".
		fileAsStr = fileAsStr.replaceAll("> <", "><");

		return fileAsStr;
	}

	public static String stripXmlTags(String s, String strippedTagName) {
		// Removes opening, closing and self-closing forms of the exact tag name, with optional
		// attributes, and keeps the text between them. The name must be followed by whitespace, a
		// slash or >, so span does not touch spanner; <div>text</div> becomes text.
		String result = s.replaceAll("</?" + strippedTagName + "((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>", "");
		return result;
	}

	public static String removeHtmlTagWithContent(String s, String tagName) {
		// Each occurrence is removed separately, and the lazy quantifiers end a match at the first
		// closing tag that follows.
		return s.replaceAll("(?s)<(?i)" + tagName + ".*?>.*?</" + tagName + ">", "");
	}

	public static String removeHtmlTagWithContentCotainsNewLines(String s, String tagName) {
		// Has the same effect without DOTALL: the alternation lets the lazy group cross CR and LF,
		// and matching is case-sensitive.
		return s.replaceAll("<" + tagName + "((.|\n|\r)*?)</" + tagName + ">", "");
	}

	public static String removeXMLTagAttributes(String s) {
		// Keeps only the tag name, so <p class="x"> becomes <p>; a closing tag has no whitespace
		// right after < and is left as it is.
		return s.replaceAll("(?i)<([a-zA-Z0-9-_]*)(\\s[^>]*)>", "<$1>");
	}

	public static String removeAllHTMLComments(String s) {
		return s.replaceAll("(?s)<!--.*?-->", "");
	}

	/**
	 * CRLF is tried first so that it yields one space, not two.
	 */
	public static String removeNewLines(String s) {
		return s.replaceAll("\\r\\n|\\r|\\n", " ");
	}

	public static String removeAdditionalSpaces(String s) {
		// Trimming first means no leading or trailing space survives the collapse, e.g. " a\n\t b
		// " becomes "a b".
		s = s.trim();
		return s.replaceAll("\\s+", " ");
	}

	/**
	 * Eemaldab tekstist kõik bold tagid.
	 *
	 * @param s
	 * @return
	 */
	public static String eemaldaBoldTagid(String s) {
		// Merges adjacent bold runs first, keeping the spaces between them: "<b>a</b> <b>b</b>"
		// ends as "a b".
		s = s.replaceAll("</b>( *)<b>", "$1");
		// Only the exact lowercase forms are removed, so a bold tag with attributes stays in the
		// text.
		s = s.replaceAll("<b>", "");
		s = s.replaceAll("</b>", "");

		return s;
	}

	public static String eemaldaTyhjadVorminduselemendid(String s) {

		// This is a literal replace, not a regex, so only these exact forms with no inner space
		// are removed.
		s = s.replace("<b/>", "");
		s = s.replace("<u/>", "");
		s = s.replace("<i/>", "");
		s = s.replace("<sup/>", "");
		s = s.replace("<sub/>", "");

		return s;
	}


	/**
	 * Demonstrates line-break normalisation on a sample fragment and prints the intermediate and
	 * final strings.
	 */
	public static void main(String[] args) {

		String inputHTML = " <sisuTekst id=\"0856460e-c3a1-4e07-8c61-83690b45fd82\">\n" +
				"\t<tavatekst id=\"b3882088-121c-4766-80e5-d1e7c8f275ff\">\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>Sisu teksti vaikimisi tekst uuel real ühe reavahetusega. <b>NB! </b>viimase sisuteksti lisamisega tekkis siia vahele mitu reavahetust!!! <b>NB VIGA 2! </b>kui vahetada metades etappi tekitati veel reavahetusi nii siia ette kui järgmise sisuteksti reale järgnevaks!!<reavahetus/>uus rida - <b>bold</b>, <i>italic</i>, <u>underline</u>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                      <reavahetus/>\n" +
				"                    </tavatekst>\n" +
				"\t</sisuTekst>";

		inputHTML = removeAdditionalSpaces(inputHTML);
		// After the previous step every whitespace run is one space, so dropping one following
		// character makes the repeated tags adjacent.
		inputHTML = inputHTML.replaceAll("<reavahetus/>(\\r\\n|\\r|\\n|\\s)", "<reavahetus/>");
		System.out.println(inputHTML);
		// Collapses each run of adjacent tags into one, e.g. sixteen in a row become a single tag.
		inputHTML = inputHTML.replaceAll("(<reavahetus/>)+", "<reavahetus/>");
		System.out.println(inputHTML);
	}
}
