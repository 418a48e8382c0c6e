/*
 * Hosts the main screen: a TabLayout and ViewPager that show PagerAdapter's fragments, plus a
 * search field that takes the tabs' place. The badi tab is added only when Holder.loginCookies is
 * non-null, and PagerAdapter checks the same condition, so both keep the order bugün, gündem,
 * [badi], ayar. searchOpened and the views' layout params hold the search state. Opening search
 * swaps showParams and hideParams between the tabs and the field. The search button, back button,
 * keyboard action and back key each close it the same way, with or without launching
 * EntryActivity.
 */
package com.ellatra.eksilite;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {


EditTextAllowsBack etSearch;
/**
 * showParams gives a view height px and weight 1; hideParams gives it zero width and weight 0, so
 * swapping them decides which of tabs or search field fills the row.
 */
LinearLayout.LayoutParams showParams, hideParams;
ImageView btBackSearch;
TextView tvSwipeInfo;
InputMethodManager imm;
/**
 * True while the search field is shown in place of the tabs; read by the search button and
 * onKeyDown.
 */
boolean searchOpened;
PagerAdapter adapter;
TabLayout tabLayout;

@Override
protected void onCreate(Bundle savedInstanceState) {
	if (!Holder.limonTema) setTheme(R.style.orangeTheme);

	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_main);

	Holder.mainActivity = this;

	imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

	// Once prefs records isRefreshed as true, the swipe hint is removed from its parent; the flag
	// is also copied into Holder.isRefreshedBefore.
	Holder.isRefreshedBefore = getApplicationContext()
			.getSharedPreferences("prefs", Context.MODE_PRIVATE)
			.getBoolean("isRefreshed", false);

	tvSwipeInfo = findViewById(R.id.tvSwipeInfo);
	if (Holder.isRefreshedBefore) {
		((ViewGroup) tvSwipeInfo.getParent()).removeView(tvSwipeInfo);
	}


	// Initializing the TabLayout
	tabLayout = findViewById(R.id.tab_layout);
	tabLayout.addTab(tabLayout.newTab().setText("bugün"));
	tabLayout.addTab(tabLayout.newTab().setText("gündem"));
	// The badi tab is only for logged-in users; PagerAdapter.getItem checks the same field, so
	// page positions line up with tabs.
	if (Holder.loginCookies != null)
		tabLayout.addTab(tabLayout.newTab().setText("badi"));
	tabLayout.addTab(tabLayout.newTab().setText("ayar"));
	tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
	// tabları telefon boyutuna göre ayarla, aşağıdaki kod dpi'yi yakalıyor
	Double heightVal = getApplication().getResources()
			.getDisplayMetrics().ydpi / 14.9;
	// dpyi pixel değerine çevrilmesi gerekiyor
	Resources r = getApplicationContext().getResources();
	// Tab height scales with the screen's vertical dpi: ydpi / 14.9 is treated as dp, converted to
	// pixels, then multiplied by 1.5. Example: ydpi 420 gives about 28.2 dp; at density 2.625 that
	// truncates to 73 px, and px = (int)(73 * 1.5) = 109.
	int pxUncalculated = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, heightVal.floatValue(),
			r.getDisplayMetrics());
	// 1.5 = multiplier
	final int px = (int) (pxUncalculated * 1.5);

	Log.d("piksel ve dp", px * 1.5 + "-" + heightVal);

	showParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			px, 1);
	hideParams = new LinearLayout.LayoutParams(0, px, 0);
	tabLayout.setLayoutParams(showParams);

	//------------ 	EditText Tuhafiyeleri	----------------
	etSearch = findViewById(R.id.etSearch);
	// Search starts closed: the field and back button get hideParams, while the tabs get
	// showParams.
	etSearch.setLayoutParams(hideParams);
	etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			// Done and Next both submit. A non-empty query closes search and opens EntryActivity
			// with the subject appended to Holder.baseURL, so "foo" becomes baseURL + "/foo".
			// Returning false keeps the default handling of the action.
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

				if (etSearch.getText().length() > 0) {
					String subjectToSearch = etSearch.getText().toString();
					searchOpened = false;
					etSearch.getText().clear();
					etSearch.setLayoutParams(hideParams);
					tabLayout.setLayoutParams(showParams);
					btBackSearch.setLayoutParams(new LinearLayout.LayoutParams(hideParams));
					Intent intent = new Intent(MainActivity.this, EntryActivity.class);
					intent.putExtra("link_of_subject", Holder.baseURL + "/" +
							subjectToSearch);
					intent.putExtra("entry_subject", subjectToSearch);
					intent.putExtra("page_type", "by_subjectSearch");
					startActivity(intent);
				}
			}

			return false;
		}
	});

	final ImageView btSearch = findViewById(R.id.btSearch);
	// The search button is a px by px square, matching the height of the tab row.
	btSearch.setLayoutParams(new LinearLayout.LayoutParams(px, px));

	btBackSearch = findViewById(R.id.btBackSearch);
	btBackSearch.setLayoutParams(hideParams);

	btSearch.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The first tap opens search and asks for the soft keyboard. A tap while search is
			// open submits a non-empty query, like the keyboard action, and does nothing on an
			// empty field.
			if (searchOpened == false) {
				searchOpened = true;
				etSearch.setLayoutParams(showParams);
				tabLayout.setLayoutParams(hideParams);
				btBackSearch.setLayoutParams(new LinearLayout.LayoutParams(px, px));
				imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
			} else {

				if (etSearch.getText().length() > 0) {
					String subjectToSearch = etSearch.getText().toString();
					searchOpened = false;
					etSearch.getText().clear();
					etSearch.setLayoutParams(hideParams);
					tabLayout.setLayoutParams(showParams);
					btBackSearch.setLayoutParams(new LinearLayout.LayoutParams(hideParams));
					Intent intent = new Intent(MainActivity.this, EntryActivity.class);
					intent.putExtra("link_of_subject", Holder.baseURL + "/" +
							subjectToSearch);
					intent.putExtra("entry_subject", subjectToSearch);
					intent.putExtra("page_type", "by_subjectSearch");
					startActivity(intent);
				}

			}

		}
	});
	btBackSearch.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closes search without submitting and also hides the soft keyboard.
			searchOpened = false;
			etSearch.getText().clear();
			etSearch.setLayoutParams(hideParams);
			tabLayout.setLayoutParams(showParams);
			btBackSearch.setLayoutParams(new LinearLayout.LayoutParams(hideParams));
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		}
	});
	// The adapter gets the tab count after the optional badi tab was added, so getCount matches
	// the tabs shown.
	adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
	final ViewPager viewPager = findViewById(R.id.pager);
	viewPager.setAdapter(adapter);
	// Syncs both ways: swipes update the selected tab through this listener, and tab taps move the
	// pager in onTabSelected.
	viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(
			tabLayout));

	tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			viewPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {

		}
	});

	// uygulama açıldığında hangi tabın açılması gerektiğini bulalım
	String welcomeTab = getApplicationContext()
			.getSharedPreferences("prefs", MODE_PRIVATE).getString("welcomeTab",
					"gündem");
	// The start page comes from the welcomeTab preference, which defaults to gündem. badi maps to
	// position 2 only when logged in, and to gündem otherwise. Any other value, such as ayar,
	// leaves the pager on its first page.
	if (welcomeTab.equals("bugün")) {
		viewPager.setCurrentItem(0);
	} else if (welcomeTab.equals("gündem")) {
		viewPager.setCurrentItem(1);
	} else if (welcomeTab.equals("badi")) {
		if (Holder.loginCookies != null) {
			viewPager.setCurrentItem(2);
		} else
			viewPager.setCurrentItem(1);
	}

	if (!Holder.limonTema) {
		btSearch.setImageResource(R.drawable.search_black);
		btBackSearch.setImageResource(R.drawable.back_black);
		tabLayout.setTabTextColors(getResources().getColor(R.color.lightDarkOrange),
				getResources().getColor(R.color.lightDarkOrange));
		tabLayout.setBackgroundColor(getResources().getColor(R.color
				.colorPrimaryOrange));
		tvSwipeInfo.setBackgroundColor(getResources().getColor(R.color
				.colorPrimaryOrange));
		tvSwipeInfo.setTextColor(getResources().getColor(R.color.lightDarkOrange));
		findViewById(R.id.tabLL).setBackgroundColor(getResources()
				.getColor(R.color.colorPrimaryOrange));
		findViewById(R.id.etSearch).setBackgroundColor(getResources()
				.getColor(R.color.colorPrimaryOrange));
		etSearch.setTextColor(getResources().getColor(R.color.lightDarkOrange));
		etSearch.setHintTextColor(getResources().getColor(R.color.lightDarkOrange));
	}

}


// arama açıkken back tuşu aramayı kapatır
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {

	Log.e("test", "testtir");

	// Back closes an open search and consumes the key; otherwise the default back handling runs.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && searchOpened) {
		searchOpened = false;
		etSearch.getText().clear();
		etSearch.setLayoutParams(hideParams);
		tabLayout.setLayoutParams(showParams);
		btBackSearch.setLayoutParams(new LinearLayout.LayoutParams(hideParams));
		return true;
	}
	return super.onKeyDown(keyCode, event);
}

}// ---------------------------- main class bracket
