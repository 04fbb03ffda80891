/*
 * Shows a title and body text with a single button that closes the dialog. The texts travel in the
 * fragment arguments, and onCreateView reads them into the fields before setupView puts them on
 * the text views.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rendavio.jancartui4.R;

public class DescriptionDialog extends JCRootDialogFragment {
	String title,content;
	
	public DescriptionDialog() {
	}

	// Kept in the arguments, so a copy the platform restores (after rotation) shows the same texts.
	public DescriptionDialog(String title, String content) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("content", content);
		setArguments(args);
	}
	
	// UI
	Button btn_bottom;
	
	TextView tv_title;
	TextView tv_content;
	
	

	private void setupView(View view) {
		btn_bottom = (Button) view.findViewById(R.id.btn_bottom);
		
		tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_content = (TextView) view.findViewById(R.id.tv_content);
		
		
		btn_bottom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				DescriptionDialog.this.dismissAllowingStateLoss();
			}
		});
		
		// A null text leaves the layout's own text in place.
		if (title != null) {
			tv_title.setText(title);
		}
		if (content != null) {
			tv_content.setText(content);
		}
		
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		title = getArguments().getString("title");
		content = getArguments().getString("content");
		
		// Inflated without a parent, so the root's layout parameters from the XML are not applied.
		View view = inflater.inflate(R.layout.dialog_description, null);
		setupView(view);
		return view;
	}

}
