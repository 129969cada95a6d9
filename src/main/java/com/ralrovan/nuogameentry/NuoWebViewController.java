/*
 * Wraps one WebView that is built, sized, moved and driven on the main thread while other threads
 * call in. Apart from createWebView itself, each method that acts on the view posts a small
 * Runnable through a Handler on the main looper, so the tasks run one at a time in the order they
 * were posted, after the creation task queued by the constructor. A ReentrantLock guards the view
 * reference and the page state that the WebViewClient callbacks record, letting getters on any
 * thread read a consistent copy. Once destroyWebView runs, the reference is null and each later
 * task returns without acting.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

class NuoWebViewController {
	private Activity activity = null;
	private WebView webView = null;
	/**
	 * Assigned from the shared counter, which starts at -1, so the first controller gets 0, the
	 * next 1, and so on.
	 */
	private int id = -1;
	/**
	 * Guards webView and the page-state fields below; taken by main-thread tasks and callbacks as
	 * well as by getters called from other threads.
	 */
	private ReentrantLock lock = null;
	
	/**
	 * Page state as last reported by the WebViewClient; before any page starts, url and title are
	 * null and the flags false.
	 */
	private String url;
	private String title;
	private boolean loading;
	private boolean canGoBack;
	private boolean canGoForward;
	
	private static AtomicInteger idCounter = new AtomicInteger(-1);
	
	public NuoWebViewController(Activity activity, final FrameLayout layout) {
		this.activity = activity ;
		lock = new ReentrantLock();
		id = idCounter.incrementAndGet();
		
		final class CreateWebViewTask implements Runnable {
			FrameLayout layout;
			
			CreateWebViewTask(FrameLayout layout) {
				this.layout = layout;
			}
			
			@Override
			public void run() {	createWebView(layout); }
		}
		
		CreateWebViewTask task = new CreateWebViewTask(layout);
		// The view is not built yet when the constructor returns; commands issued right after are
		// queued behind this task on the same looper and so still find it.
		new Handler(activity.getApplicationContext().getMainLooper()).post(task);
	}
	
	private WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Records the URL as soon as loading begins; title and navigation flags keep their
				// previous values until the page finishes.
				lock.lock();
				{
					NuoWebViewController.this.url = url;
					loading = true;
				}
				lock.unlock();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				lock.lock();
				{
					// Title and history flags are copied from the view here, on the callback
					// thread, so the getters never touch the WebView itself.
					title = view.getTitle();
					canGoForward = view.canGoForward();
					canGoBack = view.canGoBack();
					loading = false;
				}
				lock.unlock();
			}
		};
	}
	
	public void createWebView(FrameLayout bounceLayout) {
		lock.lock();
		{
			try {
				webView = new WebView(NuoHelpers.getApplicationContext());
				WebSettings settings = webView.getSettings();
				settings.setJavaScriptEnabled(true);
				// Starts at 0 by 0 pixels, so nothing shows until setSize gives it real
				// dimensions.
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
				webView.setLayoutParams(params);
				WebViewClient client = createWebViewClient();
				webView.setWebViewClient(client);
				bounceLayout.addView(webView);
			} catch (RuntimeException e) {
				// On failure webView may stay null, which turns every later task into a no-op
				// instead of a crash.
				NuoLog.reportError("NuoWebViewController: Failed to create the web view!", e);
			}
		} 
		lock.unlock();
	}
	
	public void destroyWebView(final FrameLayout bounceLayout) {
		final class DestroyWebViewTask implements Runnable {
			FrameLayout layout;
			
			DestroyWebViewTask(FrameLayout layout) {
				this.layout = layout;
			}
			
			@Override
			public void run() {	
				// Like the other tasks, returns when the view is already gone or was never built.
				lock.lock();
				if (webView == null) { lock.unlock(); return; }
				layout.removeView(webView);
				webView.freeMemory();
				webView.destroy();
				// Nulled under the lock so any task queued after this one sees null and returns.
				webView = null;
				lock.unlock();
			}
		}
		
		DestroyWebViewTask task = new DestroyWebViewTask(bounceLayout);
		new Handler(activity.getApplicationContext().getMainLooper()).post(task);		
	}
	
	public int getId() {
		return id;
	}
	
	public void loadUrl(final String url) {
		final class LoadUrlTask implements Runnable {
			private String url;
			
			LoadUrlTask(String url) {
				this.url = url;
			}
			
			@Override
			public void run() {	
				lock.lock();
				if (webView != null) {
					// Loads run in call order; a load requested before creation finishes still
					// happens once the view exists, but one queued after destroy is dropped.
					webView.loadUrl(url);
				}
				lock.unlock();
			}
		}
		
		LoadUrlTask task = new LoadUrlTask(url);
		new Handler(activity.getApplicationContext().getMainLooper()).post(task);		
	}
	
	/**
	 * Returns the title captured at the last onPageFinished, not the view's live title.
	 */
	public String getTitle() {
		String _title;
		lock.lock();
		{
			_title = title;
		}
		lock.unlock();
		
		return _title;
	}
	
	public String getUrl() {
		String _url;
		lock.lock();
		{
			_url = url;
		}
		lock.unlock();
		
		return _url;
	}
	
	/**
	 * True from onPageStarted until onPageFinished; false before any load.
	 */
	public boolean isLoading() {
		boolean _loading;
		lock.lock();
		{
			_loading = loading;
		}
		lock.unlock();
		
		return _loading;
	}
	
	public boolean canGoBack() {
		boolean _canGoBack;
		lock.lock();
		{
			_canGoBack = canGoBack;
		}
		lock.unlock();
		
		return _canGoBack;
	}
	
	public boolean canGoForward() {
		boolean _canGoForward;
		lock.lock();
		{
			_canGoForward = canGoForward;
		}
		lock.unlock();
		
		return _canGoForward;
	}
	
	public void setSize(int width, int height) {
		final class SetSizeTask implements Runnable {
			private int width;
			private int height;
			
			SetSizeTask(int width, int height) {
				this.width = width;
				this.height = height;
			}
			
			@Override
			public void run() {	
				lock.lock();
				if (webView == null) { lock.unlock(); return; }
				ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
				if (layoutParams == null) { return; } // Since NULL is only when it hasn't been set yet; just return
				// Incoming sizes are divided by the content scale: with a scale of 2, a width of
				// 800 becomes 400, and because the int cast truncates, 801 also gives 400.
				float scale = 1f / NuoApplicationJNI.getContentScale();
				layoutParams.width = (int) (this.width * scale);
				layoutParams.height = (int) (this.height * scale);
				webView.setLayoutParams(layoutParams); 
				lock.unlock();
			}
		}
		
		SetSizeTask task = new SetSizeTask(width, height);
		new Handler(activity.getApplicationContext().getMainLooper()).post(task);		
	}
	
	public void setOffset(int xOffset, int yOffset) {
		final class SetOffsetTask implements Runnable {
			private int x;
			private int y;
			
			SetOffsetTask(int x, int y) {
				this.x = x;
				this.y = y;
			}
			
			@Override
			public void run() {	
				lock.lock();
				if (webView == null) { lock.unlock(); return; }
				// Offsets use the same division by content scale as setSize and move the view by
				// translation, leaving its layout position untouched.
				float scale = 1f / NuoApplicationJNI.getContentScale();
				webView.setTranslationX(x * scale);
				webView.setTranslationY(y * scale);
				lock.unlock();
			}
		}
		
		SetOffsetTask task = new SetOffsetTask(xOffset, yOffset);
		new Handler(activity.getApplicationContext().getMainLooper()).post(task);		
	}
	
	public void setAlpha(float alpha) {
		final class SetAlphaTask implements Runnable {
			final float alpha;
			
			SetAlphaTask(float alpha) {
				this.alpha = alpha;
			}
			
			@Override
			public void run() {
				lock.lock();
				if (webView == null) { lock.unlock(); return; }
				webView.setAlpha(alpha);
				lock.unlock();
			}
		}
		
		SetAlphaTask task = new SetAlphaTask(alpha);
		new Handler(activity.getApplicationContext().getMainLooper()).post(task);		
	}
	
	public void setVisible(boolean visible) {
		final class SetVisibleTask implements Runnable {
			final boolean visible;
			
			SetVisibleTask(boolean visible) {
				this.visible = visible;
			}
			
			@Override
			public void run() {
				lock.lock();
				if (webView == null) { lock.unlock(); return; }
				if (visible) {
					webView.setVisibility(View.VISIBLE);
				} else {
					// Hidden views use INVISIBLE, which keeps their place in the layout.
					webView.setVisibility(View.INVISIBLE);
				}
				lock.unlock();
			}
		}
		
		SetVisibleTask task = new SetVisibleTask(visible);
		new Handler(activity.getApplicationContext().getMainLooper()).post(task);		
	}
	
	public void goBack() {
		final class GoBackTask implements Runnable {
			@Override
			public void run() {
				lock.lock();
				if (webView == null) { lock.unlock(); return; }
				webView.goBack();
				lock.unlock();
			}
		}
		
		GoBackTask task = new GoBackTask();
		new Handler(activity.getApplicationContext().getMainLooper()).post(task);		
	}
	
	public void goForward() {
		final class GoForwardTask implements Runnable {
			@Override
			public void run() {
				lock.lock();
				if (webView == null) { lock.unlock(); return; }
				webView.goForward();
				lock.unlock();
			}
		}
		
		GoForwardTask task = new GoForwardTask();
		new Handler(activity.getApplicationContext().getMainLooper()).post(task);		
	}
	
	public void reload() {
		final class ReloadTask implements Runnable {
			@Override
			public void run() {
				lock.lock();
				if (webView == null) { lock.unlock(); return; }
				webView.reload();
				lock.unlock();
			}
		}
		
		ReloadTask task = new ReloadTask();
		new Handler(activity.getApplicationContext().getMainLooper()).post(task);		
	}
	
	public void stopLoading() {		
		final class StopLoadingTask implements Runnable {
			@Override
			public void run() {
				lock.lock();
				if (webView == null) { lock.unlock(); return; }
				webView.stopLoading();
				lock.unlock();
			}
		}
		
		StopLoadingTask task = new StopLoadingTask();
		new Handler(activity.getApplicationContext().getMainLooper()).post(task);		
	}
	
	public int[] getOffsets() {
		return null;
	}
}
