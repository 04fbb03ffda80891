/*
 * Shows a message with two buttons whose labels the caller supplies, and optionally a text field
 * that can be limited to numbers. The UseDialogListener passed to a constructor gets the result.
 * The use button calls useOnClick with the typed text, or with null when there is no field. The
 * close button calls closeOnClick. Either button then clears the field and dismisses the dialog.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rendavio.jancartui4.R;

public class UseDialog extends JCRootDialogFragment implements  View.OnClickListener {
	Button btn_use,btn_close;
	TextView tv_dialog_content;
	EditText ed_dialog_content;
	private String content;
	private String useButtonName;
	private String closeButtonName;
	/**
	 * Only the constructors set these flags; integer has no effect unless withEditText is also
	 * true.
	 */
	private boolean withEditText=false;
	private boolean integer=false;

	 public interface UseDialogListener 	{
		
		public void useOnClick(String content);
		public void closeOnClick();
		
	}
	 
	 
	UseDialogListener listener;
	
	public UseDialog()
	{
	}
	
	/**
	 * Without withEditText the field stays hidden and use reports null to the listener.
	 */
	public UseDialog(UseDialogListener listener,String content,String useButtonName, String closeButtonName)
	{
		
		this.listener=listener;
		this.content=content;
		this.useButtonName=useButtonName;
		this.closeButtonName=closeButtonName;
		
	}
	
	
public UseDialog(UseDialogListener listener,String content,String useButtonName, String closeButtonName,boolean withEditText)
{
	
	this.listener=listener;
	this.content=content;
	this.useButtonName=useButtonName;
	this.closeButtonName=closeButtonName;
	this.withEditText=withEditText;
	
}


public UseDialog(UseDialogListener listener,String content,String useButtonName, String closeButtonName,boolean withEditText,boolean integer)
{
	
	this.listener=listener;
	this.content=content;
	this.useButtonName=useButtonName;
	this.closeButtonName=closeButtonName;
	this.withEditText=withEditText;
	this.integer=integer;
	
}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		// A copy the platform restored has no listener or texts: it closes.
		if (listener == null)
			return closeRestoredCopy();
	    // Inflate the layout container
		View view = inflater.inflate(R.layout.dialog_use, container, false);
		setupView(view);
		return view;
	}
	
	
	  private void setupView(View view) {
		  
		    btn_use=(Button)view.findViewById(R.id.btn_use);
	        btn_close=(Button)view.findViewById(R.id.btn_close);
	        tv_dialog_content=(TextView)view.findViewById(R.id.tv_dialog_content);
	        btn_use.setOnClickListener(this);
	        btn_close.setOnClickListener(this);
	        tv_dialog_content.setText(content);
	        btn_use.setText(useButtonName);
	        btn_close.setText(closeButtonName);
	        
	        // ed_dialog_content is looked up only here, so it stays null whenever withEditText is
	        // false.
	        if(withEditText) {
	            ed_dialog_content = (EditText) view.findViewById(R.id.ed_dialog_content);
	            ed_dialog_content.setVisibility(View.VISIBLE);
	            if(integer)
	            {
	                ed_dialog_content.setInputType(InputType.TYPE_CLASS_NUMBER);
	            }
	        }

	   }



	@Override
	public void onClick(View v) {
		// A click that arrives after the fragment is detached is ignored, and the dialog is not
		// dismissed.
		if(isAdded())
        {
            if(v.getId()==R.id.btn_use)
            {
                // With a text field, useOnClick receives its text, which can be an empty string;
                // without one it receives null.
                if(listener!=null&&!withEditText)
                    listener.useOnClick(null);
                else if(listener!=null&&withEditText&&ed_dialog_content!=null
                        )
                    listener.useOnClick(ed_dialog_content.getText().toString());
            }else if(v.getId()==R.id.btn_close)
            {
                if(listener!=null)
                    listener.closeOnClick();
            }
            // The field is cleared before the dialog is dismissed on either button.
            if(ed_dialog_content!=null)
            {
                ed_dialog_content.setText("");
            }
            dismissAllowingStateLoss();
        }
	}

}
