/*
 * Supplies the main screen's tab fragments to the ViewPager. Each fragment is created once in the
 * constructor, and getItem returns those same instances. Positions depend on Holder.loginCookies:
 * when set, the order is bugün, gündem, badi, ayar; when null, badi is left out and ayar moves to
 * position 2.
 */
package com.ellatra.eksilite;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class PagerAdapter extends FragmentPagerAdapter {

int mNumOfTabs;
TabFragmentBugun tabBugun;
TabFragmentGundem tabGundem;
TabFragmentBadi tabBadi;
TabFragmentAyar tabAyar;

public PagerAdapter(FragmentManager fm, int NumOfTabs) {
	super(fm);
	// getCount reports this value as given, so it must match the number of tabs MainActivity
	// added.
	this.mNumOfTabs = NumOfTabs;
	tabBugun = new TabFragmentBugun();
	tabGundem = new TabFragmentGundem();
	if (Holder.loginCookies != null)
		tabBadi = new TabFragmentBadi();
	tabAyar = new TabFragmentAyar();
}

// pagerları bulmak için getItem metodu kullanılır
@Override
public Fragment getItem(int position) {
	Fragment frg = null;
	// yeni fragment yaratılmıyor, constructor'da yaratılanlar döndürülüyor
	// eğer kullanıcı girişi varsa
	if (Holder.loginCookies != null)
		switch (position) {
			case 0:
				frg = tabBugun; break;
			case 1:
				frg = tabGundem; break;
			case 2:
				frg = tabBadi; break;
			case 3:
				frg = tabAyar; break;
		}
		// kullanıcı girişi yoksa
	else switch (position) {
		case 0:
			frg = tabBugun; break;
		case 1:
			frg = tabGundem; break;
		case 2:
			frg = tabAyar; break;
	}

	return frg;
}

@Override
public int getCount() {
	return mNumOfTabs;
}
}
