/*
 * Inflates the springboard layout as the dialog's whole content, with no listeners or state of its
 * own; all other behaviour comes from JCLoadingDialogFragment.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rendavio.jancartui4.R;

public class JCSpringboardDialogFragment extends JCLoadingDialogFragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_springboard, container, false);
        
		
		return view;
	}
}
