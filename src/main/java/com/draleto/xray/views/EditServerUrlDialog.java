/*
 * Renames one entry in a caller-owned list of server URLs through a small dialog. Each text change
 * is checked by onChangingServerUrl, which either stores the text in editUrl and enables OK, or
 * clears editUrl and disables OK. The OK button and the keyboard's Enter/Done action apply the
 * same duplicate rule before calling changeServerUrl. That method replaces the entry in place,
 * refreshes the shared adapter and spinner, moves profiles from the old URL to the new one, and
 * reselects the entry.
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
import com.draleto.xray.data.local.Profile;
import com.draleto.xray.utils.ProjectPreferenceUtils;

public class EditServerUrlDialog extends Dialog {

    private ArrayAdapter<String> adapter;
    private Spinner spinner;
    private Button buttonOk;
    private ConnectionData connectionData;
    /**
     * The entry being edited; it is used to find the list slot to overwrite and to let an
     * unchanged URL pass the duplicate check.
     */
    private String originalServerUrl;
    /**
     * Last text that passed validation, or null after an empty or too-long edit; while null,
     * neither OK nor Enter/Done saves anything.
     */
    private String editUrl;

    public EditServerUrlDialog(Context context,
                               ConnectionData connectionData,
                               Spinner spinner,
                               ArrayAdapter<String> adapter,
                               String originalServerUrl) {
        super(context);
        this.connectionData = connectionData;
        this.spinner = spinner;
        this.adapter = adapter;
        this.originalServerUrl = originalServerUrl;
        this.editUrl = originalServerUrl;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_server_url);

        // Back closes the dialog without applying the edit, and returning true consumes the key.
        this.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.dismiss();
                return true;
            }
            return false;
        });

        TextView textEditUrlWarning = this.findViewById(R.id.text_edit_url_warning);
        textEditUrlWarning.setVisibility(View.VISIBLE);

        buttonOk = this.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(view -> {
            if (editUrl != null) {
                // An existing URL is accepted only when it is the original, so confirming
                // unchanged text still closes the dialog. Choosing another entry already in the
                // list shows a toast and keeps the dialog open.
                if (getUrlIndexInList(editUrl) == -1 || editUrl.equals(originalServerUrl)) {
                    changeServerUrl(editUrl);
                    EditServerUrlDialog.this.dismiss();
                } else {
                    Toast.makeText(context,
                            R.string.toast_url_already_exists, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button buttonCancel = this.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(view -> EditServerUrlDialog.this.dismiss());

        final EditText editServerUrl = this.findViewById(R.id.edit_server_url);
        if (editServerUrl != null) {
            if (this.editUrl != null) {
                editServerUrl.setText(this.editUrl);
                // The prefilled original counts as valid until it is edited, so OK starts enabled.
                buttonOk.setEnabled(true);
            } else {
                buttonOk.setEnabled(false);
            }
            editServerUrl.addTextChangedListener(new TextViewValidator(editServerUrl) {
                @Override
                public void validate(TextView textView, String text) {
                    onChangingServerUrl(text, editServerUrl);
                }
            });

            // Mirrors the OK button's rule for hardware Enter or the IME Done action. Returning
            // false leaves the editor's default action handling in place.
            editServerUrl.setOnEditorActionListener((view, actionId, event) -> {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (editUrl != null) {
                        if (getUrlIndexInList(editUrl) == -1
                                || editUrl.equals(originalServerUrl)) {
                            changeServerUrl(editUrl);
                            EditServerUrlDialog.this.dismiss();
                        } else {
                            Toast.makeText(context,
                                    R.string.toast_url_already_exists, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            });

            // Puts the caret after the prefilled text.
            editServerUrl.setSelection(editServerUrl.length());

            InputMethodManager inputMethodManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            editServerUrl.requestFocus();
        }
    }

    private void onChangingServerUrl(String url, EditText editText) {
        if (editText != null) {
            String errorMessage = validateServerUrl(url);

            // An empty message from validateServerUrl means the text is acceptable.
            if (!errorMessage.equals("")) {
                editText.setError(errorMessage);
                this.editUrl = null;
                buttonOk.setEnabled(false);
            } else {
                editText.setError(null);
                this.editUrl = url;
                buttonOk.setEnabled(true);
            }
        }
    }

    /**
     * Returns the position of the first entry equal to url, or -1 when none matches.
     */
    private int getUrlIndexInList(String url) {
        for (String serverUrl : connectionData.getServerUrls()) {
            if (url.equals(serverUrl)) {
                return connectionData.getServerUrls().indexOf(serverUrl);
            }
        }

        return -1;
    }

    private boolean isUrlInUseByCurrentProfile(String url) {
        // With no current profile, the URL counts as unused.
        return connectionData.getCurrentProfile() != null
                && connectionData.getCurrentProfile().getServerUrl().equals(url);
    }

    private String validateServerUrl(String url) {
        String errorMessage = "";

        if (TextUtils.isEmpty(url)) {
            errorMessage = this.getContext().getResources()
                    .getString(R.string.error_field_empty);
        } else if (url.length() > ProjectPreferenceUtils.TEXT_FIELD_URL_MAX_LENGTH) {
            errorMessage = this.getContext().getResources()
                    .getString(R.string.error_field_too_long);
        }

        return errorMessage;
    }

    private void changeServerUrl(String newUrl) {
        if (newUrl != null) {
            // If the original URL is no longer in the list, nothing is changed, yet the caller
            // still dismisses the dialog.
            int index = connectionData.getServerUrls().indexOf(originalServerUrl);
            if (index != -1) {
                connectionData.getServerUrls().set(index, newUrl);
                adapter.notifyDataSetChanged();
                // Setting the adapter again makes the spinner rebuild its views from the mutated
                // list.
                spinner.setAdapter(adapter);

                // Profiles that pointed at the old URL follow the rename
                if (isUrlInUseByCurrentProfile(originalServerUrl)) {
                    // When the current profile equals the last-used one, the last-used object also
                    // receives the new URL, so both references stay in step.
                    if (connectionData.getCurrentProfile()
                            .equals(connectionData.getLastUsedProfile())) {
                        connectionData.getLastUsedProfile().setServerUrl(newUrl);
                    }
                    connectionData.getCurrentProfile().setServerUrl(newUrl);
                }

                if (connectionData.getProfiles() != null) {
                    // Every stored profile still on the old URL is moved to the new one, whether
                    // or not it is the current profile.
                    for (Profile profile : connectionData.getProfiles()) {
                        if (profile.getServerUrl().equals(originalServerUrl)) {
                            profile.setServerUrl(newUrl);
                        }
                    }
                }

                // The index must be above zero and within the adapter's count; otherwise the first
                // item is selected. For example, a rename at index 2 selects 2, and a rename at
                // index 0 goes to the else branch, which selects 0 as well.
                if (connectionData.getServerUrls() != null
                        && connectionData.getServerUrls().indexOf(newUrl) > 0
                        && connectionData.getServerUrls().indexOf(newUrl) < adapter.getCount()) {
                    spinner.setSelection(connectionData.getServerUrls().indexOf(newUrl));
                } else {
                    if (adapter.getCount() > 0) {
                        spinner.setSelection(0);
                    }
                }
            }
        }
    }
}
