/*
 * Presents filter groups as an expandable list and returns the user's picks. The constructor
 * supplies the filters and the listener. setupData turns each filter's options into the children
 * of its group, and FilterAdapter shares the selection, expansion and range tables with this
 * dialog, reporting changes through changed and onDataSelected. Use sends the latest range bounds
 * and the selection table to the listener and closes the dialog.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.rendavio.jancartapi.Model.JCFilter;
import com.rendavio.jancartapi.Model.JCFilterOption;
import com.rendavio.jancartui4.Adapter.FilterAdapter;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class FilterDialog extends JCRootDialogFragment implements View.OnClickListener,FilterAdapter.OnChangeListener, ExpandableListView.OnChildClickListener{
	Context context;
	ArrayList<JCFilter> filters;

	/**
	 * -1 means no bound has been reported yet; onDataSelected overwrites these only with values
	 * other than -1.
	 */
	int from = -1;
	int to = -1;		

	/**
	 * These tables are handed to FilterAdapter by reference, so its writes show up here. Being
	 * Hashtables, they reject null keys and null values.
	 */
	private Dictionary<Integer, Integer> selected_position = new Hashtable<Integer, Integer>() ;
	private Dictionary<Integer, Boolean> expanded_position = new Hashtable<Integer, Boolean>() ;
	private Dictionary<Integer, String> range_positon = new Hashtable<Integer, String>(); 
	private ArrayList<Object> referenceSaved = new ArrayList<Object>();
	
	int[] arrayId = {R.array.brand, R.array.product_type, R.array.price, R.array.organic};
	
	public FilterDialog() {
	}

	public FilterDialog(Context context, ArrayList<JCFilter> filters, FilterDataListener listener) {
		this.context = context;
		this.filters = filters;
		this.listener = listener;
	}

	// listener
	public interface FilterDataListener {
		public void onUseButtonClick(int from,int to,Dictionary<Integer, Integer> selected_position);
	}
	FilterDataListener listener;
	

	FilterAdapter adapter;

	// UI
	ExpandableListView listview_filter;
	ViewGroup btn_back;
	ViewGroup btn_done;
	Button btn_reset;
	Button btn_use;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A copy the platform restored has no filters or listener: it closes.
		if (listener == null)
			return closeRestoredCopy();
		
		View view = inflater.inflate(R.layout.dialog_filter, null);
		 this.setCancelable(true);
		setupView(view);
		
		
		return view;
	}
	
	private void setupView(View view) {
		if (getActivity() != null) {
			btn_back = (ViewGroup) view.findViewById(R.id.btn_back);
			btn_back.setOnClickListener(this);
			btn_reset = (Button) view.findViewById(R.id.btn_reset);
			btn_reset.setOnClickListener(this);
			btn_use= (Button) view.findViewById(R.id.btn_use);
			btn_use.setOnClickListener(this);
			
			// list filter
			listview_filter =  (ExpandableListView) view.findViewById(R.id.listview_filter);
			// The footer row is not selectable and only adds space below the last group.
			listview_filter.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.view_option_footer, null),null,false);
			childData = new HashMap<String, ArrayList<JCFilterOption>>();
			setupData();
			adapter = new FilterAdapter(getActivity(),groupData, childData, this,selected_position,expanded_position,range_positon,referenceSaved);
			listview_filter.setAdapter(adapter);
			listview_filter.setOnChildClickListener(this);
		}
	}

	HashMap<String, ArrayList<JCFilterOption>> childData;
	ArrayList<JCFilter> groupData ;
	private void setupData() {
		
		// groupData is the same list object as filters, so group index i is filters.get(i).
		groupData = filters;
		childData = new HashMap<String, ArrayList<JCFilterOption>>();
		if (filters != null) {
			for (int i = 0; i < filters.size(); i++) {
				ArrayList<JCFilterOption> list = filters.get(i).filter_options;
				// Keyed by label: if two filters share an attribute_label, the later filter's
				// options replace the earlier ones.
				childData.put(groupData.get(i).attribute_label, list);
			}
		}
	}

	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_back:
			this.dismissAllowingStateLoss();
			break;
		case R.id.btn_reset:
			// Reset builds fresh collections rather than clearing them, so an adapter built
			// earlier keeps the old selections. The new adapter reports each price group's full
			// range at once, which sets from and to back to it.
			selected_position = new Hashtable<Integer, Integer>() ;
			expanded_position = new Hashtable<Integer, Boolean>() ;
			range_positon = new Hashtable<Integer, String>(); 
			referenceSaved = new ArrayList<Object>();
			adapter = new FilterAdapter(getActivity(), groupData, childData, this,  selected_position,  expanded_position,  range_positon,referenceSaved);
			adapter.notifyDataSetInvalidated();
			listview_filter.setAdapter(adapter);
			break;
		case R.id.btn_use:
			// selected_position here is whichever table the adapter last handed back through
			// onDataSelected.
			listener.onUseButtonClick(from, to, selected_position);
			this.dismissAllowingStateLoss();
			break;
			
			
		}
	}

	// OnChangeListener
	@Override
	public void changed(Dictionary<Integer, Boolean> to_expand,int groupPosition) {
		
		// Every key is expanded as a group position; the Boolean values are ignored and no group
		// is collapsed.
		if (to_expand != null) {
		
			Enumeration<Integer> keys = to_expand.keys();
			while (keys.hasMoreElements()) {
				listview_filter.expandGroup(keys.nextElement());
				
			}
		}
		
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		if (adapter != null) {
			// Child 0 decides the group's kind: when the first option is titled "seekbar", taps
			// are left to the slider row's own views.
			JCFilterOption opt = (JCFilterOption) adapter.getChild(groupPosition,0);
			
			if (! opt.option_title.equals("seekbar")) {
				RelativeLayout layout = (RelativeLayout) v;
				// Relies on the row layout holding its checkbox as the third child. After the
				// toggle, the visible rows are redrawn.
				CheckBox checkbox = (CheckBox) layout.getChildAt(2);
				
				if (checkbox.isChecked()) {
					checkbox.setChecked(false);
				} else {
					checkbox.setChecked(true);
				}
				listview_filter.invalidateViews();
			}
		}
		

		// Returning true marks every child click as handled.
		return true;
	}

	@Override
	public void onDataSelected(int from, int to,
			Dictionary<Integer, Integer> selected_position, ArrayList<Object> referenceSaved, int groupPosition) {
		// Takes over the adapter's tables so that Use reports what the adapter holds now.
		this.selected_position = selected_position;
		this.referenceSaved = referenceSaved;
		// For example, from=10 and to=-1 update only from, and keep the earlier upper bound.
		if (from != -1) {
			this.from = from;
		}
		if (to != -1) {
			this.to = to;
		}
		
		if (from != -1 && to != -1) {
			// Only a complete pair is stored, as text such as "10,50", under the group's position.
			range_positon.put(groupPosition, new StringBuilder().append(from).append(",").append(to).toString());
		}
		
	}

	

}
