package com.galrerio.android.dna.util;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.WebBrowserFragment;
import com.galrerio.android.dna.WebBrowser.tabs.TabsFragment;

import java.util.Random;

public class BrowserLauncher {
	
	private static String getHomePage(){
		return PreferenceManager.getDefaultSharedPreferences(App.applicationContext).getString("home_page_name", "http://www.google.com");
	}
	
	public static void openUrl(String url, FragmentManager fragmentManager){
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		Bundle args = new Bundle();
		String homePage = getHomePage();

		if(homePage.contains("http://")){
			homePage = homePage.replace("http://", "");
		}else if(homePage.contains("https://")){
			homePage = homePage.replace("https://", "");
		}

		args.putString("url", url == null ? "https://" + homePage : url);

		// Tags run from TAG_0 to TAG_9999, so two tabs can share a tag.
		String tag = "TAG_"+new Random().nextInt(10000);
		TabsFragment.currentTag = tag;
		Fragment fragment = new WebBrowserFragment();
		transaction.add(R.id.content, fragment, tag);
		// Arguments must be set before commit, while the fragment is not yet attached.
		fragment.setArguments(args);
		
		transaction.commit();
	}
	
}
