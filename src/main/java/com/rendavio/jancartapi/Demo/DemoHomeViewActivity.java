/*
 * Ties the home data request to onStart rather than onCreate, so coming back to this screen from
 * another one sends a new JCHomeManager.getHome call. Each call gets a new anonymous listener,
 * which reports through a toast.
 */
package com.rendavio.jancartapi.Demo;

import android.os.Bundle;
import android.widget.Toast;

import com.rendavio.jancartapi.Manager.JCHomeManager;
import com.rendavio.jancartapi.Model.JCHome;
import com.rendavio.jancartapi.R;

/**
 * Fetches the home data each time the screen becomes visible and shows the outcome as a toast.
 */
public class DemoHomeViewActivity extends DemoRootViewActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.activity_home_title);

		setContentView(R.layout.activity_demo_home_view);

	}
	@Override
	public void onStart(){
			super.onStart();
			JCHomeManager.getInstance().getHome(new JCHomeManager.JCHomeManagerListener(){

				@Override
				public void didGetHome(JCHome home, Error error) {
					// A null error shows the OK string; otherwise the text of error.getMessage()
					// is shown.
					Toast.makeText(DemoHomeViewActivity.this, error == null ? getString(R.string.ok) : error.getMessage(), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void didFailedToConnect(Error error) {
					// A connection failure shows the fixed network error string instead of any
					// message from the error.
					Toast.makeText(DemoHomeViewActivity.this, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
				}
				
			});
	}
}
