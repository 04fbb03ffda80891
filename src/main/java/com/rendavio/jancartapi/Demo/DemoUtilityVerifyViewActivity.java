/*
 * Builds and shows verification test values on screen and can also ask JCUtilityManager to verify
 * an app id. generate draws a random 8-character app id, gets a token from the manager, and turns
 * both into binary strings. It fills the text views with xorLoop results for each string and for
 * their andLoop and orLoop combinations. It then picks a random direction and mod and shows the
 * matching request and signature strings. generate runs on each onStart and on the generate
 * button; verify runs on the verify button and shows the result as a toast.
 */
package com.rendavio.jancartapi.Demo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavio.jancartapi.Manager.JCUtilityManager;
import com.rendavio.jancartapi.R;

import java.util.Random;
import java.util.Timer;

public class DemoUtilityVerifyViewActivity extends DemoRootViewActivity {
	private TextView appIdTextView;
	private TextView tokenTextView;
	private TextView checksumAppIdTextView;
	private TextView checksumAppIdAndTokenTextView;
	private TextView checksumAppIdOrTokenTextView;
	private TextView checksumTokenTextView;
	private TextView directionTextView;
	private TextView modTextView;
	private TextView requestTextView;
	private TextView responseTextView;

	private Timer t;
	private Random r;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo_utility_verify_view);
		r = new Random();
		appIdTextView = (TextView) this.findViewById(R.id.app_id_text_view);
		tokenTextView = (TextView) this.findViewById(R.id.token_text_view);
		directionTextView = (TextView) this
				.findViewById(R.id.direction_text_view);
		modTextView = (TextView) this.findViewById(R.id.mod_text_view);

		checksumAppIdTextView = (TextView) this
				.findViewById(R.id.checksum_app_id_text_view);
		checksumAppIdAndTokenTextView = (TextView) this
				.findViewById(R.id.checksum_app_id_and_token_text_view);
		checksumTokenTextView = (TextView) this
				.findViewById(R.id.checksum_token_text_view);
		checksumAppIdOrTokenTextView = (TextView) this
				.findViewById(R.id.checksum_app_id_or_token_text_view);
		
		requestTextView = (TextView) this.findViewById(R.id.request_text_view);
		responseTextView = (TextView) this.findViewById(R.id.response_text_view);
		
		Button generateButton = (Button) findViewById(R.id.generate_button);
		generateButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				generate();
			}
			
		});
		Button verifyButton = (Button) findViewById(R.id.verify_button);
		verifyButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				verify();
			}
			
		});
	}

	/**
	 * generate is called here so that new values appear each time the screen becomes visible. By
	 * this point onCreate has already found every text view and created the Random that generate
	 * uses.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		generate();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Each call replaces every shown value. Because a new app id is drawn each time, the
	 * checksums, request and signature all change together.
	 */
	private void generate(){
		//Random
		char[] appIdChars = getAppId();
		char[] tokenChars = JCUtilityManager.getInstance().getToken();

		appIdTextView.setText(String.valueOf(appIdChars));
		tokenTextView.setText(String.valueOf(tokenChars));

		// Calculate Checksum
		String apiArr = JCUtilityManager.getInstance().getBinary(appIdChars);
		int appIdChecksum = JCUtilityManager.getInstance().xorLoop(apiArr);
		checksumAppIdTextView.setText(String.valueOf(appIdChecksum));

		String tokenArr = JCUtilityManager.getInstance().getBinary(tokenChars);
		int tokenChecksum = JCUtilityManager.getInstance().xorLoop(tokenArr);
		checksumTokenTextView.setText(String.valueOf(tokenChecksum));

		// andLoop and orLoop each join the two binary strings first, and xorLoop then reduces the
		// result to one int for display.
		int andChecksum = JCUtilityManager.getInstance().xorLoop(
				JCUtilityManager.getInstance().andLoop(apiArr, tokenArr));
		checksumAppIdAndTokenTextView.setText(String.valueOf(andChecksum));

		int orChecksum = JCUtilityManager.getInstance().xorLoop(
				JCUtilityManager.getInstance().orLoop(apiArr, tokenArr));
		checksumAppIdOrTokenTextView.setText(String.valueOf(orChecksum));

		// direction is 0 or 1, and mod ranges from 0 to 7.
		int direction = r.nextInt(2);
		directionTextView.setText(String.valueOf(direction));
		int mod = r.nextInt(8);
		modTextView.setText(String.valueOf(mod));

		// Request
		String request = JCUtilityManager.getInstance().getVerifyToken(
				direction, mod, appIdChars, tokenChars);

		// Signature
		String response = JCUtilityManager.getInstance().signature(
				direction == 1 ? true : false, mod, tokenChars);
		
		requestTextView.setText(request);
		responseTextView.setText(response);

	}
	
	private void verify(){
		// A fixed app id string is sent, and the reply's boolean is shown as "true" or "false".
		JCUtilityManager.getInstance().verifyApp("YOUR_APP_ID", new JCUtilityManager.JCUtilityManagerListener(){

			@Override
			public void didGetTime(long time, Error error) {
				// Nothing
			}

			@Override
			public void didVerifyApp(boolean isValid, Error error) {
				Toast.makeText(DemoUtilityVerifyViewActivity.this, String.valueOf(isValid),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void didFailedToConnect(Error error) {
				Toast.makeText(DemoUtilityVerifyViewActivity.this, R.string.network_connection_error,
						Toast.LENGTH_SHORT).show();
			}
			
			
			
		});
	}
	
	/**
	 * Each of the 8 characters is drawn uniformly from the 36 characters 0-9 and a-z. For example,
	 * a draw of 10 gives 'a' and a draw of 35 gives 'z'.
	 */
	private char[] getAppId(){
		char[] appIdArr = new char[8];
		final String letters = "0123456789abcdefghijklmnopqrstuvwxyz";
		for (int i = 0; i < 8; i++) {
			appIdArr[i] = letters.charAt(r.nextInt(letters.length()));
		}
		return appIdArr;
	}
}
