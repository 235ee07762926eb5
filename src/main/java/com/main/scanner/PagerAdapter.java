/*
 * Gives the main ViewPager its pages, each a new fragment: position 0 builds a ScanFragment, 1 a
 * HistoryFragment, and any other position a SettingsFragment.
 */
package com.main.scanner;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages of the main ViewPager: 0 Scan, 1 History, 2 Settings.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {
	private final int numOfTabs;

	public PagerAdapter(FragmentManager fm, int numOfTabs) {
		super(fm);
		this.numOfTabs = numOfTabs;
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0:
				return new ScanFragment();
			case 1:
				return new HistoryFragment();
			// Position 2 and anything beyond land here, so a count above 3 adds more Settings
			// pages.
			default:
				return new SettingsFragment();
		}
	}

	@Override
	public int getCount() {
		return numOfTabs;
	}
}
