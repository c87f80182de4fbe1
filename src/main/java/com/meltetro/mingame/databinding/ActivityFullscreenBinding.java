/*
 * Inflates the activity_fullscreen layout and keeps its root with the progressbar and text views
 * found in it by id; only the static inflate can build one.
 */
package com.meltetro.mingame.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltetro.mingame.R;

public final class ActivityFullscreenBinding {
    private final View rootView;

    public final ProgressBar progressbar;

    public final TextView text;

    private ActivityFullscreenBinding(View rootView, ProgressBar progressbar, TextView text) {
        this.rootView = rootView;
        this.progressbar = progressbar;
        this.text = text;
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityFullscreenBinding inflate(LayoutInflater inflater) {
        // No parent and no attach, so the caller must add getRoot() to a window itself.
        View root = inflater.inflate(R.layout.activity_fullscreen, null, false);
        return new ActivityFullscreenBinding(root, root.findViewById(R.id.progressbar), root.findViewById(R.id.text));
    }
}
