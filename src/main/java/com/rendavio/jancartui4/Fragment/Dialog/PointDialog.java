/*
 * Lets the user spend reward points. It shows the balance stored in the arguments, checks the
 * amount typed in, and asks PointManager to use it, with this dialog as the listener. Of the
 * PointListener callbacks, only didUsePoint does anything: it forwards the result to the hosting
 * CartActivity and closes the dialog.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rendavio.jancartui4.Activity.CartActivity;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.extendapi.PointManager;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class PointDialog extends JCRootDialogFragment implements PointManager.PointListener {
	
	
	int points;
	
	public PointDialog() {
	}

	// Kept in the arguments, so a copy the platform restores (after rotation) shows the same balance.
	public PointDialog(int points) {
		Bundle args = new Bundle();
		args.putInt("points", points);
		setArguments(args);
	}
	
	//UI
    Button btn_use;
    EditText ed_point;
	TextView tv_point;
	
	private void setupView(View view) {
		btn_use = (Button) view.findViewById(R.id.btn_use);
		ed_point = (EditText) view.findViewById(R.id.ed_point);
		tv_point = (TextView) view.findViewById(R.id.tv_point);
		
		tv_point.setText(new StringBuilder().append(points).toString());
		
		btn_use.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					String string_num = ed_point.getText().toString();
					
					// Input is acted on only when it is non-empty, fully readable by the
					// default-locale number parser, and above 0. Anything else, such as "0" or
					// "abc", is ignored without a message.
					if (ed_point != null && !string_num.isEmpty() && isNumeric(string_num.trim()) && Double.parseDouble(string_num) > 0) {
					
						// Compared as double before the int parse, so "100.5" is refused here,
						// while "50.5" passes and then throws in parseInt (answered below).
						if (Double.parseDouble(string_num) > 100) {
							showMsg(R.string.point_policy_three);
						} else {
							int point = Integer.parseInt(string_num);
							// With a balance of 80, an entry of 50 starts loading and sends the
							// request, while 90 shows the not-enough message.
							if (point <= points) {
								startLoading();
								PointManager.getInstance().usePoint(PointDialog.this, point);
								if (ed_point != null) {
									// The field is cleared as soon as the request is sent, not
									// when the answer arrives.
									ed_point.setText("");
								}
							} else {
								showMsg(R.string.point_not_enough);
							}
						}
					} 
				} catch (NumberFormatException e) {
					// Not a whole number of points, e.g. "50.5", or a grouped one such as "1,000".
					showMsg(R.string.error_invalid_input);
				}
			}
		});
	}
	
	/**
	 * True only when the default-locale parser consumes the whole text: "12a" stops at index 2 of
	 * 3 and fails. An empty string gives 0 == 0, but the caller rules it out first.
	 */
	public static boolean isNumeric(String text) {
		  NumberFormat formatter = NumberFormat.getInstance();
		  ParsePosition pos = new ParsePosition(0);
		  formatter.parse(text, pos);
		  
		  return text.length() == pos.getIndex();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		points = getArguments().getInt("points");
		View view = inflater.inflate(R.layout.dialog_point, null);
		
		setupView(view);
		
		return view;
	}

	// PointListener
	@Override
	public void didGetPoint(int point,Error error) {
	
		
	}

	

	@Override
	public void didCancelPoint(Error error) {
		
		
	}

	@Override
	public void didGetPointEarned(int point,
			Error error) {
		
		
	}

	@Override
	public void didUsePoint(Error error) {
		// Hands the result to the host, which must be a CartActivity. The dialog then closes
		// whether or not it was still attached.
		if (this.getActivity() != null) {
			((CartActivity)this.getActivity()).didUsePoint(error);
		}
		this.dismissAllowingStateLoss();
	}

	@Override
	public void didFailedToConnect(
			Error error) {
		
		
	}

}
