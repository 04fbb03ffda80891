// Stands in for appcompat-v7's android.support.v7.view.ActionMode (not on Maven Central):
// the members the shop app calls, implemented by ActionBarActivity over the framework action mode.
package android.support.v7.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionMode {

    public abstract void setCustomView(View view);

    public abstract View getCustomView();

    public abstract MenuInflater getMenuInflater();

    public abstract void finish();

    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }
}
