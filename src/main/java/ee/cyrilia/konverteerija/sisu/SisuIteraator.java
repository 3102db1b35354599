/*
 * Walks the start node and its following siblings in document order, yielding div elements'
 * children in place of the div itself, at any depth. A stack holds one SosaraIteraator per open
 * level. The next node is found eagerly, in the constructor and after each next call, so hasNext
 * only checks positsioon.
 */
package ee.cyrilia.konverteerija.sisu;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Iteraator sisu sõlmede läbimiseks; div-konteinerite asemel käiakse läbi nende alamsõlmed.
 */
public class SisuIteraator implements Iterator<Node> {
	private Node positsioon;
	private Stack<SosaraIteraator> tasemeIteraatorid = new Stack<SosaraIteraator>();

	public SisuIteraator(Node algus) {
		tasemeIteraatorid.push(new SosaraIteraator(algus));
		leiaUusPositsioon();
	}

	@Override
	public boolean hasNext() {
		if (positsioon != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Node next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		Node tulem = positsioon;
		leiaUusPositsioon();
		return tulem;
	}

	/**
	 * An empty div pushes an iterator over null, which is popped on the next pass. For siblings p,
	 * div(span, i), h, the yielded nodes are p, span, i, h.
	 */
	private void leiaUusPositsioon() {
		while (true) {
			SosaraIteraator tasemeIteraator = tasemeIteraatorid.peek();
			if (tasemeIteraator.hasNext()) {
				positsioon = tasemeIteraator.next();
				if (onKonteiner(positsioon)) {
					tasemeIteraatorid.push(new SosaraIteraator(positsioon.getFirstChild()));
				} else {
					return;
				}
			} else {
				tasemeIteraatorid.pop();
				// Popping the bottom level means the start level is used up, so iteration ends.
				if (tasemeIteraatorid.isEmpty()) {
					positsioon = null;
					return;
				}
			}
		}
	}

	private boolean onKonteiner(Node node) {
		return "div".equalsIgnoreCase(node.getNodeName());
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
