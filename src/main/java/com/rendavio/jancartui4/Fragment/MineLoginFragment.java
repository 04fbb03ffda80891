/*
 * Runs the login screen. It checks that the email and password fields are filled, then calls the
 * authorization manager singleton's signIn with this fragment as the callback, and shows loading
 * until didSignIn or didFailedToConnect arrives. On success the OAuth is saved, the fields are
 * cleared and the JCSignInListener is notified. The forgot-password row opens a UseDialog, and a
 * well-formed address typed there is passed to forgetPassword, whose answer comes back through
 * didForgetPassword. Messages and the title go through casts to ActionBarRootActivity, so the host
 * must be one.
 */
package com.rendavio.jancartui4.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartui4.Activity.ActionBarRootActivity;
import com.rendavio.jancartui4.Fragment.Dialog.UseDialog;
import com.rendavio.jancartui4.Helper.JCHelper;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;

public class MineLoginFragment extends RootFragment implements View.OnClickListener,
        JCAuthorizationManager.JCAuthorizationManagerListener, UseDialog.UseDialogListener {

    /**
     * Set this before a sign-in can succeed; if it is null, success still saves the OAuth and
     * clears the fields but nothing is told.
     */
    public void setListener(JCSignInListener listener) {
        this.listener = listener;
    }

    private JCSignInListener listener;
    EditText ed_email;
    EditText ed_pwd;
    Button  btn_login;
    ViewGroup lo_btn_forget_pwd;
    /**
     * Built lazily and reused across taps; it is set back to null after a valid reset request, so
     * the next tap builds a fresh dialog.
     */
    UseDialog forgetPwdDialog;
    /**
     * Create a new instance of MineLoginFragment
     */
    public MineLoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_log_in, container, false);
        setupView(v);
        return v;
    }
    protected void setupView(final View v)
    {
        // isAdded is checked before the cast; the title is set only when the activity's
        // mTitleTextView exists.
        if(isAdded() && ((ActionBarRootActivity)getActivity()).mTitleTextView != null)
            ((ActionBarRootActivity)getActivity()).mTitleTextView.setText(getString(R.string.login));

        ed_email = (EditText)v.findViewById(R.id.ed_email);
        ed_pwd = (EditText)v.findViewById(R.id.ed_pwd);

        btn_login = (Button)v.findViewById(R.id.btn_login);
        // Both clickable views route to onClick, which tells them apart by view id.
        btn_login.setOnClickListener(this);
        btn_login.setText(getString(R.string.tv_login));

        lo_btn_forget_pwd = (ViewGroup)v.findViewById(R.id.lo_btn_forget_pwd);
        lo_btn_forget_pwd.setOnClickListener(this);
    }

    private void clearField()
    {
        // Does nothing if setupView has not yet assigned the fields.
        if(ed_email != null && ed_pwd != null)
        {
            ed_email.setText("");
            ed_pwd.setText("");
        }
    }

    // ------------------------------------------------------------------------
    // JCAuthorizationManagerListener
    // ------------------------------------------------------------------------
    @Override
    public void didSignIn(Error error)
    {
        // Loading is stopped on both outcomes.
        stopLoading();

        if (error != null)
        {
            // The failure message is dropped if the fragment is no longer attached.
            if(isAdded())
                ((ActionBarRootActivity)getActivity()).showMsg(R.string.invalid_login);
        }else
        {
            // The OAuth is persisted before the fields are cleared and the listener is told, so
            // whatever the listener opens already sees a saved session. The application context
            // serves even when the user has left this screen before the answer.
            JCHelper.saveOAuth(RendavioApplication.appContext, JCAuthorizationManager.getInstance().getOAuth());
            clearField();
            if(listener != null)
                listener.didSignIn();
        }
    }

    @Override
    public void didSignOut(Error error)
    {

    }


    @Override
    public void didSignUp(Error error)
    {

    }

    @Override
    public void didVerify(boolean result, Error error)
    {

    }

    @Override
    public void didFailedToConnect(Error error)
    {
        // The message is shown only if the fragment is still attached.
        stopLoading();
        if(isAdded())
            ((ActionBarRootActivity)getActivity()).showMsg(R.string.error_network);
    }

    private boolean loginChecking()
    {
        boolean result = true;
        // Email is tested first, so with both fields empty only email_empty is shown. If the
        // fragment is detached or a field is null, that test is skipped and the result stays true.
        if(isAdded() && ed_email != null && (ed_email.getText().toString().length() <= 0 || ed_email.getText().toString().isEmpty()))
        {
            ((ActionBarRootActivity)getActivity()).showMsg(R.string.email_empty);
            result = false;
        }else if(isAdded() && ed_pwd != null && (ed_pwd.getText().toString().length() <= 0 || ed_pwd.getText().toString().isEmpty()))
        {
            ((ActionBarRootActivity)getActivity()).showMsg(R.string.pwd_empty);
            result = false;
        }

        return result;
    }
    // ------------------------------------------------------------------------
    // OnClickListener
    // ------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        if (v.getId() ==R.id.btn_login)
        {
            if(loginChecking()) {
                // Reached only when loginChecking passed; the answer comes back to didSignIn or
                // didFailedToConnect on this fragment.
                JCAuthorizationManager.getInstance().signIn(ed_email.getText().toString(), ed_pwd.getText().toString(), this);
                startLoading();
            }
        }else if(v.getId() == R.id.lo_btn_forget_pwd)
        {
            showforgetPwdDialog();

        }
    }

    private void showforgetPwdDialog()
    {
        // setStyle is applied again on every show, not only when the dialog is first built.
        if(forgetPwdDialog == null)
            forgetPwdDialog = new UseDialog(this, getString(R.string.send_forget_pwd),getString(R.string.send),getString(R.string.tv_cancel),true);
        forgetPwdDialog.setStyle(UseDialog.STYLE_NO_FRAME, R.style.fullpagedialog);

        // isAdded is checked so that a second tap while the dialog is already showing does not add
        // the same fragment twice.
        if (!forgetPwdDialog.isAdded()) {
            forgetPwdDialog.show(getChildFragmentManager(), "forgetPwdDialog");
        }
    }

    @Override
    public void didForgetPassword(Error error)
    {
        // Uses a null check on getActivity rather than isAdded before showing the result.
        if(getActivity() != null)
        {
            if(error == null)
                ((ActionBarRootActivity)getActivity()).showMsg(R.string.forget_pwd);
            else
                ((ActionBarRootActivity)getActivity()).showMsg(R.string.error_network);
        }
    }

    @Override
    public void useOnClick(String output) {

        // Null or empty input shows email_empty, a malformed address shows error_invalid_sign_in,
        // and only a valid address reaches forgetPassword.
        if(output != null && output.length() > 0)
        {
            if(!JCHelper.isValidEmail(output))
            {
                ((ActionBarRootActivity)getActivity()).showMsg(R.string.error_invalid_sign_in);
            }else
            {
                JCAuthorizationManager.getInstance().forgetPassword(output, this);
                forgetPwdDialog = null;
            }
        }else
        {
            ((ActionBarRootActivity)getActivity()).showMsg(R.string.email_empty);
        }
    }

    @Override
    public void closeOnClick() {

    }

    /**
     * Implemented by the owner to learn that sign-in finished and the OAuth was saved.
     */
    public interface JCSignInListener{
        void didSignIn();
    }
}
