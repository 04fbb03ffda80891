package com.rendavio.jancartui4.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.rendavio.jancartapi.Manager.JCCategoryManager;
import com.rendavio.jancartapi.Model.JCCategory;
import com.rendavio.jancartui4.Adapter.JCAddAnimationAdapter;
import com.rendavio.jancartui4.Adapter.JCCategoryListAdapter;
import com.rendavio.jancartui4.Adapter.JCRemoveAnimationAdapter;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable category tree in a single list. Child rows are inserted below their parent and
 * removed with animation.
 */
public class JCCategoryListViewFragment extends RootFragment {

	private JCCategoryListViewListener listener;
	private JCRemoveAnimationAdapter<JCCategory> removeAnimationAdapter;
	private JCAddAnimationAdapter addAnimationAdapter;
	private ListView categoryListView;
	private JCCategoryListAdapter categoryAdapter;

	// classes that inherit this interface need to make an implementation of
	// this method to get the product data
	public interface JCCategoryListViewListener {
		void didSelectCategoryId(int categoryId, String categoryName, int productCount);
	}

	public void setListener(JCCategoryListViewListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_category_list_view, container, false);

		containerView = (RelativeLayout) v.findViewById(R.id.container_view);
		categoryListView = (ListView) v.findViewById(R.id.category_list_view);

		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JCCategory category = categoryAdapter.getItem(position);
				// Clones and leaves are selected. Any other category expands or collapses in
				// place.
				if (category.isClone || category.childrenCategories.size() <= 0) {
					if (listener != null) {
						listener.didSelectCategoryId(category.categoryId, category.name, category.productCount);
					}
				} else {
					toogle(category, position, true);
				}
			}
		});
		// Check exist cache
		if (RendavioApplication.categoryCache == null) {
			getData();
		} else {
			showDataLocally();
		}
		return v;
	}

	private void showDataLocally() {
		setupListView(RendavioApplication.categoryCache, null);

	}

	/**
	 * Builds the same adapter chain as a fresh fetch. The remove adapter wraps the add adapter,
	 * which wraps the data adapter.
	 */
	private void setupListView(ArrayList<JCCategory> categories, Error error) {
		if (categories != null && categories.size() > 0) {
			JCCategory rootCategory = categories.get(0);

			ArrayList<JCCategory> categoryArray = rootCategory.childrenCategories;
			categoryAdapter = new JCCategoryListAdapter(getActivity().getApplicationContext(), categoryArray);
			addAnimationAdapter = new JCAddAnimationAdapter(categoryAdapter);
			removeAnimationAdapter = new JCRemoveAnimationAdapter<JCCategory>(addAnimationAdapter,
					new OnDismissCallback() {
						@Override
						public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
							// Positions come highest first, so each removal leaves the lower
							// positions still valid.
							for (int position : reverseSortedPositions) {
								categoryAdapter.remove(position);
							}
						}
					});

			removeAnimationAdapter.setAbsListView(categoryListView);
			categoryListView.setAdapter(removeAnimationAdapter);
		}

	}

	private void getData() {
		startLoading();
		JCCategoryManager.getInstance().getCategories(0, null, new JCCategoryManager.JCCategoryManagerListener() {

			@Override
			public void didGetCategories(ArrayList<JCCategory> categories, Error error) {
				stopLoading();
				// A result that arrives after detach is dropped and, unlike CategoryFragment, is
				// not cached.
				if (getActivity() == null) {
					return;
				}

				if (error != null) {
				} else {
					if (categories != null && categories.size() > 0) {
						JCCategory rootCategory = categories.get(0);

						ArrayList<JCCategory> categoryArray = rootCategory.childrenCategories;
						categoryAdapter = new JCCategoryListAdapter(getActivity().getApplicationContext(),
								categoryArray);
						addAnimationAdapter = new JCAddAnimationAdapter(categoryAdapter);
						removeAnimationAdapter = new JCRemoveAnimationAdapter<JCCategory>(addAnimationAdapter,
								new OnDismissCallback() {
									@Override
									public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
										for (int position : reverseSortedPositions) {
											categoryAdapter.remove(position);
										}
									}
								});

						removeAnimationAdapter.setAbsListView(categoryListView);
						categoryListView.setAdapter(removeAnimationAdapter);
					}
				}
			}

			@Override
			public void didFailedToConnect(Error error) {
				stopLoading();
				showAlert(R.string.error_network);
			}
		});
	}

	/**
	 * Collapses an expanded category or expands a collapsed one. "index" must be the category's
	 * current row. A collapse is animated only when "animated"; otherwise its rows go at once.
	 */
	private void toogle(JCCategory category, int index, boolean animated) {
		// collapse any expanded children first, at once, so that their rows are gone before this
		// category's rows are counted below
		for (JCCategory deletedCategory : category.childrenCategories) {
			if (deletedCategory.isExpand) {
				// Row positions shift as rows are added and removed, so the position is looked up
				// each time, not kept.
				int deletedIndex = categoryAdapter.indexOf(deletedCategory);
				toogle(deletedCategory, deletedIndex, false);
			}
		}

		if (category.isExpand) {

			category.isExpand = false;
			List<Integer> dismissIndex = new ArrayList<Integer>();
			int newIndex = index;
			for (int i = 0; i <= category.childrenCategories.size(); i++) {
				// The "All Items" row and the direct children sit right after the parent. For
				// example, index 3 with 2 children dismisses rows 4, 5 and 6.
				dismissIndex.add(newIndex + i + 1);
			}
			if (animated)
				removeAnimationAdapter.animateDismiss(dismissIndex);
			else
				categoryAdapter.removePositions(dismissIndex);
		} else {
			// The "All Items" row comes first, then the children keep their order. With index 3
			// and children A and B, "All Items" goes to row 4, A to row 5, then B to row 6.
			categoryAdapter.add(index + 1, JCCategory.clone(category));
			category.isExpand = true;
			int newIndex = index + 1;
			for (int i = 0; i < category.childrenCategories.size(); i++) {
				categoryAdapter.add(newIndex + 1, category.childrenCategories.get(i));
				newIndex++;
			}

			// The added rows, "All Items" and the children, are animated.
			addAnimationAdapter.setAnimatedPosition(index + 1, newIndex);
		}

	}

}
