/*
 * Inflates the loading layout and nothing else. With no fields, arguments or listeners, there is
 * nothing to restore or wire up.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rendavio.jancartui4.R;

/**
 * Full-screen loading spinner, shown and dismissed by its host.
 */
public class JCLoadingDialogFragment extends JCRootDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_loading, container, false);
    }
}
