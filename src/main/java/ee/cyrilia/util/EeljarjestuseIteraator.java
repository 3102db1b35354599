package ee.cyrilia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;

/**
 * W3C DOM iteraator, mis iteerib DOM puus eeljärjestuses. Kasutab W3C DOMi meetodeid nagu
 * <code>Node.getFirstChild()</code>. Toetab ka elementide eemaldamist itereerimise ajal.
 */
public class EeljarjestuseIteraator implements Iterator<Node> {
    /**
     * Eeljärjekorras järgmine sõlm.
     */
    private Node jargmine;
    /**
     * Iteraatori alguspunkt, mis edaspidi ei muutu.
     */
    private Node esimene;
    /**
     * Viimane element, mida <code>next()</code> tagastas.
     */
    private Node viimane;
    
    /**
     * Konstrueerib puu iteraatori etteantud puusõlmest.
     * @param juur Puusõlm, mille alampuu läbitakse.
     * @param juurEsimesena Kas juursõlm tagastatakse esimesena.
     */
    public EeljarjestuseIteraator(Node juur, boolean juurEsimesena) {
        esimene = juur;
        jargmine = esimene;
        // If juur is null, hasNext is false and nothing is skipped.
        if (!juurEsimesena && hasNext()) {
            next();
            // The skipped root was not returned to the caller, so remove() may not take it.
            viimane = null;
        }
    }
    /**
     * Konstrueerib puu iteraatori, mis tagastab esimesena juursõlme.
     * @param juur Puusõlm, mille alampuu läbitakse.
     */
    public EeljarjestuseIteraator(Node juur) {
        this(juur, true);
    }
    
    public boolean hasNext() {
        if (jargmine != null) {
            return true;
        } else {
            return false;
        }
    }

    public Node next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        viimane = jargmine;
        jargmine = leiaUusJargmine(viimane, false);
        return viimane;
    }
    
    /**
     * Eemaldab viimase <code>next()</code> tagastatud elemendi DOM puust.
     * @throws IllegalStateException Kui <code>next()</code> pole veel välja kutsutud, element
     * on juurelement või see on juba eemaldatud
     */
    public void remove() {
        if (viimane == null) {
            throw new IllegalStateException("Ei saa elementi eemaldada.");
        }
        if (viimane.getParentNode() == null) {
            throw new IllegalStateException("Juurelementi ei saa eemaldada.");
        }
        // The next node is found before the removal, while the node still has its parent and
        // siblings. Its children are skipped because they are removed with it.
        jargmine = leiaUusJargmine(viimane, true);
        viimane.getParentNode().removeChild(viimane);
        // This is cleared so that a second remove() without a next() throws.
        viimane = null;
    }

    private Node leiaUusJargmine(Node viimane, boolean ignoreeriAlamad) {
        if (!ignoreeriAlamad && viimane.hasChildNodes()) {
            return viimane.getFirstChild();
        } else if (esimene.isSameNode(viimane)) {
            return null;
        } else if (viimane.getNextSibling() != null) {
            return viimane.getNextSibling();
        } else {
                // Liigume üles, kuni leidub järgmise vennaga esivanem alampuu piires
                for (Node vanem = viimane.getParentNode(); !esimene.isSameNode(vanem); vanem = vanem.getParentNode()) { 
                    if (vanem.getNextSibling() != null) {
                        return vanem.getNextSibling();
                    }
                }
        }
        return null;
    }
}
