package com.ralrovan.nuogameentry;

/**
 * Receives the game activity's lifecycle (see NuoActivityGame.addLifecycleListener).
 */
public interface INuoLifecycleListener
{
	void onCreate();
	void onStart();
	void onRestart();
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();
}
