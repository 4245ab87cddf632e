/*
 * Hosts three tabs, Artist, Albums and Genres, each running its own browse activity, with Artist
 * selected first. After creation and again on every tab change, setTabGUI switches the window to
 * fullscreen and sizes the tab bar and the tab content from the display height.
 */
package com.drarano.dsmmedia.ui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TabHost;

import com.drarano.dsmmedia.R;

public class TabMusicBrowseActivity extends TabActivity {

	private TabHost mTabHost;
	 private int mTabWidgetHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_view);

		Resources res = getResources(); // Resource object to get Drawables
		mTabHost = (TabHost) findViewById(android.R.id.tabhost); // The
																	// activity
																	// TabHost
		TabHost.TabSpec spec; // Reusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent(this, TabBrowseArtistsActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = mTabHost
				.newTabSpec("artist")
				.setIndicator("Artist",
						res.getDrawable(R.drawable.dlna02_list_icon13))
				.setContent(intent);
		mTabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent(this, TabBrowseAlbumsActivity.class);

		spec = mTabHost
				.newTabSpec("albums")
				.setIndicator("Albums",
						res.getDrawable(R.drawable.dlna02_list_icon14))
				.setContent(intent);
		mTabHost.addTab(spec);

		intent = new Intent(this, TabBrowseGenresActivity.class);
	
		spec = mTabHost
				.newTabSpec("genres")
				.setIndicator("Genres",
						res.getDrawable(R.drawable.dlna02_list_icon12))
				.setContent(intent);
		mTabHost.addTab(spec);
		
		mTabHost.setCurrentTab(0);
		
		setTabGUI();
		
		// The heights are applied again on each tab change.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String tabId){
            	
            	setTabGUI();
            }
		});
	}
	
	private void setTabGUI() {
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int mScreenWidth = display.getWidth(); 
		int mScreenHeight = display.getHeight(); 
		
		// Example: on an 800 pixel high display the tab buttons get 100 pixels and each content
		// child 700; bottom_height always works out to 0, so space_height is the height minus the
		// tab bar.
		mTabWidgetHeight = mScreenHeight/8;
		
		int view_height = (mScreenHeight-mTabWidgetHeight);
		int bottom_height = (mScreenHeight-mTabWidgetHeight-view_height);
		int space_height = (mScreenHeight-mTabWidgetHeight-bottom_height);
		
		for (int i = 0; i < mTabHost.getTabContentView().getChildCount(); i++) {
        	mTabHost.getTabContentView().getChildAt(i).getLayoutParams().height = space_height;
        }
		
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
        	mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = mTabWidgetHeight;
        }
		
		
	}
	
}
