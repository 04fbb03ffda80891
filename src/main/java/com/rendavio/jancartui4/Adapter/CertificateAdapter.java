/*
 * Shows certificate images in a pager, one page per image, with each page showing the image and
 * its label. Each image is loaded with Glide from the configured "API_DOMAIN_DASH" value followed
 * by the image's relative url. Pages are built on demand in instantiateItem and removed in
 * destroyItem, and the page view itself serves as the page's key. Tapping any page closes the
 * certificate dialog of the hosting activity, so the context must be a ProductDetailActivity whose
 * certDialog is set.
 */
package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Model.JCImage;
import com.rendavio.jancartui4.Activity.ProductDetailActivity;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

public class CertificateAdapter extends PagerAdapter{
    Context context;
    ArrayList<JCImage> imageList;
    public CertificateAdapter(Context context, ArrayList<JCImage> imageArray)
    {
        this.context = context;
        imageList = imageArray;
    }
    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so a view matches its key only
        // when both are the same object.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, so the attach and the layout params come from the
        // addView call further down.
        View itemView = layoutInflater.inflate(R.layout.adapter_view_fullscreen_cert,null);
        ImageView imageView = (ImageView)itemView.findViewById(R.id.img_cert);
        // load from image cache (or from url if does not exist in image cache)
        Glide.with(context)
                .load(JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH") + imageList.get(position).url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
        final TextView tv_title = (TextView)itemView.findViewById(R.id.tv_title);
        tv_title.setText(imageList.get(position).label);
        // A tap casts the context to ProductDetailActivity, and any other kind of context throws
        // ClassCastException; dismissAllowingStateLoss still closes the dialog after the activity
        // has saved its state.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ProductDetailActivity)context).certDialog.dismissAllowingStateLoss();
            }
        });
        // The page has to be added to the container here, because the returned view is the object
        // the pager later hands to destroyItem.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so removing it undoes that addView.
        container.removeView((View)object);
    }
}
