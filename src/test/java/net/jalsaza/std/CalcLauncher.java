package net.jalsaza.std;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.jalsaza.objs.CalcLCD;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command's host: runs MainCalc under Robolectric and lets a person use it from
 * standard input, one line a step:
 *   KEY          taps the keypad button labelled KEY (7, ENTER, +, SIN)
 *   type TEXT    types TEXT, blanks included, into the LCD's input line
 *   menu TITLE   chooses that item of the options menu
 *   pick TEXT    taps that item or button of the dialog on screen
 *   restart      ends the activity and starts a new one
 * After each step it prints the LCD, the dialog on screen and the full screen flag.
 * Not a test (surefire leaves it alone): main() runs it with JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class CalcLauncher {
	private ActivityController<MainCalc> _controller;

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(CalcLauncher.class);
		r.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		this.start();
		this.print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String raw = in.readLine(); raw != null; raw = in.readLine()) {
			String line = raw.trim();
			if (line.isEmpty())
				continue;
			System.out.println("> " + line);
			if (line.startsWith("type "))
				((EditText) find(this.lcd(), EditText.class, null)).append(raw.stripLeading().substring(5));
			else if (line.startsWith("menu "))
				this.menu(line.substring(5));
			else if (line.startsWith("pick "))
				this.pick(line.substring(5));
			else if (line.equals("restart")) {
				this._controller.pause().stop().destroy();
				this.start();
			} else
				this.tap(line);
			shadowOf(Looper.getMainLooper()).idle();
			this.print();
			if (this._controller.get().isFinishing()) {
				System.out.println("(the activity finishes)");
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			}
		}
	}

	private void start() {
		this._controller = Robolectric.buildActivity(MainCalc.class).setup();
		this._controller.windowFocusChanged(true);
	}

	private View lcd() {
		return find(this._controller.get().findViewById(R.id.mainCalcLayout), CalcLCD.class, null);
	}

	/** First view of the class (with the text, if given) under root */
	private static View find(View root, Class<?> type, String text) {
		if (type.isInstance(root) && ((text == null) || ((TextView) root).getText().toString().equals(text)))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), type, text);
				if (v != null)
					return v;
			}
		return null;
	}

	private void tap(String key) {
		View b = find(this._controller.get().findViewById(R.id.mainCalcLayout), Button.class, key);
		if (b != null)
			b.performClick();
		else
			System.out.println("(no key " + key + ")");
	}

	private void menu(String title) {
		RoboMenu menu = new RoboMenu(this._controller.get());
		this._controller.get().onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equalsIgnoreCase(title)) {
				this._controller.get().onOptionsItemSelected(item);
				return;
			}
		}
		System.out.println("(no menu item " + title + ")");
	}

	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return ((d != null) && d.isShowing()) ? d : null;
	}

	private void pick(String text) {
		AlertDialog d = dialog();
		if (d != null) {
			CharSequence[] items = (d.getListView() != null) ? shadowOf(d).getItems() : new CharSequence[0];
			for (int i = 0; i < items.length; i++)
				if (items[i].toString().equalsIgnoreCase(text)) {
					shadowOf(d).clickOnItem(i);
					return;
				}
			Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
			if ((b != null) && b.getText().toString().equalsIgnoreCase(text)) {
				b.performClick();
				return;
			}
		}
		System.out.println("(nothing to pick: " + text + ")");
	}

	private void print() {
		View lcd = this.lcd();
		if (lcd != null)
			for (int i = 0; i < ((ViewGroup) lcd).getChildCount(); i++) {
				View v = ((ViewGroup) lcd).getChildAt(i);
				System.out.println(((v instanceof EditText) ? "input: " : "") + ((TextView) v).getText());
			}
		AlertDialog d = dialog();
		if (d != null) {
			System.out.println("[dialog] " + shadowOf(d).getTitle());
			if (d.getListView() != null)
				for (CharSequence item : shadowOf(d).getItems())
					System.out.println("  - " + item);
			else
				System.out.println(shadowOf(d).getMessage());
		}
		int flags = this._controller.get().getWindow().getAttributes().flags;
		System.out.println("full screen: " + (((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) ? "on" : "off"));
		System.out.println("----");
	}
}
