/*
 * Builds a vertical LCD panel of three monospace rows: a four-line level view, a smaller message
 * line and a single-line editable input. update fills the level view from either the RPN stack or
 * the algebraic history, and setMessage and setInput write the other two rows. getInput reads back
 * what the user typed.
 */
package net.jalsaza.objs;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jalsaza.math.Atom;
import net.jalsaza.math.AtomFormat;
import net.jalsaza.math.AtomInterHistory;
import net.jalsaza.math.AtomStack;
import net.jalsaza.std.R;

/**
 * The calculator's display: the stack levels (RPN) or the recent results (Algebraic), level 1
 * at the bottom, then a message line and the editable input line.
 */
public class CalcLCD extends LinearLayout {
	/**
	 * Also the line count of _levels, so update always writes exactly this many rows.
	 */
	private static final int LEVELS = 4;

	private final TextView _levels;
	private final TextView _message;
	private final EditText _input;

	public CalcLCD(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(context.getResources().getColor(R.color.lcd_background, null));
		// The order of the addLine calls fixes the order on screen: levels on top, then message,
		// then input.
		this._levels = this.addLine(new TextView(context), 20);
		this._levels.setLines(LEVELS);
		this._message = this.addLine(new TextView(context), 14);
		this._input = this.addLine(new EditText(context), 20);
		this._input.setSingleLine();
	}

	/**
	 * Gives each row the same LCD colour and a monospace font so the level labels line up, then
	 * adds it at full width. It returns the same view with its own type so the constructor can
	 * keep it in a field.
	 */
	private <T extends TextView> T addLine(T view, int size) {
		view.setTextColor(this.getResources().getColor(R.color.lcd_text, null));
		view.setTextSize(size);
		view.setTypeface(Typeface.MONOSPACE);
		this.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return view;
	}

	/**
	 * Shows the stack's levels, or the history's results when Algebraic, in the stack's
	 * precision and default formats.
	 */
	public void update(AtomStack Stack, AtomInterHistory History, boolean Algebraic) {
		StringBuilder b = new StringBuilder();
		// Runs from the highest level down so level 1 lands at the bottom. Stack level i is read
		// from Atoms()[ptr()-i]: with ptr() at 5, level 1 (i=0) reads index 5 and level 2 reads
		// index 4. History index i goes straight to getResult.
		for (int i = LEVELS - 1; i >= 0; i--) {
			Atom a = null;
			if (Algebraic && (i < History.count()))
				a = History.getResult(i);
			else if (!Algebraic && (i < Stack.count()))
				a = Stack.Atoms()[Stack.ptr() - i];
			b.append(i + 1).append(": ");
			if (a != null) {
				// An atom with no format of its own falls back to the stack's default format for
				// that atom.
				AtomFormat f = (a.format() == AtomFormat.NONE) ? Stack.getDefaultFormat4Atom(a) : a.format();
				b.append(a.asString(f, Stack.prec()));
			}
			// No newline after the last row, so the text stays at LEVELS lines.
			if (i > 0)
				b.append('\n');
		}
		this._levels.setText(b);
	}

	public void setMessage(String Message) { this._message.setText(Message); }

	public String getInput() { return this._input.getText().toString(); }

	public void setInput(String Text) {
		this._input.setText(Text);
		// Puts the caret after the new text so further typing appends.
		this._input.setSelection(Text.length());
	}
}
