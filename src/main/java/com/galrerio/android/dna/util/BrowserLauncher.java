package com.galrerio.android.dna.util;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.WebBrowserFragment;

import java.util.Random;

public class BrowserLauncher {
	
	private static String getHomePage(){
		String homePage = PreferenceManager.getDefaultSharedPreferences(App.applicationContext).getString("home_page_name", "http://www.google.com");
		return homePage;
	}
	
	public static void openUrl(String url, FragmentManager fragmentManager){
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		Bundle args = new Bundle();
		String str = getHomePage();

		if(str.contains("http://")){
			str = str.replace("http://", "");
		}else if(str.contains("https://")){
			str = str.replace("https://", "");
		}

		args.putString("url", url == null ? "https://" + str : url);

		String TAG = "TAG_"+new Random().nextInt(10000);
		com.galrerio.android.dna.WebBrowser.tabs.TabsFragment.currentTag = TAG;
		Fragment fragment = new WebBrowserFragment();
		transaction.add(R.id.content, fragment, TAG);
		fragment.setArguments(args);
		
		transaction.commit();
	}
	
}
