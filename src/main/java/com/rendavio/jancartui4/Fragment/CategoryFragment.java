/*
 * Shows a two-level category browser. A list holds the root category's children, and a banner
 * image and grid show the children of the selected row. onCreateView wires the views, then either
 * fetches categories through JCCategoryManager or reuses RendavioApplication.categoryCache. Both
 * paths go through setupListView, which builds the list adapter and simulates a click on one row,
 * so that showGridView fills the grid and hides the spinner. The chosen row is kept in
 * RendavioApplication.rootClickIndex so that a recreated fragment reopens it. A tap on a grid cell
 * is reported to the listener given to setListener.
 */
package com.rendavio.jancartui4.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Manager.JCCategoryManager;
import com.rendavio.jancartapi.Model.JCCategory;
import com.rendavio.jancartui4.Adapter.CategoryGridAdapter;
import com.rendavio.jancartui4.Adapter.CategoryListAdapter;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

public class CategoryFragment extends RootFragment {

	/**
	 * May be null; grid taps are then ignored.
	 */
	private CategoryListViewListener listener;
	private ListView categoryListView;
	private GridView categoryGridView;
	private ImageView categoryImage;
	private ImageView cat_img_grid;
	ProgressBar progressBar;
	private CategoryListAdapter listAdapter;
	private CategoryGridAdapter gridAdapter;

	// classes that inherit this interface need to make an implementation of
	// this method to get the product data
	public interface CategoryListViewListener {
		void didSelectCategoryId(int categoryId, String categoryName, int productCount);
	}

	public void setListener(CategoryListViewListener listener) {
		this.listener = listener;
	}

	private void setupView(View v) {
		containerView = (RelativeLayout) v.findViewById(R.id.container_view);
		categoryListView = (ListView) v.findViewById(R.id.category_listview);
		categoryGridView = (GridView) v.findViewById(R.id.category_gridview);
		categoryImage = (ImageView) v.findViewById(R.id.category_img);
		cat_img_grid = (ImageView) v.findViewById(R.id.cat_img_grid);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Runs for real taps and for the performItemClick in setupListView, so this is
				// where the grid for the current row is built.
				JCCategory category = listAdapter.getItem(position);
				showGridView(category, position);
				// Saved so that showDataLocally can reselect this row when the fragment is created
				// again from the cache.
				RendavioApplication.rootClickIndex = position;
				categoryGridView.setVisibility(View.VISIBLE);
				cat_img_grid.setVisibility(View.VISIBLE);

			}
		});

		categoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JCCategory category = (JCCategory) gridAdapter.getItem(position);
				if (listener != null) {
					listener.didSelectCategoryId(category.categoryId, category.name, category.productCount);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_category, container, false);

		setupView(v);
		active = true;
		// Check exist cache
		if (RendavioApplication.categoryCache == null) {
			getData();
		} else {
			showDataLocally();
		}
		return v;
	}

	private void setupListView(ArrayList<JCCategory> categories, Error error, int index) {
		// Stored before the activity and error checks, so a detached fragment still fills the
		// cache; a null list keeps the cache empty and the next onCreateView fetches again.
		RendavioApplication.categoryCache = categories;
		if (getActivity() == null) {
			return;
		}
		if (error != null) {
			System.out.println("have error");
			stopLoading();
			showMsg(R.string.error_unknown);
		} else {
			System.out.println("have no error");
			// Only the first returned category is used, as the root whose children form the list.
			// Clicking row index, 0 after a fetch or the saved row from the cache, fills the grid
			// without user input.
			if (categories != null && categories.size() > 0) {
				JCCategory rootCategory = categories.get(0);
				listAdapter = new CategoryListAdapter(getActivity().getApplicationContext(), rootCategory.childrenCategories);
				categoryListView.setAdapter(listAdapter);
				categoryListView.performItemClick(null, index, 0);
			} else {
				// An empty or null result only hides the spinner, with no message and nothing
				// shown.
				stopLoading();
			}
		}
	}

	private void getData() {
		startLoading();
		JCCategoryManager.getInstance().getCategories(0, null, new JCCategoryManager.JCCategoryManagerListener() {

			@Override
			public void didGetCategories(ArrayList<JCCategory> categories, Error error) {
				setupListView(categories, error, 0);
			}

			@Override
			public void didFailedToConnect(Error error) {
				// The spinner is hidden even when detached; the message needs isAdded because
				// showMsg works through the attached activity.
				stopLoading();
				if (isAdded()) {
					showMsg(R.string.error_network);
				}
			}
		});
	}

	private void showGridView(JCCategory category, int index) {
		if (getActivity() == null) {
			return;
		}
		// The banner URL is the API_DOMAIN_DASH config value followed by the relative imageUrl; a
		// null or empty imageUrl falls back to the placeholder drawable.
		if (category.imageUrl != null && category.imageUrl.length() > 0) {
			Glide.with(getActivity())
					.load(JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH") + category.imageUrl)
					.into(categoryImage);
		} else {
			categoryImage.setImageResource(R.drawable.category_banner_noimage);
		}
		ArrayList<JCCategory> gridViewItems = category.childrenCategories;
		gridAdapter = new CategoryGridAdapter(getActivity().getApplicationContext(), gridViewItems);
		categoryGridView.setAdapter(gridAdapter);
		// After a successful fetch with categories, the spinner is hidden here, through the
		// simulated click in setupListView.
		stopLoading();
	}

	private void showDataLocally() {
		// Passes a null error so the cached list always takes the success branch, opening the last
		// clicked row.
		setupListView(RendavioApplication.categoryCache, null, RendavioApplication.rootClickIndex);
	}

	@Override
	protected void startLoading() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void stopLoading() {
		progressBar.setVisibility(View.GONE);
	}

}
