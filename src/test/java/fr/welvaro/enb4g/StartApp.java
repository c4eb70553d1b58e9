/*
 * Runs the app once as a device would and dumps what it shows: the activity goes through its
 * lifecycle, printTexts walks the window's view tree printing every visible non-empty text, and
 * the decor view is drawn into a bitmap saved as target/screenshot.png. Native graphics mode makes
 * the drawing produce real pixels.
 */
package fr.welvaro.enb4g;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app as Android would, the Application from the manifest, then the
 * launcher activity through its lifecycle; prints the texts on the screen and writes target/screenshot.png.
 * -Dgrant=true grants the permissions first, as a user tapping "allow" would; without it the app shows its onboarding.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the system property grant, so this step runs only with
        // -Dgrant=true.
        if (Boolean.getBoolean("grant")) {
            AppTestRunner.grantAll();
            AppTestRunner.radioService();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains posted layout and fragment work before the tree is read.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Bitmap.createBitmap rejects a zero width or height, so a root with no size still gets a
        // 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG ignores the quality value; compress still needs one.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible cuts off its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
