/*
 * Robolectric tests that drive the MainCalc activity through its own views and options menu,
 * checking results by reading text off the LCD. Before each test, start() builds, resumes and
 * focuses a fresh activity. Helpers find the LCD and keypad by their child positions in
 * mainCalcLayout, tap keys or type into the input line, and answer nested menu dialogs by item
 * label. restart() tears the activity down and builds a new one, so later assertions can only see
 * state that MainCalc carries across a fresh build.
 */
package net.jalsaza.std;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import net.jalsaza.objs.CalcLCD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the app does, run through MainCalc as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainCalcTest {
	/**
	 * Kept as a field so restart() and configurationChange can drive the lifecycle of the activity
	 * this test is using.
	 */
	private ActivityController<MainCalc> controller;
	private MainCalc activity;

	@Before
	public void start() {
		// setup() runs create, start, resume and makes the activity visible; window focus is then
		// given as on a real launch.
		controller = Robolectric.buildActivity(MainCalc.class).setup();
		controller.windowFocusChanged(true);
		activity = controller.get();
	}

	/**
	 * start() replaces both fields, so after this call activity refers to the new instance, not
	 * the destroyed one.
	 */
	private void restart() {
		controller.pause().stop().destroy();
		start();
	}

	private ViewGroup layout() { return activity.findViewById(R.id.mainCalcLayout); }

	/**
	 * The LCD is taken to be child 0 of the layout and the keypad child 1, which key() also relies
	 * on.
	 */
	private CalcLCD lcd() { return (CalcLCD) layout().getChildAt(0); }

	/** Line i of the LCD: 0-3 levels 4 to 1, 4 the message, 5 the input */
	private String lcd(int line) {
		// The first LCD child holds all four levels as newline-separated text, top level first, so
		// lcd(0) is level 4 and lcd(3) is level 1; lcd(4) reads child 1 and lcd(5) reads child 2.
		String[] levels = ((TextView) lcd().getChildAt(0)).getText().toString().split("\n");
		return (line < 4) ? levels[line] : ((TextView) lcd().getChildAt(line - 3)).getText().toString();
	}

	private String message() { return lcd(4); }

	/**
	 * Searches every keypad row for an exact label match; a missing label fails the test with that
	 * label instead of a null button.
	 */
	private Button key(String label) {
		ViewGroup pad = (ViewGroup) layout().getChildAt(1);
		for (int r = 0; r < pad.getChildCount(); r++)
			for (int k = 0; k < ((ViewGroup) pad.getChildAt(r)).getChildCount(); k++) {
				Button b = (Button) ((ViewGroup) pad.getChildAt(r)).getChildAt(k);
				if (b.getText().toString().equals(label))
					return b;
			}
		throw new AssertionError("no key " + label);
	}

	/** Taps keys; a step in quotes is typed into the input line */
	private void press(String... steps) {
		// A quoted step such as "\"x y\"" loses its first and last characters and appends x y to
		// the input line without tapping anything; any other step clicks the key with that label.
		for (String s : steps)
			if (s.startsWith("\""))
				((EditText) lcd().getChildAt(2)).append(s.substring(1, s.length() - 1));
			else
				key(s).performClick();
	}

	/**
	 * Each pick is chosen in whichever dialog is latest, so a chain like "Angle measure", "Degree"
	 * follows nested dialogs; with no picks, the dialog the menu item opened is returned.
	 */
	private AlertDialog menu(int id, String... picks) {
		shadowOf(activity).clickMenuItem(id);
		for (String pick : picks) {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			int i = Arrays.asList(shadowOf(d).getItems()).indexOf(pick);
			assertTrue(pick, i >= 0);
			shadowOf(d).clickOnItem(i);
		}
		// Runs pending main-looper work so dialog dismissals and their effects settle before
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startShowsLcdOverKeypad() {
		assertEquals("4: ", lcd(0));
		assertEquals("1: ", lcd(3));
		for (String k : new String[] { "0", "9", ".", "E", "ENTER", "DEL", "ROLL", "^", "+/-", "=", "SQRT", "LN", "MEMCLEAR" })
			assertEquals(k, key(k).getText().toString());
		assertEquals(View.VISIBLE, layout().getChildAt(1).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void keyLabelsFitOneLineOfAPhone() {
		// Lets layout finish so button widths and text layouts exist before they are measured.
		shadowOf(Looper.getMainLooper()).idle();
		for (String row : activity.getResources().getStringArray(R.array.keypad))
			for (String label : row.split(" ")) {
				Button b = key(label);
				assertEquals(label, 1, b.getLayout().getLineCount());
				// The label's drawn width must fit inside the button once left and right compound
				// padding are removed.
				assertTrue(label, b.getPaint().measureText(label) <= b.getWidth() - b.getCompoundPaddingLeft() - b.getCompoundPaddingRight());
			}
	}

	@Test
	public void rpnKeysEvaluateInputThenFunction() {
		// The 3 still in the input is entered first, then subtraction takes 5 - 3 = 2.
		press("5", "ENTER", "3", "-");
		assertEquals("1: 2", lcd(3));
		// DEL removes the 6, so SQRT acts on 1 and pushes 1.0 above the earlier 2.
		press("1", "6", "DEL", "SQRT");
		assertEquals("1: 1.0", lcd(3));
		assertEquals("2: 2", lcd(2));
		press("\"x y\"", "ENTER", "SQRT");
		assertEquals("1: y", lcd(3));
		// An unknown token leaves its text in the input line and shows a message instead of
		// changing the stack.
		press("\"@\"", "ENTER");
		assertEquals("Unknown stack function!", message());
		assertEquals("@", lcd(5));
		// DEL clears the @ and CLEAR empties the stack; + then lacks a second argument, yet the
		// typed 7 is still pushed.
		press("DEL", "CLEAR", "7", "+");
		assertEquals("Not enough arguments on stack!", message());
		assertEquals("1: 7", lcd(3));
		// A following ENTER clears the previous message.
		press("ENTER");
		assertEquals("", message());
	}

	@Test
	public void stackKeys() {
		// SWAP first enters the pending 3, then exchanges the top two levels.
		press("1", "ENTER", "2", "ENTER", "3", "SWAP");
		assertEquals("1: 2", lcd(3));
		assertEquals("2: 3", lcd(2));
		// ROLL takes its count from the input, so the input line is empty afterwards.
		press("3", "ROLL");
		assertEquals("1: 1", lcd(3));
		assertEquals("", lcd(5));
		press("DROP", "+", "UNDO");
		assertEquals("1: 3", lcd(3));
		assertEquals("2: ", lcd(2));
		press("UNDO");
		assertEquals("1: 2", lcd(3));
		assertEquals("2: 3", lcd(2));
		press("CLEAR");
		assertEquals("1: ", lcd(3));
		// DROP on an empty stack and a ROLL count beyond the stack depth both report the same
		// index message.
		press("DROP");
		assertEquals("Index out of bounds!", message());
		press("9", "ROLL");
		assertEquals("Index out of bounds!", message());
	}

	@Test
	public void memoryKeys() {
		press("7", "MEMSTO", "CLEAR", "MEMRCL");
		assertEquals("1: 7", lcd(3));
		// Memory goes 7, then 7 + 3 = 10, then 10 - 2 = 8.
		press("3", "MEMADD", "CLEAR", "2", "MEMSUB", "CLEAR", "MEMRCL");
		assertEquals("1: 8", lcd(3));
		press("MEMCLEAR", "MEMRCL");
		assertEquals("1: 0.", lcd(3));
	}

	@Test
	public void variablesAreStoredAndRecalled() {
		// The quoted program stores 5 under x; entering x alone brings back its value.
		press("\"5 'x' STO\"", "ENTER", "CLEAR", "\"x\"", "ENTER");
		assertEquals("1: 5", lcd(3));
		press("\"'y' RCL\"", "ENTER");
		assertEquals("Variable not found", message());
	}

	@Test
	public void algebraicModeEvaluatesAndKeepsHistory() {
		menu(R.id.workingMode, "Algebraic");
		// In algebraic mode the keys and typed text build one expression, 2*(3+4), which =
		// evaluates to 14.
		press("2", "*", "\"(3+4)\"", "=");
		assertEquals("1: 14", lcd(3));
		// ANS(1) refers to the latest result, giving 14 + 1 = 15, while 14 stays at level 2.
		press("\"ANS(1)+\"", "1", "ENTER");
		assertEquals("1: 15", lcd(3));
		assertEquals("2: 14", lcd(2));
		// Per the asserted input, the SIN key inserts "SIN(" and +/- appends "-".
		press("SIN", "\"0)\"", "+/-");
		assertEquals("SIN(0)-", lcd(5));
		press("ENTER");
		assertEquals("Error code 10 at pos.7 in: -", message());
		// Switching back to RPN shows an empty level 1.
		menu(R.id.workingMode, "RPN");
		assertEquals("1: ", lcd(3));
	}

	@Test
	public void skinDialogReplacesKeypad() {
		Button before = key("7");
		AlertDialog d = menu(R.id.skins);
		assertEquals(Arrays.asList("Classic", "Ocean"), Arrays.asList(shadowOf(d).getItems()).stream().map(Object::toString).toList());
		menu(R.id.skins, "Ocean");
		Button after = key("7");
		// The buttons are new instances, so a skin change rebuilds the keypad.
		assertNotSame(before, after);
		StateListDrawable states = (StateListDrawable) after.getBackground();
		// An empty state set selects the default drawable, which is compared with the
		// pressed-state color.
		int normal = ((ColorDrawable) states.getStateDrawable(states.findStateDrawableIndex(new int[0]))).getColor();
		int pressed = ((ColorDrawable) states.getStateDrawable(states.findStateDrawableIndex(new int[] { android.R.attr.state_pressed }))).getColor();
		assertEquals(activity.getColor(R.color.ocean_key), normal);
		assertTrue(normal != pressed);
		assertEquals(activity.getColor(R.color.ocean_key_text), after.getCurrentTextColor());
	}

	@Test
	public void settingsApplyAtOnce() {
		menu(R.id.settings, "Angle measure", "Degree");
		// With degrees selected, the sine of 90 is 1.0.
		press("9", "0", "SIN");
		assertEquals("1: 1.0", lcd(3));
		menu(R.id.settings, "Precision", "2");
		press("1", "ENTER", "3", "/");
		assertEquals("1: 0.33", lcd(3));
		menu(R.id.settings, "Integer format", "HEX");
		press("5", "ENTER", "3", "+");
		assertEquals("1: #H8", lcd(3));
		menu(R.id.settings, "Real format", "EXP");
		// Changing the real format redraws values already on the stack, so 0.33 now shows as
		// 3.33E-1.
		assertEquals("2: 3.33E-1", lcd(2));
		press("4", "+/-", "SQRT");
		// With complex numbers off, the root of -4 is NaN; with them on, it becomes a complex
		// pair.
		assertEquals("1: NaN", lcd(3));
		menu(R.id.settings, "Complex numbers", "On");
		press("4", "+/-", "SQRT");
		assertEquals("1: (0.,2.0E0)", lcd(3));
		menu(R.id.settings, "Full screen", "On");
		// The full screen setting toggles the window's fullscreen flag in both directions.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		menu(R.id.settings, "Full screen", "Off");
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void docShowsHelp() {
		AlertDialog d = menu(R.id.doc);
		assertTrue(shadowOf(d).getMessage().toString().contains("Algebraic mode"));
		// The positive button closes the help dialog once the looper has run.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!d.isShowing());
	}

	@Test
	public void exitFinishesAndEndsTheProcessLater() {
		// The time is read before the click so the pending task can be checked at exactly 2000 ms
		// later; the looper is not idled, so the task is still queued.
		long now = SystemClock.uptimeMillis();
		shadowOf(activity).clickMenuItem(R.id.exit);
		assertTrue(activity.isFinishing());
		assertEquals(now + 2000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
	}

	@Test
	public void stateSurvivesRestart() {
		menu(R.id.settings, "Integer format", "HEX");
		press("\"5 'x' STO (1,2) [1 2]\"", "ENTER", "4", "ENTER", "4", "+", "7", "MEMSTO", "DROP", "\"1 2\"");
		menu(R.id.skins, "Ocean");
		menu(R.id.workingMode, "Algebraic");
		restart();
		// The typed but unentered "1 2" comes back in the input line.
		assertEquals("1 2", lcd(5));
		// Algebraic mode is restored too, and in that mode the stack levels read empty until RPN
		// is picked again.
		assertEquals("1: ", lcd(3));
		menu(R.id.workingMode, "RPN");
		assertEquals("1: #H8", lcd(3));
		assertEquals("2: [1.0 2.0]", lcd(2));
		assertEquals("3: NaN", lcd(1));
		assertEquals("4: 5", lcd(0));
		assertEquals(activity.getColor(R.color.ocean_key_text), key("7").getCurrentTextColor());
		// Memory and the variable x both survive, recalled as 7 and 5.
		press("CLEAR", "MEMRCL", "\"x\"", "ENTER");
		assertEquals("1: 5", lcd(3));
		assertEquals("2: 7", lcd(2));
	}

	@Test
	public void configurationChangeAsksForPortrait() {
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// The controller still holds the same activity, so the change did not recreate it, and
		// portrait is requested.
		assertSame(activity, controller.get());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}
}
