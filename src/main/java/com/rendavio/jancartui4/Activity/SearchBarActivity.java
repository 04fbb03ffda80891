/*
 * Adds a search bar to an action-bar activity and leaves the search itself to subclasses through
 * searchAction. setupSearchBar wires the views together. Tapping the bar focuses the text box and
 * opens the keyboard, and the keyboard's action closes it and calls searchAction. Focus and text
 * changes show the inner hint layout only while the box is empty, and touching the overlay outside
 * the box drops focus and closes the keyboard. The focus listener also moves the inner layout to
 * the left while focused and back to the centre when not, sharing one layoutParams object with the
 * text watcher.
 */
package com.rendavio.jancartui4.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavio.jancartui4.R;

public class SearchBarActivity extends ActionBarRootActivity {

	ViewGroup lo_search, lo_search_inner;
	ViewGroup overlay;
	EditText ed_search;
	TextView tv_search;
	RelativeLayout.LayoutParams layoutParams;
	TextWatcher searchTextWatcher;

	@Override
	public void onStart() {
		// The search bar is set up again on every start, which replaces its listeners; the text
		// watcher of the last start is removed before the new one is added. The views are
		// looked up here, not in onCreate, so they are null until the first onStart.
		super.onStart();

		setupSearchBar();
	}

	/**
	 * Called after the keyboard action has closed the keyboard; it is empty here, so subclasses
	 * decide what a search does.
	 */
	protected void searchAction() {

	}

	@SuppressLint("NewApi")
	protected void setupSearchBar() {
		lo_search_inner = (ViewGroup) findViewById(R.id.lo_search_inner);
		lo_search = (ViewGroup) findViewById(R.id.lo_search);
		overlay = (ViewGroup) findViewById(R.id.overlay);

		ed_search = (EditText) findViewById(R.id.ed_search);
		tv_search = (TextView) findViewById(R.id.tv_search);

		// One params object for lo_search_inner, changed in place by the focus listener and the
		// text watcher, so a rule added by one stays until the other removes it.
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		lo_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ed_search.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(ed_search, InputMethodManager.SHOW_IMPLICIT);

			}
		});

		ed_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ed_search.getWindowToken(), 0);

				searchAction();

				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});

		ed_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// The inner layout shows only while the box is empty, on focus and on blur alike.
				if (ed_search.getText().length() == 0) {
					lo_search_inner.setVisibility(View.VISIBLE);

				} else {
					lo_search_inner.setVisibility(View.GONE);
				}

				// removeRule exists only from API level 17. On older devices only gravity and text
				// colour change, and the inner layout stays where it is.
				if (Build.VERSION.SDK_INT >= 17) {
					if (hasFocus) {

						// Only an empty box moves the inner layout to the left edge on focus, and
						// blur puts it back in the centre.
						if (ed_search.getText().length() == 0) {
							layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							lo_search_inner.setLayoutParams(layoutParams);
						}

						ed_search.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						ed_search.setTextColor(getResources().getColor(android.R.color.white));

					} else {

						if (ed_search.getText().length() == 0) {
							layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
							layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
							lo_search_inner.setLayoutParams(layoutParams);
						}

						ed_search.setGravity(Gravity.CENTER);
						ed_search.setTextColor(getResources().getColor(R.color.white));
					}
				} else {

					if (hasFocus) {

						ed_search.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						ed_search.setTextColor(getResources().getColor(android.R.color.white));

					} else {

						ed_search.setGravity(Gravity.CENTER);
						ed_search.setTextColor(getResources().getColor(R.color.white));
					}

				}
			}
		});

		overlay.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a press outside the text box while it has focus clears focus and hides the
				// keyboard. Returning false leaves the touch unconsumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (ed_search.isFocused()) {
	                    Rect outRect = new Rect();
	                    ed_search.getGlobalVisibleRect(outRect);
	                    if(!outRect.contains((int)event.getRawX(), (int)event.getRawY())){
	                        ed_search.clearFocus();
	                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	                    }
	                }
				}
				return false;
			}

		});

		ed_search.removeTextChangedListener(searchTextWatcher);
		searchTextWatcher = new TextWatcher() {

			@SuppressLint("NewApi")
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Emptying the box adds the left-edge rule again and shows the inner layout; any
				// text hides it.
				if (ed_search.getText().length() == 0) {
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lo_search_inner.setLayoutParams(layoutParams);
					lo_search_inner.setVisibility(View.VISIBLE);
				}else{
					lo_search_inner.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		ed_search.addTextChangedListener(searchTextWatcher);
	}

}
