/*
 * A single test used as a launcher, not as a check: it asserts nothing, lays the window out at a
 * fixed 480 by 800 pixels, draws it into a bitmap with native graphics, writes the PNG and walks
 * the view tree printing every visible text.
 */
package com.weltarex.download;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/**
 * Starts the app: MainActivity from the launcher, with the stub services. Saves the screen as
 * target/screen.png and prints the texts on it. Run with
 * mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

        @Test
        public void launch() throws Exception {
                MainActivity activity = AppHost.start(AppHost.STUB_DATA);

                View screen = activity.getWindow().getDecorView();
                // EXACTLY specs force the decor view to 480 by 800 whatever the emulated screen
                // is; layout must follow before draw.
                screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                screen.layout(0, 0, 480, 800);
                // Same size as the layout, so the whole screen fits the bitmap.
                Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                // The target folder must already exist, as the file stream does not create
                // folders.
                try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screen saved as target/screen.png; texts on it:");
                printTexts(screen);
        }

        private static void printTexts(View view) {
                // A view that is not visible hides its whole subtree, so the walk stops there.
                if (view.getVisibility() != View.VISIBLE) {
                        return;
                }
                if (view instanceof TextView) {
                        TextView text = (TextView) view;
                        // Prints class name and text in quotes, with the hint added only when one
                        // is set.
                        System.out.println("  " + text.getClass().getSimpleName() + ": \"" + text.getText()
                                + (text.getHint() != null ? "\" (hint \"" + text.getHint() + "\")" : "\""));
                }
                if (view instanceof ViewGroup) {
                        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                                printTexts(((ViewGroup) view).getChildAt(i));
                        }
                }
        }
}
