/*
 * Gives callers a static, id-keyed interface to a set of NuoWebViewController instances that all
 * share one Activity and one FrameLayout. startup must run first: it builds the single instance
 * whose map holds every controller created after it. Each static operation looks the controller up
 * by the id that createWebView returned and forwards the call. When the manager is not started,
 * has been shut down, or the id is unknown, the operation does nothing or returns a default.
 * shutdown destroys all stored controllers and drops the instance.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * Manages multiple webview instances.
 */

public class NuoWebViewManager {

    /**
     * Sole instance read by every static method; it is null before startup and after shutdown,
     * which turns each call into a no-op or a default return.
     */
    private static NuoWebViewManager SINGLETON = null;

    /**
     * Controllers keyed by their own getId(), so the id handed to callers is the map key;
     * destructor sets it to null, which is the second guard every static method checks.
     */
    private HashMap<Integer, NuoWebViewController> mWebViews = null;
    private Activity mActivity = null;
    /**
     * Container passed to each controller's constructor and again to its destroyWebView.
     */
    private FrameLayout mMainView = null;

    /**
     * A second call replaces the instance outright; controllers are destroyed only through
     * shutdown or destroyWebView.
     */
    public static void startup(Activity activity, FrameLayout mainView)
    {
        SINGLETON = new NuoWebViewManager(activity, mainView);
    }

    /**
     * Dereferences SINGLETON directly, so startup must have run; afterwards every static call
     * falls back to its default.
     */
    public static void shutdown() {
        SINGLETON.destructor();
        SINGLETON = null;
    }

    public NuoWebViewManager(Activity mainActivity, FrameLayout mainView) {
        mWebViews = new HashMap<Integer, NuoWebViewController>();
        mActivity = mainActivity;
        mMainView = mainView;
    }

    /**
     * Destroys every stored controller against the shared main view, then nulls the map and the
     * view while mActivity is kept. Entries are not removed one by one, so the loop never modifies
     * the map it iterates.
     */
    public void destructor() {
        for (int viewHash : mWebViews.keySet()) {
            NuoWebViewController webView = mWebViews.get(viewHash);

            if (webView != null) {
                webView.destroyWebView(mMainView);
            }
        }
        mWebViews = null;
        mMainView = null;
    }


    /**
     * Returns the new controller's id, or -1 if the manager is not started or is already shut
     * down. Example: a controller whose getId() is 42 is stored under 42, and 42 is returned for
     * later calls.
     */
    public static int createWebView() {
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            NuoWebViewController newWebView = new NuoWebViewController(SINGLETON.mActivity, SINGLETON.mMainView);
            SINGLETON.mWebViews.put(newWebView.getId(), newWebView);
            return newWebView.getId();
        }
        return -1;
    }

    /**
     * Unknown ids are ignored; a known id is destroyed first and then removed, so later calls with
     * it find nothing and return defaults.
     */
    public static void destroyWebView(int viewHash)
    {
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if (webView != null) {
                webView.destroyWebView(SINGLETON.mMainView);
                SINGLETON.mWebViews.remove(viewHash);
            }
        }
    }

    public static void setURL(final int viewHash, final String url) {
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if( webView != null )
                webView.loadUrl(url);
        }
    }

    /**
     * Returns null both for an unknown id and when the controller reports no title, so callers
     * cannot tell the two apart.
     */
    public static String getTitle(final int viewHash)
    {
        String title = null;
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if( webView != null ) {
                title = webView.getTitle();
            }
        }

        return title;
    }

    public static String getURL(final int viewHash)
    {
        String url = null;
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if( webView != null ) {
                url = webView.getUrl();
            }
        }

        return url;
    }

    /**
     * Returns the controller's getOffsets() array, or null for an unknown id or a stopped manager.
     */
    public static int[] getDimensions(final int viewHash) {
        int[] dimensions = null;
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if( webView != null ) {
                dimensions = webView.getOffsets();
            }
        }

        return dimensions;
    }

    /**
     * false is also the answer for an unknown id, the same pattern canBack and canForward follow.
     */
    public static boolean isLoading(final int viewHash) {
        boolean loading = false;
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if( webView != null ) {
                loading = webView.isLoading();
            }
        }

        return loading;
    }

    public static boolean canBack(final int viewHash) {
        boolean canBack = false;
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if (webView != null) {
                canBack = webView.canGoBack();
            }
        }
        return canBack;
    }

    public static boolean canForward(final int viewHash)
    {
        boolean canForward = false;
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if (webView != null) {
                canForward = webView.canGoForward();
            }
        }
        return canForward;
    }

    public static void setSize(final int viewHash, final int width, final int height) {
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if( webView != null )
                webView.setSize(width, height);
        }
    }

    /**
     * The x, y translation maps onto the controller's setOffset.
     */
    public static void setTranslation(final int viewHash, final int x, final int y) {
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if( webView != null )
                webView.setOffset(x, y);
        }
    }

    public static void setAlpha(final int viewHash, final float alpha) {
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if( webView != null )
                webView.setAlpha(alpha);
        }
    }

    public static void setVisible(final int viewHash, final boolean webVisible) {
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if( webView != null )
                webView.setVisible(webVisible);
        }
    }

    public static void goBack(final int viewHash) {
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if( webView != null )
                webView.goBack();
        }
    }

    public static void goForward(final int viewHash) {
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if( webView != null )
                webView.goForward();
        }
    }

    public static void refresh(final int viewHash) {
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if( webView != null )
                webView.reload();
        }
    }

    public static void stop(final int viewHash) {
        if( SINGLETON != null && SINGLETON.mWebViews != null ) {
            final NuoWebViewController webView = SINGLETON.mWebViews.get(viewHash);
            if( webView != null )
                webView.stopLoading();
        }
    }

}
