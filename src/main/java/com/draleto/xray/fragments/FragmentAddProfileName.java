/*
 * Collects a name for a new profile, checks it on every edit and, on confirmation, stores the
 * profile in the shared connection data. The caller passes the profile and the starting point
 * through setState before the add button can be used. Length checks enable or disable the add
 * button as the user types, while the duplicate-name check runs only when the button is clicked.
 * After saving, the flow either returns to login with no current profile or steps back to the
 * profiles screen.
 */
package com.draleto.xray.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draleto.xray.R;
import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.data.local.Profile;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.views.TextViewValidator;

public class FragmentAddProfileName extends FragmentBase {

    private EditText editName;
    private Profile profile;
    private Button buttonAdd;
    /**
     * Picks the exit path after saving: back to login when true, back to the profiles screen when
     * false.
     */
    private boolean isAddingFromMain;

    /**
     * profile must be non-null before add is clicked, since actionAddProfile calls setName on it.
     */
    public void setState(Profile profile, boolean isAddingFromMain) {
        this.profile = profile;
        this.isAddingFromMain = isAddingFromMain;
    }

    public Profile getProfile() {
        return profile;
    }

    public boolean isAddingFromMain() {
        return isAddingFromMain;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.new_profile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getFragmentSharedData() == null)
            return inflater.inflate(R.layout.frag_empty, container, false);

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.frag_add_profile_name, container, false);

        setProgressContentView(root.findViewById(R.id.progress_major), root.findViewById(R.id.progress_minor), root.findViewById(R.id.properContent));

        editName = (EditText) root.findViewById(R.id.edit_profile_name);
        // The validator calls onChangingValue with the current text on each edit, which keeps the
        // add button in step with the field.
        editName.addTextChangedListener(new TextViewValidator(editName) {
            @Override
            public void validate(TextView textView, String text) {
                onChangingValue(text);
            }
        });

        buttonAdd = (Button)  root.findViewById(R.id.button_add);
        if(buttonAdd != null) {
            buttonAdd.setOnClickListener(v -> {
                // Uses String.equals, so the match is case-sensitive: "Work" is not in use when
                // only "work" exists.
                if(isNameInUse(editName.getText().toString()))
                    Toast.makeText(getContext(), R.string.toast_name_in_use, Toast.LENGTH_SHORT).show();
                else
                    actionAddProfile();
            });

            // Starts disabled because the empty field has not passed validation yet.
            buttonAdd.setEnabled(false);
        }

        return root;
    }

    private void actionAddProfile() {
        ConnectionData connectionData = getFragmentSharedData().getSharedData().getConnectionData();

        profile.setName(editName.getText().toString());

        connectionData.addProfile(profile);

        if(isAddingFromMain) {
            // Clears the current profile and keeps it as last used before the data is saved back
            // and login is shown.
            connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
            connectionData.setCurrentProfile(null);

            getFragmentSharedData().getSharedData().setConnectionData(connectionData);
            getFragmentSharedData().getDoBackToLogin().run();
        }
        else {
            // The change is saved back through setConnectionData on both paths before navigating.
            getFragmentSharedData().getSharedData().setConnectionData(connectionData);
            actionGoToProfiles();
        }
    }

    private void actionGoToProfiles() {
        FragmentSharedData fragmentShared = getFragmentSharedData();
        if(fragmentShared == null)
            return;

        // Each call runs the back action once, so three screens are popped; the count must match
        // how many screens lie between here and the profiles screen.
        fragmentShared.getDoBack().run();
        fragmentShared.getDoBack().run();
        fragmentShared.getDoBack().run();
    }

    private void onChangingValue(String value) {
        // Edits that arrive before the view is built are ignored.
        if(editName == null)
            return;

        int error = validateName(value);

        // error is a string resource id; any non-zero value disables adding and shows that message
        // on the field.
        if(error != 0) {
            editName.setError(getString(error));
            buttonAdd.setEnabled(false);
        }
        else {
            editName.setError(null);
            buttonAdd.setEnabled(true);
        }
    }

    private boolean isNameInUse(String name) {
        // With no shared data, connection data or profile list, every name counts as free.
        if(getFragmentSharedData() != null
                && getFragmentSharedData().getSharedData() != null) {

            ConnectionData connectionData = getFragmentSharedData().getSharedData().getConnectionData();

            if(connectionData != null && connectionData.getProfiles() != null) {
                for (Profile profile : connectionData.getProfiles()) {
                    if (name.equals(profile.getName()))
                        return true;
                }
            }
        }
        return false;
    }

    // Returns the error message resource id, or 0 if the name is valid
    private int  validateName(String name) {
        // Checks run in order and the first failure wins: "" yields the empty-name message, not
        // the too-short one.
        if (TextUtils.isEmpty(name))
            return R.string.validation_empty_name;

        if(name.length() < ProjectPreferenceUtils.TEXT_FIELD_NAME_MIN_LENGTH)
            return R.string.validation_too_short;

        if(name.length() > ProjectPreferenceUtils.TEXT_FIELD_NAME_MAX_LENGTH)
            return R.string.validation_too_long;

        return 0;
    }
}
