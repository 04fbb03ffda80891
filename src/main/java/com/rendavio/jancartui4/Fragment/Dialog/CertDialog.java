/*
 * Shows certificate images in a swipeable pager, with a dot indicator when there are several,
 * starting at a chosen image. The three-argument constructor supplies everything onCreateView
 * needs.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rendavio.jancartapi.Model.JCImage;
import com.rendavio.jancartui4.Adapter.CertificateAdapter;
import com.rendavio.jancartui4.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Full-screen pager of certificate images opened at the given index. A copy the platform restores
 * (after rotation or process death) has no images and closes itself.
 */
public class CertDialog extends JCRootDialogFragment {
    ArrayList<JCImage> imageList;
    Context context;
    int index;

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
    }

    /**
     * Used when the platform recreates the dialog, so the fields stay null and onCreateView checks
     * for that.
     */
    public CertDialog() {
    }

    public CertDialog(Context context, ArrayList<JCImage> imageList, int index) {
        this.imageList = imageList;
        this.context = context;
        this.index = index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A copy the platform restored has no images: it closes.
        if (imageList == null)
            return closeRestoredCopy();
        View view = inflater.inflate(R.layout.activity_fullscreen_viewpager, container, false);
        setupGalleryView(view);
        return view;
    }

    private void setupGalleryView(View view) {
        ViewPager pager = (ViewPager) view.findViewById(R.id.full_viewpager);
        // Uses the context passed to the constructor, not the fragment's own.
        CertificateAdapter adapter = new CertificateAdapter(context, imageList);
        pager.setAdapter(adapter);

        // With one image the dot indicator is left unbound.
        if (imageList.size() > 1) {
            CirclePageIndicator circleIndicator = (CirclePageIndicator) view.findViewById(R.id.pager_indicator);
            circleIndicator.setViewPager(pager);
        }

        // Jumps to the requested image only after the adapter is set, since the pager has no pages
        // before that.
        pager.setCurrentItem(index);
    }

}
