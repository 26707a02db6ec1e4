/*
 * A styled message dialog with one or two buttons. The constructor stores the title id, the
 * message text and the listener; onCreate then inflates dialog_layout, fills the views, and wires
 * the buttons to listeners that dismiss and then notify.
 */
package com.android.jtl.bluetoothspp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.jtl.bluetoothspp.R;

public class MessageDialog extends Dialog {
    private TextView titleView;
    private TextView messageView;
    private Button leftButton;
    private Button rightButton;
    private int titleResId;
    private String messageText;
    private boolean singleButton;
    DialogActionListener listener;

    public MessageDialog(Context context, DialogActionListener listener, int titleResId, int messageResId,
            boolean singleButton) {
        super(context, R.style.MyDialog);
        this.titleResId = titleResId;
        this.listener = listener;
        // The message is looked up now, so an unknown messageResId throws at construction rather
        // than when the dialog is shown.
        this.messageText = context.getResources().getString(messageResId);
        this.singleButton = singleButton;
        getWindow().setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout);
        titleView = (TextView) findViewById(R.id.dialog_title);
        // A titleResId of 0 means no title, so the title view is hidden instead of filled.
        if (titleResId != 0) {
            titleView.setText(titleResId);
        } else {
            titleView.setVisibility(View.GONE);
        }
        messageView = (TextView) findViewById(R.id.dialog_message);
        messageView.setText(messageText);
        leftButton = (Button) findViewById(R.id.dialog_left_btn);
        leftButton.setOnClickListener(new LeftButtonListener(this));
        rightButton = (Button) findViewById(R.id.dialog_right_btn);
        rightButton.setOnClickListener(new RightButtonListener(this));
        // In single-button mode only the left button shows, using the single-button selector, and
        // it still reports onLeftClick.
        if (singleButton) {
            leftButton.setBackgroundResource(R.drawable.dialog_single_button_selector);
            rightButton.setVisibility(View.GONE);
        }
    }

}
