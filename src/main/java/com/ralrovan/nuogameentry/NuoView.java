/*
 * Hosts the game's OpenGL ES 2.0 surface and drives the native engine from the render thread.
 * Construction picks a pixel format and an EGL config, the EglContextFactory creates an ES 2.0
 * context, and the inner Renderer turns surface and frame callbacks into native startup, resize,
 * step, suspend and resume calls. Renderer keeps one state value: uninitialized until the first
 * surface change, UPDATE while frames step the game, and IDLE after a suspend until the next frame
 * resumes it. Pause and destroy on the view only queue events that later run on the render thread.
 * Frame capture is requested by a flag and turns the next stepped frame into a bitmap.
 */
package com.ralrovan.nuogameentry;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ralrovan.nuogameentry.Services.NuoServices;
import com.ralrovan.nuoservices.Services;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class NuoView extends GLSurfaceView
{
	private static final boolean LOG_ENABLED           = false;
	private static final boolean LOG_ENABLED_LIFECYCLE = true;

	private static final int		VIEW_DEPTH_BITS   = 16;
	private static final boolean	VIEW_TRANSLUCENT  = false;
	private static final int        VIEW_STENCIL_BITS = 0;

	private static final int DEPTH_BUFFER_16_BIT = 16;
	private static final int DEPTH_BUFFER_24_BIT = 24;

	public enum UpdateState
	{
		STATE_UNINITIALIZED,
		STATE_IDLE,
		STATE_SUSPEND,
		STATE_UPDATE,
		STATE_RESUME
	}

	/**
	 * Zero until the first surface change reads the scale from native code; 1 means the surface
	 * keeps the display size.
	 */
	public float mContentScale = 0;

	/**
	 * Set by the first surface change only; later resizes leave these at the original size.
	 */
	public int mDisplayWidth   = 0;
	public int mDisplayHeight  = 0;

	/**
	 * Scaled surface size, zero until scaleContent's posted task applies a scale other than 0 or
	 * 1.
	 */
	private int mWidth   = 0;
	private int mHeight  = 0;

	/**
	 * Written on the render thread by readPixelsFromGLSurface and read back through
	 * getCurrentBitmap.
	 */
	public Bitmap mCurrentBitmap = null;

	/**
	 * One-shot capture request, checked after each stepped frame and cleared as soon as the
	 * capture starts.
	 */
	private boolean 	mbShouldReadPixels = false;


	private final NuoActivityGame mActivity;
	
	private NuoView.Renderer mRenderer = null;

	/**
	 * The GL view is built on the application context, while the activity is kept for lifecycle
	 * callbacks, its recreation state and its main looper.
	 */
	public NuoView(NuoActivityGame activity, boolean translucent, int depth, int stencil) {
		super(activity.getApplication());
		NuoLog.logFunctionName("");

		mActivity = activity;
		init(translucent, depth, stencil);
	}

	public NuoView(NuoActivityGame activity) { this(activity, VIEW_TRANSLUCENT, VIEW_DEPTH_BITS, VIEW_STENCIL_BITS); }

	/**
	 * Must run before setRenderer, because GLSurfaceView accepts a context factory and config
	 * chooser only before a renderer is set.
	 */
	private void init(boolean translucent, int depth, int stencil) {
		NuoLog.logFunctionName("");
		
		// Asks the view to keep the EGL context across pause, so GL resources held by native code
		// can outlive a suspend/resume pair.
		this.setPreserveEGLContextOnPause(true);
		if (translucent)
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);

		this.setEGLContextFactory(new EglContextFactory());
		
		boolean force24BitRGB888 = false;

		// Forcing 24bit RGB888 for SHIELD Tablet and Nexus 9
		String hardwareName = NuoHelpers.getHardwareName();
		// Each entry is used as a regular expression that must match the whole hardware name, not
		// as a substring.
		String[] rgb888ForcedHardware = {"SHIELD Tablet", "Nexus 9"};
		for (String forcedHardware : rgb888ForcedHardware)
			if (hardwareName.matches(forcedHardware))
			{
				NuoLog.log("Forcing RGB888: " + forcedHardware);
				force24BitRGB888 = true;
				break;
			}

		// Translucent views get RGBA 8888, the listed hardware gets RGB 888 with no alpha, and the
		// rest RGB 565; the chooser later requires these channel sizes exactly.
		if (translucent)
			setEGLConfigChooser(new EglConfigChooser(8, 8, 8, 8, depth, stencil));
		else if (force24BitRGB888)
			setEGLConfigChooser(new EglConfigChooser(8, 8, 8, 0, depth, stencil));
		else
			setEGLConfigChooser(new EglConfigChooser(5, 6, 5, 0, depth, stencil));

		mRenderer = new NuoView.Renderer();
		setRenderer(mRenderer);
	}

	/***********************************************************************
	 * Manages EGLContexts for this view.
	 ***********************************************************************/
    private static class EglContextFactory implements GLSurfaceView.EGLContextFactory
    {
		private static int contextClientVersion = EGL14.EGL_CONTEXT_CLIENT_VERSION;

        /**
         * Builds an OpenGL ES 2.0 context with no shared context: the attribute list pairs the
         * client-version key with 2 and ends with EGL_NONE.
         */
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
        {
			NuoLog.logFunctionName("");
    		checkEglError("Before eglCreateContext", egl);

			int[] attrib_list = {contextClientVersion, 2, EGL10.EGL_NONE};
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
        {
			NuoLog.logFunctionName("");
            egl.eglDestroyContext(display, context);
        }
    }

    private static void checkEglError(String prompt, EGL10 egl) {
    }

    /**
     * Picks an EGL config whose RGBA sizes equal the requested ones and whose depth and stencil
     * sizes are at least the requested ones.
     */
    private static class EglConfigChooser implements GLSurfaceView.EGLConfigChooser
    {
        /**
         * Base query for eglChooseConfig: at least 4 bits per colour channel and ES 2.0
         * renderable; the exact filtering is done in findMatchingConfig.
         */
        private static int[] s_configAttribs2 =
		{
            EGL10.EGL_RED_SIZE,         4,
            EGL10.EGL_GREEN_SIZE,       4,
            EGL10.EGL_BLUE_SIZE,        4,
			EGL10.EGL_RENDERABLE_TYPE,  EGL14.EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };

    	protected int 	blueSize;
    	protected int 	greenSize;
    	protected int 	redSize;
    	protected int 	alphaSize;
    	protected int	depthSize;
    	protected int	stencilSize;
    	
        public EglConfigChooser(int r, int g, int b, int a, int depth, int stencil)
        {
            greenSize = g;
            blueSize  = b;
            redSize   = r;
            alphaSize = a;
            depthSize = depth;
            stencilSize = stencil;
        }

        /**
         * Choose configuration based on filling redSize - stencilSize limits
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
        {
    		// The first eglChooseConfig call, with a null array, only counts matches so the second
    		// call can fill an array of exactly that size; zero matches throws.
    		int[] num_config = new int[1];
    		egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);
    		int numConfigs = num_config[0];
    		if (numConfigs <= 0) 
    			throw new IllegalArgumentException("No configs match configSpec");
    		
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);
            return findMatchingConfig(egl, display, configs);
        }

        /**
         * If 24-bit depth was requested and no candidate reports exactly 24, the requested depth
         * is lowered to 16 for this and any later call. The first config in EGL's order that
         * passes the depth and stencil minimums and matches RGBA exactly is returned, or null if
         * none does. Example: a request of 5,6,5,0 with depth 16 and stencil 0 accepts a 565
         * config with 24-bit depth but rejects an 8888 one.
         */
        public EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        	boolean isDepth24Supported = false;
        	// Check if D24 is supported
        	if (depthSize == DEPTH_BUFFER_24_BIT) {
            	for (EGLConfig config : configs) {
                    int format = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                    if (format == DEPTH_BUFFER_24_BIT) {
            			isDepth24Supported = true;
                        break;
                    }
            	}

            	if (!isDepth24Supported) {
					depthSize = DEPTH_BUFFER_16_BIT;
						NuoLog.log("Depth buffer format D24 is not supported, falling back to D16" );
				}
        	}

            for (EGLConfig config : configs) {
                int config_depth   = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int config_stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

	            // Depth and stencil are minimums here; the colour sizes below must match exactly.
	            if ((config_depth >= depthSize) && (config_stencil >= stencilSize))
	            {
	                int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
	                int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
	                int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
	                int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

	                if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
	                	return config;
					}
	            }
            }
            
            return null;
        }

        /**
         * Reuses the single-element mValue array as the out-parameter and returns defaultValue
         * when the query fails.
         */
        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
        {
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue))
                return mValue[0];

            return defaultValue;
        }

        private int[] mValue = new int[1];
    }
    

    /**
     * Also true before initialization, since only the UPDATE state counts as running.
     */
    public boolean isSuspended()
    {
        return mRenderer.isSuspended( );
    }

    public boolean isInitialized()
    {
        return mRenderer.isInitialized( );
    }

    /**
     * Makes the next suspend/resume pair skip the native suspend and resume calls.
     */
    public void setIgnoreSuspendOnce()
    {
        mRenderer.setIgnoreSuspendOnce( );
    }

	/**
	 * The suspend is queued before the base class pauses the render thread, and only if the game
	 * is currently updating.
	 */
	@Override public void onPause()
	{
		NuoLog.logFunctionName("");
		this.setPreserveEGLContextOnPause(true);

		mRenderer.queueSuspend();
		super.onPause();
	}

	@Override public void onResume()
	{
		NuoLog.logFunctionName("");
		this.setPreserveEGLContextOnPause(true);
		super.onResume();
	}

	/**
	 * Only queues the shutdown; nothing is queued if the game never started.
	 */
	public void onDestroy()
	{
		NuoLog.logFunctionName("");
		mRenderer.queueShutdown();
	}

	/**
	 * Only UNINITIALIZED, UPDATE and IDLE are ever stored in mInternalState; SUSPEND and RESUME
	 * are only passed to executeState to pick the native work.
	 */
	public class Renderer implements GLSurfaceView.Renderer
	{
        Renderer()
        {
			NuoLog.logFunctionName("");
        }

        private UpdateState mInternalState = UpdateState.STATE_UNINITIALIZED;
        private boolean     mIgnoreSuspendOnce = false;

        public boolean isSuspended( )
        {
            return (mInternalState != UpdateState.STATE_UPDATE);
        }

        public boolean isInitialized( )
        {
            return (mInternalState != UpdateState.STATE_UNINITIALIZED);
        }

        public void setIgnoreSuspendOnce( )
        {
			NuoLog.logFunctionName("");
            mIgnoreSuspendOnce = true;
        }

		/**
		 * The state is checked here to avoid queuing needlessly, and again inside the event
		 * because it may change before the render thread runs it. The event leaves the state at
		 * IDLE, so the next drawn frame resumes the game.
		 */
		public void queueSuspend() 
		{
			NuoLog.logFunctionName("");
			if( mInternalState != UpdateState.STATE_UPDATE )
				return;

			queueEvent(new Runnable()
			{
				public void run()
				{
                    if( mInternalState == UpdateState.STATE_UPDATE )
                    {
                        executeState( UpdateState.STATE_SUSPEND );
                        mInternalState = UpdateState.STATE_IDLE;
                    }
				}
			});
		}
		
		/**
		 * When the activity is not being recreated the process exits outright. When it is, native
		 * code is shut down, the state is reset so the next surface change starts the game again,
		 * and any thread waiting on the activity's monitor is woken.
		 */
		public void queueShutdown()
		{
			NuoLog.logFunctionName("");
            if( !isInitialized( ) )
                return;

            queueEvent( new Runnable( )
			{
				public void run()
				{
                    if( isInitialized( ) )
                    {
                        if( !mActivity.isRecreating() )
                            System.exit( 0 );
                        else
                        {
                            NuoApplicationJNI.shutdown();
                            mInternalState = UpdateState.STATE_UNINITIALIZED;

                            // notify the activity we're done cleaning up
                            synchronized( mActivity )
                            {
                                mActivity.notifyAll();
                            }
                        }
                    }
				}
			});
		}

		/**
		 * Performs the native work for one transition; every case does nothing before
		 * initialization.
		 */
		void executeState( UpdateState state )
        {
            switch( state )
            {
                case STATE_SUSPEND:
                    if( isInitialized( ) )
                    {
	                    // Suspend / resume get invoked in pairs.  Just skip both ends as necessary
                        NuoLog.logFunctionName( "RenderEvent - Suspend - Pre" );

                        // Either the view's own flag or the shared Services flag skips the native
                        // suspend; both flags stay set so the matching resume is skipped too.
                        if( mIgnoreSuspendOnce || Services.sIgnoreSuspendResumeOnce )
                        {
                            NuoLog.logFunctionName("RenderEvent - Suspend - Skipping");
                        }
                        else
                        {
                            // The native suspend is also skipped while the activity is being
                            // recreated or once the native loop has asked to exit.
                            if( !mActivity.isRecreating() && !NuoApplicationJNI.shouldExitMainLoop() )
                            {
                                NuoMemory.printInfo("Suspend - pre");
                                NuoApplicationJNI.suspend( );
                                NuoMemory.printInfo("Suspend - post");
                            }
                        }

                        mInternalState = UpdateState.STATE_IDLE;
                        NuoLog.logFunctionName( "RenderEvent - Suspend - Post" );
                    }
                    break;

                case STATE_RESUME:
                    if( isInitialized( ) )
                    {
	                    // Suspend / resume get invoked in pairs.  Just skip both ends as necessary
	                    NuoLog.logFunctionName("RenderEvent - Resume - Pre");

	                    // The skipped resume unmutes audio and clears both flags, so the next pair
	                    // runs normally.
	                    if( mIgnoreSuspendOnce || Services.sIgnoreSuspendResumeOnce )
	                    {
		                    NuoLog.logFunctionName("RenderEvent - Resume - Skipping");
							NuoApplicationJNI.muteAudio( false );
	                        mIgnoreSuspendOnce = false;
		                    Services.sIgnoreSuspendResumeOnce = false;
	                    }
	                    else
	                    {
	                        NuoMemory.printInfo("Resume - pre");
	                        NuoApplicationJNI.resume();
	                        NuoMemory.printInfo("Resume - post");
                        }

                        NuoLog.logFunctionName("RenderEvent - Resume - Post");
                    }
                    break;

                case STATE_UPDATE:
                    if( isInitialized( ) )
                    {
	                    // When the native loop asks to exit, the activity is finished with
	                    // RESULT_CLOSED and this frame does not step.
	                    if (!mActivity.hasFinished( ) && NuoApplicationJNI.shouldExitMainLoop()) {
		                    // force the game to exit
		                    mActivity.Finish(NuoActivityGame.RESULT_CLOSED);
		                    break;
	                    }

                        // Accelerometer data is sent before the native step, and the screenshot
                        // share runs after it.
                        NuoAccelerometerManager.sendData();

	                    NuoServices.doNothing();
	                    NuoApplicationJNI.step();
	                    NuoServices.shareScreenshot();
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * IDLE means a suspend happened, so the first frame after it resumes native code and moves
         * to UPDATE before stepping in the same frame.
         */
        public void onDrawFrame(GL10 gl)
        {
	        if (mInternalState == UpdateState.STATE_IDLE)
	        {
		        executeState(UpdateState.STATE_RESUME);
				mInternalState = UpdateState.STATE_UPDATE;
	        }

			if (mInternalState == UpdateState.STATE_UPDATE)
			{
				executeState( UpdateState.STATE_UPDATE );

				// Capture runs after the step, so it reads the frame just rendered.
				if( mbShouldReadPixels )
					readPixelsFromGLSurface();
			}
        }

        /**
         * The first call starts the native game at the surface size and records that as the
         * display size; later calls only resize. Content scaling is re-run after either.
         */
        public void onSurfaceChanged(GL10 gl, int w, int h)
		{
			Log.v("NUO", "NuoView Surface Change:" + w + "," + h);

			if ( isInitialized( ) )
            {
                NuoLog.logFunctionName( "resize" );
                NuoApplicationJNI.resize( w, h );
            }
            else
            {
                NuoLog.logFunctionName( "init" );
                NuoApplicationJNI.startup( w, h );
                mInternalState = UpdateState.STATE_UPDATE;
                mActivity.onGameInitialized();
				mDisplayWidth  = w;
				mDisplayHeight = h;
            }

			scaleContent();
		}

	    /**
	     * Reads the scale on the render thread, then posts the resize to the activity's main
	     * looper. The posted task leaves the size alone for scale 0 (unset) or 1; otherwise it
	     * sets a fixed buffer of display size times scale, truncated: 1920x1080 at 0.5 gives
	     * 960x540, and a width of 1366 at 0.75 gives 1024. Nothing is posted when the main thread
	     * is no longer alive.
	     */
	    public void scaleContent()
	    {
	        NuoLog.logFunctionName("");
	        boolean canExecute = true;

	        float scale = NuoApplicationJNI.getContentScale();
	        mContentScale = scale;
	        Log.v("NUO", "NuoView ContentScale: " + scale);

			final int delayMilliseconds = 0;	// milliseconds
	        Looper looper = mActivity.getMainLooper();

	        if( !looper.getThread().isAlive() )
	        {
	            canExecute = false;
	        	Log.w("NUO", "NuoView:scaleContent: activity thread is not active, aborting content scaling");
	        }

	        if( canExecute )
	        {
		        Handler handler = new Handler( looper );
		        handler.postDelayed( new Runnable( )
		        {
			        @Override
			        public void run( )
			        {
						try
						{
							if (mContentScale == 0.0f) {
								Log.w("NUO", "NuoView:scaleContent: scale uninitialized, aborting");
							}
							else
							{
								if (mContentScale == 1.0f) {
									Log.v("NUO", "NuoView:scaleContent: No need for content scaling");
								}
								else
								{
									mWidth = (int) ( mDisplayWidth * mContentScale );
									mHeight = (int) ( mDisplayHeight * mContentScale );

									getHolder().setFixedSize(mWidth, mHeight);
									Log.v("NUO", "NuoView: scaleContent: new dimensions: " + mWidth + ", " + mHeight);
								}
							}
						}
						catch (Exception e)
						{
							Log.e("NUO", "NuoView:scaleContent: NuoApplicationJNI not initialized");
						}
					}
				}, delayMilliseconds);
	        }
	    }

        public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			NuoLog.logFunctionName("");
			
			// Stores the GPU renderer string in a shared static field.
			NuoHelpers.mDeviceGpuRenderer = gl.glGetString(GL10.GL_RENDERER);
		}
	}
	
	@Override
	public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder)
	{
	}
	
	
	public void setCurrentBitmap(Bitmap bmp) { mCurrentBitmap = bmp; }
	public Bitmap getCurrentBitmap() { return mCurrentBitmap; }

	public void setShouldReadPixels(boolean shouldReadPixels) { mbShouldReadPixels = shouldReadPixels; }

	/**
	 * Runs on the render thread inside onDrawFrame, with the game's context current. The request
	 * is cleared first, so each setShouldReadPixels(true) yields one capture.
	 */
	private void readPixelsFromGLSurface() 
	{
		mbShouldReadPixels = false;

		int x = 0, y = 0;
		int w = 0, h = 0;

		// Unscaled content is read at the display size, scaled content at the scaled view size. Until
		// scaleContent has resized the surface (scale unset, or its task not yet run), the surface is
		// still at the display size.
		w = (mContentScale == 1.f || mWidth == 0) ? mDisplayWidth : mWidth;
		h = (mContentScale == 1.f || mHeight == 0) ? mDisplayHeight : mHeight;
		
		// One buffer receives the raw GL pixels, the other the converted, flipped pixels for the
		// bitmap.
		int[] inBuffer = new int[w*h];
	    int[] outBuffer = new int[w*h];
	    
	    IntBuffer ib = IntBuffer.wrap(inBuffer);
	    ib.position(0);
	    
		EGL10 egl = (EGL10)EGLContext.getEGL();
		EGLContext context = egl.eglGetCurrentContext();
		
		GL10 gl = (GL10)context.getGL();
		
		try {
			gl.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
			
			int a,r,g,b,rgba;
			  for( int row = 0; row < h; row++ )
			    for( int col = 0; col < w; col++ )
			    {
					// RGBA bytes read as an int on a little-endian device come out as ABGR.
					// Swapping red and blue gives ARGB_8888, so red 0xFF0000FF becomes
					// 0xFFFF0000.
					rgba = inBuffer[w * row + col];		// swizzle red and blue
					b = (rgba >> 16) & 0x0000ff;
					g =  rgba & 0x00ff00;
					r = (rgba << 16) & 0xff0000;
					a =  rgba & 0xff000000;
			      
					rgba = a | r | g | b;  
					// GL rows start at the bottom of the surface, so row 0 goes to the bitmap's
					// last row: with h = 4, row 0 is written to row 3 and row 3 to row 0.
					outBuffer[w * (h - row - 1) + col] = rgba;		// flip image
			    }
		} catch(GLException e) {
			Log.e("NUO", "gl.readPixels Exception: "+ e);
		}		
		
		// The bitmap is created even if the read threw, from whatever outBuffer then holds.
		setCurrentBitmap(Bitmap.createBitmap(outBuffer, w, h, Bitmap.Config.ARGB_8888));
	}
	

}
