package com.ralrovan.nuogameentry;

import android.view.View;

/**
 * Sets the view's system UI flags again when it gains focus, as ListenerSystemUI does on a
 * visibility change.
 */
public class ListenerFocus implements View.OnFocusChangeListener
{
	private String mTag = "";
	private int mFlags = 0;

	public ListenerFocus( String tag, int flags )
	{
		mTag = tag;
		mFlags = flags;
	}

	@Override
	public void onFocusChange( View view, boolean hasFocus )
	{
		if( hasFocus )
		{
			view.setSystemUiVisibility( mFlags );
		}
	}
}
