/*
 * Reads a signature block into one string, and recognises signature tables by their summary
 * attribute.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.DomPuuUtil;
import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.util.EeljarjestuseIteraator;

import java.util.Iterator;

import org.w3c.dom.Node;

public class Allkiri {
    private String allkiri;

    public Allkiri(Node solm) {
        //eraldame br-ga osad
        for (Iterator<Node> iteraator = new EeljarjestuseIteraator(solm); iteraator.hasNext(); ) {
            Node alam = iteraator.next();
            // A space is added before each br so text on separate lines is not joined;
            // "Name<br>Minister" gives "Name Minister". This changes the node that was passed in.
            if (alam.getNodeName().equalsIgnoreCase("br")) {
                DomPuuUtil.lisaTekstEnne(" ", alam);
            }
        }
        //leiame allkirja teksti
        this.allkiri = KonverteerijaUtil.leiaSolmeTekst(solm);
    }

    public String getAllkiri() {
        return allkiri;
    }

    /**
     * The tag name is compared ignoring case, but the summary value must equal "allkiri" exactly.
     */
    public static boolean kasSeeOnAllkiri(Node solm) {
        if ("table".equalsIgnoreCase(solm.getNodeName())) {
            Node atribuut = solm.getAttributes().getNamedItem("summary");
            if (atribuut != null && "allkiri".equals(atribuut.getTextContent())) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}
