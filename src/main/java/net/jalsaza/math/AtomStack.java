/*
 * Keeps a fixed-capacity stack of Atom values for a postfix calculator and runs numeric, logical,
 * format, vector, memory and variable operations on it. Eval(AtomFuncType) pops a function's
 * arguments, dispatches on the function type, then pushes either the result or the original
 * arguments back, while Eval(String) tokenizes a line and pushes values or calls that Eval token
 * by token. Most operations first reset _errCode to OK and then set one of the numbered codes,
 * which errorMsg() maps to text. The memory register, constants, variables, undo, history and
 * angle measure are shared state; the setters attach the optional collaborators, and a null one
 * makes the code skip that feature.
 */
package net.jalsaza.math;

public class AtomStack	{
	private static final String TAG = "JalsaZa.AtomStack";
	/**
	 * Capacity, set to 32 by the constructor; push refuses to go beyond it.
	 */
	private int _size = 0;
	/**
	 * Storage with the bottom at index 0 and the top at _ptr; slots above _ptr are kept as
	 * Atom.Null.
	 */
	private Atom[] _Atoms = null;
	private AtomStackUndo _undo = null;
	/**
	 * Array index of the top element, -1 when empty, so count() is _ptr + 1.
	 */
	private int _ptr = -1;
	/**
	 * Number of decimal digits used by isLessThanExpo; setPrecision ignores values outside 0..10.
	 */
	private int _prec = 5;
    private boolean _allowComplex = false;

    private AtomFormat _defaultIntFormat = AtomFormat.DEC;
    private AtomFormat _defaultRealFormat = AtomFormat.DEC;
    /**
     * Memory register; memSto clones into this same object, while memClear and MEMCLEAR replace it
     * with a new Atom(0.0).
     */
    private Atom _mem = null;
    private AtomInter _inter = null;
    private AtomList _const = null;
    private AtomList _vars = null;
    /**
     * Read only by the ANS function in Eval.
     */
    private AtomInterHistory _history = null;

    /**
     * Each code is also the index of its text in _errMsgs, so values must stay consecutive from 0.
     */
    public final static int OK = 0;									// OK
	public final static int UNKNOWN_STACK_FUNC = 1;					// Unknown stack function
	public final static int NOT_ENOUGH_ARGS = 2;									// Not enough arguments on stack
	public final static int NULL_STACK_ARG = 3;						// NULL stack argument
	public final static int DIVISION_BY_ZERO = 4;					// Division by zero
    public final static int NULL_RESULT = 5;						// NULL result
    public final static int EMPTY_STACK = 6;						// Empty stack
	public final static int FULL_STACK = 7;							// Stack is full
	public final static int OUT_OF_BOUNDS = 8;						// Index is out of bounds
	public final static int INCONSISTENT_ARGS = 9;			// Inconsistent arguments
    public final static int OPERATION_NOT_ALLOWED = 10;		// Operation not allowed
    public final static int INVALID_RESULT = 11;			// Invalid result
    public final static int INVALID_ARGS = 12;				// Invalid argument(s)
    public final static int INVALID_INPUT = 13;				// Invalid input
    public final static int VARIABLE_NOT_FOUND = 14;		// Variable was not found
    public final static int UNKNOWN_ERROR = 15;				// Unknown error
    
	private int _errCode = OK;
	/**
	 * Order must match the codes 0..15; errorMsg() and the final log in Eval index this array
	 * directly, so a code with no entry here would throw ArrayIndexOutOfBoundsException.
	 */
	private String[] _errMsgs = {
    		"OK!",
    		"Unknown stack function!",
    		"Not enough arguments on stack!",
    		"NULL stack argument!",				
    		"Division by zero!",				
    		"NULL result!",						
    		"Empty stack!",						
    		"Stack is full!",					
    		"Index out of bounds!",				
    		"Inconsistent arguments!",			
    		"Operation not allowed!",			
    		"Invalid result!",					
    		"Invalid argument(s)!",				
    		"Invalid input",					
    		"Variable not found",				
    		"Unknown error!"                    
	};

	/**
	 * RADIAN after construction; read by the trigonometric cases of Eval.
	 */
	private AtomStackAngleMeasure _angleMeasure;
	public AtomStackAngleMeasure angleMeasure() { return _angleMeasure; }
	
	/**
	 * Converts a radian result into the current measure; RADIAN, or any other value, returns the
	 * atom unchanged. For example pi becomes 180 in DEGREE and 200 in GRADIAN.
	 */
	private Atom convertFromRadIfNeeded(Atom atom)	{
		if (_angleMeasure == AtomStackAngleMeasure.DEGREE)	{
			atom = atom.rad2deg();
		}	else if (_angleMeasure == AtomStackAngleMeasure.GRADIAN)	{
			atom = atom.rad2grad();
		}
		
		return atom;
	}

	/**
	 * Inverse of convertFromRadIfNeeded: in GRADIAN, 200 becomes pi; in RADIAN the atom passes
	 * through.
	 */
	private Atom convertToRadIfNeeded(Atom atom)	{
		if (_angleMeasure == AtomStackAngleMeasure.DEGREE)	{
			atom = atom.deg2rad();
		}	else if (_angleMeasure == AtomStackAngleMeasure.GRADIAN)	{
			atom = atom.grad2rad();
		}
		
		return atom;
	}
	
    /**
     * Checks if a double value is less than current exponential format
     * @param d Double value
     * @return true if and only if |d| < (10 ^ (-prec))
     */
    private boolean isLessThanExpo(double d)    {

        // The bound is built by dividing 1.0 by ten _prec times: with _prec 5 it is 0.00001, with
        // _prec 0 it is 1.0. The test is strict on both sides, so 0.0 also returns true.
        boolean result = false;
        double x = 1.0;

        for (int i=0; i<_prec ; i++) x = x / 10.0;
        if ((d < x) && (d > (-1.0 * x)))    {
            result = true;
        }

        return result;

    }

    /**
     * Checks if a double value is greater than the current exponential format
     * @param d Double value
     * @return true if and only if |d| > (10 ^ 10)
     */
    private boolean isGreaterThanExpo(double d) {
        boolean result = false;
        // The upper bound is fixed at 1e10 and does not depend on _prec; exactly 1e10 returns
        // false.
        double x = 10000000000.0;
        if ((d < (-1.0 * x)) || ((d > x))) {
            result = true;
        }
        return result;
    }

    /**
     * Converts an Atom to Format.EXP, if needed.
     * Currently, it is REAL | COMPLEX
     * @param atom
     */
    private void convertDouble2ExpIfNeeded(Atom atom) {
        // Only REAL-like (double) and COMPLEX atoms can be switched to EXP; a complex one switches
        // when either part is below or above the bounds. Other atoms keep their format.
        if (atom.isDouble())    {
            if (isLessThanExpo(atom.asDouble()) || isGreaterThanExpo(atom.asDouble())) {
                atom.setFormat(AtomFormat.EXP);
            }
        }
        else if (atom.isComplex())  {

            Complex c = atom.asComplex();

            if (isLessThanExpo(c.real()) || isLessThanExpo(c.imag()) ||
                isGreaterThanExpo(c.real()) || isGreaterThanExpo(c.imag())) {

                atom.setFormat(AtomFormat.EXP);
            }

        }
    }

    /**
	 * CTOR
	 */
	public AtomStack()	{

        // Leaves _undo, _const, _vars, _inter and _history null; features that need them stay
        // inert until the setters are called.
        AtomUtils.logDebug(AtomStack.TAG, "Allocating AtomStack, it can handle: %d function(s)...", AtomFunc.getFuncCount());
		
		// Every slot is filled with Atom.Null so that slots above _ptr hold Null from the start,
		// as clear, pop and drop also leave them.
		this._size = 32;
		this._Atoms = new Atom[this._size];
		// Init Atoms
		for (int i=0; i<this._size; i++)
			this._Atoms[i] = Atom.Null;
		// Init angle measure...
		this._angleMeasure = AtomStackAngleMeasure.RADIAN;

        // Mem for MEMSTO, MEMADD, MEMSUB, MEMRCL, MEMCLEAR
        this._mem = new Atom(0.0);

    }

    /**
     * Only logs and delegates; a Throwable from the superclass is printed, not rethrown.
     */
    @Override
    public void finalize()    {
        AtomUtils.logDebug(AtomStack.TAG,  "finalize(): destroying stack object...");
        try {
            super.finalize();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /*
        Public properties
     */
	
	/**
	 * Returns Pointer
	 * @return
	 */
	public int ptr() { return this._ptr; }
	/**
	 * Returns count of Atoms
	 * @return
	 */
	public int count() {	return this._ptr + 1; }	
	/**
	 * Returns reference to Atoms
	 * @return
	 */
	public Atom[] Atoms()	{ return this._Atoms;	}
	/**
	 * Return Size
	 * @return
	 */
	public int size()	{ return this._size;	}
	/**
	 * Return Precision
	 * @return
	 */
	public int prec()	{	return this._prec;	}	
	/**
	 * Returns memory
	 * @return Reference to memory
	 */
	public Atom getMem()	{ return this._mem; }
	/**
	 * Returns all constants
	 * @return Reference to Constants
	 */
	public AtomList getConstants() { return this._const; }
	/**
	 * Returns all variables
	 * @return Reference to Variables
	 */
	public AtomList getVariables() { return this._vars; }
	/**
	 * Returns stack undo
	 * @return Reference to AtomStackUndo
	 */
	public AtomStackUndo getStackUndo() { return this._undo; }
	/**
	 * Returns if complex is allowed
	 * @return Currently set value
	 */
	public boolean allowComplex() { return _allowComplex; }
	
	/**
	 * Returns Default Integer Format (DEC, HEX, BIN, OCT)
	 * @return AtomFormat 
	 */
	public AtomFormat defaultIntFormat() {	return this._defaultIntFormat; }
	/**
	 * Retuns Default Real Format (DEC, EXP)
	 * @return AtomFormat
	 */
	public AtomFormat defaultRealFormat() {	return this._defaultRealFormat;	}
	/**
	 * Returns error code
	 * @return code
	 */
	public int errorCode() { return this._errCode; }
	/**
	 * Returns error message by code
	 * @return
	 */
	public String errorMsg() { return this._errMsgs[this._errCode];	}
	
	/*
	 * Public setters
	 */
	
	/**
	 * Sets allow complex
	 * @param Allow
	 * @return Currently set value
	 */
	public boolean allowComplex(boolean Allow) {
        // Affects later pushes only; complex atoms already on the stack stay.
        AtomUtils.logDebug(AtomStack.TAG, "Setting allowComplex to [" + Allow + "]");
		this._allowComplex = Allow;	
		return this._allowComplex;
	}
	/**
	 * Setter
	 * @param Measure
	 */
	public void setAngleMeasure(AtomStackAngleMeasure Measure) { this._angleMeasure = Measure; }
	/**
	 * Setter for Precision
	 * @param prec Precision
	 */
	public void setPrecision(int prec) { if ((prec >= 0) && (prec <= 10)) this._prec = prec;	}
	/**
	 * setter
	 * @param Format
	 */
	public void setDefaultIntFormat(AtomFormat Format) { this._defaultIntFormat = Format;	}
	
	/**
	 * Setter
	 * @param Format
	 */
	public void setDefaultRealFormat(AtomFormat Format) { this._defaultRealFormat = Format;	}
	
	/**
	 * Setter
	 * @param Inter
	 */
	public void setInter(AtomInter Inter) { this._inter = Inter; }
	/**
	 * Setter
	 * @param list
	 */
	public void setConst(AtomList list) { this._const = list;	}
	/**
	 * Setter
	 * @param list
	 */
	public void setVars(AtomList list) { this._vars = list;	}
	/**
	 * Setter
	 * @param undo
	 */
	public void setUndo(AtomStackUndo undo) { this._undo = undo;	}
	/**
	 * Setter
	 * @param hist
	 */
	public void setHistory(AtomInterHistory hist) { this._history = hist; }
	
	/**
	 * Returns default Format (INT = default integer format)
	 * Returns (REAL | COMPLEX = default real format)
	 * Returns Format.NONE for unknown type
	 * @param atom
	 * @return
	 */
	public AtomFormat getDefaultFormat4Atom(Atom atom)	{
		// Vectors, expressions and any other type get NONE. For example an INTEGER with HEX set as
		// default integer format yields HEX.
		AtomFormat format = AtomFormat.NONE;
		if (atom.type()==AtomType.INTEGER)
			format = this._defaultIntFormat;
		else if ((atom.type()==AtomType.REAL) || (atom.type()==AtomType.COMPLEX)) 	
			format = this._defaultRealFormat;
		return format;
	}	
	/**
	 * Pushes value on stack
	 * @param v
	 */
	public void push(Atom v)	{
		// On a full stack the value is discarded, _ptr stays and FULL_STACK is set.
		this._errCode = AtomStack.OK;
		if (this._ptr < this._size-1)	{
			// When complex is not allowed, the slot still gets filled, with a NaN real, and the
			// error code stays OK; this also applies to complex results pushed by Eval.
			this._ptr++;

            // Check for complex
			if (v.isComplex() && !this._allowComplex)	{
                AtomUtils.logError(AtomStack.TAG, "Pushing complex Atom when _allowComplex=" + _allowComplex);
                this._Atoms[this._ptr] = new Atom(Double.NaN);
			} else {
				this._Atoms[this._ptr] = new Atom(v);
			}
		}	else	{
			this._errCode = AtomStack.FULL_STACK;
		}
	}
	/**
	 * Pops value from stack
	 * @return
	 */
	public Atom pop()	{
		// The undo snapshot is taken before the element is removed, and only when there is one;
		// each argument Eval pops records its own snapshot.
		Atom res;
		
		this._errCode = AtomStack.OK;
		
		// An empty stack yields Atom.Null plus EMPTY_STACK, and no snapshot.
		if (this._ptr >= 0)	{
			// take undo snapshot...
			if (_undo != null)
				_undo.takeSnapshot(this);
			
			res = this._Atoms[this._ptr];
			this._Atoms[this._ptr--] = Atom.Null;
		}	else	{
			res = Atom.Null;
			this._errCode = AtomStack.EMPTY_STACK;
		}
		return res;
	}
	/**
	 * Returns Atom at Index
	 * @param Index
	 * @return Atom at Index
	 */
	public Atom getAtom(int Index)	{
		// Index counts from the top: 0 is the top. With _ptr 4, Index 1 reads _Atoms[3]. The array
		// element itself is returned, not a new Atom.
		Atom res;
		
		this._errCode = AtomStack.OK;
		
		if ((Index >= 0) && (Index <= this._ptr))	{
			res = this._Atoms[this._ptr - Index];
		}	else	{
			res = Atom.Null;
			this._errCode = AtomStack.OUT_OF_BOUNDS;
		}
		return res;
	}
	/**
	 * Sets Atom at Index
	 * @param Index
	 * @param Value
	 */
	public void setAtom(int Index, Atom Value)	{
		// Only replaces an existing entry; it cannot grow the stack, so Index 0 on an empty stack
		// gives OUT_OF_BOUNDS.
		this._errCode = AtomStack.OK;
		
		if ((Index >= 0) && (Index <= this._ptr))	
			this._Atoms[this._ptr - Index] = new Atom(Value);
		else
			this._errCode = AtomStack.OUT_OF_BOUNDS;
		
	}
	/**
	 * Clears stack
	 */
	public void clear() {
		// Takes no undo snapshot, unlike pop.
		this._errCode = AtomStack.OK;
		for (int i=0; i<=this._ptr; i++)
			this._Atoms[i] = Atom.Null;
		this._ptr = -1;
	}
	/**
	 * Checks if stack is empty.
	 * @return TRUE If Empty
	 */
	public boolean isEmpty() { return this._ptr == -1; }
	
	/**
	 * Drops Atom
	 * @param Index Atom index
	 */
	public void drop(int Index)	{
		// Entries above the removed one shift down one slot. With [a,b,c,d] (_ptr 3), drop(1)
		// removes c: _Atoms[2] becomes d, _Atoms[3] becomes Null, giving [a,b,d].
		this._errCode = AtomStack.OK;
		
		if ((Index >= 0) && (Index <= this._ptr))	{
			for (int i=this._ptr - Index; i<this._ptr ; i++)
				this._Atoms[i] = this._Atoms[i+1];
			this._Atoms[this._ptr] = Atom.Null;
			this._ptr--;
		}	else
			this._errCode = AtomStack.OUT_OF_BOUNDS;
	}
	
	/**
	 * Swaps two Atoms
	 * @param Index1 (from 0)
	 * @param Index2 (from 0)
	 */
	public void swap(int Index1, int Index2)	{
		// Both indices count from the top; equal indices leave the stack unchanged with OK.
		this._errCode = AtomStack.OK;
		
		if ((Index1 >= 0) && (Index1 <= this._ptr) && (Index2 >= 0) && (Index2 <= this._ptr))	{
			Atom tmp = this._Atoms[this._ptr - Index1];
			this._Atoms[this._ptr - Index1] = this._Atoms[this._ptr - Index2];
			this._Atoms[this._ptr - Index2] = tmp;
		}	else	{
			this._errCode = AtomStack.OUT_OF_BOUNDS;
		}
	}
	
	/**
	 * Puts Specified Atom to the TOP, other shift down. (To the end)
	 * @param Index (0 based)
	 */
	public void toTop(int Index)	{
		// The count does not change. With [a,b,c,d], toTop(2) takes b, shifts c and d down and
		// gives [a,c,d,b].
		this._errCode = AtomStack.OK;
		
		if ((Index >= 0) && (Index <= this._ptr))	{
			Atom tmp = this._Atoms[this._ptr - Index];
			for (int i=this._ptr - Index; i< this._ptr; i++)
				this._Atoms[i] = this._Atoms[i + 1];
			this._Atoms[this._ptr] = tmp;
		}	else 
			this._errCode = AtomStack.OUT_OF_BOUNDS; 
		
	}
	
	/**
	 * Undos
	 * @return
	 */
	public boolean undo() {
		// Returns false when no undo object is attached; otherwise the result comes from
		// restoreSnapshot.
		return (_undo != null) ? _undo.restoreSnapshot(this) : false;	 
	}
	
	/**
	 * Stores Atom in memory
	 * @param Value
	 */
	public void memSto(Atom Value) {
		// Copies into the existing register, so references from getMem or memRcl see the new
		// value. _errCode is not touched.
		this._mem.clone(Value);
	}
	/**
	 * Recalls Atom from memory
	 * @return Stored Atom in memory
	 */
	public Atom memRcl()	{
		// Returns the register itself, not a copy; the MEMRCL function pushes a copy instead.
		return this._mem;
	}
    /**
     * Clears memory (sets _mem=0)
     */
    public void memClear() {
        // Replaces the object, so references taken earlier keep the old value.
        this._mem = new Atom(0.0);
    }
	/**
	 * Evaluates stack Function and stores result on top of the stack
	 * -- if function succeeds;
	 * Or, it returns input arguments back onto the stack
	 * @param func Stack Function to evaluate
     * return Error code (or OK if no errors)
	 */
	public int Eval(AtomFuncType func)	{
		// Flow: check argument count, pop arguments into ArgV, compute res in the switch, then
		// push res on success or push ArgV back on any failure so the stack looks as before (undo
		// snapshots from the pops remain).
		boolean isOk = true;
		// A negative count marks a variadic function that takes the whole stack; zero marks the
		// no-argument functions handled in the final else.
		int ArgC = AtomFunc.getArgCountByFuncType(func);
		int resCode = AtomStack.OK;

        this._errCode = AtomStack.OK;
		
		if (ArgC != 0)	{
			
			// Variable Argument Count...
			if (ArgC < 0)
				ArgC = this._ptr + 1;
			else
				if (ArgC > this._ptr + 1)	{
                    // Nothing has been popped yet, so on failure the stack is untouched; for
                    // example a two-argument function with one item gives NOT_ENOUGH_ARGS, and
                    // with none gives EMPTY_STACK.
                    isOk = false;
                    resCode = (this._ptr == -1) ? AtomStack.EMPTY_STACK : AtomStack.NOT_ENOUGH_ARGS;
                }

			if (isOk)	{
				
				Atom res = null;
				// Filled from the end: the top of the stack lands in ArgV[ArgC-1]. With 7 below 2,
				// SUB computes 7 - 2 = 5.
				Atom[] ArgV = new Atom[ArgC];
				// Collects the arguments in stack order, used only for the debug log.
				String s="";

				for (int i=ArgC-1; (i>=0) && isOk; i--)	{
					// A Null argument stops gathering; it stays on the stack, and the arguments
					// already popped (ArgV[i+1..]) are pushed back in their original order.
					if (this.getAtom(0).isNull())	{
						isOk = false;
						resCode = AtomStack.NULL_STACK_ARG;

                        AtomUtils.logDebug(AtomStack.TAG, "NULL Argument at " + i + "; pushing args back...");

						/* Return args back on the stack */
						for (int j=i+1; j<ArgC; j++)
							this.push(ArgV[j]);
					
					}	else	{
                        AtomUtils.logDebug(AtomStack.TAG, "Popping ArgV[" + i + "]: " + this.getAtom(0).toString());
						// Each pop resets _errCode to OK and takes an undo snapshot.
						ArgV[i] = this.pop();
						s = ArgV[i].asString()+ " " +s;
					}
				}
				// Only reached with all arguments popped; resCode starts OK here and the cases
				// below may set it.
				if (isOk && (resCode == AtomStack.OK))	{
                    AtomUtils.logDebug(AtomStack.TAG, "Evaluating: " + func + " on [" + s.trim() + "]");
					// evaluating...
					
					Atom tmp;
					
					switch (func)	{

                        // 2 arg
						case ADD:
							res = Atom.add(ArgV[0], ArgV[1]);
							break;
						case SUB:
							res = Atom.sub(ArgV[0], ArgV[1]);		
							break;	
						case MUL:
							res = Atom.mul(ArgV[0], ArgV[1]);	
							break;
						case DIV:
							// Only numeric divisors are checked; asDouble()==0 also matches -0.0.
							// For 5 and 0, res is Null, DIVISION_BY_ZERO is set and both values go
							// back.
							if (ArgV[1].isNumeric() && ArgV[1].asDouble()==0)	{
								res = Atom.Null;
								resCode = AtomStack.DIVISION_BY_ZERO;
							}	else
								res = Atom.div(ArgV[0], ArgV[1]);
							break;

                        // 1 arg
						case NEG:
							res = Atom.neg(ArgV[0]);
							// The result keeps the input's display format, so a HEX integer stays
							// HEX after negation.
							res.setFormat(ArgV[0].format());
							break;
						case SIGN:
							res = Atom.sign(ArgV[0]);
							break;
						case ONEPERX:
							// Computed as Atom.div(1.0, x), so 4 gives 0.25.
							tmp = new Atom(1.0);
							res = Atom.div(tmp, ArgV[0]);
							break;
						case FACTORIAL:
							res = Atom.factorial(ArgV[0]);
							break;
						case ABS:
							res = Atom.abs(ArgV[0]);
							break;
						case SQRT:
							res = Atom.sqrt(ArgV[0]);
							break;
						case ROOTN: 
							// The radicand is below and the root degree on top: 8 then 3 gives
							// 8^(1/3) = 2.
							res = Atom.pow(ArgV[0], Atom.div(new Atom(1.0), ArgV[1]));
							break;
						case POW: 
							res = Atom.pow(ArgV[0], ArgV[1]);
							break;
						case POW2:
							// Squared by multiplying the value with itself rather than by pow.
							res = Atom.mul(ArgV[0], ArgV[0]);
							break;
						case LN:
							res = Atom.ln(ArgV[0]);
							break;
						case LOG:
							res = Atom.log(ArgV[0]);
							break;
						case ALOG:
							// Ten raised to the argument: 2 gives 100.
							tmp = new Atom(10.0);
							res = Atom.pow(tmp, ArgV[0]);
							break;
						case LNP1:
							res = Atom.lnp1(ArgV[0]);
							break;
						case EXP:				
							res = Atom.exp(ArgV[0]);
							break;
						case EXPM:
							res = Atom.expm(ArgV[0]);
							break;
						case SIN:			
							// The forward trigonometric functions take their argument in the
							// current angle measure and convert it to radians first. For example,
							// 90 in DEGREE becomes pi/2 before sin. The hyperbolic ones take no
							// angle and use their argument as it is.
							res = Atom.sin(this.convertToRadIfNeeded(ArgV[0]));
							break;
						case SINH:
							res = Atom.sinh(ArgV[0]);		
							break;
						case COS:
							res = Atom.cos(this.convertToRadIfNeeded(ArgV[0]));
							break;
						case COSH:
							res = Atom.cosh(ArgV[0]);
							break;
						case TAN:
							res = Atom.tan(this.convertToRadIfNeeded(ArgV[0]));
							break;
						case TANH:
							res = Atom.tanh(ArgV[0]);
							break;
						case CTG:
							res = Atom.cot(this.convertToRadIfNeeded(ArgV[0]));
							break;
						case CTGH:
							res = Atom.coth(ArgV[0]);
							break;
						case ASIN:			
							tmp = Atom.asin(ArgV[0]);
							// Inverse functions compute in radians and then convert to the current
							// angle measure. In DEGREE mode, asin(1) = pi/2 is returned as 90. The
							// inverse hyperbolic ones give no angle and are not converted.
							res = this.convertFromRadIfNeeded(tmp);
							break;
						case ASINH:
							res = Atom.asinh(ArgV[0]);
							break;
						case ACOS:			
							tmp = Atom.acos(ArgV[0]);
							res = this.convertFromRadIfNeeded(tmp);
							break;
						case ACOSH:
							res = Atom.acosh(ArgV[0]);
							break;
						case ATAN:			
							tmp = Atom.atan(ArgV[0]);
							res = this.convertFromRadIfNeeded(tmp);
							break;
						case ATANH:
							res = Atom.atanh(ArgV[0]);
							break;
							
						case ATAN2:
							// The value below is the first argument and the top the second; the
							// radian result is then converted to the current angle measure.
							tmp = Atom.atan2(ArgV[0], ArgV[1]);
							res = this.convertFromRadIfNeeded(tmp);
							break;
						case ACTG:
							tmp = Atom.acot(ArgV[0]);
							res = this.convertFromRadIfNeeded(tmp);
							break;
						case ACTGH:
							res = Atom.acoth(ArgV[0]);
							break;
							
						case REAL2COMPLEX:						
							// Built from the two values in stack order. The push at the end still
							// obeys _allowComplex, so with complex disallowed a NaN is stored in
							// its place.
							res = Atom.Real2Complex(ArgV[0], ArgV[1]);
							break;
	
						case REAL:						
							res = Atom.real(ArgV[0]);
							break;
						case IMAG:
							res = Atom.imag(ArgV[0]);
							break;
						case ARG:			
							res = Atom.arg(ArgV[0]);
							break;
						case CONJ:
							res = Atom.conj(ArgV[0]);
							break;
						case NORM:
							res = Atom.norm(ArgV[0]);
							break;
						case POLAR:
							res = Atom.polar(ArgV[0], ArgV[1]);
							break;

                        // format conversion
						case DEC:
							// These conversions change only the representation of integer atoms;
							// how non-integers are handled is up to Atom.
							res = Atom.int2dec(ArgV[0]);
							break;
						case BIN:
							res = Atom.int2bin(ArgV[0]);
							break;
						case OCT:
							res = Atom.int2oct(ArgV[0]);
							break;
						case HEX:
							res = Atom.int2hex(ArgV[0]);
							break;
							
						case REAL2EXPONENT:
							res = Atom.real2exponent(ArgV[0]);
							break;
						case EXPONENT2REAL:
							res = Atom.exponent2real(ArgV[0]);
							break;	
																	
						// Explicit conversions ignore _angleMeasure and always convert between the
						// named units.
						case DEG2RAD:		
							res = Atom.deg2rad(ArgV[0]);
							break;
						case RAD2DEG:
							res = Atom.rad2deg(ArgV[0]);
							break;
						case GRAD2RAD:
							res = Atom.grad2rad(ArgV[0]);
							break;				
						case RAD2GRAD:
							res = Atom.rad2grad(ArgV[0]);				
							break;
						case NOT:			
							res = Atom.anot(ArgV[0]);
							break;
						case AND:
							res = Atom.aand(ArgV[0], ArgV[1]);
							break;
						case OR:
							res = Atom.aor(ArgV[0], ArgV[1]);
							break;
						case XOR:
							res = Atom.axor(ArgV[0], ArgV[1]);
							break;
							
						case INTDIV:
							res = Atom.adiv(ArgV[0], ArgV[1]);
							break;
						case INTMOD:			
							res = Atom.amod(ArgV[0], ArgV[1]);
							break;
						case SLB:						
							res = Atom.aslb(ArgV[0]);		
							break;
						case SRB:						
							res = Atom.asrb(ArgV[0]);
							break;
						case RLB:
							res = Atom.arlb(ArgV[0]);				
							break;
						case RRB:
							res = Atom.arrb(ArgV[0]);					
							break;
                        case GAMMA: {
                            res = Atom.gamma(ArgV[0]);
                            break;
                        }
                        case PSI:   {
                            res = Atom.psi(ArgV[0]);
                            break;
                        }
                        case IP:    {
                            res = Atom.ip(ArgV[0]);
                            break;
                        }
                        case FP:    {
                            res = Atom.fp(ArgV[0]);
                            break;
                        }
                        case PERCENT:   {
                            res = Atom.percent(ArgV[0], ArgV[1]);
                            break;
                        }
                        case PERCENTT:  {
                            res = Atom.percentt(ArgV[0], ArgV[1]);
                            break;
                        }
                        case PERCENTCH: {
                            res = Atom.percentch(ArgV[0], ArgV[1]);
                            break;
                        }
                        case DOT: {
                            // A non-vector operand leaves res null with INVALID_ARGS, so both
                            // operands are pushed back.
                            if ((!ArgV[0].isVector()) || (!ArgV[1].isVector())) {
                                resCode = AtomStack.INVALID_ARGS;
                            } else {
                                res = Atom.dot(ArgV[0], ArgV[1]);
                            }
                            break;
                        }
                        case CROSS: {
                            if ((!ArgV[0].isVector()) || (!ArgV[1].isVector())) {
                                resCode = AtomStack.INVALID_ARGS;
                            } else {
                                res = Atom.cross(ArgV[0], ArgV[1]);
                            }
                            break;
                        }
                        case REAL2VECTOR2: {
                            if (ArgV[0].isNumeric() && ArgV[1].isNumeric()) {
                                // The lower value becomes the first component: 1 then 2 gives the
                                // vector (1, 2).
                                Vector v = new Vector(ArgV[0].asDouble(), ArgV[1].asDouble());
                                res = new Atom(v);
                            } else {
                                resCode = AtomStack.INVALID_ARGS;
                            }
                            break;
                        }
                        case REAL2VECTOR3: {
                            // Three numeric values, lowest first, become (x, y, z); any other
                            // argument gives INVALID_ARGS.
                            if (ArgV[0].isNumeric() && ArgV[1].isNumeric() && ArgV[2].isNumeric()) {
                                Vector v = new Vector(ArgV[0].asDouble(), ArgV[1].asDouble(), ArgV[2].asDouble());
                                res = new Atom(v);
                            } else {
                                resCode = AtomStack.INVALID_ARGS;
                            }
                            break;
                        }
                        case ANS: {
                            if (!ArgV[0].isNumeric()) {
                                resCode = AtomStack.INVALID_ARGS;
                            } else {
                                // The argument is 1-based: 1 reads getResult(0). Without history,
                                // or out of range, res stays null, giving NULL_RESULT and the
                                // argument back on the stack.
                                int i = ArgV[0].asInteger() - 1;
                                if ((this._history != null) && (i >= 0) && (i < this._history.count())) {
                                    res = this._history.getResult(i);
                                }
                            }
                            break;
                        }
                        case STO: {
                            // The value is below and the symbol name on top. On success the stored
                            // variable is pushed as the result; a failure in storeVariable returns
                            // null and sets _errCode.
                            if ((!ArgV[1].isExpression()) || (!AtomUtils.isSymbolStr(ArgV[1].asExpression()))) {
                                resCode = AtomStack.INVALID_ARGS;
                            } else {
                                // Storing ArgV[0] as ArgV[1]
                                res = this.storeVariable(ArgV[1], ArgV[0]);
                            }
                            break;
                        }
                        case RCL: {
                            // The name must be a symbol expression; recallVariable looks only in
                            // the variables, not the constants.
                            if ((!ArgV[0].isExpression()) || (!AtomUtils.isSymbolStr(ArgV[0].asExpression()))) {
                                resCode = AtomStack.INVALID_ARGS;
                            } else {
                                res = this.recallVariable(ArgV[0]);
                            }
                            break;
                        }
                        case MEMSTO: {
                            // The value goes to memory and is also pushed back as the result, so
                            // the stack does not shrink.
                            res = new Atom(ArgV[0]);
                            this.memSto(res);
                            break;
                        }
                        case MEMADD : {
                            // The sum is pushed as well as stored. With memory 10 and 5 on top,
                            // memory becomes 15 and 15 replaces the 5; a Null or null sum leaves
                            // memory unchanged.
                            res = Atom.add(this._mem, ArgV[0]);
                            if ((res != null) && (res != Atom.Null)) {
                                this._mem.clone(res);
                            }
                            break;
                        }
                        case MEMSUB: {
                            res = Atom.sub(this._mem, ArgV[0]);
                            if ((res != null) && (res != Atom.Null)) {
                                this._mem.clone(res);
                            }
                            break;
                        }
                        case EVALEXP : {
                            // A non-expression argument leaves res null, so it is reported as
                            // NULL_RESULT and pushed back.
                            if (ArgV[0].isExpression()) {
                                res = this.evalExpression(ArgV[0].asExpression());
                            }
                            break;
                        }

						default:
							// Any function with arguments that has no case here fails with
							// NULL_RESULT and its arguments are restored.
							res = Atom.Null;
					}
					
					// Picks up codes set as side effects by storeVariable, recallVariable or
					// evalExpression when the switch itself reported none.
					if ((resCode == AtomStack.OK) && (this._errCode != AtomStack.OK))
						resCode = this._errCode;
					
					// A null or Null result with no other code becomes NULL_RESULT; arguments
					// return from ArgV[0] upward, restoring the original order.
					if (!isOk || (resCode != AtomStack.OK) || (res==null) || (res.isNull()))	{
                        if (res == null)    {
                            if (resCode == AtomStack.OK) {
                                resCode = AtomStack.NULL_RESULT;
                            }
                        }   else if (res.isNull())    {
                            if (resCode == AtomStack.OK) {
                                resCode = AtomStack.NULL_RESULT;
                            }
                        }
                        AtomUtils.logDebug(AtomStack.TAG, "Res=" + res + ";resCode=" + resCode + ";isOk=" + isOk + "; pushing args back...");
						/* Return args back on the stack */
						for (int i=0; i<ArgC; i++)
							this.push(ArgV[i]);
					}	else	{
                        AtomUtils.logDebug(AtomStack.TAG, "Result = [" + res.toString() + "]");
						this.push(res);
					}
				}
			}
			// The pushes above reset _errCode to OK, so resCode normally lands here; a code a push
			// left, such as FULL_STACK, is kept instead.
			if ((_errCode == AtomStack.OK) && (resCode != AtomStack.OK))
				_errCode = resCode;
		}	else	{
            // Only MEMRCL and MEMCLEAR are handled without arguments; any other zero-argument
            // function sets UNKNOWN_ERROR. MEMRCL pushes a copy of the register, not the register
            // itself.
            if ((func == AtomFuncType.MEMRCL) && (ArgC==0)) {
                Atom a = new Atom(this._mem);
                this.push(a);
            } else if ((func == AtomFuncType.MEMCLEAR) && (ArgC==0)) {
                this._mem = new Atom(0.0);
            } else  {
                _errCode = AtomStack.UNKNOWN_ERROR;
            }
		}

        // Requires _errCode to be a valid index into _errMsgs.
        AtomUtils.logDebug(AtomStack.TAG, "Eval(" + func + "): _errCode=" + _errCode + " (" + _errMsgs[_errCode] + ")");

		// Returns _errCode, not resCode, so callers get the same value errorCode() reports.
		return _errCode;
	}
	/**
	 * Processes String
	 * @param input
	 * @return Error code (OK if succeeded, -1 for empty input)
	 */
	public int Eval(String input)	{
		
		// -1 stays for empty input and for input that yields no tokens.
		int resCode = -1;

        if (input.length() > 0) {

            String[] tokens = AtomTokenizator.makeTokens(input);
			
			if (tokens.length > 0)	{
				resCode = AtomStack.OK; 
				// Tokens run left to right and the loop stops at the first non-OK code; values
				// pushed and functions run before it stay on the stack.
				for (int i=0; (i < tokens.length) && (resCode==AtomStack.OK); i++)	{
					// Function names are tested first, so a token that is both a function name and
					// a valid atom is evaluated as a function.
					if (AtomFunc.isFunc(tokens[i]))	{
						AtomFunc f = AtomFunc.getFuncByName(tokens[i]);
						resCode = this.Eval(f.type());
												
					}	else if (AtomUtils.isAtom(tokens[i]))	{
						Atom a = AtomUtils.String2Atom(tokens[i]);
						if (!a.isNull())	{
							// A symbol resolves to a constant first, then to a variable; if
							// neither holds it, the symbol itself is pushed, which is how STO and
							// RCL get their name argument. A name that already has a variable is
							// pushed as its value here.
							if (a.isSymbol())	{
                                AtomUtils.logDebug(AtomStack.TAG, "a=" + a + " is Symbol...");
								String name = a.asExpression();
								Atom val = null;
								if (this._const != null)	{
									if (this._const.AtomExists(name))	{
                                        AtomUtils.logDebug(AtomStack.TAG, "Symbol [" + name + "] IS a Constant");
										val = this._const.getAtom(name);
									}	else	{
                                        AtomUtils.logDebug(AtomStack.TAG, "Symbol [" + name + "] is NOT a Constant");
									}
								}
								if ((val == null) && (this._vars != null))	{
									if (this._vars.AtomExists(name))	{
                                        AtomUtils.logDebug(AtomStack.TAG, "Symbol [" + name + "] IS a Variable");
										val = this._vars.getAtom(name);
									}	else	{
                                        AtomUtils.logDebug(AtomStack.TAG, "Symbol [" + name + "] is NOT a Variable");
									}
								}
								if (val != null)	
									this.push(val);
								else
									this.push(a);
							}	else	{
                            this.push(a);
							}
							// A full stack discards the value, and its FULL_STACK stops the line.
							resCode = this._errCode;
						}	else	{
							// The token looked like an atom but parsed to Null.
							resCode = AtomStack.INVALID_INPUT;
						}
					}	else	{
						// Neither a function nor an atom; earlier tokens keep their effect.
						resCode = AtomStack.UNKNOWN_STACK_FUNC;
					}
				}
			}
        }
		
		// The overall result of the string replaces whatever code the individual pushes or
		// evaluations left in _errCode. Empty input leaves OK there, since -1 has no message.
		this._errCode = (resCode < 0) ? AtomStack.OK : resCode;
		
		return resCode;
	}
	
	/**
	 * Returns the variable as held in _vars, or null on failure. With no variable list it returns
	 * null without setting a code, so Eval reports NULL_RESULT.
	 */
	private Atom storeVariable(Atom Name, Atom Value)	{
		Atom result = null;
		
		AtomUtils.logDebug(AtomStack.TAG, "storeVariable(): Name=[" + Name + "]; Value=[" + Value + "]");
		
		if (this._vars != null)	{
			
			// Variable...
			String varName = Name.asExpression();

            AtomUtils.logDebug(AtomStack.TAG, "storeVariable(): Name as Experession = [" + varName + "]");

            // Constants take precedence: a name already used by a constant cannot become a
            // variable and gives OPERATION_NOT_ALLOWED.
            if ((this._const != null) && (this._const.AtomExists(varName))) {
				AtomUtils.logError(AtomStack.TAG, "'" + varName + "' is already defined as constant!");
	        	_errCode = AtomStack.OPERATION_NOT_ALLOWED;
	        	result = null;
			}	else if (AtomUtils.isSymbolStr(varName))	{
				AtomUtils.logDebug(AtomStack.TAG, "'" + varName + "' IS a symbol!");
				if (this._vars.AtomExists(varName))	{
					AtomUtils.logDebug(AtomStack.TAG, "Updating variable '" + varName + "' with Value=" + Value);
					// there is a variable with this name; update it!
					this._vars.setAtom(varName, Value);
				}	else	{
					// Just Add New Variable with this name and Value
					AtomUtils.logDebug(AtomStack.TAG, "Creating variable '" + varName + "' with Value=" + Value);
					this._vars.addAtom(Value, varName);
				}
				
				// Read back from the list so that the pushed result is what the list now holds.
				result = this._vars.getAtom(varName);
				
				// This listing only logs; it changes no state.
				AtomUtils.logDebug(AtomStack.TAG, "Variables list: %d", this._vars.tstamp());
				for (int i=0; i<this._vars.length(); i++)	{
					Atom a = this._vars.getAtom(i);
                    AtomUtils.logDebug(AtomStack.TAG, "%d: Variable name=[%s]; Value=[%s]", i, a.name(), a);
				}
				
			}	else	{
				AtomUtils.logDebug(AtomStack.TAG, "'" + varName + "' is NOT a symbol!");
				this._errCode = AtomStack.INVALID_ARGS;
			}
		}	else	{
			AtomUtils.logDebug(AtomStack.TAG, "Variables are NULL!");
		}
		
		return result;
	}
	
	/**
	 * Returns the variable's atom, or null. A missing name sets VARIABLE_NOT_FOUND and a
	 * non-symbol sets INVALID_ARGS, so Eval pushes the name back.
	 */
	private Atom recallVariable(Atom Name)	{
		Atom result = null;
		
		if (this._vars != null)	{

			// Variable...
			String varName = Name.asExpression();

			if (AtomUtils.isSymbolStr(varName))	{
				result = this._vars.getAtom(varName);
				if (result == null)	{
					// variable does not exist
					this._errCode = AtomStack.VARIABLE_NOT_FOUND;
					AtomUtils.logDebug(AtomStack.TAG, "Variable " + varName +"not found!");
				}	
			}	else	{
				this._errCode = AtomStack.INVALID_ARGS;
                AtomUtils.logDebug(AtomStack.TAG, "Not a symbol: " + varName);
			}
		}	else	{
            AtomUtils.logDebug(AtomStack.TAG, "Variables are NULL!");
		}
		
		return result;		
	}

    /**
     * Runs an expression through a new AtomInter that shares this stack's constants, variables and
     * the stack itself. A result is taken only when both parsing and calculation succeed.
     */
    private Atom evalExpression(String Expr)   {

        Atom res = null;

        AtomInter i = new AtomInter();
        i.setConst(this._const);
        i.setVars(this._vars);
        i.setStack(this);

        if ((i.parseExpression(Expr)) &&
                (i.calcExp())) {
            res = i.getResult();

        }

        // Any positive interpreter code becomes UNKNOWN_ERROR here, so its specific cause is not
        // passed on.
        if (i.errorCode() > 0)  {

            this._errCode = AtomStack.UNKNOWN_ERROR;

        }

        return res;

    }

}
