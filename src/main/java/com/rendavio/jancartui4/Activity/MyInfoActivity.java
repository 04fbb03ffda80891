/*
 * Shows the signed-in customer's profile, reward points and membership as read-only, and lets the
 * user edit names, contact, gender, birthday and password inside a support action mode. getInfo
 * requests the customer and the point balance, and didGetCustomer fills the views and keeps the
 * loaded GDDCustomer for later updates. Edit mode is entered through editButtonAction. Ending the
 * action mode either saves through updateCustomer and isInputValid or, when isActionModeSaved was
 * cleared first, discards the edits and reloads. didUpdateCustomer reloads on success and reopens
 * edit mode after a wrong-password reply.
 */
package com.rendavio.jancartui4.Activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCustomerManager;
import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartapi.Model.JCCustomer;
import com.rendavio.jancartui4.Fragment.Dialog.MsgAlertDialog;
import com.rendavio.jancartui4.Fragment.Dialog.SelectPopUpDialog;
import com.rendavio.jancartui4.Helper.JCHelper;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.extendapi.GDDCustomer;
import com.rendavio.jancartui4.extendapi.GDDCustomerManager;
import com.rendavio.jancartui4.extendapi.PointManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoActivity extends ActionBarRootActivity implements
		JCCustomerManager.JCCustomerManagerListener {

	EditText ed_firstname;
	EditText ed_lastname;
	EditText ed_email;
	EditText ed_pwd_old;
	EditText ed_pwd_new;
	EditText ed_pwd_confirm;
	EditText ed_contact;
	EditText ed_point;
	EditText ed_day;
	EditText ed_month;
	EditText ed_year;
	EditText ed_membership;

	TextView tv_birthday;
	TextView tv_gender;
	ImageView img_gender_arrow;
	ImageView img_birthday_arrow;

	ViewGroup lo_gender;
	ViewGroup lo_birthday;
	ViewGroup lo_inner_birthday;
	ViewGroup lo_change_pwd;
	ViewGroup lo_dem_pwd;

	private ActionMode actionMode = null;
	/**
	 * Read when the action mode is destroyed: true saves and false discards. Paths that cancel set
	 * it to false just before finish(), and onDestroyActionMode sets it back to true, so the next
	 * edit session saves by default.
	 */
	private boolean isActionModeSaved = true;
	ArrayList<String> genderArr;
	ArrayList<String> birthdayArr;
	String dob;
	SelectPopUpDialog dialog;
	/**
	 * Gender code to send. It is 1 or 2 after a popup choice, and otherwise whatever the last
	 * loaded customer held.
	 */
	int gender;

	/**
	 * Customer from the last successful load. updateCustomer edits this object in place and sends
	 * it, and does nothing while it is still null.
	 */
	GDDCustomer gddCustomer;

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.my_info_menu, menu);

			// The form becomes editable only here, so every way into edit mode has to start this
			// action mode.
			setEditMode(true);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu needed no change.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			switch (item.getItemId()) {
				case R.id.menu_close:
					// The close item discards the edits. Clearing the flag before finish() keeps
					// onDestroyActionMode from saving, and getInfo then puts the stored values
					// back over the edits.
					isActionModeSaved = false;
					actionMode.finish();
					getInfo();
					break;
				default:
					break;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			setEditMode(false);

			// Any end of the mode that was not preceded by clearing the flag saves.
			if (isActionModeSaved) {
				updateCustomer();
			}

			isActionModeSaved = true;

			// Password fields are cleared only after updateCustomer has read them, so the old and
			// new passwords reach the request but do not stay on screen.
			if (ed_pwd_old != null && ed_pwd_new != null
					&& ed_pwd_confirm != null) {
				ed_pwd_old.setText("");
				ed_pwd_new.setText("");
				ed_pwd_confirm.setText("");
			}

			// Null marks that no edit session is open; dispatchKeyEvent and onResume test for it.
			actionMode = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);
		setupActionBar();

		setupView();

		// Starts read-only, which also removes the gender click listener that setupView just
		// installed.
		setEditMode(false);

		genderArr = new ArrayList<String>(Arrays.asList(getResources()
				.getStringArray(R.array.gender_arr)));

		getInfo();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isDispatched = true;

		// Releasing the back key while editing cancels the edits instead of leaving. The mode ends
		// without saving, the profile reloads, and returning true consumes the event.
		if (actionMode != null
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			isActionModeSaved = false;
			actionMode.finish();
			getInfo();
		} else {
			isDispatched = super.dispatchKeyEvent(event);
		}

		return isDispatched;
	}

	/**
	 * Sends email, names, contact, gender and the birthday from the day, month and year fields.
	 * Any null view aborts silently after stopping the loader.
	 */
	private void updateCustomer() {
		startLoading();

		if (gddCustomer == null
				|| ed_email == null
				|| ed_lastname == null
				|| ed_firstname == null
				|| ed_day == null
				|| ed_month == null
				|| ed_year == null
				|| ed_contact == null
				|| ed_pwd_old == null
				|| ed_pwd_new == null
				|| ed_pwd_confirm == null ) {
			stopLoading();
			return;
		}

		// isInputValid has already shown a message whose close reopens edit mode. The reload here
		// puts the stored values back into the fields, so the unsaved edits are not kept.
		if (!isInputValid()) {
			stopLoading();
			getInfo();
			return;
		}

		gddCustomer.email = ed_email.getText().toString();
		gddCustomer.lastName = ed_lastname.getText().toString();
		gddCustomer.firstName = ed_firstname.getText().toString();
		gddCustomer.phone = ed_contact.getText().toString();
		gddCustomer.gender = gender;
		// The birthday changes only when all three parts are filled. For example, year 1990, month
		// 05 and day 12 give "1990-05-12 00:00:00"; otherwise the loaded dob is sent unchanged.
		if (ed_year.length() > 0 && ed_month.length() > 0 && ed_day.length() > 0)
			gddCustomer.dob = ed_year.getText() + "-" + ed_month.getText() + "-" + ed_day.getText() + " 00:00:00";

		// Both password strings are passed as typed, and are empty when no change was asked for.
		// The reply comes to didUpdateCustomer.
		GDDCustomerManager
				.getGDDInstance()
				.updateCustomer(
						gddCustomer,
						ed_pwd_old.getText().toString(),
						ed_pwd_new.getText().toString(), this);
	}

	/**
	 * Checks the fields in a fixed order and stops at the first problem, showing its message;
	 * closing any message calls editButtonAction to reopen edit mode. Names must not be empty. A
	 * password change needs the current, new and confirm fields, each at least 8 characters, a new
	 * password that mixes cases, and a confirm that matches. Leaving all three password fields
	 * empty skips every password rule, because empty new and confirm values compare equal.
	 */
	private boolean isInputValid() {

		boolean isInputValid = false;

		if (ed_lastname != null && ed_lastname.getText().toString().length() <= 0) {
			showMsg(R.string.empty_last_name, new MsgAlertDialog.MsgAlertListener() {
				@Override
				public void onCloseClick() {
					editButtonAction();
				}
			});
		} else if (ed_firstname != null && ed_firstname.getText().toString().length() <= 0) {
			showMsg(R.string.empty_first_name, new MsgAlertDialog.MsgAlertListener() {
				@Override
				public void onCloseClick() {
					editButtonAction();
				}
			});
		} else if (ed_pwd_old.getText().toString().length() > 0
				&& ed_pwd_new.getText().toString().length() <= 0) {
			showMsg(R.string.pwd_empty, new MsgAlertDialog.MsgAlertListener() {
				@Override
				public void onCloseClick() {
					editButtonAction();
				}
			});
		} else if (ed_pwd_old.getText().toString().length() > 0
				&& ed_pwd_new.getText().toString().length() > 0
				&& ed_pwd_confirm.getText().toString().length() <= 0) {
			showMsg(R.string.empty_confirm_pwd, new MsgAlertDialog.MsgAlertListener() {
				@Override
				public void onCloseClick() {
					editButtonAction();
				}
			});
		} else if ((ed_pwd_new.getText().toString().length() <= 0
				&& ed_pwd_confirm.getText().toString().length() <= 0)
				|| ed_pwd_old.getText().toString().length() > 0) {
			// Minimum length: any filled password field of 7 characters or fewer fails. For
			// example, "abc1234" (7) fails and "abc12345" (8) passes this check.
			if ((ed_pwd_new.getText().toString().length() > 0 && ed_pwd_new
					.getText().toString().length() <= 7)
					|| (ed_pwd_old.getText().toString().length() > 0 && ed_pwd_old
							.getText().toString().length() <= 7)
					|| (ed_pwd_confirm.getText().toString().length() > 0 && ed_pwd_confirm
							.getText().toString().length() <= 7)) {
				showMsg(R.string.password_checking, new MsgAlertDialog.MsgAlertListener() {
					@Override
					public void onCloseClick() {
						editButtonAction();
					}
				});
			}else if(ed_pwd_new != null && ed_pwd_new.getText().toString().length() > 0
					&& (ed_pwd_new
					.getText()
					.toString()
					.equals(ed_pwd_new.getText().toString().toLowerCase())
					|| ed_pwd_new
							.getText()
							.toString()
							.equals(ed_pwd_new
									.getText().toString()
									.toUpperCase()))){

				// Reached when the new password reads the same lowercased or uppercased, so
				// "abcdefgh" and "12345678" fail while "abcdEFGH" passes. It shows the same
				// message as the length rule.
				showMsg(R.string.password_checking, new MsgAlertDialog.MsgAlertListener() {
					@Override
					public void onCloseClick() {
						editButtonAction();
					}
				});
			} else if (ed_pwd_new != null
					&& ed_pwd_confirm != null
					&& !ed_pwd_new
							.getText()
							.toString()
							.equals(ed_pwd_confirm.getText().toString())) {
				
				showMsg(R.string.pwd_not_match, new MsgAlertDialog.MsgAlertListener() {
					@Override
					public void onCloseClick() {
						editButtonAction();
					}
				});
			} else {
				isInputValid = true;
			}
		} else {
			// Reached when the new or confirm field is filled but the current password is empty.
			showMsg(R.string.empty_current_pwd, new MsgAlertDialog.MsgAlertListener() {
				@Override
				public void onCloseClick() {
					editButtonAction();
				}
			});

		}

		return isInputValid;

	}

	protected void setActionModeTitle() {

		// A missing custom view or title view throws NullPointerException, which is swallowed and
		// leaves the title unset.
		try {
			TextView textView = (TextView) actionMode.getCustomView()
					.findViewById(R.id.title_text_view);
			textView.setText(getStringFromRes(R.string.my_info));
		} catch (NullPointerException e) {
		}

	}

	@Override
	protected void setupActionBar() {
		// Assigned before the base setup, so it is already set when that runs.
		currentActivity = this;
		super.setupActionBar();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	protected void editButtonAction() {
		// Starting the mode runs onCreateActionMode, which makes the form editable.
		actionMode = startSupportActionMode(mActionModeCallback);
		actionMode.setCustomView(getLayoutInflater().inflate(
				R.layout.view_actionbar_title, null));
		setActionModeTitle();

		// The birthday inputs are refilled from the displayed date on each entry, so they start
		// from the shown value.
		if (tv_birthday != null && !tv_birthday.getText().toString().isEmpty()) {
			parseDate(tv_birthday.getText().toString());
		}

		super.editButtonAction();

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// An edit session still open on resume is dropped without saving. The profile is fetched
		// again on every resume, including the first one after onCreate.
		if (actionMode != null) {
			isActionModeSaved = false;
			actionMode.finish();
		}

		getInfo();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * In the read-only layout the password-change block and birthday inputs are hidden and the
	 * birthday shows as text. The gender row stops reacting to taps, and the text fields are
	 * disabled.
	 */
	private void showDemMode() {
		lo_dem_pwd.setVisibility(View.VISIBLE);
		lo_change_pwd.setVisibility(View.GONE);
		img_gender_arrow.setVisibility(View.GONE);
		lo_inner_birthday.setVisibility(View.GONE);
		tv_birthday.setVisibility(View.VISIBLE);
		lo_gender.setOnClickListener(null);
		ed_email.setEnabled(false);
		ed_lastname.setEnabled(false);
		ed_firstname.setEnabled(false);
		ed_contact.setEnabled(false);

	}

	private void showEditMode() {

		lo_dem_pwd.setVisibility(View.GONE);
		lo_change_pwd.setVisibility(View.VISIBLE);
		img_gender_arrow.setVisibility(View.VISIBLE);
		lo_inner_birthday.setVisibility(View.VISIBLE);
		tv_birthday.setVisibility(View.GONE);
		lo_gender.setOnClickListener(this);
		// Email stays disabled in edit mode too, yet updateCustomer still sends the field's text.
		ed_email.setEnabled(false);
		ed_lastname.setEnabled(true);
		ed_firstname.setEnabled(true);
		ed_contact.setEnabled(true);

	}

	/**
	 * Looks up views in the layout set by setContentView, so it must run after that call.
	 */
	protected void setupView() {
		ed_email = (EditText) findViewById(R.id.ed_email);
		ed_pwd_old = (EditText) findViewById(R.id.ed_pwd_old);
		ed_pwd_new = (EditText) findViewById(R.id.ed_pwd_new);
		ed_pwd_confirm = (EditText) findViewById(R.id.ed_pwd_confirm);
		ed_lastname = (EditText) findViewById(R.id.ed_lastname);
		ed_firstname = (EditText) findViewById(R.id.ed_firstname);
		ed_contact = (EditText) findViewById(R.id.ed_contact);
		ed_point = (EditText) findViewById(R.id.ed_point);
		ed_day = (EditText) findViewById(R.id.ed_day);
		ed_month = (EditText) findViewById(R.id.ed_month);
		ed_year = (EditText) findViewById(R.id.ed_year);
		ed_membership = (EditText) findViewById(R.id.ed_membership);

		tv_gender = (TextView) findViewById(R.id.tv_gender);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);

		lo_dem_pwd = (ViewGroup) findViewById(R.id.lo_dem_pwd);
		lo_change_pwd = (ViewGroup) findViewById(R.id.lo_change_pwd);
		lo_gender = (ViewGroup) findViewById(R.id.lo_gender);
		lo_birthday = (ViewGroup) findViewById(R.id.lo_birthday);
		lo_inner_birthday = (ViewGroup) findViewById(R.id.lo_inner_birthday);

		img_gender_arrow = (ImageView) findViewById(R.id.img_gender_arrow);

		lo_gender.setOnClickListener(this);



	}

	/**
	 * Sends two independent requests: the customer, answered through this activity's listener
	 * methods, and the point balance. Only the customer path and a point connection failure stop
	 * the loader. A received point value only updates its field, and an error shows 0.
	 */
	private void getInfo() {
		startLoading();

		GDDCustomerManager
				.getGDDInstance()
				.getCustomer(
						JCAuthorizationManager.getInstance().getOAuth().customerId,
						this);

		PointManager.getInstance().getPoint(new PointManager.PointListener() {
			@Override
			public void didUsePoint(Error error) {
			}

			@Override
			public void didGetPoint(int point, Error error) {
				if (error == null) {
					ed_point.setText(new StringBuilder().append(point).toString());
				} else {
					ed_point.setText("0");
				}
			}

			@Override
			public void didGetPointEarned(int pointEarned, Error error) {
			}

			@Override
			public void didFailedToConnect(Error error) {
				stopLoading();
				ed_point.setText("0");
			}

			@Override
			public void didCancelPoint(Error error) {
			}
		});
	}

	private void setEditMode(boolean isEditMode) {
		if (isEditMode) {
			showEditMode();
		} else {
			showDemMode();
		}
	}

	@Override
	public void didGetCustomer(JCCustomer customer, Error error) {

		// Replies that arrive after the screen is no longer active are ignored, and the loader is
		// left as it is.
		if (!active) {
			return;
		}

		if (error != null) {

			try {

				// The error message is parsed as JSON shaped like
				// {"messages":{"error":[{"code":...}]}}. Only the first entry's code is checked,
				// and a message that cannot be parsed is just logged.
				JSONObject json = new JSONObject(error.getMessage());
				System.out.println(json);

				JSONArray array = json.getJSONObject("messages").getJSONArray(
						"error");

				JSONObject message = (JSONObject) array.get(0);

				int code = message.getInt("code");

				// Code 401 shows acc_is_using and clears the stored OAuth at once. Closing the
				// message sets MineActivity.closeFromMyInfo and finishes this activity.
				if (code == 401) {

					showMsg(R.string.acc_is_using, new MsgAlertDialog.MsgAlertListener() {
						@Override
						public void onCloseClick() {
							MineActivity.closeFromMyInfo = true;
							finish();
						}
					});

					JCHelper.clearOAuth(this);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// A customer is still applied even when an error was handled above.
		if (customer != null) {
			// The cast expects the manager to deliver a GDDCustomer.
			gddCustomer = (GDDCustomer) customer;

			if (gddCustomer.email != null) {
				ed_email.setText(gddCustomer.email);
			}

			if (gddCustomer.lastName != null) {
				ed_lastname.setText(gddCustomer.lastName);
			}

			if (gddCustomer.firstName != null) {
				ed_firstname.setText(gddCustomer.firstName);
			}

			// A literal "null" string is treated like a missing phone number.
			if (gddCustomer.phone != null && !gddCustomer.phone.equals("null")) {
				ed_contact.setText(gddCustomer.phone);
			}

			// Codes 1 and 2 show male and female. Any other code leaves the label blank, but it is
			// kept in gender and sent back on save.
			if (gddCustomer.gender == 1) {
				tv_gender.setText(getStringFromRes(R.string.male));
			} else if (gddCustomer.gender == 2) {
				tv_gender.setText(getStringFromRes(R.string.female));
			} else {
				tv_gender.setText("");
			}

			gender = gddCustomer.gender;

			if (gddCustomer.dob != null) {
				// formatDate keeps the part before the first space, so "1990-05-12 00:00:00"
				// becomes "1990-05-12".
				tv_birthday.setText(formatDate(gddCustomer.dob));
			}

			if (gddCustomer.membership != null) {
				ed_membership.setText(gddCustomer.membership);
			}

		}

		stopLoading();

	}

	@Override
	public void didUpdateCustomer(Error error) {

		if (error == null) {
			// Success clears the birthday and password inputs and reloads. The loader started by
			// updateCustomer stays on until the reload stops it.
			MineActivity.closeFromMyInfo = true;
			clearData();
			getInfo();

		} else {

			stopLoading();

			try {

				JSONObject json = new JSONObject(error.getMessage());
				JSONArray array = json.getJSONObject("messages").getJSONArray(
						"error");

				JSONObject message = (JSONObject) array.get(0);

				int code = message.getInt("code");

				// Code 2 is shown as a wrong current password and reopens edit mode; any other
				// failure, with or without a readable code, shows the general error.
				if (code == 2) {
					showMsg(R.string.pwd_wrong, new MsgAlertDialog.MsgAlertListener() {
						@Override
						public void onCloseClick() {
							editButtonAction();
						}
					});
				} else {
					showMsg(R.string.error_unknown);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				showMsg(R.string.error_unknown);
			}

		}
	}

	@Override
	public void didGetAddresses(ArrayList<JCAddress> addresses, Error error) {
	}

	@Override
	public void didSetAddress(Error error) {
	}

	@Override
	public void didFailedToConnect(Error error) {
		// Shared by the customer load and the update: any connection failure returns the screen to
		// the read-only form.
		setEditMode(false);
		showMsg(R.string.network_connection_error);
		stopLoading();
	}

	@Override
	public void onClick(View v) {

		super.onClick(v);

		if (v.getId() == R.id.lo_gender) {
			showGenderPopUp();
		}

	}

	private void showBirthdayPopUp() {
		dialog = new SelectPopUpDialog(birthdayArr,
				new SelectPopUpDialog.SelectPopUpDialogItemClickListener() {

					@Override
					public void onItemClickListener(AdapterView<?> parent,
							View view, int position, long id) {

						dob = birthdayArr.get(position);
						tv_birthday.setText(dob);

						dialog.dismissAllowingStateLoss();
					}
				});
		dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
		dialog.show(getSupportFragmentManager(), "SelectPopUpDialog");

	}

	private void showGenderPopUp() {
		// The dialog is kept in a field so the item listener can dismiss it.
		dialog = new SelectPopUpDialog(genderArr,
				new SelectPopUpDialog.SelectPopUpDialogItemClickListener() {

					@Override
					public void onItemClickListener(AdapterView<?> parent,
							View view, int position, long id) {

						// Position 0 becomes code 1 and position 1 becomes code 2, the codes
						// didGetCustomer shows as male and female.
						gender = position + 1;
						tv_gender.setText(genderArr.get(position));
						// dismissAllowingStateLoss lets the dismissal go through even after the
						// activity state has been saved.
						dialog.dismissAllowingStateLoss();
					}
				});
		dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
		dialog.show(getSupportFragmentManager(), "SelectPopUpDialog");

	}

	/**
	 * Name, email and contact fields are left alone, since the following getInfo refills them.
	 */
	private void clearData() {
		ed_day.setText("");
		ed_month.setText("");
		ed_year.setText("");
		ed_pwd_old.setText("");
		ed_pwd_new.setText("");
		ed_pwd_confirm.setText("");
	}

	private String formatDate(String date) {
		return date.split(" ")[0];
	}

	/**
	 * Expects the yyyy-mm-dd text that formatDate produces. For example, "1990-05-12" puts 1990,
	 * 05 and 12 into the year, month and day fields.
	 */
	private void parseDate(String date) {
		String[] dateArr = date.split("-");
		ed_year.setText(dateArr[0]);
		ed_month.setText(dateArr[1]);
		ed_day.setText(dateArr[2]);
	}

}
