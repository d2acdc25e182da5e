package tw.com.belranor.mommyjob;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import backend.Backend;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as a person does: starts MainActivity against the backend stand-in, taps tabs and
 * buttons, types, and waits for background work by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** The stand-in's member: discount 9 (tenths), password mama123. */
	protected static final String MEMBER = "mama@mail.example";
	protected MainActivity activity;
	/** Drives the activity's life: rotation, going to the background. */
	protected ActivityController<MainActivity> controller;

	/** Seeds the stand-in anew and launches the app. */
	protected MainActivity start(Intent intent) throws Exception {
		Backend.start();
		return launch(intent);
	}

	/** Launches the app again, keeping the stand-in's store, the preferences and the files. */
	protected MainActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected MainActivity start() throws Exception {
		return start(new Intent());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper, moving its clock on, until the condition holds; ten seconds at most. */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting");
	}

	protected TabHost tabHost() {
		return (TabHost) activity.findViewById(android.R.id.tabhost);
	}

	protected void tapTab(int index) {
		tabHost().getTabWidget().getChildTabViewAt(index).performClick();
		idle();
	}

	/** The screen on top: the last view in the tab content. */
	protected View screen() {
		ViewGroup content = (ViewGroup) activity.findViewById(R.id.realtabcontent);
		return content.getChildAt(content.getChildCount() - 1);
	}

	protected <T extends View> T view(int id) {
		return (T) screen().findViewById(id);
	}

	/** Taps a view; a toast from before the tap no longer counts. */
	protected void tap(int id) {
		ShadowToast.reset();
		view(id).performClick();
		idle();
	}

	protected void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Waits for the list to have at least that many rows, laid out. */
	protected ListView list(int id, int rows) {
		waitFor(() -> view(id) instanceof ListView && ((ListView) view(id)).getAdapter() != null
				&& ((ListView) view(id)).getAdapter().getCount() >= rows);
		ListView list = view(id);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, 20000);
		return list;
	}

	/** The texts of one view in each row of a laid-out list. */
	protected static java.util.List<String> column(ListView list, int id) {
		java.util.List<String> texts = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(rowText(list.getChildAt(i), id));
		}
		return texts;
	}

	protected static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String waitForToast() {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return toast();
	}

	/** Waits for a popup with a message, such as PopUpButton's, and returns its message. */
	protected String waitForPopup() {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage() != null
					&& !(d instanceof android.app.ProgressDialog);
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected SharedPreferences prefs() {
		return activity.getSharedPreferences("MyPrefsFile", 0);
	}

	/** Stores the stand-in's member as LoginActivity does after a login. */
	protected void loggedIn() {
		prefs().edit().putString("mem_id", MEMBER).putString("mem_name", "王小美").putString("mem_phone", "0912345678")
				.putString("mem_mail", MEMBER).putInt("mem_kou", 9).commit();
	}

	/** Turns the device: the activity is made anew from its saved state. */
	protected void rotate() {
		controller.recreate();
		activity = controller.get();
		idle();
	}

	/** Holds every request to the stand-in in flight until {@link #answerRequests()}. */
	protected static void holdRequests() {
		Backend.held = 0;
		Backend.gate = new java.util.concurrent.CountDownLatch(1);
	}

	/** Waits for a request to reach the stand-in and be held there. */
	protected static void requestHeld() {
		waitFor(() -> Backend.held > 0);
	}

	protected static void answerRequests() {
		Backend.gate.countDown();
	}

	protected Intent nextStartedActivity() {
		return shadowOf(activity).getNextStartedActivity();
	}
}
