/*
 * Shows a settings screen whose preference layout is picked from the stored "language" setting,
 * which defaults to "1" when unset.
 */
package com.talmenia.botondepanico;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class MainPrefs extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	// The language is stored as a string, so Integer.parseInt throws NumberFormatException if
    	// it holds non-numeric text.
    	String lclsStrLanguage = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "1");    	
    	int    lcintLanguage   = Integer.parseInt(lclsStrLanguage);    	

    	switch (lcintLanguage)
    	{
    		case 1:
    			this.addPreferencesFromResource(R.xml.preferences1);
    			break;
    		case 2:
    			this.addPreferencesFromResource(R.xml.preferences2);
    			break;
    		case 3:
    			this.addPreferencesFromResource(R.xml.preferences3);
    		// Any language value other than 1, 2 or 3 adds no preference resource.
    		default:
    			break;
    	};    	
    
    }
}
