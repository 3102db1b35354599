package ee.cyrilia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;

/**
 * W3C DOM iteraator, mis iteerib DOM puus eeljärjestuses, kuid paremalt vasakule.
 * Kasutab W3C DOMi meetodeid nagu <code>Node.getLastChild()</code>. Toetab ka elementide
 * eemaldamist itereerimise ajal.
 */
public class ParemaltVasakuleEeljarjestuseIteraator implements Iterator<Node> {
    /**
     * Eeljärjekorras järgmine sõlm
     */
    private Node jargmine;
    /**
     * Iteraatori alguspunkt
     */
    private Node esimene;
    /**
     * Viimane element, mida <code>next()</code> tagastas.
     */
    private Node viimane;
    
    /**
     * Konstrueerib puu iteraatori etteantud puusõlmest.
     * @param esimene Puusõlm, millest alustatakse
     */
    public ParemaltVasakuleEeljarjestuseIteraator(Node esimene) {
        this.esimene = esimene;
        // The root is always returned first.
        jargmine = esimene;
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
        // siblings. Its children go with it and are skipped.
        jargmine = leiaUusJargmine(viimane, true);
        viimane.getParentNode().removeChild(viimane);
        viimane = null;
    }

    private Node leiaUusJargmine(Node viimane, boolean ignoreeriAlamad) {
        if (!ignoreeriAlamad && viimane.hasChildNodes()) {
            return viimane.getLastChild();
        } else if (esimene.isSameNode(viimane)) {
            return null;
        } else if (viimane.getPreviousSibling() != null) {
            return viimane.getPreviousSibling();
        } else {
                // Liigume üles, kuni leidub eelmise vennaga esivanem alampuu piires
                for (Node vanem = viimane.getParentNode(); !esimene.isSameNode(vanem); vanem = vanem.getParentNode()) {
                    if (vanem.getPreviousSibling() != null) {
                        return vanem.getPreviousSibling();
                    }
                }
        }
        return null;
    }
}
