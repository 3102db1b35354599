/*
 * Yields a node and each following sibling through getNextSibling, never going into children. A
 * null start gives an empty iteration.
 */
package ee.cyrilia.konverteerija.sisu;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;

/**
 * Iteraator DOM-puu ühe taseme solmede läbimiseks.
 */
public class SosaraIteraator implements Iterator<Node> {
	Node positsioon;

	public SosaraIteraator(Node algus) {
		positsioon = algus;
	}

	@Override
	public boolean hasNext() {
		if (positsioon != null) {
			return true;
		}
		return false;
	}

	@Override
	public Node next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		Node tulem = positsioon;
		// The position moves on before the current node is returned, so hasNext already describes
		// the following node.
		positsioon = positsioon.getNextSibling();
		return tulem;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Unsupported Operation");
	}
}
