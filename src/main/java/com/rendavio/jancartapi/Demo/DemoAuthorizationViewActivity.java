/*
 * Demo menu that runs one authorization call for each tapped row on the JCAuthorizationManager
 * singleton and passes itself as the listener. Each callback then shows its result as a short
 * toast. Sign-up, sign-in, sign-out and forget-password share showResult. Verify shows only its
 * boolean, and any connection failure shows the fixed network error string.
 */
package com.rendavio.jancartapi.Demo;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.R;

/**
 * Menu screen for the authorization calls, with fixed sample accounts; every result shows as a
 * toast.
 */
public class DemoAuthorizationViewActivity extends DemoRootViewActivity implements JCAuthorizationManager.JCAuthorizationManagerListener {
	/**
	 * Sign-up has its own address. Sign-in, the wrong-password row and forget-password all use
	 * EMAIL with PASSWORD.
	 */
	private static final String SIGN_UP_EMAIL = "demo.signup@example.com";
	private static final String EMAIL = "ada@example.com";
	private static final String PASSWORD = "Secret123";

	/**
	 * Kept as a field so the click listener and the adapter work on the same view that onCreate
	 * looked up.
	 */
	private ListView menuListView;
	private String[] authorizationOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Row order fixes the switch positions below.
		authorizationOptions = new String[] {
				getResources().getString(R.string.authorization_sign_up),
				getResources().getString(R.string.authorization_sign_in),
				getResources().getString(R.string.authorization_sign_in_wrong_password),
				getResources().getString(R.string.authorization_verify),
				getResources().getString(R.string.authorization_sign_out),
				getResources().getString(R.string.authorization_forget_password), };

		setContentView(R.layout.activity_demo_menu_view);
		menuListView = (ListView) this.findViewById(R.id.menu_list_view);
		menuListView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, authorizationOptions));
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				JCAuthorizationManager manager = JCAuthorizationManager.getInstance();
				// position is the row's index in authorizationOptions. A row added to that array
				// needs a matching case here, or default ignores the tap.
				switch (position) {
				case 0:
					manager.signUp(SIGN_UP_EMAIL, PASSWORD, "Demo", "Signup", DemoAuthorizationViewActivity.this);
					break;
				case 1:
					manager.signIn(EMAIL, PASSWORD, DemoAuthorizationViewActivity.this);
					break;
				case 2:
					// Appending "x" gives "Secret123x", which differs from PASSWORD, so this row
					// drives the failing sign-in path and its error toast.
					manager.signIn(EMAIL, PASSWORD + "x", DemoAuthorizationViewActivity.this);
					break;
				case 3:
					manager.verify(DemoAuthorizationViewActivity.this);
					break;
				case 4:
					manager.signOut(DemoAuthorizationViewActivity.this);
					break;
				case 5:
					manager.forgetPassword(EMAIL, DemoAuthorizationViewActivity.this);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * OK when no error came back, otherwise the failure with the server's message when there is one.
	 */
	private void showResult(Error error) {
		String text = getResources().getString(R.string.ok);
		// With an error message "bad login" the toast reads the failed string plus " bad login".
		// With a null message only the failed string shows.
		if (error != null) {
			text = getResources().getString(R.string.failed)
					+ (error.getMessage() != null ? " " + error.getMessage() : "");
		}
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void didForgetPassword(Error error) {
		showResult(error);
	}

	@Override
	public void didSignIn(Error error) {
		showResult(error);
	}

	@Override
	public void didSignUp(Error error) {
		showResult(error);
	}

	@Override
	public void didSignOut(Error error) {
		showResult(error);
	}

	@Override
	public void didVerify(boolean isSuccess, Error error) {
		// The toast reads "true" or "false". The error passed in is not displayed.
		Toast.makeText(this, String.valueOf(isSuccess), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void didFailedToConnect(Error error) {
		// The Error argument is not shown, so every connection failure gives the same message.
		Toast.makeText(this, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
	}
}
