package net.jalsaza.math;

import java.util.ArrayList;

/**
 * Results of algebraic calculations, newest first.
 */
public class AtomInterHistory {
	private final ArrayList<Atom> _results = new ArrayList<Atom>();

	public void add(Atom Result) { this._results.add(0, new Atom(Result)); }
	public int count() { return this._results.size(); }
	public Atom getResult(int Index) { return this._results.get(Index); }
}
