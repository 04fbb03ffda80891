/*
 * Runs the demo menu screen under Robolectric at a fixed screen size with native graphics, keeping
 * the shop server up for the whole class. It prints each row of the menu list to standard output
 * and renders the window into a PNG under target.
 */
package com.rendavio.jancartapi.Demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.rendavio.jancartapi.R;
import com.rendavio.stubserver.ShopServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the API demo: the stand-in server, then DemoMenuViewActivity; prints the rows it shows
 * and saves a screenshot to target/demo-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DemoStart {
    /**
     * Runs once before any test of the class, so the screen's server calls have something to
     * answer them.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ShopServer.start();
    }

    @AfterClass
    public static void stopServer() {
        ShopServer.stop();
    }

    @Test
    public void start() throws Exception {
        DemoMenuViewActivity menu = DemoScreens.menu();
        ListView list = (ListView) menu.findViewById(R.id.menu_list_view);
        System.out.println("API demo menu:");
        // Reads the rows straight from the adapter, so what is printed is each item's toString.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + i + ": " + list.getAdapter().getItem(i));
        }
        View root = menu.getWindow().getDecorView();
        // Sized from the decor view as laid out; createBitmap throws if either size is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/demo-menu.png");
        // The path is relative to the working directory, and FileOutputStream fails unless the
        // target directory exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
