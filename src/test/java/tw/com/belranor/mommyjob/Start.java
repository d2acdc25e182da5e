/*
 * Runs the app once for inspection rather than for assertions. It starts Backend, builds
 * MainActivity with an optional tab from the "tab" system property, then keeps running the main
 * looper. Afterwards it prints every visible text and saves a PNG of the window. The qualifiers
 * fix the screen at 360 by 640 dp at xhdpi.
 */
package tw.com.belranor.mommyjob;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part. Starts the backend stand-in, builds MainActivity (with the tab
 * given by -Dtab as its "id" extra), lets the background work settle, prints the texts on screen
 * and writes a screenshot to target/screen.png. Run: mvn test -Dtest=Start [-Dtab=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Backend.start();
		Intent intent = new Intent();
		// Without -Dtab no "id" extra is set, so the activity opens its default tab.
		if (System.getProperty("tab") != null) {
			intent.putExtra("id", Integer.parseInt(System.getProperty("tab")));
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// A hundred idles with a 20 ms sleep between them give background threads about two
		// seconds to post results, which each idle then runs on the main thread.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		View root = activity.getWindow().getDecorView();
		print(root);
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode makes draw render real pixels into the bitmap.
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}

	/**
	 * Depth-first walk that prints each non-empty TextView. A view that is not VISIBLE is skipped
	 * along with its whole subtree, so hidden screens print nothing.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
