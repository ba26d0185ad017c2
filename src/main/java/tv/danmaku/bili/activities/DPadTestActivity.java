/*
 * Shows the name and numeric code of each key pressed on this screen. On create, it fills a
 * code-to-name table by reading KeyEvent's public constants that start with KEYCODE through
 * reflection, or uses a fixed set of ten if none are found. On each key press, it looks the code
 * up in that table and writes "name: code" to the echo view.
 */
package tv.danmaku.bili.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.TextView;

import java.lang.reflect.Field;

import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;

public class DPadTestActivity extends AppActionBarActivity {
	
	private TextView mEcho;
	/**
	 * Filled once in onCreate and only read afterwards, in onKeyDown.
	 */
	private SparseArray<String> mKeyCodeMap = new SparseArray<String>();
	
	public DPadTestActivity() {
		super();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bili_app_dpad_test);
		mEcho = (TextView)findViewById(R.id.echo);
		
		//Build the KeyEvent's code map through the reflect
		Field[] fields = KeyEvent.class.getFields();
		for (Field field : fields) {
			try {
				final String name = field.getName();
				if (name.startsWith("KEYCODE")) {
					// If two constants share a value, the later put replaces the earlier name, and
					// getFields returns fields in no fixed order.
					final int key = field.getInt(null);
					mKeyCodeMap.put(key, name);
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}

		//If there is no item in the key code map, we build it manually
		if (mKeyCodeMap.size() == 0) {
			// This fallback covers only ten keys, so any other code is shown as Unknown.
			mKeyCodeMap.put(KeyEvent.KEYCODE_BACK, "KEYCODE_BACK");
			mKeyCodeMap.put(KeyEvent.KEYCODE_DPAD_UP, "KEYCODE_DPAD_UP");
			mKeyCodeMap.put(KeyEvent.KEYCODE_DPAD_DOWN, "KEYCODE_DPAD_DOWN");
			mKeyCodeMap.put(KeyEvent.KEYCODE_DPAD_LEFT, "KEYCODE_DPAD_LEFT");
			mKeyCodeMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, "KEYCODE_DPAD_RIGHT");
			mKeyCodeMap.put(KeyEvent.KEYCODE_DPAD_CENTER, "KEYCODE_DPAD_CENTER");
			mKeyCodeMap.put(KeyEvent.KEYCODE_VOLUME_UP, "KEYCODE_VOLUME_UP");
			mKeyCodeMap.put(KeyEvent.KEYCODE_VOLUME_DOWN, "KEYCODE_VOLUME_DOWN");
			mKeyCodeMap.put(KeyEvent.KEYCODE_ENTER, "KEYCODE_ENTER");
			mKeyCodeMap.put(KeyEvent.KEYCODE_MENU, "KEYCODE_MENU");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String text = mKeyCodeMap.get(keyCode);
		// SparseArray.get returns null for a code not in the table, which isEmpty treats as empty;
		// KEYCODE_DPAD_UP (19), for example, echoes as "KEYCODE_DPAD_UP: 19".
		if (TextUtils.isEmpty(text)) {
			text = "Unknown";
		}
		//Show the key code content and actual value
		mEcho.setText(text + ": " + keyCode);
		// The key is echoed first and then handed to the superclass, so default key handling still
		// runs.
		return super.onKeyDown(keyCode, event);
	}
}
