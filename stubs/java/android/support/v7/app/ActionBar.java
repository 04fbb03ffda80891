// Stands in for appcompat-v7's android.support.v7.app.ActionBar (not on Maven Central):
// only getCustomView(), answered by the framework action bar that ActionBarActivity wraps.
package android.support.v7.app;

import android.view.View;

public abstract class ActionBar {

    public abstract View getCustomView();
}
