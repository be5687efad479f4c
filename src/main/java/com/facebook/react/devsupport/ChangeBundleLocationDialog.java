/*
 * Builds and shows a modal dialog where a developer types a packager host, pre-filled with the
 * current debug server host. The singleton's show method stacks a label, a text field, a row of
 * shortcut buttons that refill the field, instructions containing the adb reverse command, and its
 * own save and cancel buttons in a vertical layout, then wraps that layout in an AlertDialog. Save
 * hands the typed text to the caller's listener and closes the dialog. Nothing is written to the
 * developer settings here, so applying the value is entirely up to the listener.
 */
package com.facebook.react.devsupport;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.R;
import com.facebook.react.modules.debug.interfaces.DeveloperSettings;
import com.facebook.react.modules.systeminfo.AndroidInfoHelpers;

import java.util.Objects;

/**
 * Dialog for changing the packager host/port.
 */
public final class ChangeBundleLocationDialog {

        /**
         * The private constructor makes this the only instance; the class keeps no state, so each
         * show call builds a fresh dialog.
         */
        public static final ChangeBundleLocationDialog INSTANCE = new ChangeBundleLocationDialog();

        private ChangeBundleLocationDialog() {}

        /**
         * Receives the raw text of the input field when save is pressed, with no trimming or
         * validation, so it may be empty.
         */
        public interface ChangeBundleLocationDialogListener {
                void onClick(String input);
        }

        public final void show(
                        Context context,
                        DeveloperSettings devSettings,
                        ChangeBundleLocationDialogListener onClickListener) {
                // Read once; the field's initial text and the first shortcut button both use this
                // snapshot, so later settings changes are not reflected in an open dialog.
                String host = devSettings.getPackagerConnectionSettings().getDebugServerHost();

                // Create a layout for the dialog
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Converts dp to pixels, truncating toward zero: at density 1.5, margin is 4 × 1.5
                // = 6 px and padding is 16 × 1.5 = 24 px. Padding is also reused as the bottom
                // margin of the instructions text.
                int margin = (int) (4 * context.getResources().getDisplayMetrics().density);
                int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
                layout.setPadding(padding, padding, padding, padding);

                // Create a TextView for the label
                TextView label = new TextView(context);
                label.setText(context.getString(R.string.catalyst_change_bundle_location_input_label));
                label.setLayoutParams(
                                new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));

                // Create an EditText for the input
                EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setHint(context.getString(R.string.catalyst_change_bundle_location_input_hint));
                input.setBackgroundResource(android.R.drawable.edit_text);
                input.setHintTextColor(Color.LTGRAY);
                input.setTextColor(Color.BLACK);
                // Pre-filling means pressing save without edits passes the current host back
                // unchanged.
                input.setText(host);

                // Copy the host address from the packager to the text field.
                Button hostButton = new Button(context);
                hostButton.setText(host);
                hostButton.setTextSize(12.0F);
                hostButton.setAllCaps(false);
                // The lambda captures the snapshot taken above, so this restores the original host
                // even after the user has edited the field.
                hostButton.setOnClickListener(view -> input.setText(host));

                // Copy the device's default server host to the text field
                String inspectorHost = AndroidInfoHelpers.INSTANCE.getServerHost(context);
                Button deviceButton = new Button(context);
                deviceButton.setText(inspectorHost);
                deviceButton.setTextSize(12.0F);
                deviceButton.setAllCaps(false);
                // The device default host comes from AndroidInfoHelpers and may differ from the
                // configured packager host.
                deviceButton.setOnClickListener(view -> input.setText(inspectorHost));

                // Create a LinearLayout for the buttons
                LinearLayout buttonLayout = new LinearLayout(context);
                buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
                buttonLayout.setLayoutParams(
                                new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));

                buttonLayout.addView(hostButton);
                // Objects.equals also tolerates a null host. The second button is added only when
                // it would offer a different value, so two identical buttons never appear.
                if (!Objects.equals(host, inspectorHost)) {
                        buttonLayout.addView(deviceButton);
                }

                // TextView for device information
                TextView deviceInfoText = new TextView(context);
                // The instructions string is formatted with the adb reverse TCP command for this
                // context, so the user sees the exact command to run.
                deviceInfoText.setText(
                                context.getString(
                                                R.string.catalyst_change_bundle_location_instructions,
                                                AndroidInfoHelpers.getAdbReverseTcpCommand(context)));
                LinearLayout.LayoutParams params =
                                new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, margin, 0, padding);
                deviceInfoText.setLayoutParams(params);

                // Save button
                Button saveButton = new Button(context);
                saveButton.setText(context.getString(R.string.catalyst_change_bundle_location_apply));

                // Cancel button
                Button cancelButton = new Button(context);
                cancelButton.setText(context.getString(R.string.catalyst_change_bundle_location_cancel));

                // Add views to the layout
                layout.addView(label);
                layout.addView(input);
                layout.addView(buttonLayout);
                layout.addView(deviceInfoText);
                layout.addView(saveButton);
                layout.addView(cancelButton);

                // The dialog is created after the views exist but before the listeners are set,
                // because the save and cancel lambdas need a reference to it. No positive or
                // negative builder buttons are used, so save and cancel take effect only through
                // the listeners below.
                AlertDialog alertDialog =
                                new AlertDialog.Builder(context)
                                                .setTitle(context.getString(R.string.catalyst_change_bundle_location))
                                                .setView(layout)
                                                .create();

                // The listener runs before dismiss, so it sees the text while the dialog is still
                // showing. If it throws, the dialog stays open.
                saveButton.setOnClickListener(view -> {
                        onClickListener.onClick(input.getText().toString());
                        alertDialog.dismiss();
                });

                // Cancel only dismisses the dialog; the listener is never called.
                cancelButton.setOnClickListener(view -> alertDialog.dismiss());

                alertDialog.show();
        }
}
