/*
 * Hosts the account screen, swapping a menu, a login form and a registration form in one container
 * and restyling the header bar, bottom button and back/close buttons to match whichever is shown.
 * Clicks and the back key pick the next form from the type of fragment currently in the container.
 * Registration first validates the form locally, then asks the authorization manager whether the
 * email is taken, then signs up through a second manager, with all results arriving through
 * listener callbacks that stop the loading indicator and show a dialog. Sign-in results come back
 * through this activity's own listener methods, and sign-out resets the header to the logged-out
 * state and clears the stored credentials.
 */
package com.rendavio.jancartui4.Activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCAuthorizationManager.JCAuthorizationManagerListener;
import com.rendavio.jancartui4.Fragment.Dialog.MsgAlertDialog;
import com.rendavio.jancartui4.Fragment.MineLoginFragment;
import com.rendavio.jancartui4.Fragment.MineMenuFragment;
import com.rendavio.jancartui4.Fragment.MineRegisterFragment;
import com.rendavio.jancartui4.Fragment.MineRegisterFragment.RegisterListener;
import com.rendavio.jancartui4.Helper.JCHelper;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.extendapi.GDDAuthManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MineActivity extends ActionBarRootActivity implements OnClickListener,
MineLoginFragment.JCSignInListener, JCAuthorizationManagerListener, RegisterListener
{
	public Button btn_head_bar, btn_bottom;
	public TextView tv_head_bar;
	ViewGroup lo_head_bar, lo_btn_bottom;
	MineLoginFragment mineLoginFragment;
	MineRegisterFragment mineRegisterFragment;
	MineMenuFragment mineMenuFragment;
	/**
	 * Read by onClick and changeView to choose between logging out and offering registration; the
	 * sign-out callback sets it back to false.
	 */
	public boolean logined;
	/**
	 * Set from the intent extra of the same name; when true the screen opens on registration with
	 * the header bar hidden, back finishes the activity, and closing the post-signup dialog
	 * finishes it instead of showing login.
	 */
	public boolean isFromCheckOut = false;
	
	/**
	 * Static, so it is shared by every instance and can be set while this activity is in the
	 * background; onResume reads it and then always clears it.
	 */
	public static boolean closeFromMyInfo = false;

	public MineActivity()
	{
		super();

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine);
		setupActionBar();
		setupHeadBarView();
		setupContent();
		
	}

	@Override
	protected void onResume()
	{
		// Only when the menu is showing is the back stack cleared and a brand-new menu fragment
		// installed, which rebuilds its views; on any other fragment the flag is just discarded.
		if(closeFromMyInfo && (getFragment() instanceof MineMenuFragment))
		{
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			showMineMenuFragment();
		}
		
		closeFromMyInfo = false;
		super.onResume();
	}
	
	@Override
	protected void setupActionBar()
	{
		// currentActivity is assigned before the base class builds the action bar.
		currentActivity = this;
		super.setupActionBar();
		
	}
	
	private void setupHeadBarView()
	{
		btn_head_bar = (Button) findViewById(R.id.btn_head_bar);
		tv_head_bar = (TextView) findViewById(R.id.tv_head_bar);
		btn_head_bar.setOnClickListener(this);
		
	}

	private void setupContent()
	{
		setupHeadBarView();
		btn_bottom = (Button) findViewById(R.id.btn_bottom);
		lo_btn_bottom = (ViewGroup) findViewById(R.id.lo_btn_bottom);
		lo_head_bar = (ViewGroup) findViewById(R.id.lo_head_bar);
		
		if(btn_bottom != null)
		btn_bottom.setOnClickListener(this);
		
		// Without extras the flag keeps its default of false and the menu is shown.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		this.isFromCheckOut = bundle.getBoolean("isFromCheckOut", false);
		if (isFromCheckOut)
		{
			showMineRegisterFragment();
			lo_head_bar.setVisibility(View.GONE);
		}
		else
		{
			showMineMenuFragment();
		}
		
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		
		// The head bar button cycles forms (menu or register goes to login, login goes to
		// register); the bottom button acts only on the menu, logging out when signed in and
		// opening registration otherwise.
		JCFragmentType type = getFragmentType();
		if (v.getId() == R.id.btn_head_bar)
		{
			if (type == JCFragmentType.kFragmentType_Mine_menu)
			{
				showMineLoginFragment();
			}
			else if (type == JCFragmentType.kFragmentType_Mine_register)
			{
				showMineLoginFragment();
			}
			else if (type == JCFragmentType.kFragmentType_Mine_log_in)
			{
				showMineRegisterFragment();
			}
		}
		else if (v.getId() == R.id.btn_bottom)
		{
			if (type == JCFragmentType.kFragmentType_Mine_menu)
			{
				if (logined)
				logOutAction();
				else
				showMineRegisterFragment();
			}
			else if (type == JCFragmentType.kFragmentType_Mine_register)
			{}
			else if (type == JCFragmentType.kFragmentType_Mine_log_in)
			{}
		}
		
	}

	private void checkIfRegistered(String username)
	{
		// The availability check reports back through didSignIn of this anonymous listener, and
		// the same listener is passed to signUp, so the sign-up result lands in its didSignUp.
		JCAuthorizationManager.getInstance().checkUserNameIfRegistered(username, new JCAuthorizationManager.JCAuthorizationManagerListener()
		{

			@Override
			public void didSignIn(Error error)
			{
				// an empty message means the address is not registered yet
				if (error.getMessage().isEmpty())
				{
					// Optional profile fields are stored before signUp is called, so the sign-up
					// request goes out after they are set.
					GDDAuthManager.getInstance().optionalDataPut(mineRegisterFragment.gender,
					mineRegisterFragment.birthday, mineRegisterFragment.nationality,
					mineRegisterFragment.ed_contact.getText().toString(),
					mineRegisterFragment.checkbox_terms.isChecked(), mineRegisterFragment.checkbox_buy_organic.isChecked(),
					mineRegisterFragment.checkbox_msg.isChecked());

					GDDAuthManager.getInstance().signUp(mineRegisterFragment.ed_email.getText().toString(),
					mineRegisterFragment.ed_pwd.getText().toString(), mineRegisterFragment.ed_firstname.getText().toString(),
					mineRegisterFragment.ed_lastname.getText().toString(), this);
				}
				else
				{
					stopLoading();

					JSONObject jsonObject;
					try
					{
						jsonObject = new JSONObject(error.getMessage());
						System.out.println(jsonObject);
						// The message is parsed as JSON; error code 1 means the account exists but
						// is not activated, and any other code is reported as an existing account.
						// Unparseable text only prints a stack trace, with no dialog.
						if (jsonObject.getJSONObject("error").getInt("code") == 1)
						{
							showMsg(R.string.email_activate);
						}
						else
						{
							showMsg(R.string.acc_exist);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

				}

			}

			@Override
			public void didVerify(boolean registered, Error error)
			{

			}

			@Override
			public void didSignOut(Error error)
			{

			}

			@Override
			public void didSignUp(Error error)
			{
				if (error != null)
				{
					stopLoading();
					try
					{
						JSONObject jsonObject = new JSONObject(error.getMessage());
						// Only error code 2 produces a dialog; any other code just stops the
						// loading indicator.
						if (jsonObject.getJSONObject("error").getInt("code") == 2)
						{
							showMsg(R.string.error_unknown);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

				}
				else
				{
					stopLoading();
					// On success the activation notice is shown and the form is cleared; the next
					// screen is chosen only when the dialog is closed.
					showMsg(R.string.email_activate, new MsgAlertDialog.MsgAlertListener()
					{

						@Override
						public void onCloseClick()
						{
							if (isFromCheckOut)
							finish();
							else
							showMineLoginFragment();

						}
					});
					mineRegisterFragment.clearField();

				}
			}

			@Override
			public void didForgetPassword(Error error)
			{

			}

			@Override
			public void didFailedToConnect(Error error)
			{
				stopLoading();
				showMsg(R.string.error_network);

			}
		});
	}

	private boolean registerDataCheck()
	{
		// Returns true to block registration. If any form view is missing it blocks without a
		// message; otherwise the checks run in order and only the first failure is shown, so for
		// example an empty email hides every password problem.
		if (mineRegisterFragment == null || mineRegisterFragment.ed_email == null || mineRegisterFragment.ed_pwd == null
		|| mineRegisterFragment.ed_pwd_confirm == null || mineRegisterFragment.ed_lastname == null
		|| mineRegisterFragment.ed_firstname == null
		)
		{
			return true;
		}
		else if (mineRegisterFragment.ed_email.getText() != null
		&& mineRegisterFragment.ed_email.getText().toString().isEmpty())
		{
			showMsg(R.string.email_empty);
			return true;
		}
		else if (!JCHelper.isValidEmail(mineRegisterFragment.ed_email.getText().toString()))
		{
			showMsg(R.string.error_invalid_sign_in);
			return true;
		}
		else if (mineRegisterFragment.ed_pwd.getText() != null && mineRegisterFragment.ed_pwd.getText().toString().isEmpty())
		{
			showMsg(R.string.pwd_empty);
			return true;
		}
		else if (mineRegisterFragment.ed_pwd.getText() != null && mineRegisterFragment.ed_pwd.getText().toString().length() <= 7
		&& mineRegisterFragment.ed_pwd.getText().toString().length() > 0)
		{
			showMsg(R.string.password_checking);

			return true;
		}
		else if (mineRegisterFragment.ed_pwd.getText() != null &&
		// password must mix upper and lower case letters
		(mineRegisterFragment.ed_pwd.getText().toString().equals(mineRegisterFragment.ed_pwd.getText().toString().toLowerCase()) || mineRegisterFragment.ed_pwd
		.getText().toString()
		.equals(mineRegisterFragment.ed_pwd.getText().toString().toUpperCase())))
		{
			showMsg(R.string.password_checking);
			return true;

		}
		else if (mineRegisterFragment.ed_pwd_confirm.getText() != null
		&& mineRegisterFragment.ed_pwd_confirm.getText().toString().isEmpty())
		{
			showMsg(R.string.empty_confirm_pwd_register);
			return true;
		}
		else if (!mineRegisterFragment.ed_pwd_confirm.getText().toString()
		.equals(mineRegisterFragment.ed_pwd.getText().toString()))
		{
			showMsg(R.string.pwd_not_match);

			return true;
		}
		else if (mineRegisterFragment.ed_lastname.getText() != null
		&& mineRegisterFragment.ed_lastname.getText().toString().isEmpty())
		{
			showMsg(R.string.empty_last_name);

			return true;
		}
		else if (mineRegisterFragment.ed_firstname.getText() != null
		&& mineRegisterFragment.ed_firstname.getText().toString().isEmpty())
		{
			showMsg(R.string.empty_first_name);

			return true;
		}
		return false;
	}

	private void logOutAction()
	{
		JCAuthorizationManager.getInstance().signOut(new JCAuthorizationManagerListener()
		{

			@Override
			public void didSignIn(Error error)
			{

			}

			@Override
			public void didVerify(boolean registered, Error error)
			{

			}

			@Override
			public void didSignUp(Error error)
			{

			}

			@Override
			public void didSignOut(Error error)
			{
			// Sign-out returns the header and bottom button to the logged-out wording, hides the
			// menu's logged-in section if its view exists, then drops the stored OAuth data and
			// the application-wide customer.
			logined = false;
			stopLoading();

			tv_head_bar.setText(getResources().getString(R.string.registered_state));
			btn_head_bar.setVisibility(View.VISIBLE);
			btn_head_bar.setText(getResources().getString(R.string.tv_login));
			
			if(mineMenuFragment != null && mineMenuFragment.lo_menu_for_login != null)
			mineMenuFragment.lo_menu_for_login.setVisibility(View.GONE);
			
			btn_bottom.setVisibility(View.VISIBLE);
			btn_bottom.setText(R.string.tv_free_register);

			JCHelper.clearOAuth(MineActivity.this);
			RendavioApplication.customer = null;
			}

			@Override
			public void didForgetPassword(Error error)
			{


			}

			@Override
			public void didFailedToConnect(Error error)
			{
			stopLoading();
			showMsg(R.string.error_network);

			}
		});
	}

	/**
	 * Maps a fragment to its type by class; null or any other class gives kFragmentType_Unknown.
	 */
	protected JCFragmentType getFragmentType(Fragment fragment)
	{
		if (fragment != null)
		{
			if (fragment instanceof MineRegisterFragment)
			{
				return JCFragmentType.kFragmentType_Mine_register;
			}
			else if (fragment instanceof MineMenuFragment)
			{
				return JCFragmentType.kFragmentType_Mine_menu;
			}
			else if (fragment instanceof MineLoginFragment)
			{
				return JCFragmentType.kFragmentType_Mine_log_in;
			}

			return JCFragmentType.kFragmentType_Unknown;
		}
		else
		{
			return JCFragmentType.kFragmentType_Unknown;
		}

	}

	@Override
	protected void pushToStack(Fragment newFragment, String fragmentName)
	{
		// The header and buttons are restyled before the fragment is replaced in menu_container;
		// no back-stack entry is added here, and fragmentName is not used.
		changeView(newFragment);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (ft.isEmpty())
		{
			ft.replace(R.id.menu_container, newFragment);
			ft.commit();
		}
	}

	@Override
	protected Fragment getFragment()
	{
		// The fragment currently in menu_container is what onClick, onResume and onBackPressed
		// branch on.
		return getSupportFragmentManager().findFragmentById(R.id.menu_container);
	}

	private void showMineMenuFragment()
	{
		// A new menu fragment is made on every call, unlike login and register below, which are
		// created once and reused so their fields keep what was typed.
		mineMenuFragment = new MineMenuFragment();
		pushToStack(mineMenuFragment, MineMenuFragment.class.getName());
	}

	private void showMineLoginFragment()
	{
		tv_head_bar.setText(getResources().getString(R.string.unregistered_state));
		if (mineLoginFragment == null)
		{
			mineLoginFragment = new MineLoginFragment();
			// The activity registers itself so the login fragment can call didSignIn() after a
			// successful sign-in.
			mineLoginFragment.setListener(this);
		}
		pushToStack(mineLoginFragment, MineLoginFragment.class.getName());
	}

	private void showMineRegisterFragment()
	{
		tv_head_bar.setText(getResources().getString(R.string.registered_state));
		if (mineRegisterFragment == null)
		{
			mineRegisterFragment = new MineRegisterFragment(this);
		}
		// Countries are requested again every time the form is shown, even when the fragment is
		// reused.
		mineRegisterFragment.getCountries();
		pushToStack(mineRegisterFragment, MineRegisterFragment.class.getName());
	}

	@Override
	public void onBackPressed()
	{
		// From the menu, or whenever the activity was opened from checkout, back closes the screen
		// with a slide animation; from any other form it returns to a fresh menu.
		if ((getSupportFragmentManager().findFragmentById(R.id.menu_container) instanceof MineMenuFragment) || isFromCheckOut)
		{
			finish();
			overridePendingTransition(R.anim.animation_transition_type_from_left_to_center,
			R.anim.animation_transition_type_from_center_to_right);
			return;
		}
		else
		{
			showMineMenuFragment();
		}
	}

	public void changeView(Fragment fragment)
	{
		// Login and register both hide the bottom bar and show back instead of close; the menu
		// shows the bottom bar and close, labelling the bottom button by the logged-in flag.
		if (fragment instanceof MineLoginFragment)
		{
			btn_bottom.setVisibility(View.GONE);
			lo_btn_bottom.setVisibility(View.GONE);

			btn_back.setVisibility(View.VISIBLE);
			btn_close.setVisibility(View.GONE);

			btn_head_bar.setText(getStringFromRes(R.string.tv_register));

			tv_head_bar.setText(getResources().getString(R.string.unregistered_state));
		}
		else if (fragment instanceof MineRegisterFragment)
		{
			btn_back.setVisibility(View.VISIBLE);
			btn_close.setVisibility(View.GONE);
			btn_bottom.setVisibility(View.GONE);
			lo_btn_bottom.setVisibility(View.GONE);
			btn_head_bar.setText(getStringFromRes(R.string.tv_login));
			
			btn_bottom.setText(getStringFromRes(R.string.tv_register));
			tv_head_bar.setText(getResources().getString(R.string.signin_prompt));

		}
		else if (fragment instanceof MineMenuFragment)
		{
			btn_bottom.setVisibility(View.VISIBLE);
			
			// The header text is set only when logged out, so when logged in it keeps whatever an
			// earlier step put there.
			if(logined)
			{
				btn_bottom.setText(getStringFromRes(R.string.tv_logout));
			}
			else
			{
				btn_bottom.setText(getStringFromRes(R.string.tv_free_register));
				tv_head_bar.setText(getResources().getString(R.string.registered_state));
			}
			
			lo_btn_bottom.setVisibility(View.VISIBLE);
			btn_head_bar.setText(getStringFromRes(R.string.tv_login));
				
			btn_back.setVisibility(View.GONE);
			btn_close.setVisibility(View.VISIBLE);

		}
	}

	// Listener
	@Override
	public void didSignIn()
	{
		// Runs after a successful sign-in: the head bar button is hidden, the back stack is
		// cleared, and a new menu fragment replaces the form.
		btn_head_bar.setVisibility(View.GONE);
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		showMineMenuFragment();
		stopLoading();

	}

	public void refreshFragment()
	{
		if (mineMenuFragment != null)
		{
			// Detaching and then re-attaching in one transaction makes the menu fragment rebuild
			// its view from current state.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.detach(mineMenuFragment);
			ft.attach(mineMenuFragment);
			ft.commit();
		}
	}

	// ///
	// LOGIN INTERFACE
	// ///

	@Override
	public void didSignIn(Error error)
	{
		stopLoading();

		if (error != null)
		{
			JSONObject jsonObject;

			try
			{
				jsonObject = new JSONObject(error.getMessage());
				// Code 2 means a wrong password and code 1 an unactivated account; other codes and
				// unparseable messages show nothing.
				if (jsonObject.getJSONObject("error").getInt("code") == 2)
				{
					showMsg(R.string.pwd_wrong);
				}
				if (jsonObject.getJSONObject("error").getInt("code") == 1)
				{
					showMsg(R.string.email_activate);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
		else
		{

			// The OAuth token is saved before switching to the menu, so it is already stored when
			// the menu is built.
			JCHelper.saveOAuth(getApplicationContext(), JCAuthorizationManager.getInstance().getOAuth());
			didSignIn();
		}

	}

	@Override
	public void didVerify(boolean registered, Error error)
	{

	}

	@Override
	public void didSignUp(Error error)
	{
	}

	@Override
	public void didSignOut(Error error)
	{

	}

	@Override
	public void didFailedToConnect(Error error)
	{
		// A connection failure is shown the same way here as in the register and logout listeners.
		stopLoading();
		showMsg(R.string.error_network);

	}

	@Override
	public void didForgetPassword(Error error)
	{

	}

	// REGISTER INTERFACE

	@Override
	public void onRegisterClick()
	{
		// registerDataCheck returns true on failure, so registration proceeds only when it returns
		// false. The loading indicator starts after the async request is issued. Every callback
		// path calls stopLoading.
		if (!registerDataCheck())
		{

			// Only reached when every check passed, so the email field exists and holds a
			// well-formed address.
			checkIfRegistered(mineRegisterFragment.ed_email.getText().toString());

			startLoading();
		}
	}

	/**
	 * Day-month-year with two-digit day and month, for example "25-12-2020".
	 */
	final static String DATE_FORMAT = "dd-MM-yyyy";

	@SuppressLint("SimpleDateFormat")
	public static boolean isDateValid(String dateToValidate)
	{
		DateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		boolean result = true;
		try
		{
			// Non-lenient parsing rejects dates that do not exist, so "31-02-2020" fails instead
			// of rolling over into March.
			sdf.setLenient(false);
			
			//if not valid, it will throw ParseException
			sdf.parse(dateToValidate);
		}
		catch (ParseException e)
		{
			result = false;
			return result;
		}

		return result;
	}
}
