/*
 * Compiles a text expression into a tree of tokens and evaluates that tree on an operand stack.
 * makeTokens scans the text into PNodes in _exptree, nesting tokens under their opening bracket.
 * parseExpression then runs a fixed chain of rewrite passes that insert implied '*', attach
 * argument groups to functions, bind unary minus, postfix and binary operators by precedence, wrap
 * comma groups, bind assignments, flatten parentheses and check argument counts. calcExp walks the
 * finished tree children first, pushing operands onto the AtomStack given by setStack and letting
 * operator and function nodes reduce it, then pops the result. Constants and variables must be set
 * before parseExpression, because names are classified while tokenizing; every stage writes the
 * shared error code and 1-based position that errorMsg reports.
 */
package net.jalsaza.math;

/**
 * One instance keeps the tree, error state and result of the last parsed expression until the next
 * parseExpression call replaces them.
 */
public class AtomInter
{
  private static final String TAG = "JalsaZa.AtomInter";

  /**
   * Tags stored on each PNode through setTag; makeTokens also uses them as its scanner state,
   * where ttUnknown means no token is in progress.
   */
  private static final int ttUnknown    =  0;
  private static final int ttInteger    =  1;
  private static final int ttBinInteger =  2;
  private static final int ttOctInteger =  3;
  private static final int ttHexInteger =  4;
  private static final int ttDouble     =  5;
  private static final int ttExponent   =  6;
  private static final int ttComplex    =  7;
  private static final int ttMeasure    =  8;

  /**
   * Tags for quoted text, names and punctuation; a finished ttSymbol is re-tagged as function,
   * constant or variable when its name is known at that moment.
   */
  private static final int ttString     = 10;
  private static final int ttExpression = 11;
  private static final int ttSymbol     = 12;
  private static final int ttOperator   = 13;
  private static final int ttSeparator  = 14;
  private static final int ttFunction   = 15;
  private static final int ttVariable   = 16;
  private static final int ttConstant   = 17;

  /**
   * Bracket pairs; an opening tag marks a group node whose children are the bracketed tokens, with
   * the closing token as the last child.
   */
  private static final int ttLParenth   = 20;
  private static final int ttRParenth   = 21;
  private static final int ttLBracket   = 30;
  private static final int ttRBracket   = 31;
  private static final int ttLCurly     = 40;
  private static final int ttRCurly     = 41;
  private static final int ttLVert      = 50;
  private static final int ttRVert      = 51;

  /**
   * Scanner-only states: ttBaseSign lasts from '#' until the base letter, and ttSpace collects
   * blanks that are never added to the tree.
   */
  private static final int ttBaseSign   = 97;
  private static final int ttSpace      = 98;
  private static final int ttOther      = 99;

  /**
   * Evaluation stack; calcExp returns false while it is null.
   */
  private AtomStack         _stack;
  private AtomInterHistory  _history;
  /**
   * Token tree of the last parsed expression; the constructor creates it once and each makeTokens
   * call clears it.
   */
  private PTree             _exptree;
  private String            _expstr;
  /**
   * Both lists are looked up by name twice: when a symbol token is classified and again when its
   * value is pushed during evaluation.
   */
  private AtomList          _const;
  private AtomList          _vars;

  /**
   * _errorCode is 0 while there is no error; _errorPos is the 1-based position of the failing
   * character or token, or 0 when unknown.
   */
  private int               _errorCode;
  private String            _errorExp;
  private String            _errorStr;
  private int               _errorPos;
  /**
   * Value popped by the last successful calcExp; reset sets it to Atom.Null.
   */
  private Atom              _result;

  public AtomInter()
  {
    this._stack = null;
    this._history = null;
    this._exptree = null;
    this._expstr = "";
    this._const = null;
    this._vars = null;
    // The null set above is replaced here, so getExpTree always returns a tree.
    this._exptree = new PTree();
  }

  public AtomStack getStack( )
  {
    return _stack;
  }

  public AtomInterHistory getHistory( )
  {
    return _history;
  }

  public PTree getExpTree( )
  {
    return _exptree;
  }

  public String getExpStr( )
  {
    return _expstr;
  }

  public Atom getResult( )
  {
    return _result;
  }

  public int errorCode( )
  {
    return _errorCode;
  }

  public String errorMsg( )
  {
    return _errorStr;
  }

  public boolean isFunc( String name )
  {
    // Used by makeTokens when a symbol ends; a function name is checked before constant and
    // variable names, so it wins over both.
    return AtomFunc.getFuncByName( name ) != null;
  }

  public boolean isConst( String name )
  {
    // Gives false rather than failing when no list has been set.
    return _const != null && _const.getAtom( name ) != null;
  }

  public boolean isVar( String name )
  {
    return _vars != null && _vars.getAtom( name ) != null;
  }

  public void setStack( AtomStack Stack )
  {
    this._stack = Stack;
  }

  public void setHistory( AtomInterHistory History )
  {
    this._history = History;
  }

  public void setConst( AtomList Const )
  {
    this._const = Const;
  }

  public void setVars( AtomList Vars )
  {
    this._vars = Vars;
  }

  /**
   * Token nodes carry their 1-based start position as an Integer in their data. Nodes built by the
   * passes, such as an implied '*' or the '100' of a percent, have none and report 0.
   */
  private int getTokenPos( PNode n )
  {
    Object o = n.getData();
    return o != null ? ((Integer)o).intValue( ) : 0;
  }

  /**
   * Looks only at the direct children and stops at the first match, so a separator inside an inner
   * group does not count.
   */
  private boolean hasChildWithTag( PNode n, int Tag )
  {
    boolean res = false;
    if ( n != null )
    {
      for ( PNode p = n.getFirstChild(); p != null && res == false; p = p.getNext() )
      {
        if ( p.getTag() == Tag )
          res = true;
        else
          res = false;
      }
    }
    return res;
  }

  private void makeErrorMessage( )
  {
    // The text after the failing position is quoted: for "1+#x" with code 1 at position 4 this
    // gives "Error code 1 at pos.4 in: x"; position 0 shows "?".
    _errorStr = "Error code " + Integer.toString( _errorCode ) + " at pos." + Integer.toString( _errorPos ) + " in: " + (_errorPos > 0 ? _expstr.substring( _errorPos - 1 ) : "?");
    AtomUtils.logDebug( TAG, _errorStr );
  }

  public void reset( )
  {
    // Leaves the tree and the stack alone; makeTokens clears the tree itself.
    this._expstr = "";
    this._errorCode = 0;
    this._errorExp = "";
    this._errorPos = 0;
    this._errorStr = "";
    this._result = Atom.Null;

  }

  public boolean parseExpression( String Text )
  {
    // Each pass runs only if every earlier one succeeded, and several depend on the shape left by
    // the ones before. A false result keeps the code and position from the failing step, and the
    // error message is built from them.
    boolean lResult;
    reset( );
    AtomUtils.logDebug( TAG, "parseExpression( \"%s\" ): making tokens...", Text );
    lResult = makeTokens( Text );
    AtomUtils.logDebug( TAG, "After makeTokens()..." );
    _exptree.print2Log();

    // Empty or all-blank text yields no tokens and fails here with _errorCode still 0.
    if ( lResult )
      lResult = _exptree.getRoot().hasChildren();

    // Implied '*' nodes must exist before the operator passes, which bind only explicit sibling
    // operators.
    if ( lResult )
      lResult = parseMissedOperators( _exptree.getRoot() );

    AtomUtils.logDebug( TAG, "Before parsing Functions..." );
    _exptree.print2Log();
    // Functions take their parenthesis group before negation, so in "-sin(x)" the '-' gets the
    // whole call as its operand.
    if ( lResult )
      lResult = parseFunctions( _exptree.getRoot() );

    AtomUtils.logDebug( TAG, "Before parsing Negation..." );
    _exptree.print2Log();
    // Unary minus is bound before the binary passes, so '*' and '+' later see it as one finished
    // operand.
    if ( lResult )
      lResult = parseNegation( _exptree.getRoot() );

    AtomUtils.logDebug( TAG, "Before parsing Operators..." );
    _exptree.print2Log();
    if ( lResult )
      lResult = parseOperators( _exptree.getRoot() );
    // Runs after the operators, so each comma-separated item in a group is already a single
    // subtree when the group's children are counted.
    if ( lResult )
      lResult = parseComplex( _exptree.getRoot() );

    // Assignment is bound after all other operators, so its neighbours are already complete
    // subtrees.
    if ( lResult )
      lResult = parseAssignments( _exptree.getRoot() );

    AtomUtils.logDebug( TAG, "Before parsing Left Parenthesises..." );
    _exptree.print2Log();
    // Parentheses go only now, because every earlier pass uses the group nodes to find operands
    // and arguments.
    if ( lResult )
      lResult = removeLeftParenth( _exptree.getRoot() );

    AtomUtils.logDebug( TAG, "After parsing Left Parenthesises..." );
    _exptree.print2Log();

    // Arguments can be counted only after the previous pass has moved them out of their groups and
    // dropped the separators and closing tokens.
    if ( lResult )
      lResult = checkArgsCount( _exptree.getRoot() );

    AtomUtils.logDebug( TAG, "After parsing the expression..." );
    _exptree.print2Log();

    if ( !lResult )
      makeErrorMessage();

    return lResult;
  }

  public boolean makeTokens( String Text )
  {
    // Scans one character at a time, with type as the state of the token in progress and s as its
    // text. A character that cannot extend the token sets lStop without advancing j. The token is
    // then emitted, and the same character is read again in state ttUnknown to start the next one.
    // For "12+x", '1' and '2' build an integer, '+' ends it and then starts an operator, 'x' ends
    // that and starts a symbol, and the end of the text emits "x".
    boolean lResult = true;
    boolean lExit;

    PNode n;
    PNode parent = null;

    int j;
    int type;
    int len;
    int cparenth; // ( ... )
    int cbracket; // [ ... ]
    int ccurly;   // { ... }
    int pos;
    char z;
    String s;
    // br holds the open brackets, innermost first, on top of a '$' sentinel. A closing bracket
    // must match its first character, and a length of 1 means nothing is open.
    String br;
    boolean lStop;
    boolean lDot;
    boolean lError;

        _expstr = Text;
        _exptree.clear();

        len = Text.length();
        j = 0;
        pos = 0;
        cparenth = 0;
        cbracket = 0;
        ccurly = 0;
        type = ttUnknown;
        s = "";
        br = "$";
        lStop = false;
        lDot = false;
        lError = false;
        lExit = false;

        while ( !lExit && !lError )
        {
            if ( j >= len )
            {
                lExit = true;
            }
            else
            {
                z = Text.charAt( j );
                if ( type == ttUnknown )
                {
                    // The start index kept here is stored later as pos + 1, the token's 1-based
                    // position.
                    pos = j;
                    if ( z >= '0' && z <= '9' )
                    {
                        type = ttInteger;
                        AtomUtils.logDebug( TAG, "Starting Integer..." );
                    }
                    else if ( z == '.' )
                    {
                        type = ttDouble;
                        AtomUtils.logDebug( TAG, "Starting Double..." );
                    }
                    else if ( z == '#' )
                    {
                        type = ttBaseSign;
                        AtomUtils.logDebug( TAG, "Starting some Integer format..." );
                    }
                    else if (( z >= 'A' && z <= 'Z' ) || ( z >= 'a' && z <= 'z' ) || (z == 'π'))
                    {
                        type = ttSymbol;
                        AtomUtils.logDebug( TAG, "Starting Symbol..." );
                    }
                    else if ( z == '+' || z == '-' || z == '*' || z == '/' || z == '^' || z == '%' || z == '&' || z == '|' || z == ':' || z == '=' || z == '<' || z == '>' || z == '!' || z == '▶' )
                    {
                        type = ttOperator;
                        AtomUtils.logDebug( TAG, "Starting Operator " + z );
                    }
                    else if ( z == '"' )
                    {
                        type = ttString;
                        AtomUtils.logDebug( TAG, "Starting String..." );
                    }
                    else if ( z == '\'' )
                    {
                        type = ttExpression;
                        AtomUtils.logDebug( TAG, "Starting Expression..." );
                    }
                    else if ( z == '_' )
                    {
                        type = ttMeasure;
                        AtomUtils.logDebug( TAG, "Starting Measure..." );
                    }
                    else if ( z == '(' )
                    {
                        type = ttLParenth;
                        // Pushes onto the front of br, so the latest opening bracket is always
                        // checked first.
                        br = "(" + br;
                        AtomUtils.logDebug( TAG, "Getting Left Parenth... " + z );
                        cparenth++;
                    }
                    else if ( z == ')' )
                    {
                        type = ttRParenth;
                        AtomUtils.logDebug( TAG, "Getting Right Parenth... " + z );
                        cparenth--;
                        // A closing bracket must match the innermost open one, not just any open
                        // one: "([)]" fails here at ')' because br starts with '[', giving code 2
                        // at position 3.
                        if ( cparenth < 0 || br.length() == 1 || br.charAt( 0 ) != '(' )
                        {
                            lError = true;
                            _errorCode = 2;
                            _errorPos = j + 1;
                        }
                        else
                        {
                            br = br.substring(1);
                        }
                    }
                    else if ( z == '[' )
                    {
                        type = ttLBracket;
                        br = "[" + br;
                        AtomUtils.logDebug( TAG, "Getting Left Bracket... " + z );
                        cbracket++;
                    }
                    else if ( z == ']' )
                    {
                        type = ttRBracket;
                        AtomUtils.logDebug( TAG, "Getting Right Bracket... " + z );
                        cbracket--;
                        if ( cbracket < 0 || br.length() == 1 || br.charAt( 0 ) != '[' )
                        {
                            lError = true;
                            _errorCode = 3;
                            _errorPos = j + 1;
                        }
                        else
                        {
                            br = br.substring(1);
                        }
                    }
                    else if ( z == '{' )
                    {
                        type = ttLCurly;
                        br = "{" + br;
                        AtomUtils.logDebug( TAG, "Getting Left Curly... " + z );
                        ccurly++;
                    }
                    else if ( z == '}' )
                    {
                        type = ttRCurly;
                        AtomUtils.logDebug( TAG, "Getting Right Curly... " + z );
                        ccurly--;
                        if ( ccurly < 0 || br.length() == 1 || br.charAt( 0 ) != '{' )
                        {
                            lError = true;
                            _errorCode = 4;
                            _errorPos = j + 1;
                        }
                        else
                        {
                            br = br.substring(1);
                        }
                    }
                    else if ( z == ';' || z == ',' )
                    {
                        type = ttSeparator;
                        AtomUtils.logDebug( TAG, "Getting Separator... " + z );
                    }
                    else if ( z == ' ' )
                    {
                        type = ttSpace;
                        AtomUtils.logDebug( TAG, "Getting blank character..." );
                    }
                    else
                    {
                        // Any other character, such as a tab, ends the scan with code 5 at its
                        // 1-based position.
                        _errorCode = 5;
                        _errorPos = j + 1;
                        lError = true;
                    }
                }
                else if ( type == ttInteger )
                {
                    // Digits extend the integer, and a single '.' turns it into a double. An
                    // uppercase 'E' makes it an exponent, '_' makes it a measure with a unit
                    // suffix, and any other character ends it.
                    if ( z >= '0' && z <= '9' )
                    {
                    }
                    else if ( z == '.' && lDot == false )
                    {
                        AtomUtils.logDebug( TAG, "Changing Integer to Double..." );
                        type = ttDouble;
                        lDot = true;
                    }
                    else if ( z == 'E' )
                    {
                        type = ttExponent;
                    }
                    else if ( z == '_' )
                    {
                        type = ttMeasure;
                    }

                    else
                    {
                        lStop = true;
                    }
                }
                else if ( type == ttBaseSign )
                {
                    // '#' must be followed by b, o or h in either case; anything else is code 1,
                    // so "1+#x" fails at position 4.
                    if ( z == 'b' || z == 'B' )
                    {
                        AtomUtils.logDebug( TAG, "Changing to BIN Integer..." );
                        type = ttBinInteger;
                    }
                    else if ( z == 'o' || z == 'O' )
                    {
                        AtomUtils.logDebug( TAG, "Changing to OCT Integer..." );
                        type = ttOctInteger;
                    }
                    else if ( z == 'h' || z == 'H' )
                    {
                        AtomUtils.logDebug( TAG, "Changing to HEX Integer..." );
                        type = ttHexInteger;
                    }

                    else
                    {
                        lError = true;
                        _errorCode = 1;
                        _errorPos = j + 1;
                    }
                }
                else if ( type == ttBinInteger )
                {
                    // A digit outside the base ends the token instead of failing, so "#b102"
                    // becomes the binary token "#b10" followed by the integer "2".
                    if ( z == '0' || z == '1' )
                    {
                    }
                    else
                    {
                        lStop = true;
                    }
                }
                else if ( type == ttOctInteger )
                {
                    if ( z < '0' || z > '7' )
                    {
                        lStop = true;
                    }
                    else
                    {
                    }
                }
                else if ( type == ttHexInteger )
                {
                    if (( z >= '0' && z <= '9' ) || ( z >= 'a' && z <= 'f' ) || ( z >= 'A' && z <= 'F' ))
                    {
                    }
                    else
                    {
                        lStop = true;
                    }
                }
                else if ( type == ttDouble )
                {
                    if (( z >= '0' && z <= '9' ))
                    {
                    }
                    else if ( z == '.' )
                    {
                        // A second '.' is code 1 at that dot: in "1.2.3" it fails at position 4,
                        // and _errorExp keeps "1.2.".
                        if ( lDot == false )
                        {
                            lDot = true;
                        }
                        else
                        {
                            lError = true;
                            _errorCode = 1;
                            _errorPos = j + 1;
                        }
                    }
                    else if ( z == 'E' )
                    {
                        type = ttExponent;
                    }
                    else if ( z == '_' )
                    {
                        type = ttMeasure;
                    }
                    else
                    {
                        lStop = true;
                    }
                }
                else if ( type == ttExponent )
                {
                    // '-' is accepted only directly after the exponent letter, so "1E-5" is one
                    // token, while in "1E5-2" the '-' ends the number.
                    if (( z >= '0' && z <= '9' ) || ( z == '-' && ( Text.charAt(j-1) == 'e' || Text.charAt(j-1) == 'E')))
                    {
                    }
                    else if ( z == '_' )
                    {
                        type = ttMeasure;
                    }

                    else
                    {
                        lStop = true;
                    }
                }
                else if ( type == ttMeasure )
                {
                    // Unit text takes letters, digits and '/', '^', '*', so "3_m/s^2" is a single
                    // measure token.
                    if ((( z >= 'a' && z <= 'z' ) || ( z >= 'A' && z <= 'Z' ) || ( z >= '0' && z <= '9' ) || z == '/' || z == '^' || z == '*'))
                    {
                    }
                    else
                    {
                        lStop = true;
                    } 
                }
                else if ( type == ttOperator )
                {
                    // Every branch ends the operator, so operators are one character except ":=",
                    // whose '=' is taken and skipped here with j++. "<=" therefore becomes '<'
                    // followed by '='.
                    if ( s.equals("!") || s.equals("%") )
                    {
                        lStop = true;
                    }
                    else if ( z == '+' || z == '-' || z == '*' || z == '/' || z == '^' || z == '%' || z == '&' || z == '|' || z == '<' || z == '>' || z == '!' || z == '▶' )
                    {
                        lStop = true;
                    }
                    else if ( s.equals(":") && z == '=' )
                    {
                        s += z;
                        j++;
                        lStop = true;
                    }
                    else
                    {
                        lStop = true;
                    }
                }
                else if ( type == ttSpace )
                {
                    // A run of blanks becomes one space token, which is never added to the tree.
                    if ( z == ' ' )
                    {
                    }
                    else
                    {
                        lStop = true;
                    }
                }
                else if ( type == ttSeparator || type == ttLParenth || type == ttRParenth || type == ttLBracket || type == ttRBracket || type == ttLCurly || type == ttRCurly )
                {
                    // single-character tokens end right away
                    lStop = true;
                }
                else if ( type == ttSymbol )
                {
                    // A name continues with letters and digits; 'π' or any other character ends
                    // it, so "xπ" gives two symbols.
                    if (( z >= 'A' && z <= 'Z' ) || ( z >= 'a' && z <= 'z' ) || ( z >= '0' && z <= '9' ))
                    {
                    }
                    else if ( z == 'π' )
                    {
                        lStop = true;
                    }

                    else
                    {
                        lStop = true;
                    }
                }
                else if ( type == ttString )
                {
                    // Characters up to the closing quote go through the append step below; the
                    // quote itself is appended and consumed here. An unterminated string runs to
                    // the end of the text and is emitted as it stands.
                    if ( z == '"' )
                    {
                        s += z;
                        j++;
                        lStop = true;
                    }
                }
                else if ( type == ttExpression )
                {
                    if ( z == '\'' )
                    {
                        s += z;
                        j++;
                        lStop = true;
                    }
                }

                if ( lStop )
                {
                    // A name not found as a function, constant or variable stays ttSymbol, and
                    // evalNode later rejects it.
                    n = new PNode( s );

                    if ( type == ttSymbol )
                    {
                        if ( isFunc( s ))
                            type = ttFunction;
                        else if ( isConst( s ))
                            type = ttConstant;
                        else if ( isVar( s ))
                            type = ttVariable;
                    }

                    n.setTag( type );
                    // The stored position is 1-based, matching the positions used in error
                    // reports.
                    n.setData( new Integer( pos + 1 ));

                    // An opening bracket becomes the parent of the tokens that follow. A closing
                    // one is added inside its group and control returns to the group's parent. So
                    // "(1+2)*3" gives a root '(' holding 1, +, 2, ')', followed by '*' and 3.
                    if ( type == ttLParenth || type == ttLBracket || type == ttLCurly )
                    {
                        _exptree.addNode( n, parent );
                        parent = n;
                    }
                    else if ( type == ttRParenth || type == ttRBracket || type == ttRCurly )
                    {
                        if ( parent != null )
                        {
                            _exptree.addNode( n, parent );
                            parent = parent.getParent();
                        }
                    }
                    else if ( type != ttSpace )
                    {
                        _exptree.addNode( n, parent );
                    }

                    lStop = false;
                    lDot = false;
                    s = "";
                    pos = 0;
                    type = ttUnknown;
                }
                else
                {
                    // With no stop, the character belongs to the current token or failed on it, so
                    // it is appended and consumed. On error, the text up to and including the bad
                    // character is kept in _errorExp.
                    s += z;
                    if ( lError )
                        _errorExp = s;
                    j++;
                }
            }

            // The last token never sees a following character, so it is emitted here with the same
            // re-tagging; a trailing run of blanks is dropped.
            if ( lExit && s.length() > 0 && type != ttSpace )
            {
                n = new PNode( s );

                if ( type == ttSymbol )
                {
                    if ( isFunc( s ))
                        type = ttFunction;
                    else if ( isConst( s ))
                        type = ttConstant;
                    else if ( isVar( s ))
                        type = ttVariable;
                }

                n.setTag( type );
                n.setData( new Integer( pos + 1 ));
                _exptree.addNode( n, parent );
            }
        }

        if ( lError )
        {
            lResult = false;
            AtomUtils.logDebug( TAG, "Error constructing expression tree!" );
        }
        else
        {
            // Mismatched closing brackets were already caught during the scan, so a count left
            // over here is positive and means an unclosed bracket, code 11. pos still holds the
            // start of the last token, so "(1+2" reports position 4.
            if ( cparenth != 0 || cbracket != 0 || ccurly != 0 )
            {
                lResult = false;
                _errorCode = 11;
                _errorPos = pos + 1;
                if ( cparenth > 0 )
                    s = ")";
                else if ( cbracket > 0 )
                    s = "]";
                else if ( ccurly > 0 )
                    s = "}";
                else
                    s = "?";
                AtomUtils.logDebug( TAG, "Missing '" + s + "'" );
            }
            else
            {
                AtomUtils.logDebug( TAG, "Expression tree is OK!" );
            }
        }
        return lResult;
  }

  boolean parseAssignments( PNode parent )
  {
    // Binds ':=' and the store operator named by AtomFunc.STO_STR to their neighbours. The target
    // name is relabelled as a quoted expression token, so evalNode pushes it as an atom instead of
    // looking it up. For ':=' the target is on the left, and for the store operator it is on the
    // right. The moves are ordered value first and name second for both spellings, so "x:=5" gives
    // ':=' with children 5 and 'x'.
    boolean lResult = true;
    PNode n;
    PNode l;
    PNode r;

    n = _exptree.getFirstChild( parent );
    while ( n != null && lResult )
    {
      // Nested nodes are handled first; their result is not checked, and lResult is never set
      // false here.
      if ( n.hasChildren() )
        parseAssignments( n );

      // count() == 0 selects operators that have no operands yet; an assignment missing a side
      // stays childless and is rejected by checkArgsCount.
      if ( n.getTag() == ttOperator && n.count() == 0 && n.getLabel().equals(":=") )
      {
        l = n.getPrev();
        r = n.getNext();
        if ( l != null && r != null )
        {
          AtomUtils.logDebug( TAG, "Parsing [" + n.getLabel() + "] as assignment...\n" );
          r.moveTo( n );
          l.setTag( ttExpression );
          l.setLabel( String.format("'%s'", l.getLabel()) );
          l.moveTo( n );
        }
      }

      if ( n.getTag() == ttOperator && n.count() == 0 && n.getLabel().equals( AtomFunc.STO_STR ) )
      {
        l = n.getPrev();
        r = n.getNext();
        if ( l != null && r != null )
        {
          AtomUtils.logDebug( TAG, "Parsing [" + n.getLabel() + "] as assignment...\n" );
          l.moveTo( n );
          r.setTag( ttExpression );
          r.setLabel( String.format("'%s'", r.getLabel()) );
          r.moveTo( n );
        }
      }

      n = n.getNext();
    }

    return lResult;
  }

  boolean parseMissedOperators( PNode parent )
  {
    // Inserts an implied '*' wherever a number, constant, variable or parenthesis group is
    // directly followed by a constant, variable, function or parenthesis group. With x a variable,
    // "2x" becomes 2 * x, and "(1+2)(3)" gets a '*' between the two groups. A function followed by
    // '(' is left alone, because ttFunction is not in the left-hand set.
    boolean lResult = true;
    PNode p;
    PNode n;
    PNode x;
    int pt;
    int nt;

    n = _exptree.getFirstChild( parent );
    while ( n != null )
    {
      if ( n.hasChildren() )
      {
        parseMissedOperators( n );
      }

      // Insert "*" operator in between of two tokens...
      p = n;
      // n is taken before the insertion, so the loop steps over the new '*' and never pairs it
      // with its neighbours. The inserted node carries no position.
      n = p.getNext();
      if ( p != null && n != null )
      {
        pt = p.getTag();
        nt = n.getTag();
          if (( ( pt == ttInteger || pt == ttDouble || pt == ttExponent || pt == ttConstant || pt == ttVariable || pt == ttLParenth ) &&
                ( nt == ttConstant || nt == ttVariable || nt == ttFunction || nt == ttLParenth )))
          {
            x = new PNode("*");
            x.setTag(ttOperator);
            PNode.insertChildAfter(x, p);
          }
      }

    }
  
    return lResult;
  }

  boolean parseComplex( PNode parent )
  {
    // Wraps a parenthesis group that holds a separator and at least four children, such as "(1,2)"
    // with 1 , 2 ), in a new R2C function node. A group that is already a function's argument list
    // is left alone. Inner groups are handled first by the recursion.
    boolean lResult = true;
    PNode p;
    PNode n;
    PNode x;

    n = parent.getFirstChild();
    while ( n != null && lResult )
    {
      if ( n.hasChildren() )
        lResult = parseComplex( n );

      if ( n.getTag() == ttLParenth && hasChildWithTag( n, ttSeparator ) && n.count() >= 4 )
      {
        p = n.getParent();
        if ( p != null && p.getTag() != ttFunction )
        {
          // The wrapper takes the group's position and the group becomes its only child; n is set
          // to the wrapper, so the scan resumes after it.
          int pos = getTokenPos( n );
          AtomUtils.logDebug( TAG, "Adding (1) [R2C] function at pos: " + pos + " before [n.label=" + n.getLabel() + ";n.count=" + n.count() + "]; [p.label=" + p.getLabel() + ";p.tag=" + p.getTag() + "]\n" );
          x = new PNode("R2C");
            x.setTag( ttFunction );
            x.setData( new Integer( pos ));
            _exptree.insertNodeBefore( x, n );
            n.moveTo(x);
            n = x;
          }
      }

      n = n.getNext();
    }

    return lResult;
  }

  boolean parseNegation( PNode parent )
  {
    boolean lResult = true;
    PNode n;
    PNode l;
    PNode r;

    if ( _exptree == null )
    {
      lResult = false;
      return lResult;
    }

    // Inner groups are handled first, so each '-' is judged only among its own siblings.
    n = _exptree.getFirstChild(parent);
    while ( n != null && lResult )
    {
      if ( n.hasChildren() ) {
        lResult = parseNegation(n);
      }
      n = n.getNext();
    }

    // A '-' with nothing before it in its sibling list, or right after a separator or an unbound
    // operator other than the postfix '!' and '%', is unary and becomes "+/-". This covers "-3",
    // "(-3)", "2*-3" and the "-3" in "f(1,-3)", while "3!-2" stays a subtraction.
    n = _exptree.getFirstChild(parent);
    while ( n != null && lResult ) {
      if ( n.getTag() == ttOperator && n.count() == 0 && n.getLabel().equals("-") ) {
        l = n.getPrev();
        r = n.getNext();
        if ( l == null && r != null ) {
          AtomUtils.logDebug( TAG, "Changing [-] to Negation because --> (l == null && r != null)\n" );
          n.setLabel("+/-");
        }
        else if ( l != null && r != null && ( l.getTag() == ttSeparator || ( l.getTag() == ttOperator && !l.getLabel().equals("!") && !l.getLabel().equals("%") )))
        {
          AtomUtils.logDebug( TAG, "Changing [-] to Negation because --> (l.getTag() == ttSeparator or ttOperator)\n" );
          n.setLabel("+/-");
        }
      }

      n = n.getNext();
    }

    // Operands are attached only after every '-' has been classified, so each classification sees
    // the original neighbours. Each '+/-' takes the sibling right after it, and after moveTo,
    // n.getNext() already points past that operand.
    n = _exptree.getFirstChild(parent);
    while ( n != null && lResult ) {
      if ( n.getTag() == ttOperator && n.count() == 0 && n.getLabel().equals("+/-") )
      {
        r = n.getNext();
        AtomUtils.logDebug( TAG, "Making [%s] an operand of '+/-' operator", r.getLabel());
        r.moveTo(n);
      }
      n = n.getNext();
    }

    return lResult;
  }

  boolean parseOperators( PNode parent )
  {
    // Binds operators one precedence level at a time, each level a full left-to-right scan of the
    // siblings: postfix '%', postfix '!', '^', then '*' and '/', then '+' and '-'. A bound
    // operator becomes a single subtree that serves as the left operand of the next operator at
    // the same level. So "8/4/2" groups as (8/4)/2, "2^3^2" as (2^3)^2, and in "1+2*3" the '*'
    // binds first.
    boolean lResult = true;
    PNode n;
    PNode l;
    PNode r;
    PNode h;

    if ( _exptree == null )
    {
      lResult = false;
      return lResult;
    }

    // Groups are reduced first, so each one is a single operand at this level.
    n = _exptree.getFirstChild(parent);
    while ( n != null && lResult )
    {
      if ( n.hasChildren() )
        lResult = parseOperators(n);
      n = n.getNext();
    }

    n = _exptree.getFirstChild(parent);
    while ( n != null && lResult )
    {
      // Only an integer or double literal directly before '%' qualifies; otherwise the '%' stays
      // childless and checkArgsCount rejects it with code 10. The relabelled node already has
      // children, so the '*' and '/' pass skips it.
      if ( n.getTag() == ttOperator && n.count() == 0 && n.getLabel().equals("%") )
      {
        l = n.getPrev();
        if ( l != null && ( l.getTag() == ttInteger || l.getTag() == ttDouble ))
        {
          AtomUtils.logDebug( TAG, "Parsing [%] (l.getTag() == ( ttInteger || ttDouble )\n" );
          // x% becomes x / 100
          n.setLabel("/");
          l.moveTo(n);
          h = new PNode();
          h.setLabel("100");
          h.setTag(ttDouble);
          h.moveTo(n);
        }
      }
      n = n.getNext();
    }

    n = _exptree.getFirstChild(parent);
    while ( n != null && lResult )
    {
      if ( n.getTag() == ttOperator && n.count() == 0 && n.getLabel().equals("!") )
      {
        l = n.getPrev();
        // Factorial binds only to an integer literal; after "2.5" or "(3)" the '!' stays childless
        // and fails the arity check.
        if ( l != null && ( l.getTag() == ttInteger ))
        {
          AtomUtils.logDebug( TAG, "Parsing [!] (l.getTag() == ttInteger)\n" );
          l.moveTo(n);
        }
      }
      n = n.getNext();
    }

    n = _exptree.getFirstChild(parent);
    while ( n != null && lResult )
    {
      if ( n.getTag() == ttOperator && n.count() == 0 && n.getLabel().equals("^") )
      {
        l = n.getPrev();
        r = n.getNext();
        if ( l != null && r != null )
        {
          l.moveTo(n);
          r.moveTo(n);
        }
      }
      n = n.getNext();
    }


    n = _exptree.getFirstChild(parent);
    while ( n != null && lResult )
    {
      // Operators whose neighbour is missing stay childless here and are rejected later with code
      // 10.
      if ( n.getTag() == ttOperator && n.count() == 0 && ( n.getLabel().equals("*") || n.getLabel().equals("/")  ))
      {
        l = n.getPrev();
        r = n.getNext();
        if ( l != null && r != null )
        {
          AtomUtils.logDebug( TAG, "Parsing [" + n.getLabel() + "] as two-operand...\n" );
          l.moveTo(n);
          r.moveTo(n);
        }
      }
      n = n.getNext();
    }

      n = _exptree.getFirstChild(parent);
      while ( n != null && lResult )
      {
        // A unary '-' was already relabelled '+/-', so only binary minus reaches this pass.
        if ( n.getTag() == ttOperator && n.count() == 0 && ( n.getLabel().equals("+") || n.getLabel().equals("-")  ) )
        {
          l = n.getPrev();
          r = n.getNext();
          if ( l != null && r != null )
          {
            AtomUtils.logDebug( TAG, "Parsing [" + n.getLabel() + "] as two-operand...\n" );
            l.moveTo(n);
            r.moveTo(n);
          }
        }
        n = n.getNext();
      }

    return lResult;
  }

  boolean parseFunctions( PNode parent )
  {
    // Gives each function node the parenthesis group directly after it as its single child, so
    // "sin(x)" becomes sin over ( x ). Nested calls are handled first by descending into
    // parenthesis and bracket groups only. A function with no '(' after it keeps no children, and
    // checkArgsCount reports code 10.
    boolean lResult = true;
    PNode n;
    PNode r;

    n = _exptree.getFirstChild(parent); while ( n != null && lResult )
    {
      if ( ( n.getTag() == ttLParenth || n.getTag() == ttLBracket ) && n.count() > 0 )
      {
        lResult = parseFunctions( n );
      }
      n = n.getNext( );
    }

    n = _exptree.getFirstChild(parent); while ( n != null && lResult )
    {
      if ( n.getTag() == ttFunction )
      {
        r = n.getNext( );
        if (r != null && r.getTag() == ttLParenth) {
          r.moveTo( n );
        }
      }
      n = n.getNext( );
    }

    return lResult;
  }

  boolean checkArgsCount( PNode parent )
  {
    // Children are checked before their parent. Every function or operator node must have
    // children, and their count, leaving out separators and ')', must equal argc() of the function
    // registered under its label. "sin(x)" passes with one argument, while an operator without
    // operands fails. A failure sets code 10 and the node's position.
    boolean lResult = true;
    PNode n;
    PNode ch;
    int argc;
    int tag;
    String p;
    AtomFunc f;

    // Called with the root it checks the root's children; called with null it starts at the root
    // node itself and walks its siblings.
    if ( parent == null )
      n = _exptree.getRoot();
    else
      n = parent.getFirstChild();

    while ( n != null && lResult )
    {
      if ( n.hasChildren() )
        lResult = checkArgsCount( n );

      if ( lResult )
      {
        p = n.getLabel();
        tag = n.getTag();
        if ( tag == ttFunction || tag == ttOperator )
        {
          if ( n.hasChildren() )
          {
            f = AtomFunc.getFuncByName( p );
            ch = n.getFirstChild();
            argc = 0;
            while ( ch != null )
            {
              // By this point removeLeftParenth has usually removed these tokens; skipping them
              // keeps the count right for groups it does not flatten.
              if ( ch.getTag( ) != ttSeparator && ch.getTag() != ttRParenth )
                argc++;
              ch = ch.getNext();
            }
            if ( argc != f.argc() )
            {
              lResult = false;
              _errorCode = 10;
              _errorPos = getTokenPos( n );
            }
            else
              AtomUtils.logDebug( TAG, "Arg count check: Node=[" + p + "]; Need " + f.argc() + " args, found " + argc);
          }
          else
          {
            lResult = false;
            _errorCode = 10;
            _errorPos = getTokenPos( n );
          }
        }
      }

      n = n.getNext();
    }

    return lResult;
  }

  boolean removeLeftParenth( PNode parent )
  {
    // Flattens parenthesis groups into their parent level, then drops the '(', ')' and separator
    // tokens, leaving operands as direct children of their operator or function. Bracket and curly
    // groups are not flattened.
    boolean lResult = true;
    PNode n;
    PNode x;

    if ( parent == null )
      n = _exptree.getRoot();
    else
      n = parent.getFirstChild();

    // The loop also visits the nodes it has just inserted, so nested groups collapse in one call.
    // At the root, "((1))" turns into (, (, 1, ), ) and, after the deletions below, into just 1.
    while ( n != null )
    {
      if ( n.getTag() == ttLParenth && n.hasChildren() )
      {
        PNode child = n.detachNodes();
        PNode.insertChildAfter(child, n);
      }
      n = n.getNext();
    }

    if ( parent == null )
      n = _exptree.getRoot();
    else
      n = parent.getFirstChild();

    while ( n != null )
    {
      // The next sibling is read before deleteChild removes n.
      x = n.getNext();
      if ( n.getTag() == ttRParenth || n.getTag() == ttSeparator || n.getTag() == ttLParenth )
        parent.deleteChild( n );
      n = x;
    }

    if ( parent == null )
      n = _exptree.getRoot();
    else
      n = parent.getFirstChild();

    // Subtrees that moved up out of groups are cleaned at their new level by this recursion.
    while ( n != null )
    {
      if ( n.hasChildren() )
        lResult = removeLeftParenth( n );
      n = n.getNext();
    }

    return lResult;
  }

  /**
   * Error codes: 16 for a literal that does not parse, 8 for an unknown operator or name, 9 when
   * no constant or variable list is set, 14 or 15 when evaluating an operator or function fails (14
   * also for a full stack), 7 for an unknown function, and 6 for any other tag.
   */
  public boolean evalNode( PNode parent )
  {
    boolean lResult = true;
    boolean lError;
    PNode n;
    int tag;
    String s;
    AtomFuncType func;

    Atom a;

    // Children are evaluated before their parent, in sibling order, so an operator or function
    // finds its operands pushed onto the stack left to right, and Eval replaces them with the
    // result. For "2*3+1" the steps run 2, 3, '*', 1, '+'. Called with null, the walk starts at
    // the root node and its siblings.
    if ( parent == null )
      n = _exptree.getRoot();
    else
      n = parent.getFirstChild();

    lError = false;

    while ( n != null && !lError )
    {
      if ( n.hasChildren() )
      {
        // A failure deeper down stops the walk before the parent is evaluated, keeping the child's
        // error code and position.
        if ( !evalNode( n ))
        {
          lError = true;
        }
      }
      
      if (!lError) {
        tag = n.getTag();
        s = n.getLabel();

        switch (tag) {
          case ttInteger:
            if (AtomUtils.isNumericStr(s)) {
              a = new Atom(Integer.parseInt(s));
              AtomUtils.logDebug(TAG, "Pushing Integer [" + a + "]...");
              _stack.push(a);
            } else if (AtomUtils.isDoubleStr(s)) {
              n.setTag(ttDouble);
              a = new Atom(AtomUtils.String2Double(s));
              AtomUtils.logDebug(TAG, "Pushing Integer as Double [" + a + "]...");
              _stack.push(a);
            } else {
              lError = true;
              _errorCode = 16;
              _errorPos = getTokenPos(n);
              _errorExp = s;
              AtomUtils.logError(TAG, "Error parsing integer [" + s + "]");
            }
            break;
          case ttBinInteger:
            if (AtomUtils.isBinStr(s)) {
              a = new Atom(AtomUtils.Bin2Int(s));
              a.setFormat(AtomFormat.BIN);
              AtomUtils.logDebug(TAG, "Pushing Binary Integer [" + a + "]...");
              _stack.push(a);
            } else {
              lError = true;
              _errorCode = 16;
              _errorPos = getTokenPos(n);
              _errorExp = s;
              AtomUtils.logError(TAG, "Error parsing binary integer [" + s + "]");
            }
            break;
          case ttOctInteger:
            if (AtomUtils.isOctStr(s)) {
              a = new Atom(AtomUtils.Oct2Int(s));
              a.setFormat(AtomFormat.OCT);
              AtomUtils.logDebug(TAG, "Pushing Octal Integer [" + a + "]...");
              _stack.push(a);
            } else {
              lError = true;
              _errorCode = 16;
              _errorPos = getTokenPos(n);
              _errorExp = s;
              AtomUtils.logError(TAG, "Error parsing octal integer [" + s + "]");
            }
            break;
          case ttHexInteger:
            if (AtomUtils.isHexStr(s)) {
              a = new Atom(AtomUtils.Hex2Int(s));
              a.setFormat(AtomFormat.HEX);
              AtomUtils.logDebug(TAG, "Pushing Hex Integer [" + a + "]...");
              _stack.push(a);
            } else {
              lError = true;
              _errorCode = 16;
              _errorPos = getTokenPos(n);
              _errorExp = s;
              AtomUtils.logError(TAG, "Error parsing hex integer [" + s + "]");
            }
            break;
          case ttDouble:
            if (AtomUtils.isDoubleStr(s)) {
              a = new Atom(AtomUtils.String2Double(s));
              AtomUtils.logDebug(TAG, "Pushing Double Try=[" + s + "]; Get=[" + a + "]...");
              _stack.push(a);
            } else {
              lError = true;
              _errorCode = 16;
              _errorPos = getTokenPos(n);
              _errorExp = s;
              AtomUtils.logError(TAG, "Error parsing double [" + s + "]");
            }
            break;
          case ttExponent:
            if (AtomUtils.isExponentStr(s)) {
              a = new Atom(AtomUtils.ExpString2Double(s));
              AtomUtils.logDebug(TAG, "Pushing Exponential [" + a + "]...");
              _stack.push(a);
            } else {
              lError = true;
              _errorCode = 16;
              _errorPos = getTokenPos(n);
              _errorExp = s;
              AtomUtils.logError(TAG, "Error parsing exponential [" + s + "]");
            }
            break;
          case ttExpression:
            if (AtomUtils.isExpressionStr(s)) {
              a = new Atom(s);
              AtomUtils.logDebug(TAG, "Pushing Expression [" + a + "]...");
              _stack.push(a);
            } else {
              lError = true;
              _errorCode = 16;
              _errorPos = getTokenPos(n);
              _errorExp = s;
              AtomUtils.logError(TAG, "Error parsing expression [" + s + "]");
            }
            break;
          case ttConstant:
            // Values are read from the lists at evaluation time. A name missing from its list is
            // code 8, and a missing list is code 9.
            if (_const != null) {
              a = _const.getAtom(n.getLabel());
              if (a != null) {
                AtomUtils.logDebug(TAG, "Pushing Constant [" + n.getLabel() + "]=[" + a.toString() + "]...");
                _stack.push(a);
              } else {
                lError = true;
                _errorCode = 8;
                _errorPos = getTokenPos(n);
              }
            } else {
              lError = true;
              _errorCode = 9;
              _errorPos = getTokenPos(n);
            }
            break;
          case ttVariable:
            if (_vars != null) {
              a = _vars.getAtom(n.getLabel());
              if (a != null) {
                AtomUtils.logDebug(TAG, "Pushing Variable [" + n.getLabel() + "]=[" + a.toString() + "]...");
                _stack.push(a);
              } else {
                lError = true;
                _errorCode = 8;
                _errorPos = getTokenPos(n);
              }
            } else {
              lError = true;
              _errorCode = 9;
              _errorPos = getTokenPos(n);
            }
            break;
          case ttOperator:
            AtomUtils.logDebug(TAG, "Processing operator [" + s + "]");
            // An operator label with no function type is code 8; a failed Eval is code 14.
            func = AtomFunc.getFuncTypeByName(s);
            if (func != AtomFuncType.UNKNOWN) {
              if (_stack.Eval(func) != AtomStack.OK) {
                lError = true;
                _errorCode = 14;
                _errorPos = getTokenPos(n);
                AtomUtils.logError(TAG, "Error (2) processing operator [" + s + "]");
              }
            } else {
              lError = true;
              _errorCode = 8;
              _errorPos = getTokenPos(n);
              _errorExp = s;
              AtomUtils.logError(TAG, "Error (1) processing operator [" + s + "]");
            }
            break;
          case ttSeparator:
            AtomUtils.logDebug(TAG, "Skipping Separator...");
            break;
          case ttFunction:
            AtomUtils.logDebug(TAG, "Processing function [" + s + "]");
            func = AtomFunc.getFuncTypeByName(s);
            if (func != null) {
              if (_stack.Eval(func) != AtomStack.OK) {
                lError = true;
                _errorCode = 15;
                _errorPos = getTokenPos(n);
                AtomUtils.logError(TAG, "Error (2) processing function [" + s + "]");
              }
            } else {
                lError = true;
                _errorCode = 7;
                _errorPos = getTokenPos(n);
                _errorExp = s;
                AtomUtils.logError(TAG, "Error (1) processing function [" + s + "]");
            }
            break;
          // Bracket tokens left in the tree do nothing themselves; the children of a bracket group
          // were already evaluated above.
          case ttLParenth:
            break;
          case ttLBracket:
            break;
          case ttLCurly:
            break;
          case ttRParenth:
            break;
          case ttRBracket:
            break;
          case ttRCurly:
            break;
          default:
            _errorCode = 6;
            _errorPos = getTokenPos(n);
            _errorExp = n.getLabel();
            lError = true;
            break;
        }
        // A full stack discards the operand just pushed, so evaluation stops there with code 14.
        if ( !lError && _stack.errorCode() == AtomStack.FULL_STACK )
        {
          lError = true;
          _errorCode = 14;
          _errorPos = getTokenPos(n);
        }
        n = n.getNext();
      }
    }

    if ( lError == true ) { lResult = false; }

    return lResult;

  }

  public boolean calcExp( )
  {
    // Evaluates only when a stack is set, the tree holds nodes and no error code is pending from
    // parsing. Evaluation pushes onto whatever the stack already holds, and the result is its top
    // item, so "1,2" returns 2 and leaves 1 on the stack. If nothing was pushed, the call still
    // returns true and the result stays as reset left it.
    boolean lResult = false;

    if ( _stack != null && _exptree.getRoot( ).countAll() > 0 )
    {
      if ( _errorCode == 0 )
      {
        lResult = evalNode( _exptree.getRoot() );
        if ( lResult )
        {
          if ( _stack.count( ) > 0 )
          {
            AtomUtils.logDebug( TAG, "Calculation OK!" );
            _result = _stack.pop( );
            AtomUtils.logDebug(TAG, "Result is [" + _result + "]...");
          }
        }
      }
    }
    // Rebuilds the message for errors from either parsing or evaluation, so errorMsg matches the
    // latest code.
    if ( _errorCode > 0 ) makeErrorMessage();

    return lResult;
  }

}
