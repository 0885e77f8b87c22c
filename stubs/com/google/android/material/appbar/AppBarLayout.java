/*
 * Stand-in for Material Components' app bar, which Maven Central does not serve: a plain
 * LinearLayout, enough for the platform helpers that read its foreground and cluster flag.
 */
package com.google.android.material.appbar;

import android.content.Context;
import android.widget.LinearLayout;

public class AppBarLayout extends LinearLayout {
    public AppBarLayout(Context context) {
        super(context);
    }
}
