package net.jalsaza.objs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import net.jalsaza.math.Atom;
import net.jalsaza.math.AtomFormat;
import net.jalsaza.math.AtomFunc;
import net.jalsaza.math.AtomInter;
import net.jalsaza.math.AtomInterHistory;
import net.jalsaza.math.AtomList;
import net.jalsaza.math.AtomStack;
import net.jalsaza.math.AtomStackAngleMeasure;
import net.jalsaza.math.AtomStackUndo;
import net.jalsaza.math.AtomUtils;
import net.jalsaza.std.R;

/**
 * Joins the engine to the screen: it owns the stack (with its undo), the interpreter, the
 * variables and the history, puts the LCD and the chosen skin's keypad into the layout, handles
 * the keys and the menu dialogs, and saves and loads the working state.
 */
public class CalcHandler {
	private static final String TAG = "JalsaZa.CalcHandler";

	public static final int MODE_RPN = 0;
	public static final int MODE_ALGEBRAIC = 1;

	/** Preference keys of the settings, in the order of the settings array, and their defaults */
	private static final String[] SETTING_KEYS = { "angle", "precision", "intFormat", "realFormat", "complex", "fullScreen" };
	private static final int[] SETTING_DEFAULTS = { 0, 5, 0, 0, 1, 1 };
	private static final int SETTING_ON = 0;

	private final Activity _activity;
	private final AtomStack _stack;
	private final AtomInter _inter;
	private final AtomInterHistory _history;
	private AtomList _vars = null;
	private boolean _externalSkins = false;
	private LinearLayout _layout = null;
	private CalcLCD _lcd = null;
	private LinearLayout _keypad = null;
	private int _mode = MODE_RPN;

	public CalcHandler(Activity activity) {
		this._activity = activity;
		this._stack = new AtomStack();
		this._stack.setUndo(new AtomStackUndo());
		this._history = new AtomInterHistory();
		this._stack.setHistory(this._history);
		this._inter = new AtomInter();
		this._inter.setStack(this._stack);
		this._inter.setHistory(this._history);
		this._stack.setInter(this._inter);
		this.setVariables(new AtomList());
	}

	private void setVariables(AtomList vars) {
		this._vars = vars;
		this._stack.setVars(vars);
		this._inter.setVars(vars);
	}

	/**
	 * With Allow the stack and the interpreter know the constants π and e, else none.
	 */
	public void allowConstants(boolean Allow) {
		AtomList list = null;
		if (Allow) {
			list = new AtomList();
			list.addAtom(new Atom(Math.PI), "π");
			list.addAtom(new Atom(Math.E), "e");
		}
		this._stack.setConst(list);
		this._inter.setConst(list);
	}

	public void allowExternalSkins(boolean Allow) { this._externalSkins = Allow; }

	/**
	 * Puts the LCD at the top of the layout.
	 */
	public void initialize(LinearLayout Layout) {
		this._layout = Layout;
		this._lcd = new CalcLCD(this._activity);
		this._layout.addView(this._lcd, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.updateLCD();
	}

	/**
	 * Loads the chosen skin's keypad under the LCD if none is loaded; its rows share Height
	 * pixels, or the rest of the layout for 0.
	 */
	public void resize(int Height) {
		AtomUtils.logDebug(TAG, "resize(%d)", Height);
		if (this._keypad == null) {
			this._keypad = this.loadSkin(this.prefs().getInt("skin", 0));
			this._layout.addView(this._keypad);
		}
		this._keypad.setLayoutParams((Height > 0) ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Height)
				: new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	public boolean isSkinLoaded() { return this._keypad != null; }

	public void unloadSkin() {
		if (this._keypad != null) {
			this._layout.removeView(this._keypad);
			this._keypad = null;
		}
	}

	/**
	 * The keypad in the skin's colours: background, key, pressed key, key text.
	 */
	private LinearLayout loadSkin(int Skin) {
		Resources res = this._activity.getResources();
		TypedArray skins = res.obtainTypedArray(R.array.skin_colors);
		TypedArray colors = res.obtainTypedArray(skins.getResourceId(Skin, R.array.skin_classic));
		int key = colors.getColor(1, 0), pressed = colors.getColor(2, 0), text = colors.getColor(3, 0);

		LinearLayout pad = new LinearLayout(this._activity);
		pad.setOrientation(LinearLayout.VERTICAL);
		pad.setBackgroundColor(colors.getColor(0, 0));
		colors.recycle();
		skins.recycle();
		for (String row : res.getStringArray(R.array.keypad)) {
			LinearLayout line = new LinearLayout(this._activity);
			for (final String label : row.split(" ")) {
				Button b = new Button(this._activity);
				b.setText(label);
				b.setAllCaps(false);
				// no padding and a smaller text, so that MEMCLEAR fits one line of a 360dp wide screen
				b.setPadding(0, 0, 0, 0);
				b.setTextSize(12);
				b.setTextColor(text);
				StateListDrawable states = new StateListDrawable();
				states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressed));
				states.addState(new int[0], new ColorDrawable(key));
				b.setBackground(states);
				b.setOnClickListener(v -> this.onKey(label));
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
				lp.setMargins(2, 2, 2, 2);
				line.addView(b, lp);
			}
			pad.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		}
		return pad;
	}

	/*
	 * Keys
	 */

	private void onKey(String Key) {
		String input = this._lcd.getInput();
		String msg = "";
		boolean isStackKey = Key.equals("DROP") || Key.equals("SWAP") || Key.equals("CLEAR") || Key.equals("UNDO") || Key.equals("ROLL");

		if (Key.equals("DEL")) {
			if (input.length() > 0)
				this._lcd.setInput(input.substring(0, input.length() - 1));
		} else if ((this._mode == MODE_ALGEBRAIC) && (Key.equals("ENTER") || Key.equals("="))) {
			msg = this.calculate(input.trim());
		} else if ((this._mode == MODE_ALGEBRAIC) && !isStackKey) {
			if (AtomFunc.isFunc(Key) && Character.isLetter(Key.charAt(0)))
				Key = Key + "(";
			this._lcd.setInput(input + (Key.equals("+/-") ? "-" : Key));
		} else if (isStackKey || AtomFunc.isFunc(Key) || Key.equals("ENTER") || Key.equals("=")) {
			msg = this.stackKey(Key, input.trim());
		} else {
			this._lcd.setInput(input + Key);
		}
		this._lcd.setMessage(msg);
		this.updateLCD();
	}

	/**
	 * RPN: the typed input goes on the stack first, then the key's function or stack operation
	 * runs (in Algebraic mode the stack keys act without the input). ROLL takes the level from
	 * the input.
	 * @return the error message, or ""
	 */
	private String stackKey(String Key, String Input) {
		int code = AtomStack.OK;
		if (Key.equals("ROLL")) {
			this._stack.toTop((AtomUtils.isNumericStr(Input) ? Integer.parseInt(Input) : 0) - 1);
			code = this._stack.errorCode();
			if (code == AtomStack.OK)
				this._lcd.setInput("");
		} else {
			if ((this._mode == MODE_RPN) && (Input.length() > 0)) {
				code = this._stack.Eval(Input);
				if (code == AtomStack.OK)
					this._lcd.setInput("");
			}
			if (code == AtomStack.OK) {
				if (Key.equals("UNDO"))
					return this._stack.undo() ? "" : this._activity.getString(R.string.undo_none);
				if (Key.equals("DROP"))
					this._stack.drop(0);
				else if (Key.equals("SWAP"))
					this._stack.swap(0, 1);
				else if (Key.equals("CLEAR"))
					this._stack.clear();
				else if (AtomFunc.isFunc(Key))
					this._stack.Eval(AtomFunc.getFuncTypeByName(Key));
				if (!Key.equals("ENTER") && !Key.equals("="))
					code = this._stack.errorCode();
			}
		}
		return (code > 0) ? this._stack.errorMsg() : "";
	}

	/**
	 * Algebraic: evaluates the expression and adds its result to the history.
	 * @return the interpreter's error message, or ""
	 */
	private String calculate(String Expr) {
		if (Expr.length() == 0)
			return "";
		int count = this._stack.count();
		if (this._inter.parseExpression(Expr) && this._inter.calcExp() && !this._inter.getResult().isNull()) {
			this._history.add(this._inter.getResult());
			this._lcd.setInput("");
			return "";
		}
		// operands that a failed evaluation left behind
		while (this._stack.count() > count)
			this._stack.drop(0);
		return this._inter.errorMsg();
	}

	private void updateLCD() {
		this._lcd.update(this._stack, this._history, this._mode == MODE_ALGEBRAIC);
	}

	/*
	 * Dialogs
	 */

	public void openSkinSelectDialog() {
		new AlertDialog.Builder(this._activity).setTitle(R.string.title_skins)
				.setItems(R.array.skins, (d, which) -> {
					this.prefs().edit().putInt("skin", which).apply();
					this.unloadSkin();
					this.resize(0);
				}).show();
	}

	public void openModeSelectDialog() {
		new AlertDialog.Builder(this._activity).setTitle(R.string.menu_working_mode)
				.setItems(R.array.modes, (d, which) -> {
					this._mode = which;
					this._lcd.setMessage("");
					this.updateLCD();
				}).show();
	}

	public void openSettings() {
		new AlertDialog.Builder(this._activity).setTitle(R.string.menu_settings)
				.setItems(R.array.settings, (d, which) -> this.openSetting(which)).show();
	}

	/**
	 * The choices of one setting; the chosen one is stored and applied at once.
	 */
	private void openSetting(final int Setting) {
		Resources res = this._activity.getResources();
		TypedArray choices = res.obtainTypedArray(R.array.setting_choices);
		int id = choices.getResourceId(Setting, 0);
		choices.recycle();
		new AlertDialog.Builder(this._activity).setTitle(res.getStringArray(R.array.settings)[Setting])
				.setSingleChoiceItems(id, setting(this.prefs(), Setting), (d, which) -> {
					this.prefs().edit().putInt(SETTING_KEYS[Setting], which).apply();
					this.applySettings();
					d.dismiss();
				}).show();
	}

	public void openDocViewer() {
		new AlertDialog.Builder(this._activity).setTitle(R.string.menu_doc).setMessage(R.string.doc_text)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/*
	 * Settings and state
	 */

	private SharedPreferences prefs() { return this._activity.getPreferences(Context.MODE_PRIVATE); }

	private static int setting(SharedPreferences p, int Setting) {
		return p.getInt(SETTING_KEYS[Setting], SETTING_DEFAULTS[Setting]);
	}

	private void applySettings() {
		SharedPreferences p = this.prefs();
		Resources res = this._activity.getResources();
		this._stack.setAngleMeasure(AtomStackAngleMeasure.values()[setting(p, 0)]);
		this._stack.setPrecision(setting(p, 1));
		this._stack.setDefaultIntFormat(AtomFormat.valueOf(res.getStringArray(R.array.int_format_choices)[setting(p, 2)]));
		this._stack.setDefaultRealFormat(AtomFormat.valueOf(res.getStringArray(R.array.real_format_choices)[setting(p, 3)]));
		this._stack.allowComplex(setting(p, 4) == SETTING_ON);
		CalcHandler.checkFullScreenMode(this._activity);
		this.updateLCD();
	}

	/**
	 * Sets or clears the activity's full screen flag from the stored setting.
	 */
	public static void checkFullScreenMode(Activity activity) {
		if (setting(activity.getPreferences(Context.MODE_PRIVATE), 5) == SETTING_ON)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private static void putAtom(SharedPreferences.Editor e, String Key, Atom a) {
		e.putString(Key, a.asString());
		e.putString(Key + "Format", a.format().name());
	}

	private static Atom getAtom(SharedPreferences p, String Key, String Default) {
		Atom a = AtomUtils.String2Atom(p.getString(Key, Default));
		if (!a.isNull())
			a.setFormat(AtomFormat.valueOf(p.getString(Key + "Format", AtomFormat.NONE.name())));
		return a;
	}

	/**
	 * Stores the stack, memory, variables, input line and mode.
	 */
	public void saveState() {
		SharedPreferences.Editor e = this.prefs().edit();
		e.putInt("stack", this._stack.count());
		for (int i = 0; i < this._stack.count(); i++)
			putAtom(e, "stack" + i, this._stack.Atoms()[i]);
		putAtom(e, "mem", this._stack.getMem());
		e.putInt("vars", this._vars.length());
		for (int i = 0; i < this._vars.length(); i++) {
			e.putString("varName" + i, this._vars.getAtom(i).name());
			putAtom(e, "var" + i, this._vars.getAtom(i));
		}
		e.putString("input", this._lcd.getInput());
		e.putInt("mode", this._mode);
		e.apply();
	}

	/**
	 * Replaces the working state with the stored one and applies the stored settings.
	 */
	public void loadState() {
		SharedPreferences p = this.prefs();
		this.applySettings();
		this._stack.clear();
		for (int i = 0; i < p.getInt("stack", 0); i++)
			this._stack.push(getAtom(p, "stack" + i, ""));
		this._stack.memSto(getAtom(p, "mem", "0.0"));
		AtomList vars = new AtomList();
		for (int i = 0; i < p.getInt("vars", 0); i++)
			vars.addAtom(getAtom(p, "var" + i, ""), p.getString("varName" + i, ""));
		this.setVariables(vars);
		this._lcd.setInput(p.getString("input", ""));
		this._mode = p.getInt("mode", MODE_RPN);
		this.updateLCD();
	}

	public void destroy() {
		this.unloadSkin();
		this._layout.removeView(this._lcd);
	}
}
