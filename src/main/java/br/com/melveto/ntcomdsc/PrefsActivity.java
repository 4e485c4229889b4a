/*
 * Settings screen whose entries come from R.xml.preferences; edits are saved to the default shared
 * preferences.
 */
package br.com.melveto.ntcomdsc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
