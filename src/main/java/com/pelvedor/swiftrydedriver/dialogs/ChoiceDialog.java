package com.pelvedor.swiftrydedriver.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.pelvedor.swiftrydedriver.R;
import com.pelvedor.swiftrydedriver.interfaces.TwoChoiceDialog;

/**
 * A yes/no question. Yes calls positiveClick and No calls negativeClick on the listener, after
 * the dialog is dismissed.
 */
public class ChoiceDialog {

    private final Context context;

    public ChoiceDialog(Context context) {
        this.context = context;
    }

    /**
     * Needs a context able to show a window, such as an Activity; each call builds and shows a new
     * dialog.
     */
    public void ShowDialog(String message, final TwoChoiceDialog listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the dialog always ends through one of the two buttons.
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing before the callback lets the listener open another dialog without
                // this one still on screen.
                dialog.dismiss();
                listener.positiveClick();
            }
        });
        builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.negativeClick();
            }
        });
        builder.show();
    }
}
