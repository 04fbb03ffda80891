package com.rendavio.jancartui4.Fragment.Dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.rendavio.jancartui4.R;

/**
 * Lets the user edit a caption, preview an image, and share through the listener.
 */
public class ShareBoxDialog extends JCRootDialogFragment {

	String imageUri;
	Context context;
	ShareBoxListener listener; 
	String content;
	
	public ShareBoxDialog() {
	}

	public ShareBoxDialog(String content,Context context,String imageUri,
			ShareBoxListener listener) {
		this.imageUri = imageUri;
		this.context = context;
		this.listener = listener;
		this.content = content;
	}

	
	// UI
	EditText ed_share_text;
	ImageButton btn_close;
	ImageView img_share_content;
	Button btn_share;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A copy the platform restored has no listener: it closes.
		if (listener == null)
			return closeRestoredCopy();
		
		View view = inflater.inflate(R.layout.dialog_share_box, container, false);
		setupView(view);
		return view;
	}
	
	
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// Runs on every destruction, including configuration changes, so onClosePress can fire
		// after the close button has already called it. A restored copy has no listener.
		if (listener != null) {
			listener.onClosePress();
		}
		
		// Only while its fragment manager lives on: when the host is destroyed (rotation, finish)
		// a dismiss would commit to a destroyed manager and throw.
		if (isRemoving()) {
			this.dismissAllowingStateLoss();
		}
	}

	private void setupView(View view) {
		// UI
		ed_share_text = (EditText) view.findViewById(R.id.ed_share_text);
		btn_close = (ImageButton) view.findViewById(R.id.btn_close);
		img_share_content = (ImageView) view.findViewById(R.id.img_share_content);
		btn_share = (Button) view.findViewById(R.id.btn_share);
		
		btn_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onClickShareButton(ed_share_text.getText().toString(),ShareBoxDialog.this);
			}
		});

		
		
		// "null" as text is treated like a missing URI; resource 0 clears the image.
		if (imageUri == null || imageUri.equals("") || imageUri.equals("null")) {
			img_share_content.setImageResource(0);
		} else {
			img_share_content.setImageURI(Uri.parse(imageUri));
		}
		
		btn_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				listener.onClosePress();
				ShareBoxDialog.this.dismissAllowingStateLoss();
			}
		});
		
		
		// Content is read as HTML, so tags are turned into styled text in the editable caption.
		ed_share_text.setText(Html.fromHtml(content));
	}


	
	

	/**
	 * Back press or outside touch calls onCancel here, then onClosePress again when destroyed.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		
		super.onCancel(dialog);
		
		listener.onCancel();
		
		
	}

	public interface ShareBoxListener {
		
		public void onClickShareButton(String caption,ShareBoxDialog shareDialog);
		public void onClosePress();
		public void onCancel();
	}
}
