/*
 * Base class for the app's dialogs. It adds a show that can commit after the host's state is
 * saved, and a way for restored copies to close themselves. It also shows message popups in the
 * child fragment manager and forwards loading indicators to the host when that host is one of the
 * app's root activities.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.annotation.SuppressLint;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.rendavio.jancartui4.Activity.ActionBarRootActivity;
import com.rendavio.jancartui4.Activity.MainFlowRootActivity;
import com.rendavio.jancartui4.R;

@SuppressLint("CommitTransaction")
public class JCRootDialogFragment extends DialogFragment {

	private MsgAlertDialog msgDialog;

	/**
	 * show(FragmentTransaction, String) that may commit after the host's state is saved.
	 */
	public int show(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
		transaction.add(this, tag);
		// Returns the commit's identifier, as the framework's show does.
		return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
	}
	
	/**
	 * For onCreateView of a copy the platform restored without what it was made with: it closes,
	 * with no dialog to show.
	 */
	protected View closeRestoredCopy() {
		// Turning off the dialog first means no dialog window is built around the null view
		// returned below.
		setShowsDialog(false);
		dismissAllowingStateLoss();
		return null;
	}

	public void showMsg(int resId) {
		if (getResources() != null) {
			String errorMessage = getString(resId);
			showMsg(errorMessage, null);
		}
	}

	public void showMsg(String errorMessage, final MsgAlertDialog.MsgAlertListener listener) {
		// A new instance has not been added yet, so the isAdded check lets it through. Shown in
		// the child fragment manager with state loss allowed, it belongs to this dialog rather
		// than to the activity.
		msgDialog = new MsgAlertDialog(errorMessage, listener);
		msgDialog.setStyle(DialogFragment.STYLE_NO_FRAME,	R.style.fullpagedialog);
		if (!msgDialog.isAdded()) {
			msgDialog.show(getChildFragmentManager().beginTransaction(),"msgDialog", true);
		}
	}

	public void showMsg(int titleId, final MsgAlertDialog.MsgAlertListener listener) {
		msgDialog = new MsgAlertDialog(getString(titleId), listener);

		msgDialog.setStyle(DialogFragment.STYLE_NO_FRAME,	R.style.fullpagedialog);
		if (!msgDialog.isAdded()) {
			msgDialog.show(getChildFragmentManager().beginTransaction(),"msgDialog", true);
		}
	}
	
	protected void startLoading() {
		if (getActivity() != null && getActivity() instanceof ActionBarRootActivity) {
			((ActionBarRootActivity)getActivity()).startLoading();
		}
	}

	protected void stopLoading() {
		// MainFlowRootActivity is checked first, so a host that is both types uses that cast.
		// startLoading checks only ActionBarRootActivity.
		if (getActivity() != null && getActivity() instanceof MainFlowRootActivity) {
			((MainFlowRootActivity)getActivity()).stopLoading();
		}else if (getActivity() != null && getActivity() instanceof ActionBarRootActivity) {
			((ActionBarRootActivity)getActivity()).stopLoading();
		}
	}
}
