/*
 * Builds the settings screen from an optional app-specific preferences XML followed by the shared
 * nuo_preferences, and removes the Google Play checkbox unless the storefront is Google. Under the
 * preference list it adds a row of Cancel and Apply buttons. Both buttons pop the back stack up to
 * and including the entry named "preferences". Apply then calls postRecreate on the host activity,
 * so the host must be a NuoActivityGame.
 */
package com.ralrovan.nuogameentry;

import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class NuoPreferenceFragment extends PreferenceFragment {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The app's own XML is added first, so its entries appear above the shared ones.
		if(NuoActivityResources.hasIdentifier("preferences", "xml"))
		{
			setupPreferences(NuoActivityResources.getIdentifier("preferences", "xml"));
		}

		setupPreferences(R.xml.nuo_preferences);

		if(NuoBuildConfiguration.STOREFRONT != NuoBuildConfiguration.Storefront.GOOGLE)
		{
			removeGooglePlayGamesPreference();
		}
	}

	public void removeGooglePlayGamesPreference() {
		PreferenceCategory generalCategory = (PreferenceCategory)findPreference("general_category");

		CheckBoxPreference googlePlayPreference = (CheckBoxPreference)findPreference("google_play");

		// Removal happens only when both keys are found; if either is absent, the screen is left
		// unchanged.
		if(generalCategory != null && googlePlayPreference != null)
			generalCategory.removePreference(googlePlayPreference);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The cast assumes the PreferenceFragment root is a LinearLayout; the button row is
		// appended as its last child.
		LinearLayout guiLayout = (LinearLayout)super.onCreateView(inflater, container, savedInstanceState);
		guiLayout.setBackgroundColor(this.getResources().getColor(android.R.color.black));

		{
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenWidth = metrics.widthPixels;

			final LinearLayout linearLayout = new LinearLayout(getActivity());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			Button btnCancel = new Button(getActivity().getApplicationContext());
        	btnCancel.setText(R.string.settings_button_cancel);
        	// Each button is half the screen width in pixels; a 1080-pixel-wide display gives 540
        	// each.
        	btnCancel.setWidth(screenWidth/2);
        	linearLayout.addView(btnCancel);
        	btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getFragmentManager().popBackStack("preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			});

        	Button btnApply = new Button(getActivity().getApplicationContext());
        	btnApply.setText(R.string.settings_button_apply);
        	btnApply.setWidth(screenWidth/2);
        	linearLayout.addView(btnApply);
        	btnApply.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Pops the same back-stack entry as Cancel, then asks the host to recreate;
					// the cast throws ClassCastException if the host is not NuoActivityGame.
					getFragmentManager().popBackStack("preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					((NuoActivityGame) getActivity()).postRecreate();
				}
			});

			guiLayout.addView(linearLayout);
		}

		return guiLayout;
	}

	private void setupPreferences(int prefsid)
	{
		// A zero id means there is no resource, as getIdentifier returns for an unknown name, so
		// nothing is loaded.
		if(prefsid == 0)
		{
			return;
		}

		addPreferencesFromResource(prefsid);
		PreferenceManager.setDefaultValues(getActivity(), prefsid, false);
	}
}
