/*
 * Shows one message with a close button and reports the close to an optional listener. The
 * one-argument constructor passes a null listener, so both close paths check for null before
 * calling it.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rendavio.jancartui4.R;

/**
 * One message with a close button. The listener, if any, hears the close, whether by the button
 * or by Back.
 */
public class MsgAlertDialog extends JCRootDialogFragment {

    public interface MsgAlertListener {
        void onCloseClick();
    }

    private String message;
    private MsgAlertListener listener;

    public MsgAlertDialog(String message) {
        this(message, null);
    }

    public MsgAlertDialog(String message, MsgAlertListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_msg_alert, container, false);
        ((TextView) view.findViewById(R.id.tv_dialog_content)).setText(message);
        ((Button) view.findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss avoids an IllegalStateException if the tap comes after the
                // host has saved its state. The listener is told after the dismiss.
                dismissAllowingStateLoss();
                if (listener != null)
                    listener.onCloseClick();
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Called when the dialog is cancelled, for example by Back, but not on the button's
        // dismiss. The listener therefore hears each close once.
        super.onCancel(dialog);
        if (listener != null)
            listener.onCloseClick();
    }
}
