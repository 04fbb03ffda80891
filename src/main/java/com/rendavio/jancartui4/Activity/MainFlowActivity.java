/*
 * Runs the main screen: a horizontal pager of nine pages, made of three copies of three fragments
 * (category list, home and product list), above a bar of tabs and a search field inherited from
 * the parent activity. Tab clicks move the pager, while search and the fragments' listener
 * callbacks start the product list or product detail activities with intent extras. Scroll
 * callbacks jump the pager back into the middle copies so it appears to loop. When settings flag a
 * language or currency change on resume, cached data is dropped and the activity restarts on the
 * page it was showing.
 */
package com.rendavio.jancartui4.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gms.analytics.HitBuilders;
import com.rendavio.jancartapi.Model.JCHome;
import com.rendavio.jancartui4.Fragment.CategoryFragment;
import com.rendavio.jancartui4.Fragment.HomeFragment;
import com.rendavio.jancartui4.Fragment.JCCategoryListViewFragment;
import com.rendavio.jancartui4.Fragment.JCWebViewFragment;
import com.rendavio.jancartui4.Fragment.NewsFragment;
import com.rendavio.jancartui4.Fragment.ProductListViewFragment;
import com.rendavio.jancartui4.Fragment.YoutubeFragment;
import com.rendavio.jancartui4.Helper.JCClassHelper;
import com.rendavio.jancartui4.Helper.SettingManager;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.View.CustomViewPager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Fragments built here get this activity as their listener, so selections made inside the category
 * list, category and home fragments come back as calls to didSelectCategoryId or homeListener
 * below.
 */
public class MainFlowActivity extends MainFlowRootActivity implements
        ViewPager.OnPageChangeListener,
        CategoryFragment.CategoryListViewListener, HomeFragment.HomeListener,
        JCCategoryListViewFragment.JCCategoryListViewListener {

    Context ct = this;

    TextView tv_p_cat, tv_p_highlight;
    ViewGroup lo_home;
    CustomViewPager mViewPager;
    PagerAdapter adapter;

    int currentPosition, screenWidth;

    private ArrayList<Integer> productIds;
    private int screenDif_old = 0;
    private boolean isKeyBoardOn = false;

    /**
     * Number of distinct page kinds; the adapter reports three times this many pages and picks
     * each page's kind from its position modulo this value.
     */
    static final int numOfPage = 3;
    /**
     * Prints debug data and wires the tab views; the pager itself is built in setupFragment, not
     * here.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roadshow_landing);

		try {
			// The package is looked up by a literal name with its signing certificates, so this
			// only works while that name matches the installed package.
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.rendavio.jancartui4", PackageManager.GET_SIGNATURES);
			// Each signing certificate is hashed with SHA and printed in Base64; either exception
			// is swallowed so startup goes on without the output.
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				System.out.println("KeyHash:"
						+ Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}

        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();

        // The tab views must be found before any click, since onClick and resetAllPanelButton use
        // them without null checks.
        setupViewHome();

        // The push registration ID is only printed here and is not stored.
        String registrationId = JPushInterface.getRegistrationID(this);
        System.out.println("JPUSH ID = " + registrationId);
	}

    private void setupViewHome() {
        tv_p_cat = (TextView)findViewById(R.id.tv_p_cat);
        tv_p_highlight = (TextView)findViewById(R.id.tv_p_highlight);
        lo_home = (ViewGroup)findViewById(R.id.lo_home);

        tv_p_cat.setOnClickListener(this);
        tv_p_highlight.setOnClickListener(this);
        lo_home.setOnClickListener(this);
    }

    /**
     * Reuses the launching intent so the relaunched activity reads the saved "page_index" in
     * setupView_local; the pager is null until setupView_local runs, hence the check.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        if (mViewPager!=null) intent.putExtra("page_index", mViewPager.getCurrentItem());
        finish();
        startActivity(intent);
    }

    @Override
	public void onClick(View v) {
		// The parent handles its own views first; the branches below only act on the three tab
		// IDs.
		super.onClick(v);
		int vid = v.getId();

        // Clears both highlightable tabs before one is selected again; the home tab has no
        // selected state, so tapping it leaves both off.
        resetAllPanelButton();
  		if (vid == R.id.tv_p_highlight) {
            RendavioApplication.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("NavMenu")
                    .setAction("Item Clicked")
                    .setLabel("Highlight")
                    .build());
            tv_p_highlight.setSelected(true);
            // Page 2 holds the product list for category 2 (2 % 3 == 2), so this tab shows that
            // list inside the first copy of the pages.
            if (mViewPager!=null) mViewPager.setCurrentItem(2,false);
        } else if (vid == R.id.tv_p_cat) {
            RendavioApplication.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("NavMenu")
                    .setAction("Item Clicked")
                    .setLabel("Category")
                    .build());
            // Page 0 is a category list page (0 % 3 == 0).
            if (mViewPager!=null) mViewPager.setCurrentItem(0,false);
            tv_p_cat.setSelected(true);
        } else if (vid == R.id.lo_home) {
            RendavioApplication.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("NavMenu")
                    .setAction("Item Clicked")
                    .setLabel("Home")
                    .build());
            // Page 1 is a home page (1 % 3 == 1).
            if (mViewPager!=null) mViewPager.setCurrentItem(1,false);
        }
    }

    private void resetAllPanelButton() {
        tv_p_cat.setSelected(false);

        tv_p_highlight.setSelected(false);
    }

    /**
     * Parent hook; here it only builds the pager.
     */
    @Override
    protected  void setupFragment() {
        setupView_local();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops focus left on a view, such as the search field, when the screen returns.
        if (getCurrentFocus()!=null) getCurrentFocus().clearFocus();
        if (SettingManager.sharedManager().changedLang || SettingManager.sharedManager().changedCurrency) {
            // Both flags are cleared before the restart; otherwise the new instance would see them
            // set on its own resume and restart again.
            SettingManager.sharedManager().changedLang = false;
            SettingManager.sharedManager().changedCurrency = false;
            RendavioApplication.setAllCacheToNull();
            restartActivity();
        }
    }

    protected void setupView_local() {

        // The adapter is tied to the support fragment manager, and this activity listens for page
        // changes so onPageScrolled can wrap the position.
        mViewPager = (CustomViewPager) findViewById(R.id.pager);
        adapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(this);

        // Defaults to 4 (home, in the middle copy) when no index was saved by restartActivity.
        int page_index = getIntent().getIntExtra("page_index",4);

        mViewPager.setCurrentItem(page_index,false);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    protected void searchAction() {
        super.searchAction();
        // Empty input does nothing, and no analytics event is sent.
        if (ed_search.getText().length() != 0) {
            RendavioApplication.tracker
                    .send(new HitBuilders.EventBuilder().setCategory("Search")
                            .setAction("User Input").setLabel("Home_Search")
                            .build());

            // The keyword goes as typed; ProductListViewActivity encodes it when it sends it.
            String searchString = ed_search.getText().toString();
            // A search passes category 0 and count 0, with the typed text as the keyword and a
            // fixed result title for the action bar.
            showProductListActivity(0, searchString,
                    getStringFromRes(R.string.search_result_title), 0);

            // The field is cleared after the list activity starts, so returning shows an empty
            // search box.
            ed_search.setText("");
        }
    }

    /**
     * The second argument is stored as the "keyword" extra; category selections pass null there
     * and search passes the typed text.
     */
    protected void showProductListActivity(int categoryId, String title,
                                          String actionBarTitle, int categoryCount) {
        Intent mIntent = new Intent(this, ProductListViewActivity.class);
        mIntent.putExtra("categoryid", categoryId);
        mIntent.putExtra("keyword", title);
        mIntent.putExtra("categoryname", actionBarTitle);
        mIntent.putExtra("categorycount", categoryCount);
        startActivity(mIntent);
    }

    protected Fragment showProductListFragment(int categoryId) {

        // The fragment comes from JCClassHelper under a key and a class name, and is cast to the
        // product list fragment; its category is handed over through the "categoryid" argument.
        Fragment fg = (ProductListViewFragment) JCClassHelper
                .getInstance()
                .getClassObject("PRODUCT_LIST_FRAGMENT",
                        "com.rendavio.jancartui4.Fragment.ProductListViewFragment");

        Bundle bundle = new Bundle();
        bundle.putInt("categoryid", categoryId);
        fg.setArguments(bundle);

        return fg;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Logs the fraction each time this callback fires during a scroll.
        Log.i("tag1 : ", ""+positionOffset);
        // Jump back into the middle pages so the pager appears to loop
        if (mViewPager!=null) {
            // Scrolling onto position 1 jumps to 4 and onto 6 jumps to 3 without animation; 1 and
            // 4 share remainder 1, and 6 and 3 share remainder 0, so the same kind of page stays
            // on screen.
            if (position==1) {
                mViewPager.setCurrentItem(4,false);
            } else if (position==6) {
                mViewPager.setCurrentItem(3,false);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {}

    /**
     * Marks the web fragment as a landing page and points it at a fixed remote address.
     */
    protected Fragment showWebViewFragment() {
        JCWebViewFragment webFragment = (JCWebViewFragment) JCClassHelper
                .getInstance()
                .getClassObject("WEBVIEW",
                        "com.rendavio.jancartui4.Fragment.JCWebViewFragment");
        webFragment.isLanding = true;
        webFragment.setUrlKey("http://dev.storefront.example/files2/magento190_digital1/");
        return webFragment;
    }


    protected Fragment showCategoryFragment() {
        CategoryFragment categoryFragment = (CategoryFragment) JCClassHelper
                .getInstance()
                .getClassObject("CATEGORY_LIST_VIEW_PHONE",
                        "com.rendavio.jancartui4.Fragment.CategoryFragment");
        categoryFragment.setListener(this);
        return categoryFragment;
    }

    protected Fragment showCategoryListFragment() {
        JCCategoryListViewFragment categoryFragment = (JCCategoryListViewFragment) JCClassHelper
                .getInstance()
                .getClassObject("CATEGORY_LIST_VIEW_PHONE_V2",
                        "com.rendavio.jancartui4.Fragment.JCCategoryListViewFragment");
        categoryFragment.setListener(this);
        return categoryFragment;
    }

    protected Fragment showAboutFragment() {
        JCWebViewFragment webFragment = (JCWebViewFragment) JCClassHelper
                .getInstance()
                .getClassObject("WEBVIEW",
                        "com.rendavio.jancartui4.Fragment.JCWebViewFragment");
        webFragment.isLanding = true;
        // English uses its own asset, and both TC and SC share the Chinese one; any other language
        // leaves the URL key unset.
        if (SettingManager.currentLanguage == SettingManager.LanguageType.ENG) {
            webFragment
                    .setUrlKey("file:///android_asset/html/about_us_eng.html");
        } else if (SettingManager.currentLanguage == SettingManager.LanguageType.TC) {
            webFragment
                    .setUrlKey("file:///android_asset/html/about_us_chin.html");
        } else if (SettingManager.currentLanguage == SettingManager.LanguageType.SC) {
            webFragment
                    .setUrlKey("file:///android_asset/html/about_us_chin.html");
        }

        return webFragment;

    }

    protected Fragment showYoutubeFragment() {
        Fragment youtubeFragment = (YoutubeFragment) JCClassHelper
                .getInstance()
                .getClassObject("YOUTUBE",
                        "com.rendavio.jancartui4.Fragment.YoutubeFragment");

        return youtubeFragment;

    }

    protected Fragment showNewsFragment() {
        Fragment newsFragment = (NewsFragment) JCClassHelper
                .getInstance()
                .getClassObject("NEWS",
                        "com.rendavio.jancartui4.Fragment.NewsFragment");

        return newsFragment;
    }
    protected Fragment showHomeFragment() {
        HomeFragment homeFragment = (HomeFragment) JCClassHelper
                .getInstance()
                .getClassObject("HOME",
                        "com.rendavio.jancartui4.Fragment.HomeFragment");
        homeFragment.setListener(this);
        return homeFragment;
    }

    /**
     * Inflates a layout and blanks its text1 view; a page of this kind shows no content.
     */
    static public class DummySectionFragment extends Fragment {

        public DummySectionFragment() {
        }

        public static final String ARG_SECTION_NUMBER = "section_number";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.fragment_section_dummy, container, false);
            Bundle args = getArguments();
            TextView dummyTextView = (TextView) rootView
                    .findViewById(android.R.id.text1);
            dummyTextView.setText("");
            return rootView;
        }
    }

    public class PagerAdapter extends
            FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Since numOfPage - 3 is 0, the test is just position % 3; for example, position 4
            // gives 1, so a home fragment is built, and position 8 gives 2, so a product list for
            // category 2.
            if ((position + numOfPage -3) % numOfPage == 0) {
                fragment = showCategoryListFragment();
            } else if ((position + numOfPage -3) % numOfPage == 1) {
                fragment = showHomeFragment();
            } else if ((position + numOfPage -3) % numOfPage == 2) {
                fragment = showProductListFragment(2);
            } else {
                fragment = new DummySectionFragment();
                Bundle args = new Bundle();
                args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, (position + numOfPage -3) % numOfPage);
                fragment.setArguments(args);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Nine pages: positions 0 to 8 repeat the three kinds three times, and onPageScrolled
            // keeps the pager near the middle copy.
            return numOfPage * 3;
        }

        /**
         * Does not call the superclass, so pages scrolled away are not removed or state-saved by
         * the adapter and stay attached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position % 3 rule: 0 gives the category title, 1 the news
            // title, and anything else "Section " plus the remainder, e.g. position 5 gives
            // "Section 2".
            if ((position + numOfPage -3) % numOfPage == 0) {
                return getStringFromRes(R.string.category).toUpperCase();
            } else if((position + numOfPage -3) % numOfPage == 1) {
                return getStringFromRes(R.string.news).toUpperCase();
            } else {
                return "Section " + (position + numOfPage -3) % numOfPage;
            }
        }
    }

    @Override
    public void didSelectCategoryId(int catId, String catName, int catCount) {
        RendavioApplication.tracker
                .send(new HitBuilders.EventBuilder()
                        .setCategory("from home to product list")
                        .setAction("Item Clicked").setLabel(catName)
                        .build());
        // A null keyword and the category's name as the title open the product list filtered by
        // category.
        showProductListActivity(catId, null, catName, catCount);
    }

    public void didSelectProductId(int productId, ArrayList<Integer> pIdList) {
        // Keeps a copy of the list in productIds; only the chosen ID goes into the intent.
        productIds = new ArrayList<>(pIdList);
        Intent mIntent = new Intent(this, ProductDetailActivity.class);
        mIntent.putExtra("productid", productId);
        startActivity(mIntent);
    }

    @Override
    public void homeListener(JCHome.JCSlider slider) {
        // Slider type 1 treats value as a product ID, and type 2 treats it as a category ID with
        // the slider's own title and a count of 0; any other type does nothing.
        if (slider.type == 1) {//Product detail
            Intent mIntent = new Intent(this, ProductDetailActivity.class);
            mIntent.putExtra("productid", slider.value);
            startActivity(mIntent);
        } else if (slider.type == 2) {//Category
            showProductListActivity(slider.value, null, slider.actionBarTitle, 0);
        }
    }
}
