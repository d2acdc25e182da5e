package tw.com.belranor.mommyjob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class PopUpButton {
	
	/**
	 * Shows a message with one neutral button; the listener is empty because tapping any dialog
	 * button already dismisses it.
	 */
	public static void PopUp(Activity context, String txt){
		AlertDialog.Builder MyAlertDialog1 = new AlertDialog.Builder(context);
		MyAlertDialog1.setMessage(txt);
		DialogInterface.OnClickListener OkClick1 = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		
		MyAlertDialog1.setNeutralButton("確認", OkClick1);
		MyAlertDialog1.show();
	}
}
