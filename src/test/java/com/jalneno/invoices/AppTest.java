package com.jalneno.invoices;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.security.Security;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.AndroidKeyStoreProvider;

/** MainActivity as the start builds it, and its page's side of the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    protected WebView web;
    protected ShadowWebView page;

    @Before public void start() {
        // The phone's keystore, which Robolectric lacks; one made in another sandbox is replaced.
        if (!(Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreProvider)) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = webOf(activity);
        page = shadowOf(web);
    }

    /** The WebView inside the activity's root FrameLayout. */
    static WebView webOf(MainActivity a) {
        FrameLayout content = a.findViewById(android.R.id.content);
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    /** Calls the Native bridge as the page does. */
    protected Object call(String name, Object... args) throws Exception {
        Object bridge = page.getJavascriptInterface("Native");
        web.evaluateJavascript("//", null);   // so that an answer can be told from what came before
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A request from the page for {@code url}. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Waits for the app's next call into the page that starts with {@code prefix}. */
    protected String awaitJs(String prefix) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = page.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) return js;
            Thread.sleep(20);
        }
        fail("The page was not called with " + prefix + "; last: " + page.getLastEvaluatedJavascript());
        return null;
    }
}
