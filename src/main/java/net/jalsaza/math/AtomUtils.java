/*
 * Recognizes the text forms of calculator values and turns them into numbers, complex values,
 * vectors and Atom objects, and formats doubles back into plain, scientific and grouped
 * two-decimal text. The isXxxStr predicates only check syntax; most conversion methods recheck
 * their own predicate and return 0, null or a null constant when the text does not match.
 * String2Atom ties them together by trying the predicates in a fixed order, so the first syntax
 * that matches decides the value type and its AtomFormat. The rest compute gamma, psi and annuity
 * values, forward log calls to PLog and build an MD5 hex digest; no state is shared beyond the TAG
 * constant.
 */
package net.jalsaza.math;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

import net.jalsaza.tools.PLog;

public class AtomUtils {
	/**
	 * Tag given to every log call made from this class.
	 */
	private static final String TAG = "JalsaZa.AtomUtils";
	
	/**
	 * Accepts an optional leading + or - followed by digits, then parses the text as a long so
	 * that values outside the int range are rejected as well. Empty text passes the character loop
	 * but fails parsing, so it returns false; "3000000000" parses but exceeds Integer.MAX_VALUE
	 * and also returns false.
	 */
	public static boolean isNumericStr(String s) {
    	boolean res=true;
		
		for (int j=0; j< s.length() && res; j++ ) {
			char c = s.charAt(j);
			res = ((c>='0' && c<='9') || (j==0 && (c=='-' || c=='+')));
		}
		
		if ( res ) {
			try {
				// Parsing as long lets values just past the int range be reported apart from text
				// too long even for a long, which makes parseLong throw and lands in the catch.
				Long d = Long.parseLong(s);
				if ( d>Integer.MAX_VALUE || d<Integer.MIN_VALUE ) {
					logError(TAG, "isNumeric("+s+"): number too big or too small for ineteger");
					res=false;
				}
			} catch (Exception e ) {
				logError(TAG, "isNumeric("+s+"): "+e.getMessage());
				res=false;
			}
		}
		

		return res;
    }
    
    /**
     * True only for "#H" or "#h" followed by one to eight hex digits of either case, so len runs
     * from 3 to 10; "#hFF" passes, while "#H" alone and "#HG1" do not. Each digit step overwrites
     * res, and the loop stops at the first bad character.
     */
    public static boolean isHexStr(String s) {
    	boolean res=false;
    	int len=s.length();
    	
    	if ( len>2 && len<=10 ) {
    		res = s.substring(0, 2).equalsIgnoreCase("#H");
    		
    		for (int j=2; j<len && res; j++) {
    			char c = s.charAt(j);
    			if ( (c>='0' && c<='9') ||
    				 (c>='A' && c<='F') ||
    				 (c>='a' && c<='f') )
    			{ res=true; } else { res=false; }
    		}

    	}
    	
    	return res;
    }
    
    /**
     * Same shape as isHexStr with the prefix "#O" and one to twelve digits 0 to 7.
     */
    public static boolean isOctStr(String s) {
    	boolean res=false;
    	int len=s.length();
    	
    	if ( len>2 && len<=14 ) {
    		res = s.substring(0, 2).equalsIgnoreCase("#O");
    		
    		for (int j=2; j<len && res; j++) {
    			char c = s.charAt(j);
    			if ( c>='0' && c<='7' )
    			{ res=true; } else { res=false; }
    		}
    		
    	}
    	
    	return res;
    }
    
    /**
     * Same shape with the prefix "#B" and one to thirty-two binary digits, e.g. "#B1010".
     */
    public static boolean isBinStr(String s) {
    	boolean res=false;
    	int len=s.length();
    	
    	if ( len>2 && len<=34 ) {
    		res = s.substring(0, 2).equalsIgnoreCase("#B");
    		
    		for (int j=2; j<len && res; j++) {
    			char c = s.charAt(j);
    			if ( c=='0' || c=='1' )
    			{ res=true; } else { res=false; }
    		}
    		
    	}
    	
    	return res;
    }
    
    /**
     * Short-circuits in the order decimal, hex, octal, binary.
     */
    public static boolean isIntStr(String s) {
    	return isNumericStr(s) || isHexStr(s) || isOctStr(s) || isBinStr(s);
    }
    
    /**
     * Accepts digits, a sign only at index 0, and at most one '.' anywhere; "-3.5" and "7." pass,
     * "1.2.3", "1e5" and "1,000" fail, and empty text returns false. Exponent and grouped forms
     * are left to isExponentStr and isFinancialStr.
     */
    public static boolean isDoubleStr(String s) {
    	boolean res = false;
    	int len=s.length();
    	
    	if ( len > 0 ) {
    		boolean dot=false;
    		res=true;

    		for (int j=0; j<len && res; j++) {
    			char c = s.charAt(j);
    			if ( (c>='0' && c<='9') ||
    				 (j==0 && (c=='-' || c=='+')) )
    			{ res=true; } else {
    				if ( c == '.' ) {
    					if ( !dot ) { dot=true; } else { res=false; }
    				} else { res=false; }
    			}
    		}
    	}
    	
    	return res;
    }
    
    /**
     * Needs an upper-case E after the first character and exactly two pieces around it, each a
     * plain decimal by isDoubleStr; "2.5E-3" passes. "2E" fails because split drops the empty
     * trailing piece, "1E2E3" gives three pieces, and lower-case "e" is never recognized.
     */
    public static boolean isExponentStr(String s) {
    	boolean res=false;
    	
    	if (s.indexOf("E")>0) {
    		String[] parts=s.split("E");
    		if (parts.length==2) {
    			res=isDoubleStr(parts[0]) && isDoubleStr(parts[1]);
    		}
    	}
    	
    	return res;
    }
    
    /**
     * Matches grouped amounts such as "-1,234,567.89": splitting on '.' must give two pieces, the
     * second being two unsigned digits, then an optional leading '-', a first group of one to
     * three digits and further comma-separated groups of exactly three. "1234.56" fails because
     * its first group has four digits, while "12.34" passes with a single group.
     */
    public static boolean isFinancialStr(String s) {
    	boolean res = false;
    	String[] parts = s.split("\\.");
    	if (parts.length==2 && parts[1].length()==2 && isNumericStr(parts[1]) && parts[1].charAt(0)!='-') {
    		if (parts[0].charAt(0)=='-') {
    			// The sign is dropped here only so the group checks below see digits;
    			// FinString2Double reads the sign on its own.
    			parts[0]=parts[0].substring(1);
    		}
    		String [] tercets=parts[0].split("\\,");
    		// Text made only of commas splits into no groups at all, which is rejected here.
    		if (tercets.length>0) {
    			boolean lOk=true;
    			for ( int j=0; j<tercets.length && lOk; j++) {
    				if (j==0) {
    					if (!(isNumericStr(tercets[0]) && tercets[0].length()<=3)) {
    						lOk=false;
    					} else {
    						lOk=true;
    					}
    				} else {
    					if (isNumericStr(tercets[j]) && tercets[j].length()==3 && tercets[j].charAt(0)!='-') {
    						lOk=true;
    					} else {
    						lOk=false;
    					}
    				}
    			}
    			res=lOk;
    		} else {
    			res=false;
    		}
    	}
    	return res;
    }
    
    /**
     * Plain digit strings also satisfy isDoubleStr, so whole numbers count as real here too.
     */
    public static boolean isRealStr(String s) {
    	return isDoubleStr(s) || isExponentStr(s) || isFinancialStr(s);
    }
    
    /**
     * Matches "(re,im)" of at least five characters such as "(1,2)", where splitting the inside on
     * commas gives two pieces and the imaginary part may end in a lower-case 'i'; each part may be
     * a plain decimal or an E exponent form. "(1.5,-2i)" splits into "1.5" and "-2i", the 'i' is
     * cut off, and both halves then pass.
     */
    public static boolean isComplexStr(String s) {
    	boolean res=false;
    	int len=s.length();
    	
    	if ( len>=5 && s.charAt(0)=='(' && s.charAt(len-1)==')' && s.contains(",") ) {
    		String[] parts=s.substring(1, len-1).split(",");
    		
    		if ( parts.length==2 ) {
    			if ( parts[1].charAt(parts[1].length()-1)=='i' ) {
    				parts[1] = parts[1].substring(0, parts[1].length()-1);
    			}
    			
    			if (( isDoubleStr(parts[0]) || isExponentStr(parts[0])) && ( isDoubleStr(parts[1]) || isExponentStr(parts[1]) )) {
    				res = true;
    			} else { res = false; }
    		}
    	}
    	return res;
    }
    
    /**
     * Accepts text wrapped in single quotes with at least one character between them and no
     * further single quote inside, e.g. "'x+1'"; "''" is too short.
     */
    public static boolean isExpressionStr(String s) {
    	boolean res=false;
    	int len=s.length();
    	
    	if ( len > 2 && s.charAt(0)=='\'' && s.charAt(len-1)=='\'' ) {
    		res=true;
        	for ( int j=1; j<len-1 && res; j++) {
        		if ( s.charAt(j)!='\'' )
        		{ res = true; } else { res=false; }
        	}
    	}
    	
    	return res;
    }
    
    /**
     * The same rule with double quotes, e.g. "\"abc\"".
     */
    public static boolean isStringStr(String s) {
    	boolean res=false;
    	int len=s.length();
    	
    	if ( len > 2 && s.charAt(0)=='\"' && s.charAt(len-1)=='\"' ) {
    		res=true;
    		for ( int j=1; j<len-1 && res; j++) {
    			if ( s.charAt(j)!='\"' )
    			{ res=true; } else { res=false; }
    		}
    	}
    	
    	return res;
    }
    
    /**
     * Accepts letters A to Z and a to z, and digits only from the third character on, so "ab1"
     * passes while "a1", "1a" and "x_y" fail. Non-empty input logs its result at debug level.
     */
    public static boolean isSymbolStr(String s) {
    	boolean res=false;
    	int len=s.length();
    	
    	if ( len>0 ) {
    		res=true;
    		for (int j=0; j<len && res; j++) {
    			char z = s.charAt(j);
    			if ((z>='0' && z<='9' && j>1) || 
    				(z>='A' && z<='Z') ||
    				(z>='a' && z<='z') ) 
    			{ res=true; } else { res=false; }
    		}
    		
    		logDebug(TAG,"isSymbolStr("+s+")="+res);
    	}
    		
    	return res;
    }
    
    /**
     * Matches "[a b ...]" with at least two entries separated by single spaces, each a plain
     * decimal by isDoubleStr; "[1 -2.5]" passes. A double space creates an empty entry that
     * isDoubleStr rejects, and exponent or complex entries are not allowed.
     */
    public static boolean isVectorStr(String s) {
    	boolean res=false;
    	int len=s.length();
    	
    	if ( len>3 && s.charAt(0)=='[' && s.charAt(len-1)==']' ) {
    		String[] parts=s.substring(1, len-1).split(" ");
    		
    		if ( parts.length>1 ) {
    			boolean lOk = true;
    			for (int j=0; j<parts.length && lOk; j++ ){
    				lOk=isDoubleStr(parts[j]); 
    			}
    			res=lOk;
    		}
    	}
    	
    	return res;
    }
    
    /**
     * True when any listed form matches; String2Atom converts the same set of forms.
     */
    public static boolean isAtom(String s) {
    	return isIntStr(s) || isRealStr(s) || isComplexStr(s) || isVectorStr(s) || isExpressionStr(s) || isSymbolStr(s); 
    }
    
    /**
     * Builds the value digit by digit as value*16+digit, using character codes: 48 maps '0' to 0,
     * 55 maps 'A' to 10 and 87 maps 'a' to 10. "#H1F" gives 1*16+15=31; eight digits wrap in int
     * arithmetic, so "#HFFFFFFFF" gives -1. Text that fails isHexStr returns 0, the same as "#H0".
     */
    public static int Hex2Int(String s ) {
    	int value=0,len,c;
    	int j;
    	if ( isHexStr(s) ) {
    		len=s.length();
    		for ( j=2; j<len; j++) {
    			c=s.charAt(j);
    			if (c>=48 && c<=57) {
    				c-=48;
    			} else if ( c>=65 && c<=70 ) {
    				c-=55;
    			} else if ( c>=97 && c<=102 ) {
    				c-=87;
    			} else { c=0; }
    			value=value*16+c;
    		}
    	}
    	
    	return value;
    }
    
    /**
     * Same accumulation in base 8, where c-48 is the digit value: "#O17" gives 1*8+7=15; invalid
     * text returns 0.
     */
    public static int Oct2Int(String s ) {
    	int value=0,len,c;
    	int j;
    	if ( isOctStr(s) ) {
    		len=s.length();
    		for ( j=2; j<len; j++) {
    			c=s.charAt(j);
    			value=value*8+(c-48);
    		}
    	}
    	
    	return value;
    }
    
    /**
     * Base 2 version: "#B101" gives 5; invalid text returns 0.
     */
    public static int Bin2Int(String s ) {
    	int value=0,len,c;
    	int j;
    	if ( isBinStr(s) ) {
    		len=s.length();
    		for ( j=2; j<len; j++) {
    			c=s.charAt(j);
    			value=value*2+(c-48);
    		}
    	}
    	
    	return value;
    }
    
    /**
     * Parses a plain or comma-grouped decimal with English symbols, returning NaN unless the whole
     * text is consumed. Input must be non-empty, since charAt(0) is read first.
     */
    public static double String2Double(String s) {
    	// DecimalFormat's default positive prefix is empty, so a leading '+' would stop parsing at
    	// index 0; it is removed first.
    	if (s.charAt(0) == '+') {
    		s = s.substring(1);
    	}
    	DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
    	ParsePosition parsePosition = new ParsePosition(0);
    	Number number = df.parse(s, parsePosition);

    	double doubleValue;

    	if (number != null) {
    		doubleValue = number.doubleValue();
		} else {
			doubleValue = Double.NaN;
		}

    	// parse stops at the first character it cannot use, so "12x" yields 12 with index 2, which
    	// is short of length 3 and turns the result into NaN with a logged error.
    	if (parsePosition.getIndex() < s.length()) {
    		AtomUtils.logError(TAG, "String:[" + s + "]; Number:[" + number + "]; Double=" + doubleValue+ "; parsePosition="+parsePosition.getIndex());
    		doubleValue = Double.NaN;
    	}

		return doubleValue;
    }
    
    /**
     * Splits at E and returns base*10^expo, so "2.5E-3" gives 2.5*0.001=0.0025; text not in
     * exponent form returns 0.
     */
    public static double ExpString2Double(String s) {
    	double value=0;
    	
    	if ( isExponentStr(s) ) {
    		String[] parts = s.split("E");
    		if (parts.length==2) {
    			double base=String2Double(parts[0]);
    			double expo=String2Double(parts[1]);
    			
    			value=base*Math.pow(10, expo);
    		}
    	}
    	
    	return value;
    }
    
    /**
     * For "-1,234.56" the cents "56" become 0.56, the sign is stripped and kept as -1, the groups
     * "1" and "234" fold into 1*1000+234=1234, and the result is -(1234+0.56)=-1234.56. Text not
     * in this form returns 0.
     */
    public static double FinString2Double(String s) {
    	double value=0;
    	
    	if ( isFinancialStr(s) ) {
    		String[] parts = s.split("\\.");
    		logDebug(TAG, "Parts: [0]="+parts[0]+"; [1]="+parts[1]);
    		double decfrac= String2Double(parts[1])/100;
    		logDebug(TAG, "Double(parts[1])="+String2Double(parts[1])+"; decfrac="+decfrac);
    		double intval=0;
    		double sign=1;
    		
    		if (parts[0].charAt(0)=='-') {
    			parts[0]=parts[0].substring(1);
    			sign=-1;
    		}
    		
    		String[] tercets=parts[0].split("\\,");
    		for (int j=0; j<tercets.length; j++) {
    			int x=Integer.parseInt(tercets[j]);
    			
    			intval=1000*intval+x;
    		}
    		
    		// The sign multiplies the sum of whole and cents, so the cents take the same sign as
    		// the integer part.
    		value=sign*(intval+decfrac);
    	}
    	
    	return value;
    }
    
    /**
     * Returns Complex.NULL unless isComplexStr matches. A trailing 'i' or 'I' is removed, then
     * each part goes through ExpString2Double when it has E form and String2Double otherwise.
     */
    public static Complex String2Complex(String s) {
    	Complex value = Complex.NULL;
    	if (isComplexStr(s)) {
    		String[] parts = s.substring(1, s.length()-1).split(","); 
    		if (parts.length == 2) {
    			char i = parts[1].charAt(parts[1].length()-1);
    			if (i=='i' || i== 'I') {
    				parts[1]=parts[1].substring(0, parts[1].length()-1);
    			}
    			double re,im;
    			if (isExponentStr(parts[0])) {
    				re = ExpString2Double(parts[0]);
    			} else {
    				re = String2Double(parts[0]);
    			}
    			
    			if (isExponentStr(parts[1])) {
    				im = ExpString2Double(parts[1]);
    			} else {
    				im = String2Double(parts[1]);
    			}
    			value = new Complex(re,im);
    		}
    	}
    	return value;
    }
    
    /**
     * Returns null unless isVectorStr matches; otherwise each space-separated entry is parsed by
     * String2Double in order, e.g. "[1 -2.5]" gives the values 1 and -2.5.
     */
    public static Vector String2Vector(String s) {
    	Vector v=null;
    	if (isVectorStr(s)) {
    		int len=s.length();
    		String [] parts=s.substring(1, len-1).split(" ");
    		if (parts.length>1) {
    			double [] values = new double [parts.length];
    			for (int j=0; j<parts.length; j++) {
    				values[j]=String2Double(parts[j]);
    			}
    			v = new Vector(values);
    		} else {
    			v = null;
    		}
    	}
    	return v;
    }
    
    /**
     * Builds 10^pow in a long for pow of 2 and above by multiplying 10 by 10 pow-1 times, so pow 3
     * gives 1000; 0 and 1 are returned directly.
     */
    private static double pow10(int pow) {
    	double d;
    	if (pow==0) {
    		d=1;
    	} else if (pow==1) {
    		d=10;
    	} else {
        	long v = 10;
        	for (int x=pow; x>1; x--) {
        		v*=10; 
        	}
        	d = v;
    	}
    	return d;
    }
    
    /**
     * Rounds half up at prec decimals: the value is scaled by 10^prec, 1 is added when the
     * fractional part is at least 0.5, and the floor is scaled back. round(1.25,1): v=12.5 becomes
     * 13.5, floor 13, result 1.3. For negatives halves move toward positive infinity:
     * round(-1.25,1) takes -12.5 to -11.5, floor -12, result -1.2.
     */
    public static double round(double value, int prec) {
    	double p10 = pow10(prec);
    	double v = p10*value;
    	// Beyond about 1e296 the scaling overflows, and such a value has no decimals to round.
    	if (Double.isInfinite(v)) {
    		return value;
    	}
    	if ((v-Math.floor(v))>=0.5) {
    		v+=1.0;
    	}
    	double result = Math.floor(v) / p10;
    	return result;
    }
    
    /**
     * Prints twelve fixed decimals and strips trailing zeros and then a bare '.', so 2.5 gives
     * "2.5" and 3.0 gives "3". String.format uses the default locale, so where the decimal mark is
     * a comma the contains check fails and nothing is stripped.
     */
    public static String Double2StringOld(double d) {
		String s = String.format("%.12f", d);
		if ( s.contains(".") ) {
			while (s.charAt(s.length()-1)=='0') {
				s=s.substring(0, s.length()-1);
			}
			if ( s.charAt(s.length()-1)=='.' ) {
				s=s.substring(0, s.length()-1);
			}
		}
		return s;
	}
    
    /**
     * mmax is 10^-prec; nonzero values no larger than it in magnitude would lose their digits when
     * rounded to prec places, so they are written in scientific form by the DecimalFormat pattern,
     * while other nonzero values use Double.toString of the value rounded to prec places. Zero is
     * written as "0.".
     */
    public static String Double2String(double d, int prec) {
    	double mmax = 1.0/pow10(prec);
    	double mmin = -mmax;
    	String s, ss = Double.toString(round(d, prec));

    	DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
    	DecimalFormat df = new DecimalFormat("0.#########E0");
    	df.setDecimalFormatSymbols(dfs);

    	if (d == 0) {
    		s = "0.";
    	} else if (d >= mmin && d <= mmax && d!=0) {
    		s = df.format(d);
    	} else {
    		s = ss;
    	}

    	AtomUtils.logDebug(TAG, "Double2String(): s=[" + s + "]");

    	// Both routes can yield E notation: the DecimalFormat pattern, and Double.toString for
    	// magnitudes of at least 10^7 or below 10^-3. The mantissa is then rounded to prec places
    	// and rejoined, so 1e-13 at prec 12 formats as "1E-13" and comes out as "1.0E-13". An
    	// exception here is logged and s keeps its earlier text.
    	int pos = s.indexOf('E');
    	if (pos > 0) {
    		try {
    			double mant = round(String2Double(s.substring(0, pos)), prec);
    			int expo = Integer.parseInt(s.substring(pos + 1));

    			s = Double.toString(mant) + "E" + Integer.toString(expo);
    		} catch (Exception e) {
    			logError(TAG, "Double2String(): s=[" + s + "]");
    			e.printStackTrace();
    		}
    	}

    	return s;
    }
    
    /**
     * Uses twelve decimal places.
     */
    public static String Double2String(double d) {
    	return Double2String(d, 12);
    }
	
    /**
     * Returns {signed mantissa, exponent}, scaling the mantissa's magnitude into [1,10) by
     * repeated division or multiplication by 10: -2500 gives {-2.5, 3} and 0.004 gives a mantissa
     * near 4 with exponent -3. Zero and NaN come back as {value, 0} since neither loop applies.
     */
    private static double[] double2expoParts(double d) {
    	double mant = d;
    	int expo = 0;
    	double[] parts = new double[2];
    	
    	double sign;
    	if ( mant < 0.0 ) { sign=-1;  mant=-mant; } else { sign=+1;}
    	if ( mant >= 10 ) {
    		while ( mant >= 10 ) {
    			mant /= 10.0;
    			expo ++;
    		}
    	} else if (mant > 0.0 && mant < 1.0 ) {
    		while ( mant < 1 ) {
    			mant *= 10.0;
    			expo --;
    		}
    	}
    	parts[0]=sign*mant; parts[1]=expo;
    	
    	return parts;
	}
    
	/**
	 * When the mantissa lies in [1,10), as after normalizing a nonzero finite input, the result is
	 * the mantissa's Double2String text plus "E" and the exponent, so 2500 gives "2.5E3"; zero
	 * falls through to Double2String and gives "0.".
	 */
	public static String Double2StringE(double d) {
    	double [] parts = double2expoParts(d);
    	double  mant = parts[0]; int expo = (int) parts[1];
    	double sign;
    	
    	String s;
    	if ( mant < 0.0 ) { sign=-1;  mant=mant*(-1); } else { sign=+1;}
    	if ( mant >= 1.0 && mant < 10.0 ) {
    		logDebug(TAG, "Double2StringE(): mant="+mant+"; sign="+sign+"; expo="+expo);
    		s = Double2String(sign*mant)+"E"+Integer.toString(expo);
    	} else {
    		s = Double2String(sign*mant);
    	}
    	
    	return s;
    }
    
    /**
     * Like the one-argument form, but the mantissa is rounded to prec places; if that rounding
     * reaches 10 the mantissa is divided by 10 and the exponent raised first. 9996 at prec 2:
     * mantissa 9.996 rounds to 10.0, so it becomes 0.9996 with exponent 4, rounds to 1.0 and gives
     * "1.0E4".
     */
    public static String Double2StringE(double d, int prec) {
    	double [] parts = double2expoParts(d);
    	double  mant = parts[0]; int expo = (int) parts[1];
    	double sign;
    	
    	String s;
    	if ( mant < 0.0 ) { sign=-1;  mant=mant*(-1); } else { sign=+1;}
    	if ( mant >= 1.0 && mant < 10.0 ) {
    		logDebug(TAG, "Double2StringE("+prec+"): mant="+mant+"; sign="+sign+"; expo="+expo);
    		
    		if (AtomUtils.round(mant, prec)>=10.0) {
    			mant /=10.0;
    			expo++;
    		}
    		
    		s = Double2String(AtomUtils.round(sign*mant, prec))+"E"+Integer.toString(expo);
    	} else {
    		logDebug(TAG, "Double2StringE(): mant="+mant+"; expo="+expo);
    		s = Double2String(AtomUtils.round(sign*mant,prec));
    	}
    	
    	return s;
    }
    
    /**
     * Writes |v| as comma-grouped whole units and two cent digits, then prefixes '-' for negative
     * input. -1234567.891: lval 1234567, frac rounds to 0.89, the groups are taken from the right
     * as 567, 234 and 1, and the text is "-1,234,567.89".
     */
    public static String Double2StringFin(double v) {
    	double sign = v < 0 ? -1 : 1;
    	double value = v * sign;
    	long lval = (long) Math.floor(value);
    	double frac = round(value-Math.floor(value),2);
    	int decfrac = (int) Math.round(100*frac);
    	// A fraction that rounds up to 1.00, as in 2.999, carries into the integer part.
    	if (decfrac == 100) { lval++; decfrac = 0; }

    	logDebug(TAG, "v="+v+"; value="+value+"; Sign="+sign+"; lval="+lval+"; frac="+frac+"; decfrac="+decfrac);
    	
    	StringBuffer b = new StringBuffer();
    	if (lval > 0) {
    		while (lval > 0) {
    			long x = lval % 1000;
    			lval /= 1000;
    			// Only the leftmost group is unpadded; inner groups keep leading zeros, so 1005
    			// gives "1,005".
    			b.insert(0, String.format((lval>0) ? "%03d" : "%d",x));
    			if (lval > 0)
    				b.insert(0, ',');
    		}
    	} else {
    		// Whole parts below 1 still print a 0, so 0.5 gives "0.50".
    		b.insert(0, "0");
    	}
    	
    	b.append(String.format(".%02d",decfrac));
    	
    	if (sign<0) {
    		b.insert(0, '-');
    	}
    	return new String(b);
    }
    
    /**
     * Tries the syntaxes in a fixed order and the first match decides both the value and its
     * AtomFormat. Because isDoubleStr comes before isFinancialStr, plain "12.34" becomes a DEC
     * double and only comma-grouped text such as "1,234.50" reaches the FIN branch. Expressions
     * and symbols are stored as the raw text without a format call; text matching nothing, or any
     * exception on the way, gives Atom.Null.
     */
    public static Atom String2Atom(String s) {
    	Atom c = Atom.Null;
    	long i;
    	try {
    		if ( isNumericStr(s) ) {
    			i=Long.parseLong(s);
    			if ( i > Integer.MAX_VALUE ) {
    				c = new Atom( (double) i );
    			} else {
    				c=new Atom(Integer.parseInt(s));
    			}
    			c.setFormat(AtomFormat.DEC);
    		} else if ( isHexStr(s) ) {
    			c=new Atom(Hex2Int(s));
    			c.setFormat(AtomFormat.HEX);
    		} else if ( isOctStr(s) ) {
    			c=new Atom(Oct2Int(s));
    			c.setFormat(AtomFormat.OCT);
    		} else if ( isBinStr(s) ) {
    			logDebug(TAG,"... as Binary");
    			c=new Atom(Bin2Int(s));
    			c.setFormat(AtomFormat.BIN);
    		} else if ( isDoubleStr(s) ) {
    			double d=String2Double(s);
    			c=new Atom(d);
    			c.setFormat(AtomFormat.DEC);
    		} else if ( isExponentStr(s) ) {
    			logDebug(TAG,s+" is Exponential");
    			c=new Atom(ExpString2Double(s));
    			c.setFormat(AtomFormat.EXP);
    		} else if ( isFinancialStr(s) ) {
    			logDebug(TAG,s+" is Financial");
    			c=new Atom(FinString2Double(s));
    			c.setFormat(AtomFormat.FIN);
    		} else if ( isComplexStr(s) ) {
    			c=new Atom(String2Complex(s));
    			c.setFormat(AtomFormat.DEC);
    		} else if ( isVectorStr(s) ) {
    			Vector v = String2Vector(s);
    			c=new Atom(v);
    			c.setFormat(AtomFormat.DEC);
    		} else if ( isExpressionStr(s) || isSymbolStr(s) ) {
    			c=new Atom(s);
    		}
    	} catch (Exception e) {
    		logError(TAG,"String2Atom("+s+"): "+e);
    		c = Atom.Null;
    	}
    	return c;
    }
    
    /**
     * Positive integers take the product 2*...*(x-1), so gamma(5)=24; zero, negative integers and
     * any x above 171 give positive infinity. Other values are reduced to a fractional z, where
     * the table g is summed as a polynomial by Horner's rule and 1/(gr*z) gives Γ(z).
     */
    public static double gamma(double x) {
    	double[] g = {1.0, 0.5772156649015329, -0.6558780715202538, -0.0420026350340952, 0.1665386113822915, 
    				 -0.0421977345555443, -0.009621971527877, 0.007218943246663, -0.0011651675918591, -0.0002152416741149,
    				 0.0001280502823882, -0.0000201348547807, -0.0000012504934821, 0.0000011330272320, -0.0000002056338417,
    				  0.0000000061160950, 0.0000000050020075, -0.0000000011812746, 0.0000000001043427, 0.0000000000077823,
    				 -0.0000000000036968, 0.0000000000005100, -0.0000000000000206, -0.0000000000000054, 0.0000000000000014};
    	double r=0, z, gr, ga;
    	int m, k, i;

    	if ( x > 171.0) {
    		ga = Double.POSITIVE_INFINITY;
    	} else if ( x == (int) x ) {
    		if (x > 0.0) {
    			ga = 1.0;
    			for (i=2; i<x; i++) {
    				ga *= i;
    			}
    		} else {
    			ga = Double.POSITIVE_INFINITY;
    		}
    	} else {
    		// For |x| > 1 the integer part m is removed and r collects (|x|-1)...(|x|-m), the
    		// factors that carry Γ(z) back up to Γ(|x|); values between -1 and 1 use the series
    		// directly. gamma(2.5): m=2, r=1.5*0.5=0.75, z=0.5, and Γ(0.5)≈1.7725 times 0.75 gives
    		// about 1.3293.
    		if (Math.abs(x) > 1.0) {
    			z = Math.abs(x); m = (int) z; r = 1.0;
    			for (k=1; k <= m; k++) { r *= z-k; }
    			z -= m;
    		} else { z=x; }
    		gr = g[24];
    		for (k=23; k >= 0; k--) { gr = gr*z+g[k]; }
    		ga = 1.0/(gr*z);
    		if (Math.abs(x) > 1.0) {
    			ga = ga*r;
    			// For negative x, ga holds Γ(-x) here, and the reflection relation Γ(x)Γ(-x) =
    			// -π/(x sin πx) converts it to Γ(x).
    			if (x< 0.0) { ga = -Math.PI/(x*ga*Math.sin(Math.PI*x)); }
    		}
    	}
     
   		return ga;
    }
    
    /**
     * Zero and negative integers give positive infinity. Positive integers n give
     * 1+1/2+...+1/(n-1) minus el, so psi(3)=1.5-el; half-integers n+1/2 give twice the sum of 1/1,
     * 1/3, ..., 1/(2n-1) minus el and a fixed constant.
     */
    public static double psi(double x) {
    	double el=.5772156649015329;
    	double[] a={-.8333333333333e-01,.83333333333333333e-02,-.39682539682539683e-02,
    	           .41666666666666667e-02,-.75757575757575758e-02,.21092796092796093e-01,
    	           -.83333333333333333e-01,.44325980392156863e+00};
        double xa=Math.abs(x);
        double ps, s=0.0;

        if ( x==(int) x && x<=0.0) {
        	ps = Double.POSITIVE_INFINITY;
        } else {
        	if ( xa==(int) xa ) {
        		int n=(int) xa;
        		for (int k=1; k<n; k++) { s +=1.0/k; }
        		ps= s-el;
        	} else if ( xa + 0.5 ==(int) (xa+0.5) ) {
        		int n=(int) (xa-.5);
        		for (int k=1; k<=n; k++) { s+= 1.0/(2.0*k-1.0); }
        		ps=2.0*s-el-1.386294361119891;
        	} else {
        		// Other values below 10 are first shifted up by n=10-(int)xa, with s collecting
        		// 1/xa+...+1/(xa+n-1); for xa=2.3, n=8 and the series in 1/xa² is evaluated at
        		// 10.3. Subtracting s afterwards carries the result back down.
        		if (xa<10.0) {
        			int n=10-(int) xa;
        			for (int k=0; k<n; k++) { s+=1.0/(k+xa); }
        			xa+=n;
        		}
        		double x2=1.0/(xa*xa);
        		ps=Math.log(xa)-0.5/xa+(((((((a[7]*x2+a[6])*x2+a[5])*x2+a[4])*x2+a[3])*x2+a[2])*x2+a[1])*x2+a[0])*x2;
        		ps=ps-s;
        	}
        	// Negative x were handled through xa=|x|; this reflection step, subtracting π·cot(πx)
        	// and 1/x, turns that value into the one for x.
        	if (x < 0.0) { ps=ps-Math.PI*Math.cos(Math.PI*x)/Math.sin(Math.PI*x)-1.0/x; }
        }
        
        return ps;
    }
    
    double fin_fv(double N, double I, double PV, double PMT, double M,double G) {
    	double x = -PV*Math.pow(1+I/100,M+N)+((G/(I/100)+PMT)*(Math.pow(1+I/100,N)-1)-G*N)/(I/100);
    	return x;
    }
    
    double fin_pmt(double N, double I, double PV, double FV, double M, double G) {
    	double x = ((-FV-Math.pow(1+I/100,M+N)*PV)*(I/100)+G*N)/(Math.pow(1+I/100,N)-1)-G/(I/100);
    	return x;
    }
    
    double fin_pv(double N, double I, double FV, double PMT, double M, double G) {
    	double x = (-((G/(I/100)+PMT)*(Math.pow(1+I/100,N)-1)-G*N)/(I/100)-FV)/Math.pow(1+I/100,M+N);
    	return x;
    }
    
    /**
     * Future value of pval plus a level payment over nper periods at rate percent; each payment is
     * scaled by (1+rate/100*ptype), so ptype 0 leaves it unchanged and ptype 1 adds one period of
     * interest. pval -1000 at rate 5 for 2 periods with no payment gives 1000*1.05²=1102.5.
     */
    public static double finance_fvex(double nper, double rate, double pval, double paymt, double ptype) {
    	double fval = -pval*Math.pow(1+rate/100,nper)-(1+rate/100*ptype)*paymt*(Math.pow(1+rate/100,nper)-1)/(rate/100);
    	return fval;
    }
   
    /**
     * The finance_fvex relation solved for pval, with the same rate and ptype rules.
     */
    public static double finance_pvex(double nper, double rate, double fval, double paymt, double ptype) {
    	double pval = (-paymt*(1+rate/100*ptype)*(Math.pow(1+rate/100,nper)-1)/(rate/100)-fval)/Math.pow(1+rate/100,nper);
    	return pval;
    }
    
    /**
     * The finance_fvex relation solved for paymt; rate 0 gives 0/0, which is NaN.
     */
    public static double finance_paymtex(double nper, double rate, double pval, double fval, double ptype) {
    	double paymt = (-fval-Math.pow(1+rate/100,nper)*pval)*(rate/100)/((1+rate/100*ptype)*(Math.pow(1+rate/100,nper)-1));
    	return paymt;
    }
    
    /**
     * Solves the finance_fvex relation for the period count: with q=1+rate/100 and
     * c=(1+rate/100*ptype)*paymt, q^n equals (c-rate/100*fval)/(c+rate/100*pval), and the ratio of
     * base-10 logarithms gives n. A ratio of zero or less makes the logarithm infinite or NaN.
     */
    public static double finance_nper(double rate, double paymt, double pval, double fval, double ptype) {
    	double nper = Math.log10(((1+rate/100*ptype)*paymt-rate/100*fval)/((1+rate/100*ptype)*paymt+rate/100*pval))/Math.log10(1+rate/100);
    	return nper;
    }
    
    /**
     * Finds the rate by search: IntRate is a fraction per period starting at 1/1200, and the same
     * log formula as finance_nper gives the periods iPer it would take. The rate moves in steps of
     * 0.000001, downward while iPer exceeds nper and upward otherwise, until iPer crosses nper.
     * The result is that fraction times 1200, so 0.005 per period returns 6, with a step of
     * 0.0012.
     */
    public static double finance_rate(double nper, double paymt, double pval, double fval, double ptype) {
    	double IntRate = 1/1200.0;
    	double iPer = 0.0;

    	// pval is forced positive and paymt negative, so the caller's sign convention does not
    	// change the search; fval keeps its sign.
    	if (pval<0.0) pval*=-1.0;
    	if (paymt>0.0) paymt*=-1.0;

    	iPer = Math.log((paymt*IntRate*ptype+paymt-fval*IntRate)/(pval*IntRate+paymt+paymt*IntRate*ptype))/Math.log(1+IntRate);
    	if (iPer>nper) {
    		while(iPer>nper) {
    			IntRate-=0.000001;
    			iPer = Math.log((paymt*IntRate*ptype+paymt-fval*IntRate)/(pval*IntRate+paymt+paymt*IntRate*ptype))/Math.log(1+IntRate);
    		}
    	} else {
    		while(iPer<nper) {
    			IntRate+=0.000001;
    			iPer = Math.log((paymt*IntRate*ptype+paymt-fval*IntRate)/(pval*IntRate+paymt+paymt*IntRate*ptype))/Math.log(1+IntRate);
    		}
    	}

    	IntRate*=1200.0;

    	return IntRate;
    }
	
    /**
     * German medium time text followed by '.' and the milliseconds within the second as three
     * digits.
     */
    private static String getTimeString() {
    	Date d = new Date();
    	String time=DateFormat
    		.getTimeInstance(DateFormat.MEDIUM, Locale.GERMAN).format(d)+"."+String.format("%03d",d.getTime()%1000);
    	return time;
    }
    
    /**
     * Each of the six log methods passes its arguments unchanged to the PLog call of the matching
     * level, d, i or e; the args overloads leave formatting to PLog.
     */
    public static void logDebug(String Tag, String Format, Object...args ) {
    	PLog.d(Tag, Format, args);
    }
    
    public static void logDebug(String Tag, String Msg) {
    	PLog.d(Tag,Msg);
    }
    
    public static void logInfo(String Tag, String Format, Object...args ) {
    	PLog.i(Tag, Format, args);
    }
    
    public static void logInfo(String Tag, String Msg) {
    	PLog.i(Tag,Msg);
    }
    
    public static void logError(String Tag, String Format, Object...args ) {
    	PLog.e(Tag, Format, args);
    }
    
    public static void logError(String Tag, String Msg) {
    	PLog.e(Tag,Msg);
    }
    
    /**
     * Hashes s.getBytes(), which uses the platform's default charset, so non-ASCII text can hash
     * differently on different platforms.
     */
    public static String md5(String s) {
    	String result="";
    	try {
    		MessageDigest digest = MessageDigest.getInstance("MD5");
    		digest.update(s.getBytes());
    		byte messageDigest[] = digest.digest();

    		// Create Hex String
    		StringBuffer hexString = new StringBuffer();
    		// Masking with 0xFF passes an int from 0 to 255, so each byte prints as exactly two
    		// hex digits.
    		for (int i=0; i<messageDigest.length; i++) {
    			// Two digits a byte, so the result has 32 characters. If MD5 is unavailable, "" is
    			// returned.
    			hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
    		}
    		result = hexString.toString();
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	}
    	return result;
    }
}
