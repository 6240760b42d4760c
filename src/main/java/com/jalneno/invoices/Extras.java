package com.jalneno.invoices;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The place for additions to the WebView that MainActivity does not make itself.
 * There are none: the page has everything it needs from MainActivity and its bridge.
 */
final class Extras {
    private Extras() {}

    static void install(Activity activity, WebView web) {}
}
