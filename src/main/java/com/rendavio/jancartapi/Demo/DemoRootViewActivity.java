/*
 * Base Activity for the demo screens: onCreate only passes on to Activity, and a protected
 * textView field is declared for subclasses.
 */
package com.rendavio.jancartapi.Demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class DemoRootViewActivity extends Activity {
	protected TextView textView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
