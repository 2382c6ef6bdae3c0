/*
 * Android activity that hosts the calculator and hands most of its work to a CalcHandler built in
 * onCreate and tied to the main layout. The lifecycle callbacks drive the handler in pairs:
 * onPause saves state and unloads the skin, and regaining window focus reloads them when no skin
 * is loaded. Menu selections open the handler's dialogs or exit the app. Both fields are set in
 * onCreate, and the other callbacks use them without null checks.
 */
package net.jalsaza.std;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import net.jalsaza.math.AtomUtils;
import net.jalsaza.objs.CalcHandler;
import net.jalsaza.objs.CalcLCD;
import net.jalsaza.tools.PLog;

public class MainCalc extends Activity {
	// ------------------------------------------------------------------------
	public static final boolean PRO = false;
	// ------------------------------------------------------------------------
	private static final String TAG = "JalsaZa+";
	// ------------------------------------------------------------------------
	private CalcLCD _lcd = null;
	/**
	 * Root layout given to the handler; later callbacks read its size and visibility only for
	 * logging.
	 */
	private LinearLayout _mainLayout = null;
	/**
	 * Lives from onCreate until onDestroy, which clears it.
	 */
	private CalcHandler _handler = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Level 3 when the device model equals "google_sdk" ignoring case, otherwise 2; it is set
		// before the first debug log below.
		int logLevel = Build.MODEL.equalsIgnoreCase("google_sdk") ? 3 : 2;
		PLog.setLogLevel(logLevel); // default log level
		AtomUtils.logDebug(TAG, "onCreate(): ...");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// --------------------------------------
		_mainLayout = findViewById(R.id.mainCalcLayout);		
		// --------------------------------------
		// Create and init calculator handler
		_handler = new CalcHandler(this);
		// PRO is a compile-time false, so constants and external skins are both disabled here.
		_handler.allowConstants(PRO);
		_handler.allowExternalSkins(PRO);	// only for PRO version	
		_handler.initialize(_mainLayout); // initialize handler
	}
	//------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		int h = _mainLayout.getHeight();
		int w = _mainLayout.getWidth();
		AtomUtils.logDebug(TAG,"onResume(): Layout height="+h+", width="+w);
		CalcHandler.checkFullScreenMode(this);
	}
	//------------------------------------------------------------------------
	@Override
	protected void onPause() {
		AtomUtils.logDebug(TAG,"onPause(): Starting...");
		// State is saved before the skin is unloaded and before the superclass pause runs.
		_handler.saveState(); // save working state
		_handler.unloadSkin(); // unload current skin
		super.onPause();
	}
	//------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		AtomUtils.logDebug(TAG,"onDestroy(): destroying...");
		super.onDestroy();
		// The check lets a repeated call skip the handler once it has been cleared.
		if(_handler!=null) {
			_handler.destroy();
			_handler = null;
		}       
	}
	//------------------------------------------------------------------------
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		int visibility = _mainLayout.getVisibility();
		boolean isVisible = (visibility==View.VISIBLE);
		AtomUtils.logDebug(TAG,"onWindowFocusChanged(): hasFocus=%s isVisible=%s mainLayout.height=%d",
				hasFocus ? "TRUE":"FALSE",isVisible ? "TRUE":"FALSE",_mainLayout.getHeight());
		if(hasFocus) {
			// Because onPause unloads the skin, regaining focus after a pause takes this branch;
			// state is loaded only after the resize, the reverse of the save-then-unload order in
			// onPause.
			if(_handler.isSkinLoaded()==false) { // if skin not loaded
				_handler.resize(0); // load new skin and resize UI
				_handler.loadState(); // load working state
			}
		}
	}
	//------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AtomUtils.logDebug(TAG,"onConfigurationChanged(): changing configuration...");
        super.onConfigurationChanged(newConfig);
        // Every configuration change ends by requesting portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
	//------------------------------------------------------------------------
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
	//------------------------------------------------------------------------
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        // The five known ids return true; any other id returns false.
        switch (item.getItemId()) {
        case R.id.skins: { 
        		_handler.openSkinSelectDialog(); 
        		handled = true; 
        		break; 
        }
        case R.id.workingMode: { 
        		_handler.openModeSelectDialog();
        		handled = true;
        		break; 
        }
        case R.id.settings: { 
        		_handler.openSettings();
        		handled = true;
        		break; 
        }
        case R.id.doc: { 
        		_handler.openDocViewer();
        		handled = true;
        		break; 
        }
        case R.id.exit: {
        		exitApp();
        		handled = true;
        		break;
        }
        default: break;
        }
        return handled;
    }
	//------------------------------------------------------------------------
	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params)
	{
	    super.onWindowAttributesChanged(params);
	    AtomUtils.logDebug(TAG,"onWindowAttributesChanged(): h="+params.height+"; w="+params.width);
	}
	//------------------------------------------------------------------------
	private void exitApp() {
		// The Handler is bound to the looper of the calling thread, so the runnable runs there
		// after the delay.
		Handler h = new Handler();
		Runnable r = new Runnable() {
	        public void run() {
	            System.exit(0);
	        }
	    };
	    // The activity finishes at once, and about 2000 ms later System.exit(0) ends the whole
	    // process.
	    h.postDelayed(r, 2000);
		finish();
	}
	//------------------------------------------------------------------------
}
