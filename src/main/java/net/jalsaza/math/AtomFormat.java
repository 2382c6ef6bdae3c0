package net.jalsaza.math;

/**
 * Display format of an Atom; NONE means the stack's default format for its type.
 */
public enum AtomFormat {
	NONE, DEC, HEX, OCT, BIN, EXP, FIN
}
