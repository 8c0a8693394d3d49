// Stand-in for androidx appcompat: android.app.Activity does the work.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Adds nothing to Activity here, unlike the appcompat class.
 */
public class AppCompatActivity extends Activity {
}
