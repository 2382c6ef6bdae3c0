package net.jalsaza.math;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * The function table: every AtomFuncType under its own name, plus the operators and the R2C
 * function that AtomInter builds. Names are looked up ignoring case.
 */
public class AtomFunc {
	public static final String STO_STR = "\u25B6";

	private static final EnumSet<AtomFuncType> TWO_ARGS = EnumSet.of(AtomFuncType.ADD, AtomFuncType.SUB,
			AtomFuncType.MUL, AtomFuncType.DIV, AtomFuncType.ROOTN, AtomFuncType.POW, AtomFuncType.ATAN2,
			AtomFuncType.REAL2COMPLEX, AtomFuncType.POLAR, AtomFuncType.AND, AtomFuncType.OR, AtomFuncType.XOR,
			AtomFuncType.INTDIV, AtomFuncType.INTMOD, AtomFuncType.PERCENT, AtomFuncType.PERCENTT,
			AtomFuncType.PERCENTCH, AtomFuncType.DOT, AtomFuncType.CROSS, AtomFuncType.REAL2VECTOR2, AtomFuncType.STO);

	private static final ArrayList<AtomFunc> _funcs = new ArrayList<AtomFunc>();

	static {
		for (AtomFuncType t : AtomFuncType.values())
			if (t != AtomFuncType.UNKNOWN)
				_funcs.add(new AtomFunc(t.name(), t));
		_funcs.add(new AtomFunc("+", AtomFuncType.ADD));
		_funcs.add(new AtomFunc("-", AtomFuncType.SUB));
		_funcs.add(new AtomFunc("*", AtomFuncType.MUL));
		_funcs.add(new AtomFunc("/", AtomFuncType.DIV));
		_funcs.add(new AtomFunc("^", AtomFuncType.POW));
		_funcs.add(new AtomFunc("!", AtomFuncType.FACTORIAL));
		_funcs.add(new AtomFunc("+/-", AtomFuncType.NEG));
		_funcs.add(new AtomFunc(":=", AtomFuncType.STO));
		_funcs.add(new AtomFunc(STO_STR, AtomFuncType.STO));
		_funcs.add(new AtomFunc("R2C", AtomFuncType.REAL2COMPLEX));
	}

	private final String _name;
	private final AtomFuncType _type;
	private final int _argc;

	private AtomFunc(String Name, AtomFuncType Type) {
		this._name = Name;
		this._type = Type;
		this._argc = AtomFunc.getArgCountByFuncType(Type);
	}

	public String name() { return this._name; }
	public AtomFuncType type() { return this._type; }
	public int argc() { return this._argc; }

	public static int getFuncCount() { return _funcs.size(); }

	/**
	 * @return the function, or null for an unknown name
	 */
	public static AtomFunc getFuncByName(String Name) {
		for (AtomFunc f : _funcs)
			if (f._name.equalsIgnoreCase(Name))
				return f;
		return null;
	}

	/**
	 * @return the function's type, or UNKNOWN for an unknown name
	 */
	public static AtomFuncType getFuncTypeByName(String Name) {
		AtomFunc f = AtomFunc.getFuncByName(Name);
		return (f != null) ? f.type() : AtomFuncType.UNKNOWN;
	}

	public static boolean isFunc(String Name) { return AtomFunc.getFuncByName(Name) != null; }

	public static int getArgCountByFuncType(AtomFuncType Type) {
		if (Type == AtomFuncType.REAL2VECTOR3)
			return 3;
		if (TWO_ARGS.contains(Type))
			return 2;
		return ((Type == AtomFuncType.MEMRCL) || (Type == AtomFuncType.MEMCLEAR)) ? 0 : 1;
	}
}
