/*
 * Shows the license text, read from a raw resource, in the info text view of a simple layout.
 */
package tv.danmaku.bili.activities;

import android.os.Bundle;
import android.widget.TextView;

import tv.danmaku.android.ResourcesHelper;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;

public class LicenseActivity extends AppActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_app_info);
        String license = ResourcesHelper.getTextFromRawFile(this, R.raw.license);
        TextView info = (TextView) findViewById(R.id.info);
        info.setText(license);
    }
}
