/*
 * Launches the main screen, waits until the placeline list has at least one row, lets more work
 * run, then draws the whole window into a bitmap, saves it as a PNG under target and prints its
 * path and the texts found on screen. It asserts nothing, so it gives a visual and textual record
 * rather than a pass or fail result.
 */
package com.mibelor.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: the app launched as a device would launch it, against the stand-in server, until the
 * first screen (the placeline) has loaded. It writes target/start.png and prints the visible texts.
 * Run with: mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dtest.output.to.file=false [-Dlat=.. -Dlon=..]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppHarness {

    @Test
    public void start() throws IOException {
        Activity main = launch();
        await("the placeline", () -> ((ExpandableListView) main.findViewById(R.id.standard_yipis)).getCount() > 0);
        pump(1000);
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the native graphics mode on the
        // class makes draw render real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target", "start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        System.out.println("Visible texts: " + texts(screen));
    }
}
