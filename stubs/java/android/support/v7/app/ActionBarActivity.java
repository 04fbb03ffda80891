// Stands in for appcompat-v7's android.support.v7.app.ActionBarActivity (not on Maven Central):
// a support-v4 FragmentActivity whose support action bar and support action mode hand on to the
// framework action bar and action mode, as appcompat did on API 14 and later.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class ActionBarActivity extends FragmentActivity {

    /** Null when the window has no framework action bar. */
    public ActionBar getSupportActionBar() {
        final android.app.ActionBar frameworkBar = getActionBar();
        if (frameworkBar == null) {
            return null;
        }
        // A new wrapper on every call, unlike appcompat, which hands back the same ActionBar each
        // time, so compare by identity with care.
        return new ActionBar() {
            @Override
            public View getCustomView() {
                return frameworkBar.getCustomView();
            }
        };
    }

    /** Null when the framework does not start an action mode. */
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        final FrameworkActionMode mode = new FrameworkActionMode();
        android.view.ActionMode started = startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode frameworkMode, Menu menu) {
                mode.frameworkMode = frameworkMode;
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode frameworkMode, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode frameworkMode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode frameworkMode) {
                callback.onDestroyActionMode(mode);
            }
        });
        return started == null ? null : mode;
    }

    private static class FrameworkActionMode extends ActionMode {
        android.view.ActionMode frameworkMode;

        @Override
        public void setCustomView(View view) {
            frameworkMode.setCustomView(view);
        }

        @Override
        public View getCustomView() {
            return frameworkMode.getCustomView();
        }

        @Override
        public MenuInflater getMenuInflater() {
            return frameworkMode.getMenuInflater();
        }

        @Override
        public void finish() {
            frameworkMode.finish();
        }
    }
}
