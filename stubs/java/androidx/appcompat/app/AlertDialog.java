package androidx.appcompat.app;

import android.content.Context;

/** Stand-in for AndroidX AppCompat's AlertDialog (not served as a jar): the framework's builder. */
public class AlertDialog {
    /**
     * Its create() and show() give an android.app.AlertDialog, unlike AppCompat, whose Builder
     * builds its own AlertDialog on AppCompatDialog.
     */
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
