/*
 * Shows a grid of share targets and hands the chosen one a caption and, when there is one, a
 * downloaded image. The grid is built from two parallel arrays of package names and icons. With an
 * image URL, ImageLoader fetches the image and writes it as a PNG into a folder on external
 * storage that is cleared first; only then is the grid enabled. A tap checks that the package is
 * installed, calls startLoading and opens ShareBoxDialog for a caption. Its share callback either
 * sends a SEND intent limited to the first package or shares through ShareSDK's WhatsApp platform,
 * whose result comes back to this class's PlatformActionListener methods.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.whatsapp.WhatsApp;

import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartui4.Adapter.ShareAppAdapter;
import com.rendavio.jancartui4.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SharePopUpDialog extends JCRootDialogFragment implements AdapterView.OnItemClickListener,PlatformActionListener{

    /**
     * Parallel to appDrawableList: index i of both lists holds share_packageName[i] and
     * btn_share_id[i], and the grid adapter shows them by position.
     */
    ArrayList<String> appList=new ArrayList<String>();
    ArrayList<Integer> appDrawableList=new ArrayList<Integer>();
    GridView gridView_share;
    ProgressBar progressBar;
    /**
     * imageURI is the path of the saved PNG; it stays null until a download completes, and
     * onItemClick turns null into an empty string.
     */
    String imageURL,imageURI;
    ShareBoxDialog dialog;
    Context context;
    String content;
    JCProduct product;
    ShareAppAdapter adapter;
    /**
     * A grid position is used directly as an index here and as the case number in onItemClick's
     * switch, so this order must match the switch and btn_share_id.
     */
    static String[] share_packageName={"com.facebook.katana","com.whatsapp"};
    int btn_share_id[]={R.drawable.share_facebook, R.drawable.share_whatsapp};

    public SharePopUpDialog() {
    }

    /**
     * Only constructors set content, imageURL, product and context; the no-argument constructor
     * leaves context null, which onCreateDialog handles.
     */
    public SharePopUpDialog(String content, String imageURL, Context context) {

        this.imageURL = imageURL;
        this.context=context;
        this.content=content;
    }

    public SharePopUpDialog(String content, String imageURL,JCProduct product, Context context) {
        this.imageURL = imageURL;
        this.context=context;
        this.content=content;
        this.product=product;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A copy the platform restored has lost its text, product and context: it closes.
        if (context == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        // Custom Dialog
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share);

        // The transparent window background together with MATCH_PARENT lets the layout fill the
        // screen and draw its own frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);


        setupView(dialog);
        return dialog;
    }

    private void setupView(Dialog dialog)
    {
        gridView_share=(GridView)dialog.findViewById(R.id.gridView_share);
        progressBar=(ProgressBar)dialog.findViewById(R.id.progressBar);
        // createListForShare appends without clearing the lists, so each call on the same instance
        // adds every entry again.
        createListForShare();
        adapter=new ShareAppAdapter(getActivity(), appList, appDrawableList);

        // The literal text "null" counts as no image, just as null and an empty string do.
        if(imageURL==null||imageURL.equals("")||imageURL.equals("null"))
        {
            gridView_share.setAdapter(adapter);
            gridView_share.setOnItemClickListener(this);
            progressBar.setVisibility(View.GONE);


        }else {

            // The grid gets no adapter until the image is saved (or its download has failed), so
            // items cannot be tapped while the download is running.
            downloadImage();
        }

    }

    private void createListForShare()
    {
        // The loop runs to share_packageName.length, so btn_share_id needs at least as many
        // entries.
        for (int i = 0; i < share_packageName.length; i++) {
            appList.add(share_packageName[i]);
            appDrawableList.add(btn_share_id[i]);
        }

    }

    private void downloadImage() {

    	ImageLoader.getInstance().loadImage(imageURL, new SimpleImageLoadingListener(){

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                // The folder is deleted and recreated on every download, so only the newest image
                // is kept in it.
                File path = new File(Environment.getExternalStorageDirectory(), "GDD_share");
                
                DeleteRecursive(path);
                path.mkdirs();

                // The file name is the current time in milliseconds plus ".png", for example
                // 123456.png.
                File imageFile = new File(path, String.valueOf(System.currentTimeMillis())+".png");
                imageURI=imageFile.getPath();
                FileOutputStream fileOutPutStream = null;

                try {
                    fileOutPutStream = new FileOutputStream(imageFile);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // The stream is null when the file could not be opened; nothing is written then,
                // but the grid is still enabled below.
                if (fileOutPutStream != null) {
                    loadedImage.compress(Bitmap.CompressFormat.PNG, 80,
                            fileOutPutStream);

                    try {
                        // PNG is a lossless format, the compression factor
                        // is ignored
                        fileOutPutStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        fileOutPutStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                super.onLoadingComplete(imageUri, view, loadedImage);

                gridView_share.setAdapter(adapter);
                gridView_share.setOnItemClickListener(SharePopUpDialog.this);
                progressBar.setVisibility(View.GONE);

            }

            // Without the image the grid is enabled as for an item with none: the text is shared.
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                gridView_share.setAdapter(adapter);
                gridView_share.setOnItemClickListener(SharePopUpDialog.this);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // A cancelled load is handled like a failed one: the grid is enabled and no image
                // is attached.
                onLoadingFailed(imageUri, view, null);
            }

        });

    }


    /**
     * The share box is built every time but shown only while an activity is attached; its listener
     * receives the caption.
     */
    private void showShareBoxDialog(String imageURI,ShareBoxDialog.ShareBoxListener listener)
    {
        dialog= new ShareBoxDialog(content, context,imageURI,listener);
        if(getActivity()!=null)
        {
            dialog.setStyle(STYLE_NO_FRAME, R.style.fullpagedialog);
            dialog.show(getActivity().getSupportFragmentManager(), "ShareBoxDialog");
        }
    }
    

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		
		// The empty string keeps new File from being given null, which would throw a
		// NullPointerException.
		if(imageURI==null)
			imageURI="";
		
		final File file=new File(imageURI);
		// If the package is not installed, only a message is shown and no loading state is
		// started.
		if(!isTheAppExist(share_packageName[position]))
			showMsg(R.string.app_not_installed);
		else
		{
            // Loading is stopped by onClosePress, by the intent branch once it finds a matching
            // activity, or by onComplete and onError after a ShareSDK share.
            startLoading();
            showShareBoxDialog(imageURI, new ShareBoxDialog.ShareBoxListener() {
                @Override
                public void onClickShareButton(String caption, ShareBoxDialog dialog) {
                    switch(position) {
                        case 0:
                            Intent shareIntent=new Intent();
                            shareIntent.setAction("android.intent.action.SEND");
                            // Without a product (a news item) the caption is the text.
                            shareIntent.putExtra(Intent.EXTRA_TEXT,product == null ? caption : product.url);
                            // EXTRA_STREAM receives the path string, or an empty string when there
                            // is no image.
                            shareIntent.putExtra(Intent.EXTRA_STREAM,imageURI);
                            shareIntent.setType("text/plain");
                            final PackageManager pm = context.getPackageManager();
                            // This lists every activity that handles a text/plain SEND intent. The
                            // first one whose lowercased package contains the first package name
                            // gets the intent; if none matches, no activity is started.
                            final List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
                            for (final ResolveInfo app : activityList) {
                                if (app.activityInfo.packageName.toLowerCase().contains(share_packageName[0])) {
                                    shareIntent.setPackage(app.activityInfo.packageName);
                                    context.startActivity(shareIntent);
                                    stopLoading();
                                    break;
                                }
                            }
                            break;
                            
                        case 1:
                            final WhatsApp.ShareParams sp = new WhatsApp.ShareParams();
                            // Without a downloaded image, file was built from an empty string, so
                            // its absolute path is the working directory.
                            sp.setImagePath(file.getAbsolutePath());
                            // The text typed in the box is sent together with the product URL,
                            // if any, separated by a newline.
                            sp.setText(product == null ? caption : caption+"\n"+product.url);
                            Platform whatsapp = ShareSDK.getPlatform(WhatsApp.NAME);
                            // Because this class is the listener, the share result reaches its
                            // onComplete, onError or onCancel.
                            whatsapp.setPlatformActionListener(SharePopUpDialog.this);
                            whatsapp.share(sp);
                            break;
                    }

                    // This closes the share box that was passed in, not this popup; the popup
                    // itself closes in onComplete or after the error alert.
                    dialog.dismissAllowingStateLoss();
                }

                @Override
                public void onClosePress() {
                    stopLoading();
                }

                @Override
                public void onCancel() {

                }
            });

		}
		
	}
	
	
	/**
	 * Works depth first: children are removed before their directory, so the directory is already
	 * empty when its own delete runs.
	 */
	public void DeleteRecursive(File fileOrDirectory) {
		
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    // rename before deleting so the old name can be reused right away
	    File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
	    fileOrDirectory.renameTo(to);
	    to.delete();
	    // This second delete covers the case where the rename failed and the entry still has its
	    // old name.
	    fileOrDirectory.delete();
	    
	    

	}



	@Override
	public void onCancel(Platform platform, int action) {

		
	}



	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
	
		stopLoading();
		dismissAllowingStateLoss();
	}



	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		System.out.println(throwable.getMessage());
		showMsg(R.string.fail_process,new MsgAlertDialog.MsgAlertListener() {
			
			@Override
			public void onCloseClick() {
				
				dismissAllowingStateLoss();
			}
		});
		
		stopLoading();
	}
	
	   /**
	    * Returns true unless getPackageInfo throws NameNotFoundException; context must be non-null
	    * because it supplies the PackageManager.
	    */
	   public boolean isTheAppExist(String appPackageName){
	    	boolean result = true;

	        PackageManager packageManager = context.getPackageManager();
	        try {
	            packageManager.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);
	        } catch (PackageManager.NameNotFoundException e) {
	        	result=false;
	        }
	        return result;
	    }
}
