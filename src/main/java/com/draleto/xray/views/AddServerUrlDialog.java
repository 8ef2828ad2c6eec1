/*
 * Dialog for adding a server URL to the list held by ConnectionData and then updating the spinner
 * that shows that list. Each text change checks the input and stores it in editUrl only when it
 * passes, and the OK button is enabled only at that point. Pressing OK, pressing Enter or the Done
 * action appends the URL unless an equal string is already in the list; a duplicate shows a toast
 * and leaves the dialog open. The spinner, its adapter and the empty-state label belong to the
 * caller, and the dialog changes them directly.
 */
package com.draleto.xray.views;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draleto.xray.R;
import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.utils.ProjectPreferenceUtils;

public class AddServerUrlDialog extends Dialog {

    private ConnectionData connectionData;
    private ArrayAdapter adapter;
    private Spinner spinner;
    private TextView emptySpinner;
    /**
     * Holds the last text that passed validation, or null; null makes both OK and the editor
     * action do nothing.
     */
    private String editUrl;
    private Button buttonOk;

    public AddServerUrlDialog(Context context, ConnectionData connectionData, Spinner spinner,
                              ArrayAdapter adapter, TextView emptySpinner) {
        super(context);
        this.connectionData = connectionData;
        this.spinner = spinner;
        this.adapter = adapter;
        this.emptySpinner = emptySpinner;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_server_url);

        // The back key dismisses the dialog and is consumed.
        setOnKeyListener((dialog, keyCode, event) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss();
                return true;
            }
            return false;
        });

        buttonOk = findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(v -> {
            if (editUrl != null) {
                if (isUrlInList(editUrl)) {
                    Toast.makeText(context, R.string.toast_url_already_exists, Toast.LENGTH_SHORT).show();
                } else {
                    changeServerUrl(editUrl);
                    dismiss();
                }
            }
        });
        // Starts disabled because nothing has been typed yet; the text validator turns it on.
        buttonOk.setEnabled(false);

        Button cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(v -> dismiss());

        EditText editServerUrl = findViewById(R.id.edit_server_url);
        if (editServerUrl != null) {
            editServerUrl.addTextChangedListener(new TextViewValidator(editServerUrl) {
                @Override
                public void validate(TextView textView, String newText) {
                    onChangingServerUrl(newText, editServerUrl);
                }
            });
            editServerUrl.setOnEditorActionListener((v, actionId, event) -> {
                // Accepts either a hardware Enter key event or the IME Done action and runs the
                // same duplicate check as the OK button.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (editUrl != null) {
                        if (isUrlInList(editUrl)) {
                            Toast.makeText(context, R.string.toast_url_already_exists, Toast.LENGTH_SHORT).show();
                        } else {
                            changeServerUrl(editUrl);
                            dismiss();
                        }
                    }
                }
                // Returning false lets the editor's default handling of the action run as well.
                return false;
            });
            editServerUrl.setSelection(editServerUrl.length());
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.
                    INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // Forces the soft keyboard open so the user can type at once.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            editServerUrl.requestFocus();
        }
    }

    /**
     * Keeps the error text, editUrl and the OK button's state in step with the current input.
     */
    private void onChangingServerUrl(String newText, EditText editServerUrl) {
        if (editServerUrl != null) {
            String validity = validateServerUrl(newText);
            if (!validity.equals("")) {
                editServerUrl.setError(validity);
                editUrl = null;
                buttonOk.setEnabled(false);
            } else {
                editServerUrl.setError(null);
                editUrl = newText;
                buttonOk.setEnabled(true);
            }
        }
    }

    /**
     * Exact, case-sensitive string comparison, so URLs that differ only in case or in a trailing
     * slash both count as new.
     */
    private boolean isUrlInList(String url) {
        for (String s : connectionData.getServerUrls()) {
            if (url.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when the URL is acceptable and an error message otherwise; only
     * emptiness and a maximum length are checked.
     */
    private String validateServerUrl(String serverUrl) {
        if (TextUtils.isEmpty(serverUrl)) {
            return getContext().getResources().getString(R.string.error_field_empty);
        }
        if (serverUrl.length() > ProjectPreferenceUtils.TEXT_FIELD_URL_MAX_LENGTH) {
            return getContext().getResources().getString(R.string.error_field_too_long);
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private void changeServerUrl(String editedUrl) {
        if (editedUrl != null) {
            // Appends the URL to the list from getServerUrls, then selects the adapter's last
            // entry, which is the new URL only when the adapter shows that same list in the same
            // order.
            connectionData.getServerUrls().add(editedUrl);
            adapter.notifyDataSetChanged();
            spinner.setAdapter(adapter);
            spinner.setSelection(adapter.getCount() - 1);
            // Once an entry exists, the spinner is shown in place of the empty-state label.
            spinner.setVisibility(View.VISIBLE);
            emptySpinner.setVisibility(View.GONE);
        }
    }
}
