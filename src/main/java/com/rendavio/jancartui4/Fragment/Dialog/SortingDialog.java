/*
 * Offers five sort buttons and sends the chosen sort type to whatever hosts the dialog. If the
 * activity is a ProductListViewActivity, the choice goes to that activity. Otherwise it goes to
 * the parent fragment, cast to ProductListViewFragment. onCreateDialog sets the layout and
 * setupView wires every button to onClick. Each button maps to one JCSortType value, and the
 * dialog dismisses itself after passing that value on.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.rendavio.jancartui4.Activity.ProductListViewActivity;
import com.rendavio.jancartui4.Fragment.ProductListViewFragment;
import com.rendavio.jancartui4.R;

public class SortingDialog extends JCRootDialogFragment implements  View.OnClickListener{
	Button btn_position,btn_name_asc,btn_name_desc,btn_price_asc,btn_price_desc;
	 Context context;
	
	public SortingDialog()
	{
	}

	/**
	 * The stored context is not needed to build the dialog, which takes getActivity() instead.
	 */
	public SortingDialog(Context context)
	{
		this.context=context;
		
	}

	@Override
	public void onClick(View v) {
		
		// When the host is not this activity type, including when getActivity() is null, the else
		// branch runs. It requires a parent fragment of type ProductListViewFragment; any other
		// parent throws ClassCastException, and a missing one throws NullPointerException.
		if(getActivity() instanceof ProductListViewActivity) {
            ProductListViewActivity activity = (ProductListViewActivity) getActivity();

            if (activity != null) {
                // These are separate ifs rather than else-ifs, but the button ids differ, so at
                // most one of them matches a click.
                if (v.getId() == R.id.btn_position) {
                    activity.onSelectedSortingValue(ProductListViewActivity.JCSortType.kSortType_Position);
                    dismissAllowingStateLoss();
                }

                if (v.getId() == R.id.btn_price_asc) {
                    activity.onSelectedSortingValue(ProductListViewActivity.JCSortType.kSortType_Price_asc);

                    dismissAllowingStateLoss();
                }
                if (v.getId() == R.id.btn_price_desc) {
                    activity.onSelectedSortingValue(ProductListViewActivity.JCSortType.kSortType_Price_desc);

                    dismissAllowingStateLoss();
                }

                if (v.getId() == R.id.btn_name_asc) {
                    activity.onSelectedSortingValue(ProductListViewActivity.JCSortType.kSortType_Name_asc);

                    dismissAllowingStateLoss();
                }

                if (v.getId() == R.id.btn_name_desc) {
                    activity.onSelectedSortingValue(ProductListViewActivity.JCSortType.kSortType_Name_desc);

                    dismissAllowingStateLoss();
                }
            }
        }else {
            // The same mapping is made here with ProductListViewFragment's own JCSortType, which
            // is a different type from the activity's enum.
            if (v.getId() == R.id.btn_position) {
                ((ProductListViewFragment)getParentFragment()).onSelectedSortingValue(ProductListViewFragment.JCSortType.kSortType_Position);
                dismissAllowingStateLoss();
            }

            if (v.getId() == R.id.btn_price_asc) {
                ((ProductListViewFragment)getParentFragment()).onSelectedSortingValue(ProductListViewFragment.JCSortType.kSortType_Price_asc);

                dismissAllowingStateLoss();
            }
            if (v.getId() == R.id.btn_price_desc) {
                ((ProductListViewFragment)getParentFragment()).onSelectedSortingValue(ProductListViewFragment.JCSortType.kSortType_Price_desc);

                dismissAllowingStateLoss();
            }

            if (v.getId() == R.id.btn_name_asc) {
                ((ProductListViewFragment)getParentFragment()).onSelectedSortingValue(ProductListViewFragment.JCSortType.kSortType_Name_asc);

                dismissAllowingStateLoss();
            }

            if (v.getId() == R.id.btn_name_desc) {
                ((ProductListViewFragment)getParentFragment()).onSelectedSortingValue(ProductListViewFragment.JCSortType.kSortType_Name_desc);

                dismissAllowingStateLoss();
            }

        }
		
		
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		
      // Custom Dialog
      Dialog dialog = new Dialog(getActivity());
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    
      dialog.setContentView(R.layout.dialog_sorting);
      // Cancelling with back or an outside touch closes the dialog without calling
      // onSelectedSortingValue.
      dialog.setCancelable(true);
     
      
      setupView(dialog);
      return dialog;
  }
	
	/**
	 * findViewById only finds the buttons once the content view is set, so this must run after
	 * setContentView.
	 */
	private void setupView(Dialog dialog)
	{
		btn_position=(Button)dialog.findViewById(R.id.btn_position);
		btn_name_asc=(Button)dialog.findViewById(R.id.btn_name_asc);
		btn_name_desc=(Button)dialog.findViewById(R.id.btn_name_desc);
		btn_price_asc=(Button)dialog.findViewById(R.id.btn_price_asc);
		btn_price_desc=(Button)dialog.findViewById(R.id.btn_price_desc);
		
		
		btn_position.setOnClickListener(this);
		btn_name_asc.setOnClickListener(this);
		btn_name_desc.setOnClickListener(this);
		btn_price_asc.setOnClickListener(this);
		btn_price_desc.setOnClickListener(this);
	}
	


}
