package androidx.appcompat.app;

import android.app.Activity;

/** Stand-in for AndroidX AppCompat's AppCompatActivity (not served as a jar): a plain Activity. */
public class AppCompatActivity extends Activity {
}
