/*
 * Lets the user pick one of an attribute's options from a single-choice list and reports the
 * choice. setupData must run before the view is built: it stores the attribute, the preselected
 * option and the options to offer. onCreateView shows those options with the preselection
 * highlighted, and each item tap toggles selectedOption. The back and use buttons then hand the
 * result to the listener before the dialog closes.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavio.jancartapi.Model.JCAttribute;
import com.rendavio.jancartapi.Model.JCOption;
import com.rendavio.jancartui4.Adapter.ConfigurableAdapter;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;
import java.util.Set;

public class ConfigurableDialog extends JCRootDialogFragment implements View.OnClickListener {
	
	JCConfigurableListener listener;
	
	public interface JCConfigurableListener {
		public void didDone(JCAttribute attribute,JCOption selectOption);
		public void didCancel(); 
	}
	
	// UI item
	TextView actionbar_title;
	
	ViewGroup lo_quantity_enter;
	ViewGroup lo_quantity_display;
	TextView tv_quantity;
	
	ViewGroup btn_back;
	
	Button btn_use;
	Button btn_reset;


	// Data item
	private JCAttribute attribute = null;
	private ArrayList<JCOption> options = null;
	private JCOption selectedOption = null;

	public void setListener(JCConfigurableListener listener) {
		this.listener = listener;
	}

	/**
	 * A null or empty filter set offers all of the attribute's options; otherwise
	 * getIncludedOptions narrows them to the given ids.
	 */
	public void setupData(JCAttribute attribute,JCOption selectedOption,Set<Integer> filterOptionId) {
		this.attribute = attribute;
		this.selectedOption = selectedOption;
		if(filterOptionId != null && filterOptionId.size() > 0) {
			this.options = attribute.getIncludedOptions(filterOptionId);
		} else {
			this.options = attribute.options;
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.dialog_fragment_option, container, false);
		setupView(view);

		// If setupData never ran, attribute is null: the buttons are still wired, but the title
		// and list are left untouched.
		if (attribute != null) {
			// UI item
			actionbar_title = (TextView) view.findViewById(R.id.actionbar_title);
			actionbar_title.setText(attribute.label);

			ListView listView = (ListView) view.findViewById(R.id.list_view);
			// The footer is not selectable, but it still adds a row after the options, so a tap
			// position can equal options.size().
			listView.addFooterView(inflater.inflate(R.layout.view_option_footer, null), null, false);
			final ConfigurableAdapter adapter = new ConfigurableAdapter(getActivity().getApplicationContext(), options);
			
			if (selectedOption != null) {
				// indexOf matches with equals. An option missing from the list gives -1, the same
				// value a deselecting tap passes below.
				adapter.setSelectedIndex(options.indexOf(selectedOption));
			}
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Skips the footer row: with 3 options, a tap at position 3 does nothing.
					if (options.size() > position) {
						// Compared by reference: tapping the selected row again clears the
						// selection, and tapping any other row replaces it.
						if (selectedOption != null && selectedOption == options.get(position)) {
							selectedOption = null;
							adapter.setSelectedIndex(-1);
						} else {
							selectedOption = options.get(position);
							adapter.setSelectedIndex(position);
						}
						adapter.notifyDataSetChanged();
					}
				}
			});

		}

		return view;
	}
	
	
	private void setupView(View view) {
		btn_use = (Button) view.findViewById(R.id.btn_use);
		btn_use.setOnClickListener(this);
		
		btn_reset = (Button) view.findViewById(R.id.btn_reset);
		btn_reset.setOnClickListener(this);
		
		btn_back = (ViewGroup) view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
	}
	
	
	// Button Listener
	@Override
	public void onClick(View v) {
		// Reset has no case of its own, so like back and use it reaches the dismiss below. Use
		// passes selectedOption, which may be null.
		switch (v.getId()) {
		case R.id.btn_back:
			if (listener != null) {
				listener.didCancel();
			}
			break;
		case R.id.btn_use:
			if (listener != null) {
				listener.didDone(attribute, selectedOption);
			}
			break;
		default:
			break;
		}
		// Allowing state loss lets the dialog close even after the host has saved its state.
		this.dismissAllowingStateLoss();
	}

}
