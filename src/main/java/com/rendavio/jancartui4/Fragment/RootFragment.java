/*
 * Base fragment that gives screens a message dialog, a timed alert banner, the host activity's
 * loading indicator and keyboard hiding. The active flag follows the lifecycle: it is set in
 * onResume and cleared in onPause and onStop, and it gates showAlert, the banner's timed dismissal
 * and startLoading. showAlert plays the show animation; once that ends, it waits ALERT_DURATION
 * ms, after which dismissAlert plays the hide animation and hides the banner. Subclasses track
 * paging with JCRefreshType and can fill in the setupStyle hook that onStart calls.
 */
package com.rendavio.jancartui4.Fragment;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavio.jancartui4.Activity.ActionBarRootActivity;
import com.rendavio.jancartui4.Activity.MainFlowRootActivity;
import com.rendavio.jancartui4.Fragment.Dialog.MsgAlertDialog;
import com.rendavio.jancartui4.R;

public class RootFragment extends Fragment
{
    private MsgAlertDialog msgDialog;
    /**
     * Milliseconds the banner stays visible after its show animation ends.
     */
    private final int ALERT_DURATION = 3000;
    protected LinearLayout alertView;
    protected RelativeLayout containerView;
    protected ProgressBar loadingView;
    /**
     * True between onResume and the next onPause or onStop.
     */
    protected boolean active;

    /**
     * Paging request states: None is idle, Reload and GetMore are pending, and NoMore means the
     * list has ended.
     */
    protected enum JCRefreshType
    {
        kRefreshType_None,
        kRefreshType_Reload,
        kRefreshType_GetMore,
        kRefreshType_NoMore
    }

    /**
     * Shows nothing when the resources are unavailable.
     */
    public void showMsg(int titleId)
    {
        if (this.getResources() != null)
            showMsg(this.getString(titleId), null);

    }

    /**
     * Each call builds a new dialog and keeps it in msgDialog, replacing the reference to any
     * earlier one.
     */
    public void showMsg(String titleString, MsgAlertDialog.MsgAlertListener listener)
    {
        msgDialog = new MsgAlertDialog(titleString, listener);
        msgDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
        if (!msgDialog.isAdded()) {
            msgDialog.show(getChildFragmentManager().beginTransaction(), "msgDialog", true);
        }
    }

    public void showMsg(int titleId, MsgAlertDialog.MsgAlertListener listener)
    {
        msgDialog = new MsgAlertDialog(getString(titleId), listener);
        msgDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
        if (!msgDialog.isAdded()) {
            msgDialog.show(getChildFragmentManager().beginTransaction(), "msgDialog", true);
        }
    }

    protected void setupView() {

    }


    protected void setupStyle() {

    }

    /**
     * Uses the same guards as showAlert plus a resources check, because getString needs the
     * resources.
     */
    protected void showAlert(int titleId) {
        if (!active || getActivity() == null || getView() == null || getResources() == null)
            return;

        showAlert(getString(titleId));
    }

    protected void showAlert(String msg) {

        // Does nothing while paused or without a view, because the banner lives in the fragment's
        // view.
        if (!active || getActivity() == null || getView() == null)
            return;

        // The alert_view lookup is cached after the first hit, until onDestroyView drops it. If the
        // layout has no alert_view, the lookup repeats on each call and showAlert does nothing.
        if (alertView == null) {
            alertView = (LinearLayout) getView().findViewById(R.id.alert_view);
        }
        if (alertView != null) {
            alertView.setVisibility(View.VISIBLE);
            TextView textView = (TextView) alertView.findViewById(R.id.title_text_view);
            textView.setText(msg);

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alert_show);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Handler handler = new Handler();
                    // The Handler posts to the thread that ran onAnimationEnd; 3000 ms later the
                    // banner is hidden only if the fragment is still active.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (active)
                                dismissAlert();
                        }
                    }, ALERT_DURATION);
                }
            });
            alertView.startAnimation(animation);
        }
    }

    /**
     * Relies on the cached alertView, so it does nothing until a showAlert has found the banner.
     */
    protected void dismissAlert() {
        if (getActivity() == null || alertView == null) return;

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alert_dismiss);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The banner is set to GONE only after the dismiss animation has played.
                alertView.setVisibility(View.GONE);
            }
        });
        alertView.startAnimation(animation);
    }

    @Override
    public void onPause() {
        // A pause stops any banner animation and the host's loading indicator.
        super.onPause();
        active = false;
        if (alertView != null)
            alertView.clearAnimation();

        stopLoading();

    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A recreated view has its own alert_view, so the next showAlert looks it up again.
        alertView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        // Asks the host to rebuild its options menu on every resume.
        getActivity().supportInvalidateOptionsMenu();

    }

    @Override
    public void onStart() {
        super.onStart();
        setupStyle();

        // Hiding the keyboard on a background tap is wired only if containerView has been set by
        // this point.
        if (containerView != null) {
            containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    dismissKeyboard();
                }
            });
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token; nothing happens when no view
     * has focus.
     */
    protected void dismissKeyboard() {
        if (getActivity()!=null && getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    /**
     * The indicator is shown only while active and only by an ActionBarRootActivity host;
     * otherwise the call does nothing.
     */
    protected void startLoading() {
        if (active && getActivity() != null && getActivity() instanceof ActionBarRootActivity)
            ((ActionBarRootActivity) getActivity()).startLoading();
    }

    /**
     * Stopping ignores active, so it still works from onPause; MainFlowRootActivity is checked
     * before ActionBarRootActivity.
     */
    protected void stopLoading() {
        if (getActivity() != null && getActivity() instanceof MainFlowRootActivity)
            ((MainFlowRootActivity) getActivity()).stopLoading();
        else if (getActivity() != null && getActivity() instanceof  ActionBarRootActivity)
            ((ActionBarRootActivity) getActivity()).stopLoading();
    }


}
