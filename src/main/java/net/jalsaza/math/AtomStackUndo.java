package net.jalsaza.math;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Snapshots of a stack's entries; each pop takes one and each undo restores the newest.
 */
public class AtomStackUndo {
	private final ArrayList<Atom[]> _snapshots = new ArrayList<Atom[]>();

	/**
	 * Keeps the stack's entries (bottom first); at most the stack's size of snapshots stay.
	 */
	public void takeSnapshot(AtomStack Stack) {
		this._snapshots.add(Arrays.copyOf(Stack.Atoms(), Stack.count()));
		if (this._snapshots.size() > Stack.size())
			this._snapshots.remove(0);
	}

	/**
	 * Puts the newest snapshot back on the stack and drops it.
	 * @return false when there is none
	 */
	public boolean restoreSnapshot(AtomStack Stack) {
		if (this._snapshots.isEmpty())
			return false;
		Atom[] atoms = this._snapshots.remove(this._snapshots.size() - 1);
		Stack.clear();
		for (Atom a : atoms)
			Stack.push(a);
		return true;
	}
}
