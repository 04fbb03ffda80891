/*
 * Base activity for product screens that let the user pick configurable, bundle and grouped
 * options. Subclasses fill the three holder lists. The two dialog helpers open a picker, and when
 * the user confirms, the listener sends the choice back through the matching setSelect method into
 * JCOptionHelper, together with the matching holder list. Cancelling either dialog changes
 * nothing.
 */
package com.rendavio.jancartui4.Activity;

import android.support.v4.app.DialogFragment;

import com.rendavio.jancartapi.Model.JCAttribute;
import com.rendavio.jancartapi.Model.JCBundleOption;
import com.rendavio.jancartapi.Model.JCChoice;
import com.rendavio.jancartapi.Model.JCGroupOption;
import com.rendavio.jancartapi.Model.JCOption;
import com.rendavio.jancartui4.Fragment.Dialog.BundleDialog;
import com.rendavio.jancartui4.Fragment.Dialog.ConfigurableDialog;
import com.rendavio.jancartui4.Helper.JCOptionHelper;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;
import java.util.Set;

public class OptionRootActivity extends ActionBarRootActivity {

	/**
	 * Public holder lists, one per option kind, passed as-is to JCOptionHelper. The subclass must
	 * assign them before a selection arrives.
	 */
	public ArrayList<JCOptionHelper.ConfigurableOptionHolder> configurableOptionHolderArray;
	public ArrayList<JCOptionHelper.GroupOptionHolder> groupOptionHolderArray;
	public ArrayList<JCOptionHelper.BundleOptionHolder> bundleOptionHolderArray;

	//ConfigureDialog
	protected void showConfigurableDialogFragment(JCAttribute selectAttribute, JCOption selectOption, Set<Integer> disableOption){
		// A new dialog is created on each call; disableOption is handed to it unchanged through
		// setupData.
		ConfigurableDialog configurableDialog = new ConfigurableDialog(); 
		configurableDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.JCTopDialogFragmentTheme);
		configurableDialog.setListener(new ConfigurableDialog.JCConfigurableListener() {

			@Override
			public void didDone(JCAttribute attr, JCOption option) {
				setSelectedConfigureOption(attr, option);
			}

			@Override
			public void didCancel() {
			}
		});
		// Data is set before show, so the dialog has its attribute, current option and disabled
		// set when it appears.
		configurableDialog.setupData(selectAttribute, selectOption, disableOption);
		configurableDialog.show(getSupportFragmentManager(), "ConfigurableDialog");
	}

	//BundleDialog
	protected void showBundleDialogFragment(JCBundleOption selectBundleOption, ArrayList<JCChoice> selectedChoices, int qty){

		BundleDialog bundleDialog = new BundleDialog();
		bundleDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.JCTopDialogFragmentTheme);
		bundleDialog.setListener(new BundleDialog.JCBundleListener() {

			@Override
			public void didDone(JCBundleOption option, ArrayList<JCChoice> selectedChoices, int qty) {
				// The listener reports the confirmed option, choices and quantity, which may
				// differ from the values the dialog was opened with.
				setSelectBundleOption(option, selectedChoices, qty);
			}

			@Override
			public void didCancel() {
			}
		});
		bundleDialog.setupData(selectBundleOption, selectedChoices, qty);
		bundleDialog.show(getSupportFragmentManager(), "JCBundleDialogFragment");
	}

	public void setSelectedConfigureOption(JCAttribute selectAttribute, JCOption selectOption){
		JCOptionHelper.setSelectedConfigureOption(this, configurableOptionHolderArray, selectAttribute, selectOption);
	}

	public void setSelectBundleOption(JCBundleOption bundleOption, ArrayList<JCChoice> selectedChoices, int qty){
		JCOptionHelper.setSelectedBundleOption(this, bundleOptionHolderArray, bundleOption, selectedChoices, qty);
	} 

	/**
	 * Grouped options have no dialog here; callers invoke this directly with the chosen quantity.
	 */
	public void setSelectGroupOption(JCGroupOption groupOption, int qty){
		JCOptionHelper.setSelectedGroupOption(this, groupOptionHolderArray, groupOption, qty);
	}

}
