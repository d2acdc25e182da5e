/*
 * Shows a message in an AlertDialog with one neutral button whose handler is empty, so a tap only
 * closes the dialog.
 */
package tw.com.belranor.mommyjob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class PopUpButton {
	
	public static void PopUp(Activity context, String txt){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(txt);
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		
		// AlertDialog buttons dismiss the dialog themselves after the listener runs.
		alertDialog.setNeutralButton("確認", okClick);
		alertDialog.show();
	}
}
