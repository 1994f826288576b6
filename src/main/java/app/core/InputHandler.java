/*
 * Keeps objects in a Vector in the order added; insertAt shifts later items up by one, and remove
 * drops only the first equal element.
 */
package app.core;

import java.util.Vector;

// ordered object list (the draw list)
public class InputHandler {
	private Vector items = new Vector();

	public int size() {
		return items.size();
	}

	public Object get(int i) {
		return items.elementAt(i);
	}

	public void add(Object o) {
		items.addElement(o);
	}

	public void insertAt(int i, Object o) {
		items.insertElementAt(o, i);
	}

	public void remove(Object o) {
		items.removeElement(o);
	}
}
