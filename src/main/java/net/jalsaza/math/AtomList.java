package net.jalsaza.math;

import java.util.ArrayList;

/**
 * Named Atoms: variables or constants.
 */
public class AtomList {
	private final ArrayList<Atom> _atoms = new ArrayList<Atom>();
	private long _tstamp = System.currentTimeMillis();

	/**
	 * Adds a copy of the Atom under Name.
	 */
	public void addAtom(Atom Value, String Name) {
		Atom a = new Atom(Value);
		a.setName(Name);
		this._atoms.add(a);
		this._tstamp = System.currentTimeMillis();
	}

	/**
	 * Gives Name the Value, adding it when missing.
	 */
	public void setAtom(String Name, Atom Value) {
		Atom a = this.getAtom(Name);
		if (a != null) {
			a.clone(Value);
			this._tstamp = System.currentTimeMillis();
		} else {
			this.addAtom(Value, Name);
		}
	}

	/**
	 * @return the Atom named Name, or null when there is none
	 */
	public Atom getAtom(String Name) {
		for (Atom a : this._atoms)
			if (a.name().equals(Name))
				return a;
		return null;
	}

	public Atom getAtom(int Index) { return this._atoms.get(Index); }
	public boolean AtomExists(String Name) { return this.getAtom(Name) != null; }
	public int length() { return this._atoms.size(); }
	/** Time of the last change in milliseconds */
	public long tstamp() { return this._tstamp; }
}
