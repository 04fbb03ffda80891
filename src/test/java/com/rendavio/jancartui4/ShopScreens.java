package com.rendavio.jancartui4;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.stubserver.ShopServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What a user of the shop app sees and does, for the tests and the start: the stand-in server,
 * waiting for the server's answers on the main looper, following started screens, reading texts.
 */
public final class ShopScreens {
    private ShopScreens() {
    }

    /** Starts the stand-in server with fresh data. */
    public static void startServer() {
        // Stops first, so the data is fresh even if an earlier test left the server running.
        ShopServer.stop();
        ShopServer.start();
    }

    /**
     * The host's part: an installed package carries its signing certificate, which the start
     * screen reads. Robolectric's package manager holds none until it is given one.
     */
    public static void signPackage() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Changes the package's info in place, so it must run before the start screen reads the
        // certificate.
        info.signatures = new Signature[] {new Signature("0123456789abcdef")};
    }

    /** Starts the shop app's start screen as the launcher would. */
    public static MainFlowActivity startMain() {
        signPackage();
        return Robolectric.buildActivity(MainFlowActivity.class).setup().get();
    }

    /** Whether the app's loading indicator is up. */
    public static boolean loading(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("JCLoadingDialogFragment") != null;
    }

    /** Waits until the start screen has built its pages from the server and shows the licence answer. */
    public static MainFlowActivity whenLoaded(MainFlowActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Loaded means the pager has its adapter, no loading dialog is up and a dialog is shown.
        waitFor(() -> pager.getAdapter() != null && !loading(main) && !dialogs(main).isEmpty());
        return main;
    }

    /** Idles the main looper until the condition holds, for at most fifteen seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, since server answers come from other threads and not from looper
        // time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the work posted to the main looper; the condition is checked after each idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that already holds never times out.
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            try {
                // Gives background threads time to post their answers.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the screen that the given one asked for, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Taking the next started intent consumes it, so each follow needs a newly started screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started", intent != null);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped, so lists hold only words actually shown.
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The texts on an activity's screen and in the dialogs it shows. */
    public static List<String> screenTexts(FragmentActivity activity) {
        List<String> out = texts(activity.getWindow().getDecorView());
        for (DialogFragment dialog : dialogs(activity)) {
            // Dialog windows are apart from the activity's decor view, so their texts come after
            // the screen's.
            out.addAll(texts(dialog.getDialog().getWindow().getDecorView()));
        }
        return out;
    }

    /** The dialogs shown by an activity's fragment manager. */
    public static List<DialogFragment> dialogs(FragmentActivity activity) {
        List<DialogFragment> out = new ArrayList<>();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // A null fragment list counts as no dialogs.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Only dialogs that are showing count; dismissed ones still held by the manager
                // are left out.
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                        && ((DialogFragment) fragment).getDialog().isShowing()) {
                    out.add((DialogFragment) fragment);
                }
            }
        }
        return out;
    }

    /** Draws a view into a PNG file under target/ and returns the file. */
    public static File screenshot(View root, String name) throws IOException {
        // Width and height are at least 1 because createBitmap refuses a zero size, as on a view
        // not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        // Creates target/ if it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
