/*
 * Turns an RTF document, passed as one string, into an XML string for a legal act, in three
 * stages. First, plain string edits put # markers into the RTF for table cells, rows and table
 * edges, for superscript and subscript runs, pictures, hyperlinks, font code pages and hex-escaped
 * characters. Second, HTML2RTFUtil.toHtml converts the text, HTMLCleaner tidies it, and the text
 * is cut into one row per <p> element. Third, a row-by-row state machine uses the on* recognizers
 * to build nested XML from the *Frg templates, or looSisutekstDokument builds a flat text-only
 * document instead. Most state is local to one call; the exceptions are the class-wide fontMap,
 * which leiaKasutatavadFondid refills on each call, and the VexProMode system property, which is
 * read once into propVexProMode.
 */
package ee.jalnerex.rtf.konverter;

import ee.jalnerex.konverter.util.Base64;
import ee.jalnerex.konverter.util.HTML2RTFUtil;
import ee.jalnerex.konverter.util.HTMLCleaner;
import ee.jalnerex.konverter.util.Util;
import ee.jalnerex.konverter.util.WindowsCodePages;
import ee.jalnerex.rtf.konverter.mudel.Element;
import ee.jalnerex.rtf.konverter.mudel.Pilt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static. One call to parseRTFToXMLStr builds its result from locals, the
 * class-wide templates, fontMap and propVexProMode.
 */
public class RTFToXMLKonverter {

  /**
   * Gives the English unit names that onJaotusyksusIK looks for. getNimi returns the exact first
   * word a row must have, so CHAPTER matches "Chapter 3".
   */
  public static enum JaotusyksusNimiIK {
    PART("Part"), CHAPTER("Chapter"), DIVISION("Division"), SUBDIVISION("Subdivision"), SUB_SUBDIVISION("Sub-subdivision");

    private final String nimi;

    private JaotusyksusNimiIK(final String nimi) {
      this.nimi = nimi;
    }

    public String getNimi() {
      return nimi;
    }
  };

  // Selle muutujaga määratakse, millist tarkvaravarianti kasutatakse (nt VexProIK)
  private static String propVexProMode = System.getProperty("VexProMode", "");

  /**
   * Calls the two-argument form with konverteeriSisutekstiks set to false, so the structured act
   * is built: aktinimi, sisu, osa through alampunkt, notes, annexes and signature.
   */
  public static String parseRTFToXMLStr(String rtfFileAsStr) {
    return parseRTFToXMLStr(rtfFileAsStr, false);
  }

  /**
   * The RTF edits must all come before toHtml, because the later stages find rows, cells, pictures
   * and code pages only through the markers added here. With konverteeriSisutekstiks set to true,
   * the structure detection is skipped and looSisutekstDokument builds a flat document from the
   * same rows.
   */
  public static String parseRTFToXMLStr(String rtfFileAsStr, boolean konverteeriSisutekstiks) {
    // asendan mittemurduva tühiku tavalise tühikuga
    rtfFileAsStr = rtfFileAsStr.replace("\\~", " ");
    // lisan veeru lõppu templati
    rtfFileAsStr = rtfFileAsStr.replace("\\cell ", "#LAHTER#\\cell ");
    // lisan tabeli lõppu ja rea lõppu templati
    rtfFileAsStr = rtfFileAsStr.replace("\\row }", "{#TABEL_LOPP#}\\row }{\\par}");
    // This replacement runs after the "\\row }" one, so a table's last row ends up carrying both
    // markers, as "{#TABEL_LOPP#}{#RIDA#}\\row }". After the HTML conversion that pair is folded
    // back into a single #TABEL_LOPP#. If you swap the two lines, the end-of-table marker is never
    // inserted.
    rtfFileAsStr = rtfFileAsStr.replace("\\row ", "{#RIDA#}\\row ");
    // lisan tabeli algusesse templati
    rtfFileAsStr = rtfFileAsStr.replace("}\\trowd ", "}{#TABEL_ALGUS#}\\trowd ");
    // muudan reavahetuse lõiguvahetuseks
    rtfFileAsStr = rtfFileAsStr.replace("\\line", "\\par");
    // märgendan üla- ja alaindeksid ajutiste märgenditega, mis hiljem
    // asendatakse sup ja sub elementidega
    rtfFileAsStr = lisaMargendTemplate(rtfFileAsStr, "super", "#SUP0#", "#SUP1#");
    // The super pass runs first and the sub pass second. Each wraps the text after the control
    // word's first space in the given markers, so "{\sub 2}" becomes "{\sub #SUB0#2#SUB1#}".
    // asendaTemplateMargend turns the markers into sub and sup tags at the very end.
    rtfFileAsStr = lisaMargendTemplate(rtfFileAsStr, "sub", "#SUB0#", "#SUB1#");
    // The picture list has to be read before leiaRTFElementPicJaMargenda adds the #PILDIFAIL#
    // rows. Both steps look for the same "{\\pict" groups in the same order, so the n-th picture
    // row lines up with the n-th Pilt through piltCounter. The list can come out shorter, because
    // reading stops at the first metafile picture.
    List<Pilt> pildifailid = leiaRTFElementPic(rtfFileAsStr);
    // Puts a "{#PILDIFAIL# \par}" group in front of each picture group. The \par makes the marker
    // a paragraph of its own, which the row loop then recognizes by its whole text.
    rtfFileAsStr = leiaRTFElementPicJaMargenda(rtfFileAsStr);
    // Puts a group with the text between the first pair of quotes, framed by #HYPLINK0# and
    // #HYPLINK1#, after the first "}" that follows each HYPERLINK word. The \par makes that group
    // a paragraph of its own.
    rtfFileAsStr = leiaRTFElementHYPERLINKJaMargenda(rtfFileAsStr);
    // asendan field elemendi pard-iga
    rtfFileAsStr = rtfFileAsStr.replace("\\field", "\\pard");
    // leian kasutatavad fondid ja nende märgistikud
    leiaKasutatavadFondid(rtfFileAsStr);
    // Fonts with charset 186 or 0 are marked here. Code-page markers for other fonts come later
    // from their span font names, after the HTML conversion.
    for (Map.Entry<String, Integer> entry : fontMap.entrySet()) {
      // The default marker is CP1257. It is replaced by CP1252 only for charset 0, and fonts with
      // any other charset are skipped by the if below.
      String margend = "#CP1257#";
      // märgistan Balti (186) ja ANSI (0) märgistikuga fondid templati abil,
      // et hiljem asendada märgid õige koodilehe järgi
      if (entry.getValue() == 186 || entry.getValue() == 0) {
        if (entry.getValue() == 0) {
          margend = "#CP1252#";
        }
        // Plain text replacement over the whole RTF. For a fontMap entry f2 with charset 186, each
        // "\f2" becomes " \f2 #CP1257#", so the marker lands in the text that follows the font
        // switch.
        rtfFileAsStr = rtfFileAsStr.replace("\\".concat(entry.getKey()), " \\".concat(entry.getKey()).concat(" ").concat(margend));
      }
    }
    // Must run after the font markers and before toHtml, so that each "\'xx" escape reaches the
    // HTML as literal "#C0#XX#C1#" text, which replaceCharacterTemplate later converts according
    // to the marker of its span.
    rtfFileAsStr = replaceHexEncodedCharactersWithTemplate(rtfFileAsStr);
    // From here on, the # markers are expected to pass through the HTML conversion as ordinary
    // text, because every later step searches the HTML for them.
    String result = HTML2RTFUtil.toHtml(rtfFileAsStr);
    // märgistan fondi järgi span elementide sisu koodilehe märgendiga,
    // et oleks lihtsam neid märke asendada
    String regex1 = "<span((.|\n|\r)*?)>";
    // The alternation (.|\n|\r) lets a span opening tag be matched even when its attributes run
    // over line breaks. The match ends at the tag's first ">".
    Pattern pattern1 = Pattern.compile(regex1);
    Matcher matcher1 = pattern1.matcher(result);
    // Records the offsets just after each span opening tag whose attributes name this font. Only
    // the positions are stored now; the text is edited after the scan.
    List<Integer> resultCyrListStart = new ArrayList<Integer>();
    while (matcher1.find()) {
      if (matcher1.group(0).contains("Times New Roman Cyr")) {
        resultCyrListStart.add(matcher1.end());
      }
    }
    StringBuilder sb1 = new StringBuilder(result);
    if (resultCyrListStart.size() > 0) {
      // Inserts from the last offset back to the first, so each insertion leaves the smaller
      // offsets still waiting in the list valid. With offsets 10 and 50, inserting at 50 first
      // leaves 10 correct.
      for (int i = resultCyrListStart.size() - 1; i > -1; i--) {
        sb1.insert(resultCyrListStart.get(i), "#CYR_CP#");
      }
    }
    result = sb1.toString();
    // The matcher is run again on the edited text because the earlier insertions moved every later
    // offset. The CE, Tur and CP1252 passes below each repeat this scan-then-insert pattern.
    matcher1 = pattern1.matcher(result);
    resultCyrListStart = new ArrayList<Integer>();
    while (matcher1.find()) {
      if (matcher1.group(0).contains("Times New Roman CE")) {
        resultCyrListStart.add(matcher1.end());
      }
    }
    sb1 = new StringBuilder(result);
    if (resultCyrListStart.size() > 0) {
      for (int i = resultCyrListStart.size() - 1; i > -1; i--) {
        sb1.insert(resultCyrListStart.get(i), "#CE_CP#");
      }
    }
    result = sb1.toString();
    matcher1 = pattern1.matcher(result);
    resultCyrListStart = new ArrayList<Integer>();
    while (matcher1.find()) {
      if (matcher1.group(0).contains("Times New Roman Tur")) {
        resultCyrListStart.add(matcher1.end());
      }
    }
    sb1 = new StringBuilder(result);
    if (resultCyrListStart.size() > 0) {
      for (int i = resultCyrListStart.size() - 1; i > -1; i--) {
        sb1.insert(resultCyrListStart.get(i), "#TUR_CP#");
      }
    }
    result = sb1.toString();
    matcher1 = pattern1.matcher(result);
    resultCyrListStart = new ArrayList<Integer>();
    while (matcher1.find()) {
      // Only span opening tags whose own text contains #CP1252# are marked. The marker was put
      // after the font control word in the font loop above.
      if (matcher1.group(0).contains("#CP1252#")) {
        resultCyrListStart.add(matcher1.end());
      }
    }
    sb1 = new StringBuilder(result);
    if (resultCyrListStart.size() > 0) {
      for (int i = resultCyrListStart.size() - 1; i > -1; i--) {
        sb1.insert(resultCyrListStart.get(i), "#CP1252_CP#");
      }
    }
    result = sb1.toString();
    // asendan märgendatud märgid HTML olemitega
    result = replaceCharacterTemplate(result);
    // kustutan ebavajalikud HTML kommentaarid
    result = HTMLCleaner.removeAllHTMLComments(result);
    // eemaldan head elemendi koos sisuga
    String[] htmlElementsForRemoval = {"head"};
    // The array holds a single element name, so this loop removes the head element and its whole
    // content once.
    for (int i = 0; i < htmlElementsForRemoval.length; i++) {
      result = HTMLCleaner.removeHtmlTagWithContentCotainsNewLines(result, htmlElementsForRemoval[i]);
    }
    // puhastan html tag atribuudid
    result = HTMLCleaner.removeXMLTagAttributes(result);
    // puhastan span tagid ka eraldi
    result = HTMLCleaner.stripXmlTags(result, "span");
    // stripib tyhjad b, u ja i tagid välja
    result = result.replaceAll("<b> *</b>", "");
    result = result.replaceAll("<i> *</i>", "");
    result = result.replaceAll("<u> *</u>", "");
    result = result.replace("<u/>", "");
    result = result.replace("<U/>", "");
    result = result.replace("<i/>", "");
    result = result.replace("<I/>", "");
    result = result.replace("<b/>", "");
    result = result.replace("<B/>", "");
    // eemaldan reavahetused
    result = HTMLCleaner.removeNewLines(result);
    // eemaldab ülearused tühikud
    result = HTMLCleaner.removeAdditionalSpaces(result);
    // parandan katkenud sõnad ja kirjavahemärkide ees olevad tühikud
    result = result.replace("#TABEL_LOPP##RIDA#", "#TABEL_LOPP#");
    // These literal pairs rejoin words and remove spaces that the conversion left. They run in
    // order on the whole text, so each pair sees the output of the ones before it. Some targets
    // have no trailing space in their replacement, so the following word is joined; for example
    // "umis e " becomes "umise".
    result = result.replace("testa b", "testab");
    result = result.replace("val la", "valla");
    result = result.replace("amise ks", "amiseks");
    result = result.replace("kor ra", "korra");
    // Removes a single space before a full stop, semicolon, comma or colon, for example "tekst ."
    // becomes "tekst.".
    result = result.replace(" .", ".");
    result = result.replace(" ;", ";");
    result = result.replace(" ,", ",");
    result = result.replace(" :", ":");
    result = result.replace("igus t", "igust");
    result = result.replace("hteg i", "htegi");
    result = result.replace("amis t", "amist");
    result = result.replace("v asta", "vasta");
    result = result.replace("udu b", "udub");
    result = result.replace("&#245; pp e", "&#245;ppe");
    result = result.replace("peata tud ", "peatatud ");
    result = result.replace("akt i s", "aktis");
    result = result.replace("lik u ", "liku ");
    result = result.replace("<b>R</b> <b>akend</b> <b>uss&#228;te</b>", "<b>Rakenduss&#228;te</b>");
    result = result.replace("R iigi ", "Riigi ");
    result = result.replace("rus t ele", "rustele");
    result = result.replace("j&#245;ust u mis aja", "j&#245;ustumisaja");
    result = result.replace("<b>j</b> <b>&#245;ustumisaja </b>", "<b>j&#245;ustumisaja</b>");
    result = result.replace("vahendi ga ", "vahendiga ");
    result = result.replace("l&#245;ike s ", "l&#245;ikes ");
    result = result.replace("j &#245;ust", "j&#245;ust");
    result = result.replace("umis e ", "umise");
    result = result.replace("&#228;ev a,", "&#228;eva,");
    result = result.replace("lühend i ", "lühendi");
    result = result.replace("numbr i,", "numbri");
    result = result.replace("j &#245;ustumis e", "j&#245;ustumise");
    result = result.replace("akti s ", "aktis ");
    result = result.replace("ilm n e ", "ilmne");
    result = result.replace("essil e.", "essile.");
    result = result.replace("&#213; igu", "&#213;igu");
    result = result.replace("&#245;igus e ", "&#245;iguse ");
    result = result.replace("l&#245;ppemis t ", "l&#245;ppemist ");
    result = result.replace("A lgteksti", "Algteksti");
    result = result.replace("tmis t ", "tmist ");
    result = result.replace("vahendi ga,", "vahendiga");
    result = result.replace(" a kti ", " akti ");
    result = result.replace(" ta bel,", " tabel,");
    result = result.replace(" T e a taja ", " Teataja ");
    result = result.replace("Vast u olu ", "Vastuolu ");
    result = result.replace("Ku i ", "Kui ");
    result = result.replace("esitaja lt ", "esitajalt ");
    result = result.replace("paranda b ", "parandab ");
    result = result.replace(" j a ", " ja ");
    result = result.replace(" m &#228;&#228;ruse", " m&#228;&#228;ruse");
    result = result.replace(" lühend i ", " lühendi ");
    // jagan teksti ridadeks p elementide järgi
    String regex = "<p>(.*?)</p>";
    // Without DOTALL, "." does not match line breaks. This only works because line breaks were
    // removed by removeNewLines above, which leaves each paragraph on one line.
    Pattern pattern = Pattern.compile(regex);
    // Each match gives one paragraph's inner text, which is the source of one row in resultList. A
    // paragraph that is empty after trim is skipped.
    Matcher matcher = pattern.matcher(result);
    List<String> resultList = new ArrayList<String>();
    while (matcher.find()) {
      String matchResultStr = matcher.group(1).trim();
      matchResultStr = matchResultStr.trim();
      // Rows that are empty after trim are dropped here. The no-break space is removed only after
      // this test.
      if (matchResultStr.length() > 0) {
        // The no-break space is deleted outright rather than turned into a space. The section-sign
        // and u-umlaut entities are turned back into characters, so that onParagrahv can test the
        // first character against "§".
        matchResultStr = matchResultStr.replace("\u00a0", "");
        matchResultStr = matchResultStr.replace("&#167;", "§");
        matchResultStr = matchResultStr.replace("&#252;", "ü");
        // Balances superscript markers within a row. "5#SUP0#1 tekst" gets "#SUP1#" appended at
        // its end, and a #SUP1# with no #SUP0# in the row is removed, so the recognizers and the
        // final sup conversion always see pairs.
        if (matchResultStr.contains("#SUP0#") && !matchResultStr.contains("#SUP1#")) {
          matchResultStr = matchResultStr + "#SUP1#";
        } else if (matchResultStr.contains("#SUP1#") && !matchResultStr.contains("#SUP0#")) {
          matchResultStr = matchResultStr.replace("#SUP1#", "");
        }
        resultList.add(matchResultStr);
      }
    }
    StringBuilder sb = new StringBuilder();
    // The structured act is built here. The else branch hands the same rows to
    // looSisutekstDokument.
    if (!konverteeriSisutekstiks) {
      // Index into pildifailid. It moves forward by one each time a #PILDIFAIL# row is turned into
      // a fail element.
      int piltCounter = 0;
      // Names of the XML elements that have been opened but not yet closed. lopetaLahtineElement
      // appends a closing tag and removes the name. The callers close inner levels before outer
      // ones.
      List<String> avatudElement = new ArrayList<String>();
      // The kind of the last row that was handled. It starts as null, so tests such as
      // "aktinimi".equals(...) fail on row 0. It decides whether a row can be vastuvoetud,
      // preambul, punkt, an unnumbered loige or a table.
      String eelnevElementNimi = null;
      // Index of the last row that added content. abiLopetaDokument looks for the signer only in
      // the rows after it.
      int viimaneLisatudRidaNr = 0;

      // Set by the first annex. From then on the main body is already closed, and the final
      // abiLopetaDokument call is skipped.
      boolean dokumentSisaldabLisa = false;
      // Counts the annex rows. Its value becomes the lisaNr of each annex.
      int lisaLoendur = 0;

      // Notes collected during the loop. abiLopetaDokument appends them after </sisu>.
      List<Element> normtehnilineMarkusList = new ArrayList<Element>();
      // References to notes found in the act title. Each carries the note number, an id and the
      // KUULUVUS_ placeholder text that was put into the output.
      List<Element> normtehnilineMarkusViideList = new ArrayList<Element>();

      sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
      // "<akt>" is written directly after the XML declaration. Because it is the first "<akt>" in
      // the builder, the metadata block can later be inserted after it with indexOf.
      sb.append(aktFrg);

      // i can also move forward inside the body, when headings, amendment notes, publication rows,
      // table rows and annex rows are consumed along with the current row.
      for (int i = 0; i < resultList.size(); i++) {
        // elementOnMaaratud stops the plain sisuTekst fallback at the end when any branch has
        // already written the row. eelnevElementNimiTmp becomes eelnevElementNimi only at the end
        // of the iteration, so every detector in this iteration sees the previous row's kind.
        boolean elementOnMaaratud = false;
        String eelnevElementNimiTmp = null;
        String rida = resultList.get(i);
        rida = rida.trim();

        // Row 0 is always taken as the act title. The detectors below still test the same row, but
        // eelnevElementNimi is null, so the branches that depend on context do not fire.
        if (i == 0) {
          // esimesest reast võetav info on aktinimi element
          if (rida.contains("#PILDIFAIL#")) {
            // esimene rida on pildifail, pealkiri on järgmisel real
            rida = resultList.get(++i);
          }
          // Sets the kind for the next row, which may then be a vastuvoetud note or a preambul.
          eelnevElementNimiTmp = "aktinimi";
          // eemaldan bold sildid
          rida = HTMLCleaner.eemaldaBoldTagid(rida);
          rida.trim();
          String aktPealkiri = rida;
          String normtehnMarkusXMLStr = null;
          // kontrollin, kas esimeses reas on viide normtehnilisele märkusele
          if (rida.contains("#SUP0") && rida.contains("#SUP1#")) {
            // For a title such as "Seadus#SUP0#1#SUP1#", the title becomes "Seadus" and the
            // reference number becomes "1". The number must be made of digits only, or the title
            // keeps its text up to #SUP0# and gets no reference.
            String[] tmp = rida.split("#SUP0#");
            aktPealkiri = tmp[0];
            String tmpNr = tmp[1];
            tmpNr = tmpNr.replaceFirst("#SUP1#", "");
            tmpNr = tmpNr.trim();
            if (Util.containsOnlyNumbers(tmpNr)) {
              String frg = normtehnMarkusFrg1;
              frg = frg.replaceFirst("\\{NR\\}", tmpNr);
              // The reference gets a fresh id. A second fresh placeholder is written into its
              // kuuluvus attribute, and abiLopetaDokument later replaces that placeholder with the
              // id of the matching note.
              String id = Util.generateUUID();
              frg = frg.replaceFirst("\\{ID\\}", id);
              String kuuluvus = "KUULUVUS_".concat(Util.generateUUID());
              frg = frg.replaceFirst("\\{KUULUVUS\\}", kuuluvus);
              normtehnMarkusXMLStr = frg;
              Element e = new Element();
              e.setNr(tmpNr);
              e.setId(id);
              e.setKuuluvus(kuuluvus);
              // Remembers the reference's number, id and placeholder, so it can be paired with a
              // note row that has the same number.
              normtehnilineMarkusViideList.add(e);
            }
          }
          // {NORMTEH_MARKUS} is filled with the reference fragment or with an empty string, and
          // {PEALKIRI} with the title.
          String frg = aktNimiFrg;
          // lisan normtehnilise märkuse viite, kui see on olemas
          if (!Util.isEmpty(normtehnMarkusXMLStr)) {
            frg = frg.replaceFirst("\\{NORMTEH_MARKUS\\}", normtehnMarkusXMLStr);
          } else {
            // kui normtehniline märkus puudub, siis asendan selle
            // identifikaatori tühjusega
            frg = frg.replaceFirst("\\{NORMTEH_MARKUS\\}", "");
          }
          frg = frg.replaceFirst("\\{PEALKIRI\\}", aktPealkiri);
          sb.append(frg);
          // Opens <sisu>. It is closed by abiLopetaDokument, either before the first annex or
          // after the loop.
          sb.append("<sisu>");
          viimaneLisatudRidaNr = i;
          elementOnMaaratud = true;
        }

        // Holds the recognizer result of whichever branch last assigned it. Each branch reassigns
        // it before use.
        Element e = null;
        // muutmismärge lõike või alampunkti järel lisatakse otse ja
        // rida edasi ei töödelda
        if ("VexProIK".equals(propVexProMode)) {
          // In VexProIK mode, an amendment note right after a subsection or subpoint is output as
          // it is. The continue skips the state update at the end of the loop, so the previous
          // element name stays in effect for the next row.
          Element muutmismargeElemLoigeAlampunkt = null;
          // onMuutmismarge is called for every row in this mode. A row in square brackets that
          // follows a loige or alampunkt is output as a muutmismarge element and nothing else.
          if ((muutmismargeElemLoigeAlampunkt = onMuutmismarge(rida)) != null
              && ("loige".equals(eelnevElementNimi) || "alampunkt".equals(eelnevElementNimi))) {
            sb.append(muutmismargeElemLoigeAlampunkt.getXmlStr());
            continue;
          }
        }

        // Only the row right after the title can be a vastuvoetud note. The note's date and
        // optional number come from onVastuvoetudMarge.
        if ("aktinimi".equals(eelnevElementNimi) && (e = onVastuvoetudMarge(rida)) != null) {
          String frg = vastuvoetudFrg0;
          if ("VexProIK".equals(propVexProMode)) {
            // In VexProIK mode the row after next is tested for an English "entry into force"
            // prefix. It is lower-cased and cut to that prefix's length, so the row must be at
            // least that long.
            String joustumineStr = "entry into force";
            // kui ülejärgmine rida on jõustumise märge, loen avaldamise ja
            // jõustumise andmed
            if (joustumineStr.equals(resultList.get(i + 2).trim().toLowerCase().substring(0, joustumineStr.length()))) {
              // For a publication row "RT I 2013, 5, 7", the year is the last four characters of
              // the first comma part, "2013", and RT_OSA is the part before the year, "RT I".
              // RT_NR is "5" and RT_ART is "7".
              frg = vastuvoetudFrg1;
              String rida2 = resultList.get(i + 1);
              String[] rida2Arr = rida2.split(",");
              String rtAasta = rida2Arr[0].substring(rida2Arr[0].length() - 4, rida2Arr[0].length());
              frg = frg.replaceFirst("\\{RT_AASTA\\}", rtAasta);
              frg = frg.replaceFirst("\\{RT_OSA\\}", rida2Arr[0].substring(0, rida2Arr[0].length() - 4).trim());
              frg = frg.replaceFirst("\\{RT_NR\\}", rida2Arr[1].trim());
              frg = frg.replaceFirst("\\{RT_ART\\}", rida2Arr[2].trim());
              String joustumineRida = resultList.get(i + 2);
              joustumineRida = joustumineRida.toLowerCase().replace(joustumineStr, "").trim();
              String[] kp = joustumineRida.split("\\.");
              // A date that does not have three dot-separated parts leaves the entry-into-force
              // element empty here, instead of stopping the conversion.
              try {
                frg = frg.replaceFirst("\\{JOUSTUMINE\\}", kp[2].concat("-").concat(kp[1]).concat("-").concat(kp[0]));
              } catch (Exception ex) {
                frg = frg.replaceFirst("\\{JOUSTUMINE\\}", "");
              }
              // Skips the publication row and the entry-into-force row, which have both been used.
              i = i + 2;
            }
          } else {
            // In the default mode the entry-into-force row is found by its entity-encoded Estonian
            // prefix, so the test works on text after the code-page step.
            String joustumineStr = "j&#245;ustumine";
            // kui ülejärgmine rida on jõustumise märge, loen avaldamise ja
            // jõustumise andmed
            if (resultList.get(i + 2).trim().startsWith(joustumineStr)) {
              // Example rows "RT I 2010, 12, 34" and "j&#245;ustumine 01.04.2010" give RT_OSA "RT
              // I", RT_AASTA "2010", RT_NR "12", RT_ART "34" and an entry-into-force date of
              // "2010-04-01". Unlike the VexProIK branch, underline tags are removed from the
              // publication row first.
              frg = vastuvoetudFrg1;
              String rida2 = resultList.get(i + 1);
              rida2 = rida2.replaceFirst("<u>", "");
              rida2 = rida2.replaceFirst("</u>", "");
              String[] rida2Arr = rida2.split(",");
              String rtAasta = rida2Arr[0].substring(rida2Arr[0].length() - 4, rida2Arr[0].length());
              frg = frg.replaceFirst("\\{RT_AASTA\\}", rtAasta);
              frg = frg.replaceFirst("\\{RT_OSA\\}", rida2Arr[0].substring(0, rida2Arr[0].length() - 4).trim());
              frg = frg.replaceFirst("\\{RT_NR\\}", rida2Arr[1].trim());
              frg = frg.replaceFirst("\\{RT_ART\\}", rida2Arr[2].trim());
              String joustumineRida = resultList.get(i + 2);
              joustumineRida = joustumineRida.replace(joustumineStr, "").trim();
              String[] kp = joustumineRida.split("\\.");
              // The date is reversed from day.month.year to year-month-day. There is no try block
              // here, unlike the VexProIK branch.
              frg = frg.replaceFirst("\\{JOUSTUMINE\\}", kp[2].concat("-").concat(kp[1]).concat("-").concat(kp[0]));
              // Moves past the two rows that were used, as in the VexProIK branch.
              i = i + 2;
            }

          }
          // The date and number are filled only when onVastuvoetudMarge found them. The blanking
          // lines below then clear every placeholder still present, so the element has no leftover
          // braces.
          if (!Util.isEmpty(e.getKuupaev())) {
            frg = frg.replaceFirst("\\{AKTI_KUUPAEV\\}", e.getKuupaev());
          }
          if (!Util.isEmpty(e.getNr())) {
            frg = frg.replaceFirst("\\{AKTI_NR\\}", e.getNr());
          }
          // Each placeholder appears at most once in the vastuvoetud templates, so one
          // replaceFirst per name is enough to clear it.
          frg = frg.replaceFirst("\\{TAVATEKST\\}", "");
          frg = frg.replaceFirst("\\{AKTI_KUUPAEV\\}", "");
          frg = frg.replaceFirst("\\{RT_OSA\\}", "");
          frg = frg.replaceFirst("\\{AVALDAMINE_KP\\}", "");
          frg = frg.replaceFirst("\\{RT_AASTA\\}", "");
          frg = frg.replaceFirst("\\{RT_NR\\}", "");
          frg = frg.replaceFirst("\\{RT_ART\\}", "");
          frg = frg.replaceFirst("\\{VIIDE_AKTILE\\}", "");
          frg = frg.replaceFirst("\\{JOUSTUMINE_KP\\}", "");
          frg = frg.replaceFirst("\\{AKTI_NR\\}", "");
          // lisan metaandmed akti algusesse
          StringBuilder metaBlokk = new StringBuilder();
          metaBlokk.append(metaandmedAlgusFrg);
          metaBlokk.append(frg);
          metaBlokk.append(metaandmedLoppFrg);
          // The metadata block goes right after "<akt>", ahead of the aktinimi that was already
          // written. The metadata therefore comes first in the document even though it is found on
          // a later row.
          sb.insert(sb.indexOf(aktFrg) + aktFrg.length(), metaBlokk);
          // Allows the next row to be taken as a preambul.
          eelnevElementNimiTmp = "vastuvoetud";
          elementOnMaaratud = true;
        }
        /**
         * Vahel eelneb sisule preambul, kui järgmine rida on osa, peatükk või
         * paragrahv, siis lisatakse rida preambulina
         */
        if (!elementOnMaaratud && ("aktinimi".equals(eelnevElementNimi) || "vastuvoetud".equals(eelnevElementNimi))
            && onParagrahv(rida) == null && onOsa(rida) == null && onPeatykk(rida) == null) {
          // A row after the title or the vastuvoetud note counts as a preambul only when the next
          // row is an osa, a peatykk or a paragrahv. The row itself must not be one of these.
          String preambulStr = null;
          // The size check keeps a title or note on the last row from looking past the end of the
          // list.
          if (resultList.size() > i + 1
              && (onPeatykk(resultList.get(i + 1)) != null || onOsa(resultList.get(i + 1)) != null || onParagrahv(resultList
              .get(i + 1)) != null)) {
            preambulStr = rida;
          }
          // The preambul text is put in as it is, without the angle-bracket escaping used for
          // punkt, loige and alampunkt text.
          if (preambulStr != null) {
            eelnevElementNimiTmp = "preambul";
            String frg = preambulFrg.replaceFirst("\\{PREAMBUL_TEKST\\}", rida);
            sb.append(frg);
            viimaneLisatudRidaNr = i;
            elementOnMaaratud = true;
          } else {
            // The row is not a preambul but keeps the previous kind, so the next row can still be
            // tested as a preambul. This row itself falls through to the plain sisuTekst output.
            eelnevElementNimiTmp = eelnevElementNimi;
          }
        }

        // The Estonian form "1. osa" is tried first, then the English "Part 1". Opening an osa
        // closes every open level from alampunkt up to osa, innermost first, so the closing tags
        // nest correctly.
        if ((e = onOsa(rida)) != null || (e = onJaotusyksusIK(rida, JaotusyksusNimiIK.PART)) != null) {
          elementOnMaaratud = true;
          // lõpetan eelmised lahtised elemendid
          lopetaLahtineElement("alampunkt", avatudElement, sb);
          // Each call closes its element only if that element's name is in avatudElement. Levels
          // that are not open are skipped.
          lopetaLahtineElement("loige", avatudElement, sb);
          lopetaLahtineElement("paragrahv", avatudElement, sb);
          lopetaLahtineElement("alljaotis", avatudElement, sb);
          lopetaLahtineElement("jaotis", avatudElement, sb);
          lopetaLahtineElement("jagu", avatudElement, sb);
          lopetaLahtineElement("peatykk", avatudElement, sb);
          lopetaLahtineElement("osa", avatudElement, sb);
          // järgmine rida on osa pealkiri
          String pealkiriRida = resultList.get(++i);
          // eemaldan bold sildid
          pealkiriRida = HTMLCleaner.eemaldaBoldTagid(pealkiriRida);
          // The heading is always the next row, with bold removed, so the three rows "1. osa",
          // heading and an optional bracketed note are consumed together.
          e.setPealkiri(pealkiriRida);
          String frg = osaFrg0;
          if (e.getYlaindeks() != null) {
            frg = osaFrg1;
            frg = frg.replaceFirst("\\{YLAINDEKS\\}", e.getYlaindeks());
          }
          // An amendment note on the row after the heading goes into the osa element and is
          // skipped by i++. If there is none, {MUUTMISMARGE} is left empty.
          Element muutmismargeElem = onMuutmismarge(resultList.get(i + 1));
          if (muutmismargeElem != null) {
            frg = frg.replaceFirst("\\{MUUTMISMARGE\\}", muutmismargeElem.getXmlStr());
            // Moves past the note row so that the loop does not handle it again as text.
            i++;
          } else {
            frg = frg.replaceFirst("\\{MUUTMISMARGE\\}", "");
          }
          frg = frg.replaceFirst("\\{NR\\}", e.getNr());
          frg = frg.replaceFirst("\\{KUVATAV_NR\\}", e.getKuvatavNr());
          frg = frg.replaceFirst("\\{PEALKIRI\\}", e.getPealkiri());
          sb.append(frg);
          eelnevElementNimiTmp = "osa";
          // Marks osa as open. It is closed when the next osa opens, or in abiLopetaDokument.
          avatudElement.add("osa");

          viimaneLisatudRidaNr = i;
        }
        // Closes everything up to an earlier peatykk but leaves an osa open, so chapters nest
        // inside the current osa.
        if ((e = onPeatykk(rida)) != null || (e = onJaotusyksusIK(rida, JaotusyksusNimiIK.CHAPTER)) != null) {
          // lõpetan eelmised lahtised elemendid
          lopetaLahtineElement("alampunkt", avatudElement, sb);
          lopetaLahtineElement("loige", avatudElement, sb);
          lopetaLahtineElement("paragrahv", avatudElement, sb);
          lopetaLahtineElement("alljaotis", avatudElement, sb);
          lopetaLahtineElement("jaotis", avatudElement, sb);
          lopetaLahtineElement("jagu", avatudElement, sb);
          lopetaLahtineElement("peatykk", avatudElement, sb);
          // onPeatykk takes the heading from the same row when there is text after "peatükk", as
          // in "1. peatükk Üldsätted". Only when there is none, or in the English form, is the
          // next row used as the heading.
          if (e.getPealkiri() == null) {
            // järgmine rida on peatüki pealkiri
            String pealkiriRida = resultList.get(++i);
            // eemaldan bold sildid
            pealkiriRida = HTMLCleaner.eemaldaBoldTagid(pealkiriRida);
            e.setPealkiri(pealkiriRida);
          }
          // Frg0 is used without a superscript, and Frg1 adds the ylaIndeks attribute; the same
          // rule holds for every level below.
          String frg = peatykkFrg0;
          if (e.getYlaindeks() != null) {
            frg = peatykkFrg1;
            frg = frg.replaceFirst("\\{YLAINDEKS\\}", e.getYlaindeks());
          }
          // Works like the osa branch: an amendment note on the row after this one is included and
          // skipped.
          Element muutmismargeElem = onMuutmismarge(resultList.get(i + 1));
          if (muutmismargeElem != null) {
            frg = frg.replaceFirst("\\{MUUTMISMARGE\\}", muutmismargeElem.getXmlStr());
            i++;
          } else {
            frg = frg.replaceFirst("\\{MUUTMISMARGE\\}", "");
          }
          frg = frg.replaceFirst("\\{NR\\}", e.getNr());
          frg = frg.replaceFirst("\\{KUVATAV_NR\\}", e.getKuvatavNr());
          frg = frg.replaceFirst("\\{PEALKIRI\\}", e.getPealkiri());
          sb.append(frg);
          elementOnMaaratud = true;
          eelnevElementNimiTmp = "peatykk";
          avatudElement.add("peatykk");
          viimaneLisatudRidaNr = i;
        }
        // Closes levels up to and including jagu, leaving peatykk and osa open.
        if ((e = onJagu(rida)) != null || (e = onJaotusyksusIK(rida, JaotusyksusNimiIK.DIVISION)) != null) {
          elementOnMaaratud = true;
          // lõpetan eelmised lahtised elemendid
          lopetaLahtineElement("alampunkt", avatudElement, sb);
          lopetaLahtineElement("loige", avatudElement, sb);
          lopetaLahtineElement("paragrahv", avatudElement, sb);
          lopetaLahtineElement("alljaotis", avatudElement, sb);
          lopetaLahtineElement("jaotis", avatudElement, sb);
          lopetaLahtineElement("jagu", avatudElement, sb);
          // järgmine rida on jao pealkiri
          String pealkiriRida = resultList.get(++i);
          // eemaldan bold sildid
          pealkiriRida = HTMLCleaner.eemaldaBoldTagid(pealkiriRida);
          e.setPealkiri(pealkiriRida);
          // Builds the jagu element the same way as osa: the heading is on the next row, then an
          // optional amendment note.
          String frg = jaguFrg0;
          if (e.getYlaindeks() != null) {
            frg = jaguFrg1;
            frg = frg.replaceFirst("\\{YLAINDEKS\\}", e.getYlaindeks());
          }
          Element muutmismargeElem = onMuutmismarge(resultList.get(i + 1));
          if (muutmismargeElem != null) {
            frg = frg.replaceFirst("\\{MUUTMISMARGE\\}", muutmismargeElem.getXmlStr());
            i++;
          } else {
            frg = frg.replaceFirst("\\{MUUTMISMARGE\\}", "");
          }
          frg = frg.replaceFirst("\\{NR\\}", e.getNr());
          frg = frg.replaceFirst("\\{KUVATAV_NR\\}", e.getKuvatavNr());
          frg = frg.replaceFirst("\\{PEALKIRI\\}", e.getPealkiri());
          sb.append(frg);
          eelnevElementNimiTmp = "jagu";
          avatudElement.add("jagu");
          viimaneLisatudRidaNr = i;
        }
        // Closes levels up to and including jaotis. onJaotis needs the word after the dot to be
        // exactly "jaotis", so "1. alljaotis" is not taken here even though it contains that word.
        if ((e = onJaotis(rida)) != null || (e = onJaotusyksusIK(rida, JaotusyksusNimiIK.SUBDIVISION)) != null) {
          elementOnMaaratud = true;
          // lõpetan eelmised lahtised elemendid
          lopetaLahtineElement("alampunkt", avatudElement, sb);
          lopetaLahtineElement("loige", avatudElement, sb);
          lopetaLahtineElement("paragrahv", avatudElement, sb);
          lopetaLahtineElement("alljaotis", avatudElement, sb);
          lopetaLahtineElement("jaotis", avatudElement, sb);
          // järgmine rida on jaotise pealkiri
          String pealkiriRida = resultList.get(++i);
          // eemaldan bold sildid
          pealkiriRida = HTMLCleaner.eemaldaBoldTagid(pealkiriRida);
          e.setPealkiri(pealkiriRida);
          String frg = jaotisFrg0;
          if (e.getYlaindeks() != null) {
            frg = jaotisFrg1;
            frg = frg.replaceFirst("\\{YLAINDEKS\\}", e.getYlaindeks());
          }
          Element muutmismargeElem = onMuutmismarge(resultList.get(i + 1));
          if (muutmismargeElem != null) {
            frg = frg.replaceFirst("\\{MUUTMISMARGE\\}", muutmismargeElem.getXmlStr());
            i++;
          } else {
            frg = frg.replaceFirst("\\{MUUTMISMARGE\\}", "");
          }
          frg = frg.replaceFirst("\\{NR\\}", e.getNr());
          frg = frg.replaceFirst("\\{KUVATAV_NR\\}", e.getKuvatavNr());
          frg = frg.replaceFirst("\\{PEALKIRI\\}", e.getPealkiri());
          sb.append(frg);
          eelnevElementNimiTmp = "jaotis";
          avatudElement.add("jaotis");
          viimaneLisatudRidaNr = i;
        }
        // Closes levels up to and including alljaotis, leaving jaotis and the levels above it
        // open.
        if ((e = onAlljaotis(rida)) != null || (e = onJaotusyksusIK(rida, JaotusyksusNimiIK.SUB_SUBDIVISION)) != null) {
          elementOnMaaratud = true;
          // lõpetan eelmised lahtised elemendid
          lopetaLahtineElement("alampunkt", avatudElement, sb);
          lopetaLahtineElement("loige", avatudElement, sb);
          lopetaLahtineElement("paragrahv", avatudElement, sb);
          lopetaLahtineElement("alljaotis", avatudElement, sb);
          // järgmine rida on alljaotise pealkiri
          String pealkiriRida = resultList.get(++i);
          // eemaldan bold sildid
          pealkiriRida = HTMLCleaner.eemaldaBoldTagid(pealkiriRida);
          e.setPealkiri(pealkiriRida);
          String frg = alljaotisFrg0;
          if (e.getYlaindeks() != null) {
            frg = alljaotisFrg1;
            frg = frg.replaceFirst("\\{YLAINDEKS\\}", e.getYlaindeks());
          }
          Element muutmismargeElem = onMuutmismarge(resultList.get(i + 1));
          if (muutmismargeElem != null) {
            frg = frg.replaceFirst("\\{MUUTMISMARGE\\}", muutmismargeElem.getXmlStr());
            i++;
          } else {
            frg = frg.replaceFirst("\\{MUUTMISMARGE\\}", "");
          }
          frg = frg.replaceFirst("\\{NR\\}", e.getNr());
          frg = frg.replaceFirst("\\{KUVATAV_NR\\}", e.getKuvatavNr());
          frg = frg.replaceFirst("\\{PEALKIRI\\}", e.getPealkiri());
          sb.append(frg);
          eelnevElementNimiTmp = "alljaotis";
          avatudElement.add("alljaotis");
          viimaneLisatudRidaNr = i;
        }

        // A paragrahv closes an open alampunkt, loige and paragrahv, but not the punkt or the
        // division levels.
        if ((e = onParagrahv(rida)) != null) {
          // lõpetan eelmised lahtised elemendid
          lopetaLahtineElement("alampunkt", avatudElement, sb);
          lopetaLahtineElement("loige", avatudElement, sb);
          lopetaLahtineElement("paragrahv", avatudElement, sb);
          if (!Util.isEmpty(e.getXmlStr())) {
            // kehtetute paragrahvide vahemik on juba valmis XML-ina
            sb.append(e.getXmlStr());
          } else {
            // Frg0 is the plain form with a heading. Frg2 holds the bold-number form's text as
            // sisuTekst. Frg1 adds the superscript. In onParagrahv the bold form arises only when
            // the row has no #SUP0#, and only the heading form sets ylaindeks, so Frg2 and Frg1
            // never apply to the same row.
            String frg = paragrahvFrg0;
            // Here the text after the bold "§ N." becomes the paragraph's first sisuTekst, and the
            // heading placeholder is absent from the template.
            if (!Util.isEmpty(e.getSisuTekst())) {
              frg = paragrahvFrg2;
              frg = frg.replaceFirst("\\{TEKST\\}", e.getSisuTekst());
            }
            if (e.getYlaindeks() != null) {
              frg = paragrahvFrg1;
              frg = frg.replaceFirst("\\{YLAINDEKS\\}", e.getYlaindeks());
            }
            // This lookahead reads the row after the paragrahv, so the paragrahv row must not be
            // the last row.
            Element muutmismargeElem = onMuutmismarge(resultList.get(i + 1));
            if (muutmismargeElem != null) {
              frg = frg.replaceFirst("\\{MUUTMISMARGE\\}", muutmismargeElem.getXmlStr());
              i++;
            } else {
              frg = frg.replaceFirst("\\{MUUTMISMARGE\\}", "");
            }
            frg = frg.replaceFirst("\\{NR\\}", e.getNr());
            frg = frg.replaceFirst("\\{KUVATAV_NR\\}", e.getKuvatavNr());
            if (!Util.isEmpty(e.getPealkiri())) {
              frg = frg.replaceFirst("\\{PEALKIRI\\}", e.getPealkiri());
            } else {
              frg = frg.replaceFirst("\\{PEALKIRI\\}", "");
            }

            sb.append(frg);
          }
          eelnevElementNimiTmp = "paragrahv";
          // Also covers the range form. paragrahvFrg3 closes its first paragrahv and leaves the
          // second open, which this entry later closes.
          avatudElement.add("paragrahv");
          viimaneLisatudRidaNr = i;
          elementOnMaaratud = true;
        }
        // Numbered "1. tekst" rows become punkt elements only after an annex start or another
        // punkt. In the main body such rows fall through to other handling.
        if ((e = onPunkt(rida)) != null && ("lisa".equals(eelnevElementNimi) || "punkt".equals(eelnevElementNimi))) {
          elementOnMaaratud = true;
          // lõpetan eelmised lahtised elemendid
          lopetaLahtineElement("alampunkt", avatudElement, sb);
          // A new punkt closes the previous punkt and any alampunkt inside it.
          lopetaLahtineElement("punkt", avatudElement, sb);
          String frg = punktFrg0;
          if (e.getYlaindeks() != null) {
            frg = punktFrg1;
            frg = frg.replaceFirst("\\{YLAINDEKS\\}", e.getYlaindeks());
          }
          frg = frg.replaceFirst("\\{NR\\}", e.getNr());
          frg = frg.replaceFirst("\\{KUVATAV_NR\\}", e.getKuvatavNr());
          sb.append(frg);
          String sisuTekst = e.getSisuTekst();
          // The punkt text is escaped, so that only b, u and i tags stay as markup inside
          // tavatekst.
          sisuTekst = asendaOhtlikMarkHTMLEntityMargendiga(sisuTekst);
          frg = sisuTekstFrg.replaceFirst("\\{SISU_TEKST\\}", sisuTekst);
          sb.append(frg);
          avatudElement.add("punkt");
          eelnevElementNimiTmp = "punkt";
          viimaneLisatudRidaNr = i;
          elementOnMaaratud = true;
        }
        // "(2) Tekst" gives nr "2", shown number "(2)" and text "Tekst". A loige closes the
        // previous loige and alampunkt but stays inside the current paragrahv.
        if ((e = onLoige(rida)) != null) {
          // lõpetan eelmised lahtised elemendid
          lopetaLahtineElement("alampunkt", avatudElement, sb);
          lopetaLahtineElement("loige", avatudElement, sb);
          String frg = loigeFrg0;
          if (e.getYlaindeks() != null) {
            frg = loigeFrg1;
            frg = frg.replaceFirst("\\{YLAINDEKS\\}", e.getYlaindeks());
          }
          frg = frg.replaceFirst("\\{NR\\}", e.getNr());
          frg = frg.replaceFirst("\\{KUVATAV_NR\\}", e.getKuvatavNr());
          sb.append(frg);
          String sisuTekst = e.getSisuTekst();
          sisuTekst = asendaOhtlikMarkHTMLEntityMargendiga(sisuTekst);
          frg = sisuTekstFrg.replaceFirst("\\{SISU_TEKST\\}", sisuTekst);
          sb.append(frg);
          eelnevElementNimiTmp = "loige";
          avatudElement.add("loige");
          viimaneLisatudRidaNr = i;
          elementOnMaaratud = true;
        }
        // A row right after a paragrahv that no branch has taken opens a loige with empty number
        // elements, so the paragraph text still sits in a loige.
        if (!elementOnMaaratud && "paragrahv".equals(eelnevElementNimi)) {
          lopetaLahtineElement("alampunkt", avatudElement, sb);
          // Registered as open just like a numbered loige, so the next loige or a higher level
          // closes it.
          avatudElement.add("loige");
          sb.append(loigeFrg2);
          String frg = sisuTekstFrg.replaceFirst("\\{SISU_TEKST\\}", rida.trim());
          sb.append(frg);
          eelnevElementNimiTmp = "loige";
          viimaneLisatudRidaNr = i;
          elementOnMaaratud = true;
        }
        // "1) tekst" rows are taken as alampunkt in any context. A loige row "(1) ..." does not
        // match, because the part before ")" is "(1", which is not a number.
        if ((e = onAlampunkt(rida)) != null) {
          // lõpetan eelmised lahtised elemendid
          lopetaLahtineElement("alampunkt", avatudElement, sb);
          // Closes only the previous alampunkt; the alampunkt nests in the open loige or punkt.
          String frg = alampunktFrg0;
          if (e.getYlaindeks() != null) {
            frg = alampunktFrg1;
            frg = frg.replaceFirst("\\{YLAINDEKS\\}", e.getYlaindeks());
          }
          frg = frg.replaceFirst("\\{NR\\}", e.getNr());
          frg = frg.replaceFirst("\\{KUVATAV_NR\\}", e.getKuvatavNr());
          sb.append(frg);
          String sisuTekst = e.getSisuTekst();
          sisuTekst = asendaOhtlikMarkHTMLEntityMargendiga(sisuTekst);
          frg = sisuTekstFrg.replaceFirst("\\{SISU_TEKST\\}", sisuTekst);
          sb.append(frg);
          avatudElement.add("alampunkt");
          eelnevElementNimiTmp = "alampunkt";
          elementOnMaaratud = true;
          viimaneLisatudRidaNr = i;
          elementOnMaaratud = true;
        }
        // A row starting "#SUP0#3#SUP1# tekst" is a note with number "3". The note is kept in the
        // list rather than written here, and its id and kuuluvus stay as placeholders until
        // abiLopetaDokument pairs it with a reference.
        if ((e = onNormtehnilineMarkus(rida)) != null) {
          // normtehniline märkus kogutakse ja lisatakse sisu järel
          String frg = normtehnMarkusFrg;
          // Plain replace fills number and text; {ID} and {KUULUVUS} stay in the stored XML.
          frg = frg.replace("{NR}", e.getNr());
          frg = frg.replace("{TEKST}", e.getSisuTekst());
          e.setXmlStr(frg);
          normtehnilineMarkusList.add(e);
          elementOnMaaratud = true;
        }
        // A table starts a merge only when the previous row was a loige. In the other contexts the
        // #TABEL_ALGUS# row is handled by the later branches.
        if ("loige".equals(eelnevElementNimi) && rida.contains("#TABEL_ALGUS#")) {
          // The end marker can sit in a later row when cells held paragraph breaks. Rows are then
          // joined until the one that holds #TABEL_LOPP#, and i moves past them.
          if (!rida.contains("#TABEL_LOPP#")) {
            // tabel jätkub järgmistel ridadel
            String tmpRida = "";
            do {
              tmpRida = resultList.get(++i);
              rida = rida.concat(tmpRida);
            } while (!tmpRida.contains("#TABEL_LOPP#"));
          }
          // The loop advances i itself, so the rows absorbed here are not visited again by the
          // outer loop.
          rida = rida.trim();
          // A cell marker just before the end marker is removed, so the last row does not get an
          // extra empty cell.
          rida = rida.replaceAll("#LAHTER# *?#TABEL_LOPP#", "#TABEL_LOPP#");
          // Moves a closing i, u or b tag from after a cell marker to before it, so the tag stays
          // in the cell it closes and each cell's markup is balanced.
          rida = rida.replace("#LAHTER#</i>", "</i>#LAHTER#");
          rida = rida.replace("#LAHTER#</u>", "</u>#LAHTER#");
          rida = rida.replace("#LAHTER#</b>", "</b>#LAHTER#");
          rida = rida.replace("#LAHTER# #TABEL_LOPP#", "#TABEL_LOPP#");
          StringBuilder tabelXMLStr = new StringBuilder();
          tabelXMLStr.append(tabelAlgusFrg);
          // Splitting on #RIDA# gives rows, and each row is split on #LAHTER# to give cells.
          // Pieces that hold only a start or end marker are skipped.
          String[] read = rida.split("#RIDA#");
          for (int j = 0; j < read.length; j++) {
            String tblRida = read[j].trim();
            // Skips empty pieces and pieces that are only a table marker, so the marker groups
            // around the table make no empty tr.
            if (tblRida.length() != 0 && !"#TABEL_ALGUS#".equals(tblRida) && !"#TABEL_LOPP#".equals(tblRida)) {
              tabelXMLStr.append(tabelRidaAlgusFrg);
              String[] lahtrid = tblRida.split("#LAHTER#");
              // Bold state carries across the cells of one row: cells "<b>A", "B" and "C</b>" each
              // come out wrapped on their own as "<b>A</b>", "<b>B</b>" and "<b>C</b>". The state
              // is reset at each new row.
              boolean isBold = false;
              for (int k = 0; k < lahtrid.length; k++) {
                String tblLahter = lahtrid[k].trim();
                tblLahter = tblLahter.replaceAll("#TABEL_LOPP#", "");
                tblLahter = tblLahter.replaceAll("#TABEL_ALGUS#", "");
                tblLahter = tblLahter.trim();
                tblLahter = asendaOhtlikMarkHTMLEntityMargendiga(tblLahter);
                if (tblLahter.contains("<b>")) {
                  isBold = true;
                }
                if (isBold) {
                  if (tblLahter.contains("</b>")) {
                    isBold = false;
                  }
                  tblLahter = tblLahter.replaceAll("<b>", "");
                  tblLahter = tblLahter.replaceAll("</b>", "");
                  tblLahter = "<b>".concat(tblLahter).concat("</b>");
                }
                tabelXMLStr.append(tabelLahterFrg.replaceFirst("\\{LAHTER_TEKST\\}", tblLahter));
              }
              tabelXMLStr.append(tabelRidaLoppFrg);
            }
          }
          tabelXMLStr.append(tabelLoppFrg);
          // kui eelnev element lõppes sisuTekst elemendiga, paigutan tabeli selle sisse
          int start = sb.length() - 12;
          int end = sb.length();
          // The 12 characters tested are the length of "</sisuTekst>". When the output ends with a
          // text block, the table is moved inside that block; the XML declaration written first
          // keeps the builder longer than 12.
          if ("</sisuTekst>".equals(sb.substring(start, end))) {
            sb.delete(start, end);
            sb.append(tabelXMLStr);
            sb.append("</sisuTekst>");
          } else {
            sb.append(tabelXMLStr);
          }
          // A table does not change the row kind, so rows after it still continue the same loige.
          eelnevElementNimiTmp = eelnevElementNimi;
          viimaneLisatudRidaNr = i;
          elementOnMaaratud = true;
        }
        // The picture is placed only while unused entries remain in pildifailid. Bold around the
        // marker is removed before the comparison.
        if ("#PILDIFAIL#".equals(HTMLCleaner.eemaldaBoldTagid(rida).trim()) && piltCounter < pildifailid.size()) {
          // Picture rows and list entries are matched by order through piltCounter.
          Pilt pilt = pildifailid.get(piltCounter);
          if (Util.isEmpty(pilt.getXmlVigaStr())) {
            String frg = failFrg;
            frg = frg.replace("{FAIL_NIMI}", pilt.getNimi());
            frg = frg.replace("{FAIL_VORMING}", pilt.getFormaat());
            frg = frg.replace("{FAIL_BASE64_CONTENT}", pilt.getBase64FormaadisSisu());
            sb.append(frg);
          } else {
            sb.append(pilt.getXmlVigaStr());
          }
          // Moves to the next picture, whether this one gave a fail element or an error paragraph.
          piltCounter++;
          eelnevElementNimiTmp = eelnevElementNimi;
          viimaneLisatudRidaNr = i;
          elementOnMaaratud = true;
        }
        // Annex note rows add nothing to the output. In this branch the state update at the end
        // of the loop is skipped, so the state is unchanged.
        if (onLisamarge(rida)) {
          // An annex note row is marked handled and keeps the previous kind, so neither the annex
          // branch nor the text fallback writes it.
          eelnevElementNimiTmp = eelnevElementNimi;
          viimaneLisatudRidaNr = i;
          elementOnMaaratud = true;
        } else {
          // A row whose whole text is "#LISA#", once bold is removed, starts an annex.
          if ((e = onLisa(rida)) != null) {
            // lõpetan akti sisu elemendi, kui seda pole varem tehtud
            lisaLoendur++;
            // The first annex closes the main body: open levels, </sisu> and the collected notes.
            // It does so without looking for a signer, because the rows after it belong to the
            // annexes.
            if (!dokumentSisaldabLisa) {
              abiLopetaDokument(avatudElement, sb, normtehnilineMarkusList, normtehnilineMarkusViideList,
                  viimaneLisatudRidaNr, resultList, false);
            }
            // eelmise lisa lahtised punktid suletakse
            if (dokumentSisaldabLisa) {
              // A later annex first closes the previous annex's punkt and alampunkt, then the
              // lisaSisu and lisa below.
              lopetaLahtineElement("alampunkt", avatudElement, sb);
              lopetaLahtineElement("punkt", avatudElement, sb);
            }
            // These closings do nothing for the first annex, because no lisa is open yet.
            lopetaLahtineElement("lisaSisu", avatudElement, sb);
            lopetaLahtineElement("lisa", avatudElement, sb);
            // Each annex writes lisaMarge, then the heading, then opens lisaSisu.
            String lisa = lisaFrg;
            String lisaPealkiri = "";
            String lisaMargeTekst = "";
            // lisa märge kestab kuni esimese bold reani, mis on lisa pealkiri
            i++;
            // Collects rows after the annex start until one begins with "<b>", which is the
            // heading. For rows "Määruse nr 5" and "<b>Vorm</b>", the text gathered is " Määruse
            // nr 5 <b>Vorm</b>". The loop also stops at the end of the list.
            do {
              lisaPealkiri = resultList.get(i);
              lisaMargeTekst = lisaMargeTekst.concat(" ").concat(lisaPealkiri);
              i++;
            } while (!lisaPealkiri.substring(0, 3).equals("<b>") && i < resultList.size());
            // i is one past the heading; the loop's own step moves it to the row after the heading.
            i--;
            String lisaMarge = lisaMargeFrg;
            String lisaMargeTavatekst = tavatekstFrg;
            // Cuts the heading off the end of the gathered text, leaving " Määruse nr 5 " as the
            // note text.
            lisaMargeTavatekst = lisaMargeTavatekst.replace("{TEKST}",
                lisaMargeTekst.substring(0, lisaMargeTekst.length() - lisaPealkiri.length()));
            lisaMarge = lisaMarge.replace("{TAVATEKST}", lisaMargeTavatekst.trim());
            // The number comes from the annex count, not from the text.
            lisaMarge = lisaMarge.replace("{LISA_NR}", lisaLoendur + "");
            // The heading is written without bold tags.
            lisaPealkiri = HTMLCleaner.eemaldaBoldTagid(lisaPealkiri);
            lisa = lisa.replace("{LISA_PEALKIRI}", lisaPealkiri);
            lisa = lisa.replace("{LISA_MARGE}", lisaMarge);
            sb.append(lisa);
            dokumentSisaldabLisa = true;
            eelnevElementNimiTmp = "lisa";
            // lisa and lisaSisu are both open. The next annex or the closing code after the loop
            // ends them.
            avatudElement.add("lisa");
            avatudElement.add("lisaSisu");
            elementOnMaaratud = true;
          }
          // Text that no branch took becomes a sisuTekst block. Here the row is written as it is,
          // without the escaping used for punkt, loige and alampunkt.
          if (!elementOnMaaratud) {
            String frg = sisuTekstFrg;
            frg = frg.replace("{SISU_TEKST}", rida);
            sb.append(frg);
            eelnevElementNimiTmp = eelnevElementNimi;
            viimaneLisatudRidaNr = i;
          }
          // The only place where the kind is carried to the next row. The VexProIK continue and
          // the annex note branch skip it.
          eelnevElementNimi = eelnevElementNimiTmp;
        }
      }
      // Without any annex, the main body is closed now, and the signer is looked for in the rows
      // after the last content row.
      if (!dokumentSisaldabLisa) {
        abiLopetaDokument(avatudElement, sb, normtehnilineMarkusList, normtehnilineMarkusViideList,
            viimaneLisatudRidaNr, resultList, true);
      }
      // Closes the open elements of the last annex. Without an annex these calls do nothing,
      // because abiLopetaDokument has already closed punkt and alampunkt.
      lopetaLahtineElement("alampunkt", avatudElement, sb);
      lopetaLahtineElement("punkt", avatudElement, sb);
      lopetaLahtineElement("lisaSisu", avatudElement, sb);
      lopetaLahtineElement("lisa", avatudElement, sb);

      sb.append("</akt>");
    } else { // salvestame sisutekstiks
      // The text-only path has its own row handling but shares the final marker clean-up and
      // merging below.
      sb = looSisutekstDokument(resultList, pildifailid);
    }
    String xmlStrResult = sb.toString();
    // The superscript markers become tags only now, after every recognizer has parsed them as #
    // markers.
    xmlStrResult = asendaTemplateMargend(xmlStrResult);
    // järjestikused tavatekstid ühendatakse reavahetusega
    xmlStrResult = xmlStrResult.replace("</tavatekst></sisuTekst><sisuTekst><tavatekst>", "<reavahetus/>");
    // tabeli ridade ja lahtrite märgendite kõrvaldamine
    xmlStrResult = xmlStrResult.replace("#RIDA#", "");
    // Removes table markers left outside tables, such as #RIDA# on a last row that was folded back
    // into #TABEL_LOPP#.
    xmlStrResult = xmlStrResult.replace("#LAHTER#", "");
    xmlStrResult = xmlStrResult.replace("#TABEL_LOPP#", "");
    // kustutan tühjad vorminduselemendid
    xmlStrResult = HTMLCleaner.eemaldaTyhjadVorminduselemendid(xmlStrResult);

    // Removes a space in front of these character entities, joining the letter to the text before
    // it. Some of the lines repeat an earlier one and change nothing more.
    xmlStrResult = xmlStrResult.replace(" &#353;", "&#353;");
    xmlStrResult = xmlStrResult.replace(" &#382;", "&#382;");
    xmlStrResult = xmlStrResult.replace(" &#353;", "&#353;");
    xmlStrResult = xmlStrResult.replace(" &#353;", "&#353;");
    xmlStrResult = xmlStrResult.replace(" &#269;", "&#269;");
    xmlStrResult = xmlStrResult.replace(" &#269;", "&#269;");

    // Removes the space just inside a parenthesis that wraps italic text, for example "( <i>x</i>
    // )" becomes "(<i>x</i>)".
    xmlStrResult = xmlStrResult.replace("( <i>", "(<i>");
    xmlStrResult = xmlStrResult.replace("</i> )", "</i>)");
    // kontrollin, et tulemus on korrektne XML
    Util.stringToDocument(xmlStrResult);
    // This is the string that Util.stringToDocument parsed just above; the parsed document is not
    // kept.
    return xmlStrResult;
  }

  /**
   * Closes the main body and writes what comes after it. tuvastaAllkirjastaja is false when called
   * for the first annex and true at the end of a document with no annex.
   */
  private static void abiLopetaDokument(List<String> avatudElement, StringBuilder sb,
      List<Element> normtehnilineMarkusList, List<Element> normtehnilineMarkusViideList, int viimaneLisatudSisuRidaNr,
      List<String> resultList, boolean tuvastaAllkirjastaja) {
    // lõpetan lahtised elemendid ja sisu elemendi
    lopetaLahtineElement("alampunkt", avatudElement, sb);
    // The closing order is innermost first, with punkt between paragrahv and the division levels,
    // so the closing tags come out in nesting order for any mix of open elements.
    lopetaLahtineElement("loige", avatudElement, sb);
    lopetaLahtineElement("paragrahv", avatudElement, sb);
    lopetaLahtineElement("punkt", avatudElement, sb);
    lopetaLahtineElement("alljaotis", avatudElement, sb);
    lopetaLahtineElement("jaotis", avatudElement, sb);
    lopetaLahtineElement("jagu", avatudElement, sb);
    lopetaLahtineElement("peatykk", avatudElement, sb);
    lopetaLahtineElement("osa", avatudElement, sb);
    // Closes the sisu that the title row opened.
    sb.append("</sisu>");

    // seon normtehnilised märkused nende viidetega
    for (Element e : normtehnilineMarkusViideList) {
      // Pairs notes with title references by equal number. The note's {KUULUVUS} becomes the
      // reference's id, and the reference's placeholder becomes a new id that is also put in the
      // note's {ID}, so the note and the reference point at each other.
      for (Element n : normtehnilineMarkusList) {
        if (e.getNr().equals(n.getNr())) {
          // The new id is written into both the note and the reference, which keeps the two sides
          // equal.
          String nId = Util.generateUUID();
          String xmlStr = n.getXmlStr();
          xmlStr = xmlStr.replaceFirst("\\{ID\\}", nId);
          xmlStr = xmlStr.replaceFirst("\\{KUULUVUS\\}", e.getId());
          n.setXmlStr(xmlStr);
          // indexOf finds the reference's placeholder in the output built so far. It is in the
          // title, which was written before this call.
          int startIndex = sb.indexOf(e.getKuuluvus());
          int endIndex = startIndex + e.getKuuluvus().length();
          // StringBuilder.replace edits the builder in place, so the caller's builder sees the
          // change.
          sb = sb.replace(startIndex, endIndex, nId);
        }
      }
    }
    // lisan normtehnilised märkused
    for (Element nm : normtehnilineMarkusList) {
      // Notes are written after </sisu> in the order their rows were found.
      sb.append(nm.getXmlStr());
    }

    // viimase sisurea järel otsitakse allkirjastaja nime (kaks sõna) ja ametit (järgmine rida)
    if (tuvastaAllkirjastaja && viimaneLisatudSisuRidaNr + 1 < resultList.size()) {
      // Starts after the last row that added content. The rows scanned here were also written
      // earlier as sisuTekst, since the main loop handled every row.
      for (int i = viimaneLisatudSisuRidaNr + 1; i < resultList.size(); i++) {
        String tmpRida = resultList.get(i).trim();
        // Any row of exactly two space-separated words is taken as first and last name, for
        // example "Eesnimi Perenimi", and the following row as the job title.
        String oletatavIsikunimi[] = tmpRida.split(" ");
        if (oletatavIsikunimi.length == 2) {
          // Advancing i here also skips the title row, so it is not read again as a name.
          if (++i < resultList.size()) {
            String oletatavAmetinimetus = resultList.get(i).trim();
            String resultAllkiri = allkiriFrg;
            resultAllkiri = resultAllkiri.replaceAll("\\{AMET\\}", oletatavAmetinimetus);
            resultAllkiri = resultAllkiri.replaceAll("\\{EESNIMI\\}", oletatavIsikunimi[0]);
            resultAllkiri = resultAllkiri.replaceAll("\\{PERENIMI\\}", oletatavIsikunimi[1]);
            // One allkiri element is written for each name row that has a following row.
            sb.append(resultAllkiri);
          }
        }
      }
    }
  }

  /**
   * Closes a single element by name if it is open. The caller's order of calls decides the
   * nesting, not the order of the list.
   */
  private static void lopetaLahtineElement(String elementNimi, List<String> avatudElement, StringBuilder sb) {
    // lõpetan lahtise elemendi
    if (avatudElement.contains(elementNimi)) {
      // Appends the closing tag at the current end of the output, so calls must follow the order
      // in which the elements were opened.
      sb.append("</".concat(elementNimi).concat(">"));
      // List.remove(Object) removes only the first entry with that name.
      avatudElement.remove(elementNimi);
    }
  }

  /**
   * Escapes every < and >, then turns the escaped b, u and i tags back into tags. "a < b <b>x</b>"
   * becomes "a &#60; b <b>x</b>". The #SUP0# markers are not tags yet, so they pass through and
   * become sup tags later.
   */
  private static String asendaOhtlikMarkHTMLEntityMargendiga(String s) {
    // asendan < ja > sümbolid olemitega, v.a b, u ja i sildid
    s = s.replaceAll("<", "&#60;");
    s = s.replaceAll(">", "&#62;");
    s = s.replaceAll("&#60;b&#62;", "<b>");
    s = s.replaceAll("&#60;/b&#62;", "</b>");
    s = s.replaceAll("&#60;u&#62;", "<u>");
    s = s.replaceAll("&#60;/u&#62;", "</u>");
    s = s.replaceAll("&#60;i&#62;", "<i>");
    s = s.replaceAll("&#60;/i&#62;", "</i>");
    return s;
  }

  /**
   * Applied to the whole document at the end. The markers are balanced per row by the paragraph
   * loop.
   */
  private static String asendaTemplateMargend(String s) {
    // asendan ajutised märgendid sup ja sub elementidega
    s = s.replaceAll("#SUP0#", "<sup>");
    s = s.replaceAll("#SUP1#", "</sup>");
    s = s.replaceAll("#SUB0#", "<sub>");
    s = s.replaceAll("#SUB1#", "</sub>");
    return s;
  }

  // fragmentide mallid
  private static String aktFrg = "<akt>";
  /**
   * Templates with names in braces that the callers fill in. The structural ones leave their
   * element open, and lopetaLahtineElement closes it later under the same name.
   */
  private static String aktNimiFrg = "<aktinimi><nimi><pealkiri>{PEALKIRI}</pealkiri>{NORMTEH_MARKUS}</nimi></aktinimi>";
  /**
   * Frg0 writes the plain number. Frg1 adds the superscript as a ylaIndeks attribute, while the
   * shown number carries it as a sup tag built by the recognizer.
   */
  private static String osaFrg0 = "<osa><osaNr>{NR}</osaNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr><osaPealkiri>{PEALKIRI}</osaPealkiri>{MUUTMISMARGE}";
  private static String osaFrg1 = "<osa><osaNr ylaIndeks=\"{YLAINDEKS}\">{NR}</osaNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr><osaPealkiri>{PEALKIRI}</osaPealkiri>{MUUTMISMARGE}";
  private static String peatykkFrg0 = "<peatykk><peatykkNr>{NR}</peatykkNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr><peatykkPealkiri>{PEALKIRI}</peatykkPealkiri>{MUUTMISMARGE}";
  private static String peatykkFrg1 = "<peatykk><peatykkNr ylaIndeks=\"{YLAINDEKS}\">{NR}</peatykkNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr><peatykkPealkiri>{PEALKIRI}</peatykkPealkiri>{MUUTMISMARGE}";
  private static String jaguFrg0 = "<jagu><jaguNr>{NR}</jaguNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr><jaguPealkiri>{PEALKIRI}</jaguPealkiri>{MUUTMISMARGE}";
  private static String jaguFrg1 = "<jagu><jaguNr ylaIndeks=\"{YLAINDEKS}\">{NR}</jaguNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr><jaguPealkiri>{PEALKIRI}</jaguPealkiri>{MUUTMISMARGE}";
  private static String jaotisFrg0 = "<jaotis><jaotisNr>{NR}</jaotisNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr><jaotisPealkiri>{PEALKIRI}</jaotisPealkiri>{MUUTMISMARGE}";
  private static String jaotisFrg1 = "<jaotis><jaotisNr ylaIndeks=\"{YLAINDEKS}\">{NR}</jaotisNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr><jaotisPealkiri>{PEALKIRI}</jaotisPealkiri>{MUUTMISMARGE}";
  private static String alljaotisFrg0 = "<alljaotis><alljaotisNr>{NR}</alljaotisNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr><alljaotisPealkiri>{PEALKIRI}</alljaotisPealkiri>{MUUTMISMARGE}";
  private static String alljaotisFrg1 = "<alljaotis><alljaotisNr ylaIndeks=\"{YLAINDEKS}\">{NR}</alljaotisNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr><alljaotisPealkiri>{PEALKIRI}</alljaotisPealkiri>{MUUTMISMARGE}";
  private static String paragrahvFrg0 = "<paragrahv><paragrahvNr>{NR}</paragrahvNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr><paragrahvPealkiri>{PEALKIRI}</paragrahvPealkiri>{MUUTMISMARGE}";
  private static String paragrahvFrg1 = "<paragrahv><paragrahvNr ylaIndeks=\"{YLAINDEKS}\">{NR}</paragrahvNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr><paragrahvPealkiri>{PEALKIRI}</paragrahvPealkiri>{MUUTMISMARGE}";
  /**
   * The bold-number paragrahv form has no heading element. Its text is the first sisuTekst.
   */
  private static String paragrahvFrg2 = "<paragrahv><paragrahvNr>{NR}</paragrahvNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr><sisuTekst><tavatekst>{TEKST}</tavatekst></sisuTekst>";
  // kehtetute paragrahvide vahemik
  private static String paragrahvFrg3 = "<paragrahv><paragrahvNr kehtiv=\"0\">{NR1}</paragrahvNr><kuvatavNr><![CDATA[{KUVATAV_NR1}]]></kuvatavNr><sisuTekst><tavatekst> – </tavatekst></sisuTekst></paragrahv><paragrahv><paragrahvNr kehtiv=\"0\">{NR2}</paragrahvNr><kuvatavNr><![CDATA[{KUVATAV_NR2}]]></kuvatavNr><sisuTekst><tavatekst>{TEKST}</tavatekst></sisuTekst>";
  /**
   * Like paragrahv, loige is left open for its text and any alampunkt.
   */
  private static String loigeFrg0 = "<loige><loigeNr>{NR}</loigeNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr>";
  private static String loigeFrg1 = "<loige><loigeNr ylaIndeks=\"{YLAINDEKS}\">{NR}</loigeNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr>";
  /**
   * An unnumbered loige, with empty number elements, for text that directly follows a paragrahv
   * heading.
   */
  private static String loigeFrg2 = "<loige><loigeNr/><kuvatavNr/>";
  /**
   * punkt is used only inside annexes; see the punkt branch.
   */
  private static String punktFrg0 = "<punkt><punktNr>{NR}</punktNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr>";
  private static String punktFrg1 = "<punkt><punktNr ylaIndeks=\"{YLAINDEKS}\">{NR}</punktNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr>";
  private static String alampunktFrg0 = "<alampunkt><alampunktNr>{NR}</alampunktNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr>";
  private static String alampunktFrg1 = "<alampunkt><alampunktNr ylaIndeks=\"{YLAINDEKS}\">{NR}</alampunktNr><kuvatavNr><![CDATA[{KUVATAV_NR}]]></kuvatavNr>";
  /**
   * The muutmismarge form with structured publication data.
   */
  private static String muutmismargeFrg0 = "<muutmismarge><aktikuupaev>{AKTI_KP}</aktikuupaev><avaldamismarge><RTosa>{RT_OSA}</RTosa><avaldamineKuupaev>{AVALDAMINE_KP}</avaldamineKuupaev><RTaasta>{RT_AASTA}</RTaasta><RTnr>{RT_NR}</RTnr><RTartikkel>{RT_ART}</RTartikkel><aktViide>{AKT_VIIDE}</aktViide></avaldamismarge><joustumine>{JOUSTUMINE_KP}</joustumine><aktiNr>{AKT_NR}</aktiNr></muutmismarge>";
  /**
   * Used when the bracketed note has no dash; the whole note is kept as tavatekst.
   */
  private static String muutmismargeFrg1 = "<muutmismarge><tavatekst>{TEKST}</tavatekst><aktikuupaev>{AKTI_KP}</aktikuupaev><avaldamismarge><RTosa>{RT_OSA}</RTosa><avaldamineKuupaev>{AVALDAMINE_KP}</avaldamineKuupaev><RTaasta>{RT_AASTA}</RTaasta><RTnr>{RT_NR}</RTnr><RTartikkel>{RT_ART}</RTartikkel><aktViide>{AKT_VIIDE}</aktViide></avaldamismarge><joustumine>{JOUSTUMINE_KP}</joustumine><aktiNr>{AKT_NR}</aktiNr></muutmismarge>";
  /**
   * Unlike the structural templates, this one is complete, so text blocks need no closing step.
   */
  private static String sisuTekstFrg = "<sisuTekst><tavatekst>{SISU_TEKST}</tavatekst></sisuTekst>";
  // sisule eelnev tekst, enne osa, peatükki, paragrahvi jne
  private static String preambulFrg = "<preambul><tavatekst>{PREAMBUL_TEKST}</tavatekst></preambul>";
  /**
   * The table parts are built in their own StringBuilder and added as one piece.
   */
  private static String tabelAlgusFrg = "<tabel>";
  private static String tabelLoppFrg = "</tabel>";
  private static String tabelRidaAlgusFrg = "<tr>";
  private static String tabelRidaLoppFrg = "</tr>";
  /**
   * Each cell holds its text in its own sisuTekst and tavatekst.
   */
  private static String tabelLahterFrg = "<tc><sisuTekst><tavatekst>{LAHTER_TEKST}</tavatekst></sisuTekst></tc>";
  /**
   * allkiriKoht is always written empty; only the job title and the two name parts are filled.
   */
  private static String allkiriFrg = "<allkiri><allkiriKoht/><allkirjastaja><ametinimetus>{AMET}</ametinimetus><eesnimi>{EESNIMI}</eesnimi><perekonnanimi>{PERENIMI}</perekonnanimi></allkirjastaja></allkiri>";
  /**
   * Used when no publication and entry-into-force rows follow the vastuvoetud note.
   */
  private static String vastuvoetudFrg0 = "<vastuvoetud><aktikuupaev>{AKTI_KUUPAEV}</aktikuupaev><aktiNr>{AKTI_NR}</aktiNr></vastuvoetud>";
  /**
   * Used when a publication row and an entry-into-force row follow; those two rows are then
   * consumed.
   */
  private static String vastuvoetudFrg1 = "<vastuvoetud><tavatekst>{TAVATEKST}</tavatekst><aktikuupaev>{AKTI_KUUPAEV}</aktikuupaev><avaldamismarge><RTosa>{RT_OSA}</RTosa><avaldamineKuupaev>{AVALDAMINE_KP}</avaldamineKuupaev><RTaasta>{RT_AASTA}</RTaasta><RTnr>{RT_NR}</RTnr><RTartikkel>{RT_ART}</RTartikkel><aktViide>{VIIDE_AKTILE}</aktViide></avaldamismarge><joustumine>{JOUSTUMINE}</joustumine><aktiNr>{AKTI_NR}</aktiNr></vastuvoetud>";
  private static String metaandmedAlgusFrg = "<metaandmed>";
  private static String metaandmedLoppFrg = "</metaandmed>";
  /**
   * The full note, written after </sisu>. CDATA keeps its text from being parsed as markup.
   */
  private static String normtehnMarkusFrg = "<normtehnmarkus id=\"{ID}\" kuuluvus=\"{KUULUVUS}\"><normtehnmarkusNr>{NR}</normtehnmarkusNr><normtehnmarkusTekst><![CDATA[{TEKST}]]></normtehnmarkusTekst></normtehnmarkus>";
  /**
   * The reference placed in the act title. It has a number but no text.
   */
  private static String normtehnMarkusFrg1 = "<normtehnmarkus id=\"{ID}\" kuuluvus=\"{KUULUVUS}\"><normtehnmarkusNr>{NR}</normtehnmarkusNr></normtehnmarkus>";
  /**
   * The picture's base64 data is written as the element's text, inside a sisuTekst.
   */
  private static String failFrg = "<sisuTekst><fail failKuvamine=\"tekstis\" failNimi=\"{FAIL_NIMI}\" failVorming=\"{FAIL_VORMING}\">{FAIL_BASE64_CONTENT}</fail></sisuTekst>";
  /**
   * The annex number and the text before the heading.
   */
  private static String lisaMargeFrg = "<lisaMarge><lisaNr>{LISA_NR}</lisaNr>{TAVATEKST}</lisaMarge>";
  private static String tavatekstFrg = "<tavatekst>{TEKST}</tavatekst>";
  /**
   * Leaves lisa and lisaSisu open, matching the two names the annex branch adds.
   */
  private static String lisaFrg = "<lisa>{LISA_MARGE}<lisaPealkiri><lisaNimi>{LISA_PEALKIRI}</lisaNimi></lisaPealkiri><lisaSisu>";

  // fragmentide mallid lõppevad

  /**
   * Tuvastab, kas reast leidub vastuvõetud märge.
   * 
   * @param s
   * @return Element e
   */
  public static Element onVastuvoetudMarge(String s) {
    /**
     * Rida algab tekstiga "Vastu võetud" või "Passed", millele järgneb
     * kuupäev kujul pp.kk.aaaa ja võimalik akti number.
     */
    String vastuVoetudStr0 = "Vastu võetud";
    // The same prefix with the o-tilde written as an entity, as it appears after the code-page
    // step.
    String vastuVoetudStr1 = "Vastu v&#245;etud";
    // The English prefix used in VexProIK input.
    String vastuVoetudStr2 = "Passed";
    // Each prefix is tested by length and then by substring, so a short row does not raise an
    // exception.
    if ((s.length() >= vastuVoetudStr0.length() && vastuVoetudStr0.equals(s.substring(0, vastuVoetudStr0.length()))
        || (s.length() >= vastuVoetudStr1.length() && vastuVoetudStr1.equals(s.substring(0, vastuVoetudStr1.length())))) || 
        (s.length() >= vastuVoetudStr2.length() && vastuVoetudStr2.equals(s.substring(0, vastuVoetudStr2.length())))) {
          // Tokens are split on single spaces. "Vastu võetud 12.03.2010 nr 5" gives five tokens.
          String[] tmp = s.split(" ");
          // In VexProIK mode, "Passed 12.03.2010" gives the date from token 1, "2010-03-12", and
          // no number.
          if ("VexProIK".equals(propVexProMode)) {
            Element e = new Element();
            String[] kp = tmp[1].split("\\.");
            e.setKuupaev(kp[2].concat("-").concat(kp[1]).concat("-").concat(kp[0]));
            return e;
          }
          // Needs at least three tokens. The date is token 2, and the number is taken only when
          // there are exactly five tokens. The example above gives date "2010-03-12" and number
          // "5".
          if (tmp.length >= 3) {
            Element e = new Element();
            if (tmp.length == 5) {
              e.setNr(tmp[4]);
            }
            String[] kp = tmp[2].split("\\.");
            e.setKuupaev(kp[2].concat("-").concat(kp[1]).concat("-").concat(kp[0]));
            return e;
          }
        }
    return null;
  }

  /**
   * Tuvastab, kas reast tuleneb andmeid muutmismärke kohta.
   * 
   * @param s
   * @return Element e
   */
  public static Element onMuutmismarge(String s) {
    /**
     * Muutmismärge on nurksulgudes, nt [RT I, 20.02.2013, 1 – jõustumine 01.03.2013]
     */
    if ("[".equals(s.substring(0, 1)) && "]".equals(s.substring(s.length() - 1))) {
      // Underlines are removed before any splitting, so they do not end up in the extracted parts.
      s = s.replaceAll("<u>", "");
      s = s.replaceAll("</u>", "");
      // The note is split on a hyphen. If there is none, it is split on an en dash, which the row
      // holds as &#8211;. "[RT I, 20.02.2013, 1 – jõustumine 01.03.2013]" becomes the publication
      // part and " jõustumine 01.03.2013]".
      String[] tmp = s.split("-");
      // A single piece means no hyphen was found, so the en dash is tried next.
      if (tmp.length == 1) {
        tmp = s.split("&#8211;");
      }
      // Still no dash: the brackets are cut off and the inner text becomes tavatekst with every
      // structured field blank.
      if (tmp.length < 2) {
        // kriipsuta märge lisatakse tavatekstina
        String frg = muutmismargeFrg1;
        // substring(1, length - 1) drops the leading "[" and the trailing "]".
        frg = frg.replaceFirst("\\{TEKST\\}", s.substring(1, s.length() - 1));
        frg = frg.replaceFirst("\\{AKTI_KP\\}", "");
        frg = frg.replaceFirst("\\{RT_OSA\\}", "");
        frg = frg.replaceFirst("\\{AVALDAMINE_KP\\}", "");
        frg = frg.replaceFirst("\\{RT_AASTA\\}", "");
        frg = frg.replaceFirst("\\{RT_NR\\}", "");
        frg = frg.replaceFirst("\\{RT_ART\\}", "");
        frg = frg.replaceFirst("\\{AKT_VIIDE\\}", "");
        frg = frg.replaceFirst("\\{JOUSTUMINE_KP\\}", "");
        frg = frg.replaceFirst("\\{AKT_NR\\}", "");
        Element e = new Element();
        e.setXmlStr(frg);
        return e;
      }
      // The publication part before the dash is split on commas and needs more than two pieces.
      // Otherwise the row is not taken as an amendment note.
      String frg = muutmismargeFrg0;
      boolean tingimus0 = false;
      boolean tingimus1 = false;
      // For "[RT I, 20.02.2013, 1 " the pieces are "[RT I", " 20.02.2013" and " 1 ".
      String tmp1[] = tmp[0].split(",");
      if (tmp1.length > 2) {
        tingimus0 = true;

        // When the second piece has a dot it is the publication date. The example gives RT_OSA "RT
        // I" and date "2013-02-20".
        if (tmp1[1].trim().contains(".")) {
          // teine osa on avaldamise kuupäev
          frg = frg.replaceFirst("\\{RT_OSA\\}", tmp1[0].replaceFirst("\\[", "").trim());
          String[] kpAvaldamine = tmp1[1].trim().split("\\.");
          frg = frg
              .replaceFirst("\\{AVALDAMINE_KP\\}", kpAvaldamine[2].concat("-").concat(kpAvaldamine[1]).concat("-")
                  .concat(kpAvaldamine[0]));
        } else {
          // The VexProIK form puts the year at the end of the first piece: "[RT I 2013, 5, 7 "
          // gives RT_OSA "RT I", year "2013", number "5", and the length-3 rule below sets the
          // article to "7".
          if ("VexProIK".equals(propVexProMode) && tmp1.length == 3) {
            String rtOsa = tmp1[0].substring(0, tmp1[0].length() - 4).replace("[", "").trim();
            String rtAasta = tmp1[0].trim().substring((tmp1[0].length() - 4));
            String rtNr = tmp1[1].trim();
            frg = frg.replaceFirst("\\{RT_OSA\\}", rtOsa);
            frg = frg.replaceFirst("\\{RT_AASTA\\}", rtAasta);
            frg = frg.replaceFirst("\\{RT_NR\\}", rtNr);
          }
        }

        // Three pieces make the last one the article. The five-piece form fills year, number and
        // article from pieces 2 to 4.
        if (tmp1.length == 3) {
          frg = frg.replaceFirst("\\{RT_ART\\}", tmp1[2].trim());
        } else if (tmp1.length == 5) {
          frg = frg.replaceFirst("\\{RT_AASTA\\}", tmp1[2].trim());
          frg = frg.replaceFirst("\\{RT_NR\\}", tmp1[3].trim());
          frg = frg.replaceFirst("\\{RT_ART\\}", tmp1[4].trim());
        }
        // In VexProIK mode the date is cut from the end of the part after the dash. " entry into
        // force 01.03.2013]" gives "2013-03-01".
        if ("VexProIK".equals(propVexProMode)) {
          // Without a dot in the part after the dash, tingimus1 stays false and the method returns
          // null at its end.
          String teineOsa = tmp[1].trim();
          if (teineOsa.contains(".")) {
              // jõustumise kuupäev on märke lõpus
              String kpStr = tmp[1].substring(teineOsa.length() - 11);
              kpStr = kpStr.replace("]","");
              String[] kp = kpStr.split("\\.");
              frg = frg.replaceFirst("\\{JOUSTUMINE_KP\\}", 
                  kp[2].trim().concat("-").concat(kp[1]).trim().concat("-").concat(kp[0].trim()));
              tingimus1 = true;
          }
        } else {
          // The default mode needs exactly two words after the dash, the label and the date, as in
          // "jõustumine 01.03.2013]". Anything else returns null.
          String[] tmp2 = tmp[1].trim().split(" ");
          if (tmp2.length != 2) {
            return null;
          }
          System.out.println("TEINE OSA");
          // The date needs three dot-separated parts. The trailing "]" is then removed from the
          // year.
          String[] kp = tmp2[1].split("\\.");
          if (kp.length != 3) {
            return null;
          }

          tingimus1 = true;
          kp[2] = kp[2].replaceFirst("]", "");
          frg = frg.replaceFirst("\\{JOUSTUMINE_KP\\}", kp[2].concat("-").concat(kp[1]).concat("-").concat(kp[0]));
        }

        // Both the publication part and the entry-into-force part must have been read. Then
        // unfilled placeholders are cleared, and elements that are left empty are removed, except
        // RTosa and RTartikkel, which stay even when empty.
        if (tingimus0 && tingimus1) {
          frg = frg.replaceFirst("\\{AKTI_KP\\}", "");
          frg = frg.replaceFirst("\\{RT_OSA\\}", "");
          frg = frg.replaceFirst("\\{AVALDAMINE_KP\\}", "");
          frg = frg.replaceFirst("\\{RT_AASTA\\}", "");
          frg = frg.replaceFirst("\\{RT_NR\\}", "");
          frg = frg.replaceFirst("\\{RT_ART\\}", "");
          frg = frg.replaceFirst("\\{AKT_VIIDE\\}", "");
          frg = frg.replaceFirst("\\{JOUSTUMINE_KP\\}", "");
          frg = frg.replaceFirst("\\{AKT_NR\\}", "");
          // Removes the empty elements for fields that the parsed forms did not fill.
          frg = frg.replace("<aktikuupaev></aktikuupaev>", "");
          frg = frg.replace("<avaldamineKuupaev></avaldamineKuupaev>", "");
          frg = frg.replace("<aktiNr></aktiNr>", "");
          frg = frg.replace("<aktViide></aktViide>", "");
          frg = frg.replace("<RTaasta></RTaasta>", "");
          frg = frg.replace("<RTnr></RTnr>", "");
          Element e = new Element();
          e.setXmlStr(frg);
          return e;
        }
      } else {
        return null;
      }
    } else {
      return null;
    }

    // Reached when the VexProIK part after the dash holds no date.
    return null;
  }

  /**
   * Tuvastab, kas reast leidub peatükk.
   * 
   * @param s
   * @return Element e
   */
  public static Element onPeatykk(String s) {
    /**
     * Reast tuvastatakse peatükk kujul "1. peatükk [pealkiri]".
     */
    if (Util.isEmpty(s)) {
      // Empty input is not a chapter. The callers also pass next rows here, so the test comes
      // first.
      return null;
    }
    // A cheap contains test comes before any splitting. The real test is that the text after the
    // first dot starts with "peatükk".
    if (s.contains("peatükk")) {
      s = HTMLCleaner.eemaldaBoldTagid(s);
      // "1. peatükk Üldsätted" splits on dots into "1" and " peatükk Üldsätted".
      String[] tmp = s.split("\\.");
      if (tmp.length > 1) {
        String nr = null;
        String kuvatavNr = null;
        String pealkiri = null;
        String ylaindeks = null;
        // "2#SUP0#1#SUP1#" gives superscript "1" and number "2", shown as "2<sup>1</sup>.
        // peatükk".
        if (tmp[0].contains("#SUP0#") && tmp[0].contains("#SUP1#")) {
          ylaindeks = tmp[0].substring(tmp[0].indexOf("#SUP0#") + 6, tmp[0].indexOf("#SUP1#")).trim();
          tmp[0] = tmp[0].replaceFirst("#SUP0#.*#SUP1#", "").trim();
        }
        boolean tingimus0 = false;
        // The part before the first dot must hold digits only once trimmed, so "Peatükk 1." does
        // not match.
        if (Util.containsOnlyNumbers(tmp[0].trim())) {
          tingimus0 = true;
          nr = tmp[0];
        }
        boolean tingimus1 = false;
        String peatykkStr = "peatükk";
        // The part after the dot is trimmed and cut to the length of "peatükk" before it is
        // compared, so it must be at least that long.
        if (tingimus0 && tmp[1].trim().substring(0, peatykkStr.length()).equals(peatykkStr)) {
          tingimus1 = true;
          if (ylaindeks == null) {
            kuvatavNr = nr.concat(". ").concat("peatükk");
          } else {
            kuvatavNr = nr.concat("<sup>").concat(ylaindeks).concat("</sup>").concat(". ").concat("peatükk");
          }
          // Splitting into at most three parts leaves the heading as the third, "Üldsätted".
          // Without it, pealkiri stays null and the caller reads the next row.
          String pealkiriTmp[] = s.split(" ", 3);
          if (pealkiriTmp.length > 2 && pealkiriTmp[2].length() > 0) {
            pealkiri = pealkiriTmp[2].trim();
          }
        }
        if (tingimus0 && tingimus1) {
          Element e = new Element();
          e.setNr(nr);
          e.setKuvatavNr(kuvatavNr);
          e.setPealkiri(pealkiri);
          e.setYlaindeks(ylaindeks);
          return e;
        }
      }
    } else {
      return null;
    }
    return null;
  }

  /**
   * Tuvastab, kas reast leidub osa.
   * 
   * @param s
   * @return Element e
   */
  public static Element onOsa(String s) {
    /**
     * Reast tuvastatakse osa kujul "1. osa".
     */
    if (Util.isEmpty(s)) {
      return null;
    }
    // Any row containing "osa" reaches the split. The exact-match test below filters it.
    if (s.contains("osa")) {
      s = HTMLCleaner.eemaldaBoldTagid(s);
      // A dot-split must give exactly two parts, so "1. osa" matches and "1. osa. Tekst" does not.
      String[] tmp = s.split("\\.");
      // The heading is always on a separate row, which the caller reads.
      if (tmp.length == 2) {
        String nr = null;
        String kuvatavNr = null;
        String ylaindeks = null;
        if (tmp[0].contains("#SUP0#") && tmp[0].contains("#SUP1#")) {
          ylaindeks = tmp[0].substring(tmp[0].indexOf("#SUP0#") + 6, tmp[0].indexOf("#SUP1#")).trim();
          tmp[0] = tmp[0].replaceFirst("#SUP0#.*#SUP1#", "").trim();
        }
        boolean tingimus0 = false;
        if (Util.containsOnlyNumbers(tmp[0])) {
          tingimus0 = true;
          nr = tmp[0];
        }
        boolean tingimus1 = false;
        // The part after the dot must be exactly "osa" once trimmed, so the shown number is "1.
        // osa".
        if ("osa".equals(tmp[1].trim())) {
          tingimus1 = true;
          if (tingimus0) {
            if (ylaindeks == null) {
              kuvatavNr = nr.concat(". osa");
            } else {
              kuvatavNr = nr.concat("<sup>").concat(ylaindeks).concat("</sup>").concat(". osa");
            }
          }
        }
        if (tingimus0 && tingimus1) {
          Element e = new Element();
          e.setNr(nr);
          e.setKuvatavNr(kuvatavNr);
          e.setYlaindeks(ylaindeks);
          return e;
        }
      }
    } else {
      return null;
    }
    return null;
  }

  /**
   * Tuvastab, kas reast leidub jagu.
   * 
   * @param s
   * @return Element e
   */
  public static Element onJagu(String s) {
    /**
     * Reast tuvastatakse jagu kujul "1. jagu".
     */
    if (Util.isEmpty(s)) {
      return null;
    }
    // Like onOsa, but the dot-split may give more than two parts.
    if (s.contains("jagu")) {
      s = HTMLCleaner.eemaldaBoldTagid(s);
      String[] tmp = s.split("\\.");
      // The second part still has to be exactly "jagu", so any heading text must be on the next
      // row.
      if (tmp.length >= 2) {
        String nr = null;
        String kuvatavNr = null;
        String ylaindeks = null;
        if (tmp[0].contains("#SUP0#") && tmp[0].contains("#SUP1#")) {
          ylaindeks = tmp[0].substring(tmp[0].indexOf("#SUP0#") + 6, tmp[0].indexOf("#SUP1#")).trim();
          tmp[0] = tmp[0].replaceFirst("#SUP0#.*#SUP1#", "").trim();
        }
        boolean tingimus0 = false;
        if (Util.containsOnlyNumbers(tmp[0])) {
          tingimus0 = true;
          nr = tmp[0];
        }
        boolean tingimus1 = false;
        // Gives a shown number such as "1. jagu", or "1<sup>2</sup>. jagu" with a superscript.
        if ("jagu".equals(tmp[1].trim())) {
          tingimus1 = true;
          if (tingimus0) {
            if (ylaindeks == null) {
              kuvatavNr = nr.concat(". jagu");
            } else {
              kuvatavNr = nr.concat("<sup>").concat(ylaindeks).concat("</sup>").concat(". jagu");
            }
          }
        }
        if (tingimus0 && tingimus1) {
          Element e = new Element();
          e.setNr(nr);
          e.setYlaindeks(ylaindeks);
          e.setKuvatavNr(kuvatavNr);
          return e;
        }
      }
    } else {
      return null;
    }
    return null;
  }

  /**
   * Tuvastab, kas reast leidub jaotis.
   * 
   * @param s
   * @return Element e
   */
  public static Element onJaotis(String s) {
    /**
     * Reast tuvastatakse jaotis kujul "1. jaotis".
     */
    if (Util.isEmpty(s)) {
      return null;
    }
    // Only a row whose second dot part is exactly "jaotis" matches, which excludes "alljaotis".
    if (s.contains("jaotis")) {
      s = HTMLCleaner.eemaldaBoldTagid(s);
      String[] tmp = s.split("\\.");
      if (tmp.length >= 2) {
        String nr = null;
        String kuvatavNr = null;
        String ylaindeks = null;
        if (tmp[0].contains("#SUP0#") && tmp[0].contains("#SUP1#")) {
          ylaindeks = tmp[0].substring(tmp[0].indexOf("#SUP0#") + 6, tmp[0].indexOf("#SUP1#")).trim();
          tmp[0] = tmp[0].replaceFirst("#SUP0#.*#SUP1#", "").trim();
        }
        boolean tingimus0 = false;
        if (Util.containsOnlyNumbers(tmp[0])) {
          tingimus0 = true;
          nr = tmp[0];
        }
        boolean tingimus1 = false;
        // The shown number is "N. jaotis", with a sup tag when a superscript was found.
        if ("jaotis".equals(tmp[1].trim())) {
          tingimus1 = true;
          if (tingimus0) {
            if (ylaindeks == null) {
              kuvatavNr = nr.concat(". jaotis");
            } else {
              kuvatavNr = nr.concat("<sup>").concat(ylaindeks).concat("</sup>").concat(". jaotis");
            }
          }
        }
        if (tingimus0 && tingimus1) {
          Element e = new Element();
          e.setNr(nr);
          e.setYlaindeks(ylaindeks);
          e.setKuvatavNr(kuvatavNr);
          return e;
        }
      }
    } else {
      return null;
    }
    return null;
  }

  /**
   * Tuvastab, kas reast leidub alljaotis.
   * 
   * @param s
   * @return Element e
   */
  public static Element onAlljaotis(String s) {
    /**
     * Reast tuvastatakse alljaotis kujul "1. alljaotis".
     */
    if (Util.isEmpty(s)) {
      return null;
    }
    // Same pattern as onJaotis, with the word "alljaotis".
    if (s.contains("alljaotis")) {
      s = HTMLCleaner.eemaldaBoldTagid(s);
      String[] tmp = s.split("\\.");
      if (tmp.length >= 2) {
        String nr = null;
        String kuvatavNr = null;
        String ylaindeks = null;
        if (tmp[0].contains("#SUP0#") && tmp[0].contains("#SUP1#")) {
          ylaindeks = tmp[0].substring(tmp[0].indexOf("#SUP0#") + 6, tmp[0].indexOf("#SUP1#")).trim();
          tmp[0] = tmp[0].replaceFirst("#SUP0#.*#SUP1#", "").trim();
        }
        boolean tingimus0 = false;
        if (Util.containsOnlyNumbers(tmp[0])) {
          tingimus0 = true;
          nr = tmp[0];
        }
        boolean tingimus1 = false;
        // The second part must equal "alljaotis" once trimmed; the heading comes from the next
        // row.
        if ("alljaotis".equals(tmp[1].trim())) {
          tingimus1 = true;
          if (tingimus0) {
            if (ylaindeks == null) {
              kuvatavNr = nr.concat(". alljaotis");
            } else {
              kuvatavNr = nr.concat("<sup>").concat(ylaindeks).concat("</sup>").concat(". alljaotis");
            }
          }
        }
        if (tingimus0 && tingimus1) {
          Element e = new Element();
          e.setNr(nr);
          e.setKuvatavNr(kuvatavNr);
          e.setYlaindeks(ylaindeks);
          return e;
        }
      }
    } else {
      return null;
    }
    return null;
  }

  /**
   * Tuvastab, kas reast leidub paragrahv.
   * 
   * @param s
   * @return Element e
   */
  public static Element onParagrahv(String s) {
    // Tries three forms in order: a range of repealed sections, a bold number with text, and a
    // number with a heading.
    if (Util.isEmpty(s)) {
      return null;
    }
    // Adjacent bold runs are merged; the bold number is split off below.
    s = s.replaceAll("</b>( *)<b>", "$1");
    // After the bold tags are removed, the first character must be "§". Rows that start with a
    // space or with other markup are rejected.
    if (!"§".equals(HTMLCleaner.eemaldaBoldTagid(s).substring(0, 1))) {
      return null;
    }
    // loen § märkide arvu reas
    Pattern p = Pattern.compile("§");
    // Two section signs together with square brackets mark the range form.
    Matcher m = p.matcher(s);
    int count = 0;
    while (m.find()) {
      count++;
    }

    // kahe § märgi ja nurksulgudega rida on kehtetute paragrahvide vahemik
    if (count == 2 && s.contains("[") && s.contains("]")) {
      // The range form works on the text with bold removed and gives two paragrahv elements in one
      // XML string.
      s = HTMLCleaner.eemaldaBoldTagid(s);
      // A range of repealed sections is split at the first dot only. For "§ 3. – § 5. [text]" this
      // gives nr1 "3". The rest has its hyphens and en dashes (also as &#8211;) removed and is
      // split at its first dot again, giving nr2 "5" and tekst "[text]", dots in the note
      // included. Any hyphen inside the bracketed text is removed as well.
      String vArr[] = s.split("\\.", 2);

      String nr1 = vArr[0].replaceFirst("^§ ", "");
      nr1 = nr1.replace(".", "");
      nr1 = nr1.trim();

      // Removing the hyphens and dashes leaves " § 5. [text]", which is split again at its first
      // dot.
      vArr[1] = vArr[1].replace("-", "");
      vArr[1] = vArr[1].replace("–", "").replace("&#8211;", "");

      String vArrTmp[] = vArr[1].split("\\.", 2);

      String nr2 = vArrTmp[0].trim().replaceFirst("^§ ", "");
      nr2 = nr2.trim();
      String tekst = vArrTmp[1].trim();

      // The first paragrahv in the template is complete. The second stays open for the caller to
      // close as "paragrahv".
      String frg = paragrahvFrg3;
      frg = frg.replaceFirst("\\{NR1\\}", nr1);
      frg = frg.replaceFirst("\\{NR2\\}", nr2);
      frg = frg.replaceFirst("\\{KUVATAV_NR1\\}", "§ ".concat(nr1).concat(". "));
      frg = frg.replaceFirst("\\{KUVATAV_NR2\\}", "§ ".concat(nr2).concat(". "));
      frg = frg.replaceFirst("\\{TEKST\\}", tekst);
      Element e = new Element();
      e.setXmlStr(frg);
      return e;
    }

    // Used only when the row has no superscript. In "<b>§ 3.</b> Tekst", the part before the first
    // "</b>" gives number "3", the shown number "§ 3. " and the text "Tekst".
    if (!s.contains("#SUP0#")) {
      // A row that is bold as a whole, such as "<b>§ 3. Pealkiri</b>", gives a single part here
      // and goes on to the heading form.
      String[] sTmp = s.split("</b>");
      if (sTmp.length > 1) {
        String pNr = sTmp[0];
        pNr = pNr.replace("<b>", "");
        pNr = pNr.replace(".", "");
        pNr = pNr.trim();
        // The number part must still start with "§" once the bold tags and dots are removed.
        if ("§".equals(pNr.substring(0, 1))) {
          pNr = pNr.replaceFirst("^§ ", "");
          String pKuvatavNr = "§ ".concat(pNr).concat(". ");
          Element e = new Element();
          e.setNr(pNr);
          e.setKuvatavNr(pKuvatavNr);
          e.setSisuTekst(sTmp[1].trim());
          return e;
        }
      }
    }

    // Heading form: "§ 3. Reguleerimisala" gives number "3", shown number "§ 3. " and heading
    // "Reguleerimisala".
    s = HTMLCleaner.eemaldaBoldTagid(s);
    String nr = null;
    String kuvatavNr = null;
    String pealkiri = null;
    String ylaindeks = null;
    boolean tingimus1 = false;
    // Only the first dot splits, so dots in the heading are kept.
    String[] tmp = s.split("\\.", 2);
    if (tmp.length > 1) {
      if (tmp[0].contains("#SUP0#") && tmp[0].contains("#SUP1#")) {
        ylaindeks = tmp[0].substring(tmp[0].indexOf("#SUP0#") + 6, tmp[0].indexOf("#SUP1#")).trim();
        tmp[0] = tmp[0].replaceFirst("#SUP0#.*#SUP1#", "").trim();
      }
      String tmp0 = tmp[0].replaceFirst("^§ ", "");
      if (Util.containsOnlyNumbers(tmp0)) {
        tingimus1 = true;
        nr = tmp0;
        if (ylaindeks == null) {
          kuvatavNr = "§ ".concat(nr).concat(". ");
        } else {
          kuvatavNr = "§ ".concat(nr).concat("<sup>").concat(ylaindeks).concat("</sup>").concat(". ");
        }
        // The heading may be empty. The caller then writes an empty paragrahvPealkiri.
        pealkiri = tmp[1].trim();
      }
    }
    if (tingimus1) {
      Element e = new Element();
      e.setNr(nr);
      e.setKuvatavNr(kuvatavNr);
      e.setPealkiri(pealkiri);
      e.setYlaindeks(ylaindeks);
      return e;
    }

    return null;
  }

  /**
   * Tuvastab, kas reast leidub lõige.
   * 
   * @param s1
   * @return Element e
   */
  public static Element onLoige(String s1) {
    /**
     * Reast tuvastatakse lõige kujul "(1) tekst".
     */
    if (!(s1.contains("(") || s1.contains(")"))) {
      // Without any parenthesis the row cannot be a loige.
      return null;
    }
    // Bold tags are removed only to find the number. The text itself is taken from the original
    // row (s1) below, so its bold is kept.
    String s = HTMLCleaner.eemaldaBoldTagid(s1);
    s = s.trim();
    String nr = null;
    String kuvatavNr = null;
    String sisuTekst = null;
    String ylaindeks = null;
    boolean tingimus0 = false;
    // The bold-free row must start with "(". Both this and the numeric test must hold for a match.
    if ("(".equals(s.substring(0, 1))) {
      tingimus0 = true;
    }
    boolean tingimus1 = false;
    // "(2#SUP0#1#SUP1#) Tekst" gives "(2#SUP0#1#SUP1#" and " Tekst". The "(" is removed, leaving
    // superscript "1", number "2" and shown number "(2<sup>1</sup>)".
    String[] tmp = s.split("\\)", 2);
    if (tmp.length > 0) {
      // Only a leading "(" is removed, so the part left must be digits only, once the superscript
      // is cut out.
      tmp[0] = tmp[0].replaceFirst("^\\(", "");
      if (tmp[0].contains("#SUP0#") && tmp[0].contains("#SUP1#")) {
        ylaindeks = tmp[0].substring(tmp[0].indexOf("#SUP0#") + 6, tmp[0].indexOf("#SUP1#")).trim();
        tmp[0] = tmp[0].replaceFirst("#SUP0#.*#SUP1#", "").trim();
      }
      if (Util.containsOnlyNumbers(tmp[0])) {
        tingimus1 = true;
        nr = tmp[0];
        if (ylaindeks == null) {
          kuvatavNr = "(".concat(nr).concat(")");
        } else {
          kuvatavNr = "(".concat(nr).concat("<sup>").concat(ylaindeks).concat("</sup>").concat(")");
        }
      }
    }
    if (tmp.length == 2) {
      // The text is taken after the first ")" of the original row. Neighbouring bold runs "</b>
      // <b>" are merged first.
      String tmp1[] = s1.split("\\)", 2);
      tmp1[1] = tmp1[1].replaceAll("</b> <b>", "");
      // If the text has only an opening or only a closing bold tag, all bold tags are removed and
      // the whole text is wrapped in one bold pair, so the result is balanced.
      if (tmp1[1].contains("<b>") && !tmp1[1].contains("</b>")) {
        tmp1[1] = HTMLCleaner.eemaldaBoldTagid(tmp1[1]);
        tmp1[1] = tmp1[1].trim();
        tmp1[1] = "<b>".concat(tmp1[1]).concat("</b>");
      }
      if (!tmp1[1].contains("<b>") && tmp1[1].contains("</b>")) {
        tmp1[1] = HTMLCleaner.eemaldaBoldTagid(tmp1[1]);
        tmp1[1] = tmp1[1].trim();
        tmp1[1] = "<b>".concat(tmp1[1]).concat("</b>");
      }

      // sisuTekst stays null when the bold-free row has no ")".
      sisuTekst = tmp1[1].trim();
    }
    if (tingimus0 && tingimus1) {
      Element e = new Element();
      e.setNr(nr);
      e.setKuvatavNr(kuvatavNr);
      e.setSisuTekst(sisuTekst);
      e.setYlaindeks(ylaindeks);
      return e;
    }
    return null;
  }

  /**
   * Tuvastab, kas reast leidub punkt.
   * 
   * @param s
   * @return Element e
   */
  public static Element onPunkt(String s) {
    /**
     * Reast tuvastatakse punkt kujul "1. tekst".
     */
    if (!(s.contains("."))) {
      // Any row with a dot reaches the split. The match depends only on the part before the first
      // dot being numeric.
      return null;
    }
    String nr = null;
    String kuvatavNr = null;
    String sisuTekst = null;
    String ylaindeks = null;
    boolean tingimus1 = false;
    // "1. tekst" gives number "1", shown number "1. " and text "tekst". "3#SUP0#1#SUP1#. x" gives
    // "3<sup>1</sup>. ".
    String[] tmp = s.split("\\.", 2);
    if (tmp.length > 0) {
      if (tmp[0].contains("#SUP0#") && tmp[0].contains("#SUP1#")) {
        ylaindeks = tmp[0].substring(tmp[0].indexOf("#SUP0#") + 6, tmp[0].indexOf("#SUP1#")).trim();
        tmp[0] = tmp[0].replaceFirst("#SUP0#.*#SUP1#", "").trim();
      }
      if (Util.containsOnlyNumbers(tmp[0])) {
        tingimus1 = true;
        nr = tmp[0];
        if (ylaindeks == null) {
          kuvatavNr = nr.concat(". ");
        } else {
          kuvatavNr = nr.concat("<sup>").concat(ylaindeks).concat("</sup>").concat(". ");
        }
      }
    }
    // Text after the first dot, trimmed. It is null only when the split gives a single part.
    if (tmp.length == 2) {
      sisuTekst = tmp[1].trim();
    }
    if (tingimus1) {
      Element e = new Element();
      e.setNr(nr);
      e.setKuvatavNr(kuvatavNr);
      e.setSisuTekst(sisuTekst);
      e.setYlaindeks(ylaindeks);
      return e;
    }
    return null;
  }

  /**
   * Tuvastab, kas reast leidub alampunkt.
   * 
   * @param s
   * @return Element e
   */
  public static Element onAlampunkt(String s) {
    /**
     * Reast tuvastatakse alampunkt kujul "1) tekst".
     */
    if (!(s.contains(")"))) {
      // Like onPunkt, but the row is split at the first ")", so "1) tekst" gives number "1" and
      // shown number "1) ".
      return null;
    }
    String nr = null;
    String kuvatavNr = null;
    String sisuTekst = null;
    String ylaindeks = null;
    boolean tingimus1 = false;
    // At most two parts, so parentheses later in the text stay in the sisuTekst.
    String[] tmp = s.split("\\)", 2);
    if (tmp.length > 0) {
      if (tmp[0].contains("#SUP0#") && tmp[0].contains("#SUP1#")) {
        ylaindeks = tmp[0].substring(tmp[0].indexOf("#SUP0#") + 6, tmp[0].indexOf("#SUP1#")).trim();
        tmp[0] = tmp[0].replaceFirst("#SUP0#.*#SUP1#", "").trim();
      }
      // A bold opening tag before the number is moved to the start of the text. "<b>1) tekst</b>"
      // gives number "1" and text "<b> tekst</b>", which is trimmed later.
      if (tmp[0].contains("<b>")) {
        tmp[1] = "<b>".concat(tmp[1]);
        tmp[0] = tmp[0].replace("<b>", "");
      }
      // The part before ")" must be digits only, so "(1" from a loige row does not match.
      if (Util.containsOnlyNumbers(tmp[0])) {
        tingimus1 = true;
        nr = tmp[0];
        if (ylaindeks == null) {
          kuvatavNr = nr.concat(") ");
        } else {
          kuvatavNr = nr.concat("<sup>").concat(ylaindeks).concat("</sup>").concat(") ");
        }
      }
    }
    if (tmp.length == 2) {
      sisuTekst = tmp[1].trim();
    }
    if (tingimus1) {
      Element e = new Element();
      e.setNr(nr);
      e.setKuvatavNr(kuvatavNr);
      e.setSisuTekst(sisuTekst);
      e.setYlaindeks(ylaindeks);
      return e;
    }
    return null;
  }

  /**
   * Tuvastab, kas reast leidub normtehniline märkus.
   * 
   * @param s
   * @return Element e
   */
  public static Element onNormtehnilineMarkus(String s) {
    // Empty rows are rejected before the substring below.
    if (Util.isEmpty(s)) {
      return null;
    }
    // Both markers must be present, and the row must start with "#SUP0#". A superscript inside a
    // sentence is not a note.
    if (s.contains("#SUP0#") && s.contains("#SUP1#")) {
      if ("#SUP0#".equals(s.substring(0, 6))) {
        s = HTMLCleaner.eemaldaBoldTagid(s);
        // Splitting on "#SUP1#" must give exactly two parts, the number and the text.
        String[] tmp = s.split("#SUP1#");
        if (tmp.length == 2) {
          String nr = null;
          String tekst = null;
          tmp[0] = tmp[0].replace("#SUP0#", "");
          tmp[0] = tmp[0].trim();
          boolean tingimus0 = false;
          if (Util.containsOnlyNumbers(tmp[0])) {
            tingimus0 = true;
            nr = tmp[0];
            tekst = tmp[1].trim();
            // A fixed fragment is removed from the note text before escaping.
            tekst = tekst.replace("C0#3F", "");
            tekst = tekst.replace("<", "&#60;");
            tekst = tekst.replace(">", "&#62;");
            // A "&" that does not start an entity becomes "&#38;", while entities such as "&#228;"
            // are kept. "a & b" becomes "a &#38; b".
            tekst = tekst.replaceAll("&(?![#a-zA-Z]\\w*;)", "&#38;");
          }
          if (tingimus0) {
            Element e = new Element();
            e.setNr(nr);
            e.setSisuTekst(tekst);
            return e;
          }
        }
      }
      return null;
    } else {
      return null;
    }
  }

  /**
   * Tuvastab, kas rida algab lisamärkega.
   * 
   * @param s
   * @return boolean true, kui lisamärge, false, kui mitte lisamärge
   */
  public static boolean onLisamarge(String s) {
    // Bold is removed first, and the test ignores case, so "Lisamärge 1" and "LISAMÄRGE" both
    // match.
    s = HTMLCleaner.eemaldaBoldTagid(s);
    String lisaMarge = "LISAMÄRGE";
    // The word must be at the start of the row; containing it elsewhere is not enough.
    if (s.toUpperCase().contains(lisaMarge) && lisaMarge.equals(s.substring(0, lisaMarge.length()).toUpperCase())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Tuvastab, kas reast leidub lisa.
   * 
   * @param s
   * @return Element e
   */
  public static Element onLisa(String s) {
    // The annex start is a row that holds only the literal "#LISA#".
    s = HTMLCleaner.eemaldaBoldTagid(s);
    s = s.trim();
    // The returned Element has no fields set. The caller uses it only to detect the row.
    if (s.equals("#LISA#")) {
      Element e = new Element();
      return e;
    }
    return null;
  }

  /**
   * Helper meetod, mis ümbritseb antud RTF märgendi sisu algus- ja
   * lõpumärgendiga, et seda hiljem asendada
   * 
   * @param s
   * @return String
   */
  private static String lisaMargendTemplate(String s, String otsitavMargend, String algusMargend, String loppMargend) {
    // The lazy pattern reaches from the control word to the nearest "}", so the wrapped text must
    // not itself hold a nested group.
    Pattern p = Pattern.compile("\\\\".concat(otsitavMargend).concat(".*?}"));
    Matcher m = p.matcher(s);
    // The matcher scans the original text while s holds the edited copy. Because s.replace changes
    // every identical occurrence at once, a repeated group is marked on its first match, and later
    // matches find nothing left to replace.
    while (m.find()) {
      String result = m.group(0);
      // indeks, millest eraldub märgendi nimi
      int esimeneTyhikIndeks = -1;
      // A control word with no space before "}" has no text to wrap and is left as it is.
      if ((esimeneTyhikIndeks = result.indexOf(" ")) != -1) {
        String algusStr = result.substring(0, esimeneTyhikIndeks);
        // märgendatav sisu
        String otsitavStr = result.substring(esimeneTyhikIndeks + 1, result.length() - 1);
        String asendusStr = algusStr.concat(" ").concat(algusMargend).concat(otsitavStr).concat(loppMargend).concat("}");
        // For "\super 1}": the prefix is "\super", the wrapped text is "1", and the group becomes
        // "\super #SUP0#1#SUP1#}".
        s = s.replace(result, asendusStr);
      }
    }
    return s;
  }

  /**
   * Helper meetod, mis otsib RTF-ist antud elemendi grupid; sisendit ei muudeta
   * 
   * @param rtfStr
   * @param rtfElement
   * @return String
   */
  private static String leiaRTFElement(String rtfStr, String rtfElement) {
    String tmpResult = rtfStr;
    String algusmargend = "\\{\\\\".concat(rtfElement);
    Pattern p = Pattern.compile(algusmargend);
    Matcher m = p.matcher(rtfStr);
    List<String> result = new ArrayList<String>();
    while (m.find()) {
      int openCount = 1;
      int closeCount = 0;
      int startIndex = m.start();
      StringBuilder sb = new StringBuilder();
      sb.append(m.group(0));
      do {
        String jargmineMark = rtfStr.substring(startIndex++, startIndex);
        sb.append(jargmineMark);
        if ("}".equals(jargmineMark)) {
          closeCount++;
        }
        if ("{".equals(jargmineMark)) {
          openCount++;
        }
      } while ((closeCount <= openCount));
      String imgInfo = sb.toString();
      String[] tmp = imgInfo.split("}");
      for (int i = 0; i < tmp.length; i++) {
        if (!tmp[i].contains("{")) {
          imgInfo = tmp[i];
        }
      }
    }
    return tmpResult;
  }

  /**
   * Helper meetod, mille abil loetakse rtf failis asuvad pildifailid
   * 
   * @param rtfStr
   * @return List<Pilt>
   */
  private static List<Pilt> leiaRTFElementPic(String rtfStr) {
    // Reads each picture group into a Pilt in document order, producing the list that the
    // #PILDIFAIL# rows take from through piltCounter.
    String algusmargend = "\\{\\\\pict";
    Pattern p = Pattern.compile(algusmargend);
    Matcher m = p.matcher(rtfStr);
    List<Pilt> result = new ArrayList<Pilt>();
    int count = 0;
    while (m.find()) {
      count++;
      // Scanning starts at the "{" of "{\pict" and stops once closing braces outnumber opening
      // ones. That is past the picture group's own "}", at the brace that ends the enclosing
      // group.
      int openCount = 0;
      int closeCount = 0;
      int startIndex = m.start();
      StringBuilder sb = new StringBuilder();
      // Reads one character per step. The "{" at the start makes openCount 1 after the first step.
      do {
        String jargmineMark = rtfStr.substring(startIndex++, startIndex);
        sb.append(jargmineMark);
        if ("}".equals(jargmineMark)) {
          closeCount++;
        }
        if ("{".equals(jargmineMark)) {
          openCount++;
        }
      } while ((closeCount <= openCount));
      String imgData = sb.toString();
      // When a metafile picture is found, the loop stops for good. Neither it nor any picture
      // after it is added to the list. The extra #PILDIFAIL# rows are left without a picture
      // because of the piltCounter bound in the #PILDIFAIL# branch.
      if (imgData.contains("\\wmetafile")) {
        // metafaili leidmisel pilte edasi ei loeta
        break;
      }
      // pildi sisu on viimane grupp, milles pole alamgruppe
      String imgContent = "";
      String[] tmp = imgData.split("}");
      for (int i = 0; i < tmp.length; i++) {
        if (!tmp[i].contains("{")) {
          imgContent = tmp[i];
        }
      }
      imgContent = imgContent.replaceAll("\\}", "");
      imgContent = imgContent.trim();
      imgContent = HTMLCleaner.removeNewLines(imgContent);
      // Spaces and line breaks are removed, so the hex digits form one unbroken string.
      imgContent = imgContent.replace(" ", "");

      // count is the 1-based position of this group among the picture groups. It is passed to
      // makeImageFromHexContent and used in the file name.
      byte[] imgCon = Util.makeImageFromHexContent(imgContent, count);
      String base64Content = Base64.encodeBytes(imgCon);
      String formaat = "";
      // Only PNG and JPEG pictures get a format. Any other picture gets an empty format and
      // becomes the error paragraph below.
      if (imgData.contains("\\pngblip")) {
        formaat = "png";
      } else if (imgData.contains("\\jpegblip")) {
        formaat = "jpg";
      }
      
      Pilt piltFail = new Pilt();
      // An empty encoding or an unknown format gives a Pilt that holds only an error paragraph.
      // The row loop writes that paragraph instead of a fail element.
      if (Util.isEmpty(base64Content) || "".equals(formaat)) {
        String frg = sisuTekstFrg.replace("{SISU_TEKST}", "!!!PILDIFAILI EI ÕNNESTUNUD KONVERTEERIDA!!!");
        piltFail.setXmlVigaStr(frg);
      } else {
        piltFail.setBase64FormaadisSisu(base64Content);
        piltFail.setFormaat(formaat);
        // Names such as "Pilt3.png" come from the picture's position.
        piltFail.setNimi("Pilt".concat("" + count).concat(".").concat(formaat));
      }
      result.add(piltFail);
    }
    return result;
  }

  /**
   * Helper meetod, mis lisab rtf failis esinevate HYPERLINK väljade järele
   * lingi aadressi märgendi
   * 
   * @param rtfStr
   * @return String
   */
  private static String leiaRTFElementHYPERLINKJaMargenda(String rtfStr) {
    // Each match runs from "HYPERLINK" to the nearest "}".
    String algusmargend = "HYPERLINK.*?}";
    Pattern p = Pattern.compile(algusmargend);
    Matcher m = p.matcher(rtfStr);
    List<Integer> result = new ArrayList<Integer>();
    List<String> tekstResult = new ArrayList<String>();
    while (m.find()) {
      result.add(m.end());
      // The text between the first two quotes in the match is kept as the link target.
      String[] tmp = m.group(0).split("\"");
      tekstResult.add(tmp[1]);
    }
    StringBuilder sb = new StringBuilder(rtfStr);
    if (result.size() > 0) {
      // Inserts from the last match back to the first, so the offsets still to be used stay valid.
      for (int i = result.size() - 1; i > -1; i--) {
        sb.insert(result.get(i), "{#HYPLINK0#".concat(tekstResult.get(i)).concat("#HYPLINK1# \\par}"));
      }
    }
    return sb.toString();
  }

  /**
   * Helper meetod, mis lisab rtf failis esinevate pildifailide ette
   * pildifaili märgendi
   * 
   * @param rtfStr
   * @return String
   */
  private static String leiaRTFElementPicJaMargenda(String rtfStr) {
    // Finds the same "{\pict" starts as leiaRTFElementPic, in the same order.
    String algusmargend = "\\{\\\\pict";
    Pattern p = Pattern.compile(algusmargend);
    Matcher m = p.matcher(rtfStr);
    List<Integer> result = new ArrayList<Integer>();
    while (m.find()) {
      result.add(m.start());
    }
    StringBuilder sb = new StringBuilder(rtfStr);
    if (result.size() > 0) {
      // Inserting from the end backwards keeps the earlier start offsets valid. Each marker lands
      // just before its picture group.
      for (int i = result.size() - 1; i > -1; i--) {
        sb.insert(result.get(i), "{#PILDIFAIL# \\par}");
      }
    }
    return sb.toString();
  }

  /**
   * Meetod, mille abil koostatakse dokument, mille sisu on ainult sisutekst
   * 
   * @param resultList
   * @param pildifailid
   * @return StringBuilder
   */
  private static StringBuilder looSisutekstDokument(List<String> resultList, List<Pilt> pildifailid) {

    // Flat form: title, optional vastuvoetud metadata, optional preambul, then only pictures,
    // tables and text blocks. No structural levels, notes or signer are produced.
    int piltCounter = 0;
    // Starts as "" and is set back to "" after any content row, so vastuvoetud and preambul are
    // recognized only right after the title.
    String eelnevElementNimi = "";
    Element e = null;
    StringBuilder sb = new StringBuilder();

    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
    sb.append(aktFrg);

    // As in the main loop, table rows that are joined advance i inside the body.
    for (int i = 0; i < resultList.size(); i++) {
      String rida = resultList.get(i);
      rida = rida.trim();

      // Row 0 is the title. Unlike the main loop, a leading picture row is not skipped, and a
      // superscript reference is not split off.
      if (i == 0) {

        // eemaldan bold sildid
        rida = HTMLCleaner.eemaldaBoldTagid(rida);
        rida.trim();
        String aktPealkiri = rida;
        String frg = aktNimiFrg;
        frg = frg.replaceFirst("\\{NORMTEH_MARKUS\\}", "");
        frg = frg.replaceFirst("\\{PEALKIRI\\}", aktPealkiri);
        sb.append(frg);
        sb.append("<sisu>");
        // Only the next row can be a vastuvoetud note or a preambul.
        eelnevElementNimi = "aktinimi";

      } else if ("aktinimi".equals(eelnevElementNimi) && (e = onVastuvoetudMarge(rida)) != null) {
        String frg = vastuvoetudFrg0;
        String joustumineStr = "j&#245;ustumine";

        // kui ülejärgmine rida on jõustumise märge, loen avaldamise ja jõustumise andmed
        if (resultList.get(i + 2).trim().startsWith(joustumineStr)) {
          // Same parsing as the default mode of the main loop. "RT I 2010, 12, 34" and
          // "j&#245;ustumine 01.04.2010" give year "2010", part "RT I", number "12", article "34"
          // and date "2010-04-01".
          frg = vastuvoetudFrg1;
          String rida2 = resultList.get(i + 1);
          rida2 = rida2.replaceFirst("<u>", "");
          rida2 = rida2.replaceFirst("</u>", "");
          String[] rida2Arr = rida2.split(",");
          String rtAasta = rida2Arr[0].substring(rida2Arr[0].length() - 4, rida2Arr[0].length());
          frg = frg.replaceFirst("\\{RT_AASTA\\}", rtAasta);
          frg = frg.replaceFirst("\\{RT_OSA\\}", rida2Arr[0].substring(0, rida2Arr[0].length() - 4).trim());
          frg = frg.replaceFirst("\\{RT_NR\\}", rida2Arr[1].trim());
          frg = frg.replaceFirst("\\{RT_ART\\}", rida2Arr[2].trim());
          String joustumineRida = resultList.get(i + 2);
          joustumineRida = joustumineRida.replace(joustumineStr, "").trim();
          String[] kp = joustumineRida.split("\\.");
          frg = frg.replaceFirst("\\{JOUSTUMINE\\}", kp[2].concat("-").concat(kp[1]).concat("-").concat(kp[0]));
          i = i + 2;
        }

        if (!Util.isEmpty(e.getKuupaev())) {
          frg = frg.replaceFirst("\\{AKTI_KUUPAEV\\}", e.getKuupaev());
        }
        if (!Util.isEmpty(e.getNr())) {
          frg = frg.replaceFirst("\\{AKTI_NR\\}", e.getNr());
        }
        frg = frg.replaceFirst("\\{TAVATEKST\\}", "");
        frg = frg.replaceFirst("\\{AKTI_KUUPAEV\\}", "");
        frg = frg.replaceFirst("\\{RT_OSA\\}", "");
        frg = frg.replaceFirst("\\{AVALDAMINE_KP\\}", "");
        frg = frg.replaceFirst("\\{RT_AASTA\\}", "");
        frg = frg.replaceFirst("\\{RT_NR\\}", "");
        frg = frg.replaceFirst("\\{RT_ART\\}", "");
        frg = frg.replaceFirst("\\{VIIDE_AKTILE\\}", "");
        frg = frg.replaceFirst("\\{JOUSTUMINE_KP\\}", "");
        frg = frg.replaceFirst("\\{AKTI_NR\\}", "");
        // lisan metaandmed akti algusesse
        StringBuilder metaBlokk = new StringBuilder();
        metaBlokk.append(metaandmedAlgusFrg);
        metaBlokk.append(frg);
        metaBlokk.append(metaandmedLoppFrg);
        // Inserted after "<akt>", ahead of the title that was already written, as in the main
        // loop.
        sb.insert(sb.indexOf(aktFrg) + aktFrg.length(), metaBlokk);

        eelnevElementNimi = "vastuvoetud";
      }
      else if (("aktinimi".equals(eelnevElementNimi) || "vastuvoetud".equals(eelnevElementNimi))
          && onParagrahv(rida) == null && onOsa(rida) == null && onPeatykk(rida) == null
          && !onPunktigaPunktVoiSulugaPunkt(rida) && (i + 1 < resultList.size() && i + 2 < resultList.size())
          // pealkirja järel olev rida on preambul, kui sellele järgneb
          // osa, peatükk, paragrahv või nummerdatud punkt
          && (onPeatykk(resultList.get(i + 1)) != null || onOsa(resultList.get(i + 1)) != null
              || onParagrahv(resultList.get(i + 1)) != null || onPunktigaPunktVoiSulugaPunkt(resultList.get(i + 1))
              || onPeatykk(resultList.get(i + 2)) != null || onOsa(resultList.get(i + 2)) != null
              || onParagrahv(resultList.get(i + 2)) != null || onPunktigaPunktVoiSulugaPunkt(resultList.get(i + 2)))) {
        // A row counts as a preambul when the row itself is not a section, osa, peatykk or
        // numbered point, and one of the next two rows is. At least two more rows must exist for
        // the test to pass.
        String preambulStr = rida;
        if (preambulStr != null) {
          String frg = preambulFrg.replaceFirst("\\{PREAMBUL_TEKST\\}", rida);
          sb.append(frg);
          eelnevElementNimi = "preambul";
        }
      } else {
        // The picture row is matched to its Pilt by piltCounter, as in the main loop.
        if ("#PILDIFAIL#".equals(HTMLCleaner.eemaldaBoldTagid(rida).trim()) && piltCounter < pildifailid.size()) {
          Pilt pilt = pildifailid.get(piltCounter);
          if (Util.isEmpty(pilt.getXmlVigaStr())) {
            String frg = failFrg;
            frg = frg.replace("{FAIL_NIMI}", pilt.getNimi());
            frg = frg.replace("{FAIL_VORMING}", pilt.getFormaat());
            frg = frg.replace("{FAIL_BASE64_CONTENT}", pilt.getBase64FormaadisSisu());
            sb.append(frg);
          } else {
            sb.append(pilt.getXmlVigaStr());
          }
          piltCounter++;
        } else if (rida.contains("#TABEL_ALGUS#")) {
          // Tables are built in any context here, not only after a loige. The cell and bold rules
          // are the same as in the main loop.
          if (!rida.contains("#TABEL_LOPP#")) {
            // tabel jätkub järgmistel ridadel
            String tmpRida = "";
            do {
              tmpRida = resultList.get(++i);
              rida = rida.concat(tmpRida);
            } while (!tmpRida.contains("#TABEL_LOPP#"));
          }
          rida = rida.trim();
          rida = rida.replaceAll("#LAHTER# *?#TABEL_LOPP#", "#TABEL_LOPP#");
          rida = rida.replace("#LAHTER#</i>", "</i>#LAHTER#");
          rida = rida.replace("#LAHTER#</u>", "</u>#LAHTER#");
          rida = rida.replace("#LAHTER#</b>", "</b>#LAHTER#");
          rida = rida.replace("#LAHTER# #TABEL_LOPP#", "#TABEL_LOPP#");
          StringBuilder tabelXMLStr = new StringBuilder();
          tabelXMLStr.append(tabelAlgusFrg);
          String[] read = rida.split("#RIDA#");
          for (int j = 0; j < read.length; j++) {
            String tblRida = read[j].trim();
            if (tblRida.length() != 0 && !"#TABEL_ALGUS#".equals(tblRida) && !"#TABEL_LOPP#".equals(tblRida)) {
              tabelXMLStr.append(tabelRidaAlgusFrg);
              String[] lahtrid = tblRida.split("#LAHTER#");
              boolean isBold = false;
              for (int k = 0; k < lahtrid.length; k++) {
                String tblLahter = lahtrid[k].trim();
                tblLahter = tblLahter.replaceAll("#TABEL_LOPP#", "");
                tblLahter = tblLahter.replaceAll("#TABEL_ALGUS#", "");
                tblLahter = tblLahter.trim();
                tblLahter = asendaOhtlikMarkHTMLEntityMargendiga(tblLahter);
                if (tblLahter.contains("<b>")) {
                  isBold = true;
                }
                if (isBold) {
                  if (tblLahter.contains("</b>")) {
                    isBold = false;
                  }
                  tblLahter = tblLahter.replaceAll("<b>", "");
                  tblLahter = tblLahter.replaceAll("</b>", "");
                  tblLahter = "<b>".concat(tblLahter).concat("</b>");
                }
                tabelXMLStr.append(tabelLahterFrg.replaceFirst("\\{LAHTER_TEKST\\}", tblLahter));
              }
              tabelXMLStr.append(tabelRidaLoppFrg);
            }
          }
          tabelXMLStr.append(tabelLoppFrg);
          // kui eelnev element lõppes sisuTekst elemendiga, paigutan tabeli selle sisse
          int start = sb.length() - 12;
          int end = sb.length();
          if ("</sisuTekst>".equals(sb.substring(start, end))) {
            sb.delete(start, end);
            sb.append(tabelXMLStr);
            sb.append("</sisuTekst>");
          } else {
            sb.append(tabelXMLStr);
          }
        } else {
          // Any other row becomes a text block as it stands, with no escaping.
          String frg = sisuTekstFrg;
          frg = frg.replace("{SISU_TEKST}", rida);
          sb.append(frg);
        }
        // Any row after the title section resets the context, so a later "Vastu võetud" row is
        // ordinary text.
        eelnevElementNimi = "";

      }
    }

    // No levels are ever opened, so only sisu and akt need closing.
    sb.append("</sisu>");
    sb.append("</akt>");

    return sb;

  }

  /**
   * Helper meetod, mis kontrollib, kas rida algab numbriga, millele järgneb
   * punkt või sulg
   * 
   * @param s
   * @return boolean true, kui rida algab kujul "1." või "1)", muidu false
   */
  public static boolean onPunktigaPunktVoiSulugaPunkt(String s) {
    // Reports whether the row starts with a number followed by "." or ")", for example "3." or
    // "3)".
    if (!(s.contains(".") || s.contains(")"))) {
      return false;
    }
    // Bold, sup and sub tags are removed before the number is tested.
    s = HTMLCleaner.eemaldaBoldTagid(s);
    s = s.replace("<sup>", "");
    s = s.replace("</sup>", "");
    s = s.replace("<sub>", "");
    s = s.replace("</sub>", "");

    // The dot form is tried first. In "3) tekst" there is no dot, the whole row fails the numeric
    // test, and the ")" split below gives "3", so the result is true.
    String[] tmp = s.split("\\.", 2);
    if (Util.containsOnlyNumbers(tmp[0])) {
      return true;
    }
    // Splits at the first ")" and tests the part before it.
    tmp = s.split("\\)", 2);
    if (Util.containsOnlyNumbers(tmp[0])) {
      return true;
    }
    return false;
  }

  // Abivahend hex_encoded tähemärkide margendamiseks
  public static String replaceHexEncodedCharactersWithTemplate(String s) {
    // Every "\'xx" escape whose code is listed in the first column of the CP1251 table becomes
    // "#C0#XX#C1#", with the code in the table's case. Here the table gives only the list of
    // codes; which code page is applied is decided later by the span markers.
    for (int i = 0; i < WindowsCodePages.CP1251.length; i++) {
      s = s.replace("\\'".concat(WindowsCodePages.CP1251[i][0].toLowerCase()),
          "#C0#".concat(WindowsCodePages.CP1251[i][0]).concat("#C1#"));
    }
    return s;
  }

  // asendab märgendatud märgid koodilehe järgi HTML olemitega
  public static String replaceCharacterTemplate(String s) {
    // The font-specific tables run first, each limited to spans with its own marker. Codes left
    // outside those spans fall to the CP1257 default that follows.
    s = replaceCharacterTemplateHelper(s, "#CYR_CP#", WindowsCodePages.CP1251);
    s = replaceCharacterTemplateHelper(s, "#CE_CP#", WindowsCodePages.CP1250);
    s = replaceCharacterTemplateHelper(s, "#TUR_CP#", WindowsCodePages.CP1254);
    s = replaceCharacterTemplateHelper(s, "#CP1252_CP#", WindowsCodePages.CP1252);
    // Codes still marked outside any tagged span are converted with the CP1257 table. The hex
    // value in the table's second column becomes a decimal entity, for example "E4" becomes
    // "&#228;".
    for (int i = 0; i < WindowsCodePages.CP1257.length; i++) {
      s =
          s.replace(
              "#C0#".concat(WindowsCodePages.CP1257[i][0]).concat("#C1#"),
              "&#".concat(Integer.parseInt(WindowsCodePages.CP1257[i][1], 16) + "").concat(";"));
    }
    // eemaldan käsitlemata jäänud ajutised märgendid
    s = s.replace("#C0#", "");
    s = s.replace("#C1#", "");
    // fondi märgendid, mis käsitlemata jäid
    s = s.replace("#CYR_CP#", "");
    s = s.replace("#CE_CP#", "");
    s = s.replace("#TUR_CP#", "");
    s = s.replace("#CP1252_CP#", "");
    s = s.replace("#CP1257#", "");
    return s;
  }

  // asendab antud märgendiga span elementide sisus olevad märgid antud koodilehe järgi
  public static String replaceCharacterTemplateHelper(String s, String margend, String[][] codePage) {
    // The marker must come before "</span>" in the text that the earlier insertion steps produced.
    // The span's text may span lines, hence DOTALL.
    String regex = margend.concat(".*?</span>");
    // The lazy match runs from the marker to the nearest "</span>", so one span's text is
    // converted per match.
    Pattern p = Pattern.compile(regex, Pattern.DOTALL);
    Matcher matcher = p.matcher(s);
    List<String> originaal = new ArrayList<String>();
    List<String> asendus = new ArrayList<String>();
    while (matcher.find()) {
      // Subtracting 7, the length of "</span>", keeps the closing tag out of the text that is
      // replaced.
      String tmp = s.substring(matcher.start(), matcher.end() - 7);
      originaal.add(tmp);
      // A CP1252 font marker inside the span is removed along with the conversion.
      if (tmp.contains("#CP1252#")) {
        tmp = tmp.replace("#CP1252#", "");
      }
      // Each code in the table's first column that appears as "#C0#XX#C1#" becomes a decimal
      // entity built from the hex value in the second column.
      for (int i = 0; i < codePage.length; i++) {
        tmp = tmp.replace("#C0#".concat(codePage[i][0]).concat("#C1#"), "&#".concat(Integer.parseInt(codePage[i][1], 16)
            + "").concat(";"));
      }
      asendus.add(tmp);
    }
    // Replacements run only after the scan, so the matcher never works on a changing string.
    // String.replace changes every occurrence of the original text, including an identical span
    // elsewhere.
    for (int j = 0; j < originaal.size(); j++) {
      s = s.replace(originaal.get(j), asendus.get(j));
    }
    return s;
  }

  // fondi nimi -> märgistik (fcharset)
  private static Map<String, Integer> fontMap = new HashMap<String, Integer>();

  /**
   * Helper meetod, mis loeb rtf fonditabelist fondid ja nende märgistikud
   * 
   * @param s
   */
  public static void leiaKasutatavadFondid(String s) {
    // fontMap is class-wide and is cleared first, so it holds only the fonts of the current
    // document.
    fontMap.clear();
    // "{\f2\froman\fcharset186 ...}" gives the match "f2\froman\fcharset186". Splitting it on
    // backslashes gives the key "f2" and the charset "186".
    String regex = "f\\d+?.*?fcharset\\d*";
    Pattern p = Pattern.compile(regex);
    Matcher matcher = p.matcher(s);
    while (matcher.find()) {
      String tmpStr = matcher.group(0);
      // kui vastes on mitu gruppi, jätan alles viimase fondi definitsiooni
      if (tmpStr.contains("}{")) {
        // When the lazy match runs past the end of a font group without a charset, everything up
        // to and including "}{\" is dropped, leaving only the last font definition.
        tmpStr = tmpStr.substring(tmpStr.indexOf("}{") + 3);
      }
      // A match that still holds "}" has no clear single definition and is skipped.
      if (!tmpStr.contains("}")) {
        // The first backslash part is the font key, and the last part, with "fcharset" removed,
        // must be numeric.
        String[] tmp = tmpStr.split("\\\\");
        String charset = tmp[tmp.length - 1];
        charset = charset.replace("fcharset", "");
        if (Util.containsOnlyNumbers(charset)) {
          // Entries go into the class-wide fontMap, which is cleared for each document.
          fontMap.put(tmp[0], Integer.valueOf(charset));
        }
      }
    }
  }

  /**
   * Tuvastab ingliskeelse jaotusüksuse kujul "Chapter 1".
   * 
   * @param s
   * @param jaotusyksusNimi
   * @return Element e
   */
  public static Element onJaotusyksusIK(String s, JaotusyksusNimiIK jaotusyksusNimi) {
    // English units have the number after the name: "Chapter 3" gives number "3" and shown number
    // "Chapter 3".
    if (Util.isEmpty(s)) {
      return null;
    }
    // A cheap contains test. The exact first-word test below decides the match.
    if (s.contains(jaotusyksusNimi.getNimi())) {
      s = HTMLCleaner.eemaldaBoldTagid(s);
      // Splits once at the first space. "Chapter 3 Title" fails, because "3 Title" is not numeric,
      // so the heading must be on the next row.
      String[] tmp = s.split(" ", 2);
      if (tmp.length == 2) {
        String nr = null;
        String kuvatavNr = null;
        String ylaindeks = null;
        // "Chapter 3#SUP0#1#SUP1#" gives superscript "1" and the shown number "Chapter
        // 3<sup>1</sup>".
        if (tmp[1].contains("#SUP0#") && tmp[1].contains("#SUP1#")) {
          ylaindeks = tmp[1].substring(tmp[1].indexOf("#SUP0#") + 6, tmp[1].indexOf("#SUP1#")).trim();
          tmp[1] = tmp[1].replaceFirst("#SUP0#.*#SUP1#", "").trim();
        }
        boolean tingimus0 = false;
        // After the superscript is removed, the second part must be digits only.
        if (Util.containsOnlyNumbers(tmp[1])) {
          tingimus0 = true;
          nr = tmp[1];
        }
        boolean tingimus1 = false;
        // The first word must equal the unit name exactly, so "Subdivision 2" is not taken as a
        // DIVISION row.
        if (jaotusyksusNimi.getNimi().equals(tmp[0].trim())) {
          tingimus1 = true;
          if (tingimus0) {
            if (ylaindeks == null) {
              kuvatavNr = jaotusyksusNimi.getNimi().concat(" ").concat(nr);
            } else {
              kuvatavNr = jaotusyksusNimi.getNimi().concat(" ").concat(nr).concat("<sup>").concat(ylaindeks).concat(
                  "</sup>");
            }
          }
        }
        if (tingimus0 && tingimus1) {
          Element e = new Element();
          e.setNr(nr);
          e.setKuvatavNr(kuvatavNr);
          e.setYlaindeks(ylaindeks);
          return e;
        }
      }
    } else {
      return null;
    }
    return null;
  }
}
