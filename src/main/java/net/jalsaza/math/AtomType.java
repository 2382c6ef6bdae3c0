package net.jalsaza.math;

/**
 * Kind of value an Atom holds.
 */
public enum AtomType {
	INTEGER, REAL, COMPLEX, VECTOR, EXPRESSION, SYMBOL, NULL
}
