/*
 * Shows the user's settings in checkboxes, spinners, text fields and date-range buttons, lets the
 * user edit them, and saves them back through the shared data object. onCreateView binds each view
 * and listener, then refreshUI fills the controls from the stored UserSettings. As the user edits,
 * listeners keep the date filter string, its limit and unit parts, and the start and end dates in
 * fields. validateSettings and onChangingValue recompute whether save is enabled, and
 * createNewUserSettings turns the controls into a new UserSettings that actionSaveUserSettings
 * stores only when it differs from lastSavedSettings. A back press with valid unsaved changes is
 * held back by a snackbar offering save or discard.
 */
package com.draleto.xray.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.snackbar.Snackbar;
import com.draleto.xray.R;
import com.draleto.xray.data.enums.ColorPallete;
import com.draleto.xray.data.enums.DateFilterLimit;
import com.draleto.xray.data.enums.DateFilterPredefined;
import com.draleto.xray.data.enums.DateFilterType;
import com.draleto.xray.data.enums.DateFilterUnits;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.rest.ServiceClient;
import com.draleto.xray.utils.ColorUtils;
import com.draleto.xray.utils.InputFilterMinMax;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.VersionUtils;
import com.draleto.xray.views.CustomSnackbar;
import com.draleto.xray.views.TextViewValidator;
import com.draleto.xray.views.adapters.ColorSpinnerArrayAdapter;
import com.draleto.xray.views.adapters.SpinnerArrayAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Overrides FragmentRoot hooks for visibility, back press, title and the options menu. Its fields
 * hold both the bound views and the in-progress date filter state that the listeners share.
 */
public class FragmentSettings extends FragmentRoot
{
    /**
     * Settings as loaded or as last saved. A fresh UserSettings is compared against it to decide
     * whether saving or a back-press prompt is needed. It is replaced only after setUserSettings
     * reports success.
     */
    private UserSettings lastSavedSettings;

    /**
     * Most recently shown picker. The date dialog is replaced here by its time dialog once a date
     * is chosen, so only the latest one is dismissed when the fragment becomes invisible.
     */
    private Dialog visibleDialog;

    private CheckBox  showCyclingData;
    private CheckBox  autologin;
    private CheckBox  hideEmptyDashboards;
    private CheckBox  hideSharedDashboards;
    private LinearLayout  customDateFilterLayout;
    private LinearLayout  dateRangeLayout;
    private Spinner   spinnerDateFilterType;
    private Spinner   spinnerPredefinedDateFilters;
    private Spinner   spinnerLimit;
    private EditText  textEditDateFilterValue;
    private Spinner   spinnerUnits;
    private Button    buttonFrom;
    private Button    buttonTo;
    private Spinner   spinnerSparklineColor;
    private EditText  editMaxSummaryItems;
    private EditText  editSparklineThickness;
    private EditText  editMaxRowsPerPage;
    /**
     * Assigned only in afterInflatingOptionsMenu; onChangingValue checks it for null before use.
     */
    private MenuItem  buttonSave;

    /**
     * Date filter being edited, in one of three forms: a predefined entry, "limit [value] unit"
     * joined by single spaces, or a quoted range "'start' to 'end'". An empty string marks an
     * incomplete choice and makes validateSettings fail.
     */
    private String    dateFilter;
    /**
     * Current limit and unit words; empty means not yet chosen, and the custom filter text is
     * rebuilt only once the needed parts are set.
     */
    private String    dateFilterLimit;
    private String    dateFilterUnit;
    /**
     * False until the type spinner reports its first selection, so that first callback does not
     * wipe the loaded filter; every later selection resets the date filter.
     */
    private boolean   dateFilterTypeChanged = false;
    /**
     * Range ends chosen through the pickers or parsed from a saved range; each picker checks its
     * pick against the other end.
     */
    private Date      startDate;
    private Date      endDate;

    private ColorPallete selectedLineColor;
    /**
     * Spinner contents. A selected position indexes directly into the matching list, so each list
     * must be the one its spinner's adapter shows.
     */
    private List<String> dateFilterTypes = DateFilterType.getAllValues();
    private List<String> predefinedDateFilters = DateFilterPredefined.getValues();
    private List<String> dateFilterLimits = DateFilterLimit.getValues();
    private List<String> dateFilterUnits = DateFilterUnits.getValues();
    private List<ColorPallete> lineColors = ColorUtils.getSparklineColors();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without shared data there are no settings to show, so an empty layout is returned and no
        // fields are bound.
        FragmentBase.FragmentSharedData sharedData = getFragmentSharedData();
        if (sharedData == null)
            return inflater.inflate(R.layout.frag_empty, container, false);

        lastSavedSettings = sharedData.getSharedData().getUserSettings();
        // Seeds dateFilter from the stored settings; refreshUI assigns it again from the same
        // source at the end of this method.
        if(lastSavedSettings != null && lastSavedSettings.getDateFilter() != null) {
            dateFilter = lastSavedSettings.getDateFilter();
        }

        ViewGroup llSettingsRoot = (ViewGroup) inflater.inflate(R.layout.frag_settings,
                container, false);

        setProgressContentView(
                llSettingsRoot.findViewById(R.id.progress_major),
                llSettingsRoot.findViewById(R.id.progress_minor),
                llSettingsRoot.findViewById(R.id.properContent)
        );

        showCyclingData = llSettingsRoot.findViewById(R.id.check_show_cycling_data);
        autologin = llSettingsRoot.findViewById(R.id.check_autologin);

        hideEmptyDashboards = llSettingsRoot.findViewById(R.id.check_hide_empty_dashboards);
        TextView hideEmptyDashboardsLabel = llSettingsRoot.findViewById(R.id.label_hide_empty_dashboards);
        //hiding empty dashboards is only offered if the service version passes the 1.3 check
        ServiceClient serviceClient = sharedData.getSharedData().getServiceClient();
        if(serviceClient == null || VersionUtils.isNewerVersion("1.3", serviceClient.getServiceVersion())) {
            hideEmptyDashboards.setVisibility(View.GONE);
            hideEmptyDashboardsLabel.setVisibility(View.GONE);
        } else {
            hideEmptyDashboards.setVisibility(View.VISIBLE);
            hideEmptyDashboardsLabel.setVisibility(View.VISIBLE);
        }

        hideSharedDashboards = llSettingsRoot.findViewById(R.id.check_hide_shared_dashboards);
        TextView hideSharedDashboardsLabel = llSettingsRoot.findViewById(R.id.label_hide_shared_dashboards);
        //hiding shared dashboards is only offered if the service version passes the 1.2 check
        if(serviceClient == null || VersionUtils.isNewerVersion("1.2", serviceClient.getServiceVersion())) {
            hideSharedDashboards.setVisibility(View.GONE);
            hideSharedDashboardsLabel.setVisibility(View.GONE);
        } else {
            hideSharedDashboards.setVisibility(View.VISIBLE);
            hideSharedDashboardsLabel.setVisibility(View.VISIBLE);
        }

        customDateFilterLayout = llSettingsRoot.findViewById(R.id.custom_default_date_filter_layout);
        dateRangeLayout = llSettingsRoot.findViewById(R.id.default_date_range_layout);
        // No limit or unit is chosen yet, so the custom filter is not rebuilt until the spinners
        // have set them.
        dateFilterLimit = "";
        dateFilterUnit = "";

        spinnerDateFilterType = llSettingsRoot.findViewById(R.id.spinner_default_date_filter_type);
        spinnerDateFilterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Shows the panel for the chosen type (0 predefined, 1 custom, 2 range) before the
                // reset below decides whether to clear the filter.
                updateDateFilterMenu(pos);
                //if is not changing this parameter programmatically, reset custom and date range layouts
                if (dateFilterTypeChanged) {
                    resetDateFilter(pos);
                } else {
                    dateFilterTypeChanged = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerPredefinedDateFilters = llSettingsRoot.findViewById(R.id.spinner_predefined_default_date_filter);
        spinnerPredefinedDateFilters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The chosen predefined entry becomes the whole filter, replacing any custom or
                // range value.
                if (!predefinedDateFilters.get(pos).equals(dateFilter))
                    dateFilter = predefinedDateFilters.get(pos);
                updateSaveButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerLimit = llSettingsRoot.findViewById(R.id.spinner_limit);
        spinnerLimit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 disables and empties the value field, so the filter is built without
                // a number; any later position allows typing one.
                dateFilterLimit = dateFilterLimits.get(pos);

                if(pos > 0) {
                    textEditDateFilterValue.setEnabled(true);
                } else {
                    textEditDateFilterValue.setEnabled(false);
                    textEditDateFilterValue.setText("");
                }

                // Rebuilt only once a unit is known. For example, limit L, text "5" and unit U
                // give "L 5 U", and empty text gives "L U".
                if(!dateFilterUnit.isEmpty()) {
                    String newValue = textEditDateFilterValue.getText().toString().isEmpty() ?
                            "" : textEditDateFilterValue.getText().toString() + " ";
                    String newDateFilter = dateFilterLimit + " " + newValue + dateFilterUnit;
                    boolean changed = !dateFilter.equals(newDateFilter);
                    if (changed)
                        dateFilter = newDateFilter;
                }
                updateSaveButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        textEditDateFilterValue = llSettingsRoot.findViewById(R.id.edit_date_filter_value);
        // Each text change goes to onChangingCustomDateFilterValue, which rebuilds the custom
        // filter from the typed number.
        textEditDateFilterValue.addTextChangedListener(new TextViewValidator(textEditDateFilterValue) {
            @Override
            public void validate(TextView textView, String text) {
                onChangingCustomDateFilterValue(text);
            }
        });
        // Reacts to the Enter key or the keyboard Done action; any other action only dismisses the
        // keyboard.
        textEditDateFilterValue.setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                    actionId == EditorInfo.IME_ACTION_DONE) {

                if(textEditDateFilterValue != null && textEditDateFilterValue.getText().toString().length() > 0) {
                    Integer newValue = 0;
                    try {
                        // Text that does not parse returns false at once, skipping the save-button
                        // update and the keyboard dismissal.
                        newValue = Integer.parseInt(textEditDateFilterValue.getText().toString());
                    } catch (Exception e) {
                        return false;
                    }

                    // The filter is replaced only for a positive number with limit and unit both
                    // set and both spinners past their first entry.
                    if(newValue > 0 && !dateFilterLimit.isEmpty() && !dateFilterUnit.isEmpty()) {

                        String newValueText = textEditDateFilterValue.getText().toString().isEmpty() ?
                                "" : textEditDateFilterValue.getText().toString() + " ";
                        String newDateFilter = dateFilterLimit + " " + newValueText + dateFilterUnit;
                        boolean changed = !dateFilter.equals(newDateFilter);

                        if(spinnerLimit.getSelectedItemPosition() > 0 && spinnerUnits.getSelectedItemPosition() > 0 && changed) {
                            dateFilter = newDateFilter;
                        }
                    }
                }
                updateSaveButton();
            }
            dismissKeyboard();
            // Returning false leaves the event to default handling.
            return false;
        });

        spinnerUnits = llSettingsRoot.findViewById(R.id.spinner_units);
        spinnerUnits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // This local variable shadows the field of the same name, so the field is reached
                // through FragmentSettings.this below.
                Integer textEditDateFilterValue = 0;
                if(FragmentSettings.this.textEditDateFilterValue.getText().toString().length() > 0) {
                    try {
                        textEditDateFilterValue = Integer.parseInt(FragmentSettings.this.textEditDateFilterValue.getText().toString());
                    } catch (Exception e) {
                        textEditDateFilterValue = 0;
                    }
                }

                // Zero, negative or unparsable text clears the field.
                if(textEditDateFilterValue < 1) {
                    FragmentSettings.this.textEditDateFilterValue.setText("");
                }

                // Each unit position has its own upper bound: a value above it is cleared and a
                // 1-to-max input filter is installed. Position 0 uses the minute bound, then
                // hours, days, weeks, months and years follow. Any other position just clears the
                // field.
                switch (pos) {
                    case 0:
                        if(textEditDateFilterValue > ProjectPreferenceUtils.MAX_DATE_FILTER_MINUTES) {
                            FragmentSettings.this.textEditDateFilterValue.setText("");
                        }

                        FragmentSettings.this.textEditDateFilterValue.setFilters(new InputFilter[]{
                                new InputFilterMinMax(1,ProjectPreferenceUtils.MAX_DATE_FILTER_MINUTES)});
                        break;
                    case 1:
                        if(textEditDateFilterValue > ProjectPreferenceUtils.MAX_DATE_FILTER_HOURS) {
                            FragmentSettings.this.textEditDateFilterValue.setText("");
                        }

                        FragmentSettings.this.textEditDateFilterValue.setFilters(new InputFilter[]{
                                new InputFilterMinMax(1,ProjectPreferenceUtils.MAX_DATE_FILTER_HOURS)});
                        break;
                    case 2:
                        if(textEditDateFilterValue > ProjectPreferenceUtils.MAX_DATE_FILTER_DAYS) {
                            FragmentSettings.this.textEditDateFilterValue.setText("");
                        }

                        FragmentSettings.this.textEditDateFilterValue.setFilters(new InputFilter[]{
                                new InputFilterMinMax(1,ProjectPreferenceUtils.MAX_DATE_FILTER_DAYS)});
                        break;
                    case 3:
                        if(textEditDateFilterValue > ProjectPreferenceUtils.MAX_DATE_FILTER_WEEKS) {
                            FragmentSettings.this.textEditDateFilterValue.setText("");
                        }

                        FragmentSettings.this.textEditDateFilterValue.setFilters(new InputFilter[]{
                                new InputFilterMinMax(1,ProjectPreferenceUtils.MAX_DATE_FILTER_WEEKS)});
                        break;
                    case 4:
                        if(textEditDateFilterValue > ProjectPreferenceUtils.MAX_DATE_FILTER_MONTHS) {
                            FragmentSettings.this.textEditDateFilterValue.setText("");
                        }

                        FragmentSettings.this.textEditDateFilterValue.setFilters(new InputFilter[]{
                                new InputFilterMinMax(1,ProjectPreferenceUtils.MAX_DATE_FILTER_MONTHS)});
                        break;
                    case 5:
                        if(textEditDateFilterValue > ProjectPreferenceUtils.MAX_DATE_FILTER_YEARS) {
                            FragmentSettings.this.textEditDateFilterValue.setText("");
                        }

                        FragmentSettings.this.textEditDateFilterValue.setFilters(new InputFilter[]{
                                new InputFilterMinMax(1,ProjectPreferenceUtils.MAX_DATE_FILTER_YEARS)});
                        break;
                    default:
                        FragmentSettings.this.textEditDateFilterValue.setText("");
                        break;
                }
                // The unit is stored after the field has been trimmed to its new bounds, so the
                // rebuilt filter uses the cleaned text; the filter is rebuilt only when a limit is
                // known.
                dateFilterUnit = dateFilterUnits.get(pos);
                if(!dateFilterLimit.isEmpty()) {
                    String newValue = FragmentSettings.this.textEditDateFilterValue.getText().toString().isEmpty() ?
                            "" : FragmentSettings.this.textEditDateFilterValue.getText().toString() + " ";
                    String newDateFilter = dateFilterLimit + " " + newValue + dateFilterUnit;
                    boolean changed = !dateFilter.equals(newDateFilter);
                    if (changed)
                        dateFilter = newDateFilter;
                }
                updateSaveButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        buttonFrom = llSettingsRoot.findViewById(R.id.button_from);
        buttonTo = llSettingsRoot.findViewById(R.id.button_to);
        if(getContext() != null) {
            buttonFrom.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.black2));
            buttonTo.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.black2));
        }
        // Picks a start date, then a start time. The combined value is accepted only if it is
        // earlier than the end date (when one is set) and earlier than now.
        buttonFrom.setOnClickListener(v -> {
            //clear error
            buttonFrom.setError(null);

            int year = Calendar.getInstance().get(Calendar.YEAR);
            int month = Calendar.getInstance().get(Calendar.MONTH);
            int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // The default minute is one before the current or end minute, clamped to 0: an end
            // time of 14:25 suggests 14:24, and 14:00 suggests 14:00.
            int minutes = Calendar.getInstance().get(Calendar.MINUTE) - 1;
            minutes = minutes < 0 ? 0 : minutes;

            // With an end date set, the pickers open on it instead of the current time.
            if (endDate != null) {
                Calendar selectedEndDate = Calendar.getInstance();
                selectedEndDate.setTime(endDate);
                year = selectedEndDate.get(Calendar.YEAR);
                month = selectedEndDate.get(Calendar.MONTH);
                dayOfMonth = selectedEndDate.get(Calendar.DAY_OF_MONTH);
                hourOfDay = selectedEndDate.get(Calendar.HOUR_OF_DAY);
                minutes = selectedEndDate.get(Calendar.MINUTE) - 1;
                minutes = minutes < 0 ? 0 : minutes;
            }

            final int selectedHourOfDay = hourOfDay;
            final int selectedMinutes = minutes;
            Context ctx = getContext();
            if (ctx != null) {
                DatePickerDialog selectDate = new DatePickerDialog(ctx, android.R.style.Theme_Material_Dialog, (view1, selectedYear, selectedMonth, selectedDay) -> {
                    // DatePicker months are zero-based, so the month is incremented. Month and day
                    // are then zero-padded to two digits: month index 2 and day 7 give "03" and
                    // "07".
                    String monthName = ++selectedMonth + "";
                    if (selectedMonth < 10) {
                        monthName = '0' + monthName;
                    }

                    String dayName = selectedDay + "";
                    if (selectedDay < 10) {
                        dayName = '0' + dayName;
                    }

                    // A midnight time is attached here; once the time is picked, only the part
                    // before the first space is kept.
                    String formattedDate = selectedYear + "-" + monthName + "-" + dayName + " 00:00";

                    TimePickerDialog selectTime = new TimePickerDialog(getContext(), android.R.style.Theme_Material_Dialog, (view11, hour, minute) -> {
                        String hourSelected = hour + "";
                        if (hour < 10)
                            hourSelected = '0' + hourSelected;

                        String min = minute + "";
                        if (minute < 10)
                            min = '0' + min;
                        String time = hourSelected + ":" + min;
                        // Date part plus the zero-padded "HH:mm" time, parsed with the project's
                        // default filter format.
                        String newFormattedDate = formattedDate.substring(0, formattedDate.indexOf(" ")) + " " + time;
                        try {
                            SimpleDateFormat spf = new SimpleDateFormat(ProjectPreferenceUtils.DEFAULT_DATE_FILTER_DATE_FORMAT, Locale.getDefault());
                            startDate = spf.parse(newFormattedDate);

                            // A pick that failed to parse, is not before the end date, or is not
                            // in the past is discarded. The button goes back to its default label
                            // with an error, and dateFilter is emptied, which keeps save disabled.
                            if (startDate == null ||
                                    (endDate != null && !(startDate.before(endDate))) ||
                                    !startDate.before(new Date())) {
                                startDate = null;
                                buttonFrom.setText(R.string.from);
                                buttonFrom.setError(getResources().getString(R.string.error_invalid_date));
                                dateFilter = "";
                            } else {
                                String formattedStartDate = spf.format(startDate);
                                // The range string is built only once both ends exist; choosing
                                // the start first leaves dateFilter unchanged until an end is
                                // picked.
                                if (endDate != null && !formattedStartDate.isEmpty())
                                    dateFilter = "'" + formattedStartDate + "' to '" + spf.format(endDate) + "'";

                                DateFormat newDf = DateFormat.getDateTimeInstance(
                                        DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
                                // The button shows a locale medium date-time, while dateFilter
                                // keeps the project format.
                                buttonFrom.setText(newDf.format(startDate));
                            }
                        } catch (ParseException e) {
                            // On a parse failure, startDate keeps its earlier value and the save
                            // state is still refreshed.
                            e.printStackTrace();
                        }
                        updateSaveButton();
                    }, selectedHourOfDay, selectedMinutes, true);
                    selectTime.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    selectTime.show();
                    // The time dialog replaces the date dialog as the one dismissed when the
                    // fragment becomes invisible.
                    visibleDialog = selectTime;
                }, year, month, dayOfMonth);

                // No day after the end date, or after today when no end is set, can be picked.
                selectDate.getDatePicker().setMaxDate(endDate != null ? endDate.getTime() : System.currentTimeMillis());
                selectDate.getDatePicker().setBackgroundColor(getResources().getColor(R.color.halfTransparent));
                selectDate.requestWindowFeature(Window.FEATURE_NO_TITLE);
                selectDate.show();
                visibleDialog = selectDate;
            }
        });
        // Picks an end date and time, accepted only if later than the start date (when set) and
        // earlier than now. Unlike the start picker, it always opens on the current date and time.
        buttonTo.setOnClickListener(v -> {
            //clear error
            buttonTo.setError(null);

            int year = Calendar.getInstance().get(Calendar.YEAR);
            int month = Calendar.getInstance().get(Calendar.MONTH);
            int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int minutes = Calendar.getInstance().get(Calendar.MINUTE);

            Context ctx = getContext();
            if (ctx != null) {
                // Same month and day padding and the same placeholder time as the start picker.
                DatePickerDialog selectDate = new DatePickerDialog(ctx, android.R.style.Theme_Material_Dialog, (view1, selectedYear, selectedMonth, selectedDay) -> {
                    String monthName = ++selectedMonth + "";
                    if (selectedMonth < 10) {
                        monthName = '0' + monthName;
                    }
                    String dayName = selectedDay + "";
                    if (selectedDay < 10) {
                        dayName = '0' + dayName;
                    }
                    String formattedDate = selectedYear + "-" + monthName + "-" + dayName + " 00:00";
                    TimePickerDialog selectTime = new TimePickerDialog(getContext(), android.R.style.Theme_Material_Dialog, (view11, hour, minute) -> {
                        String hourSelected = hour + "";
                        if (hour < 10)
                            hourSelected = '0' + hourSelected;

                        String min = minute + "";
                        if (minute < 10)
                            min = '0' + min;

                        String time = hourSelected + ":" + min;
                        String newFormattedDate = formattedDate.substring(0, formattedDate.indexOf(" ")) + " " + time;
                        try {
                            SimpleDateFormat spf = new SimpleDateFormat(ProjectPreferenceUtils.DEFAULT_DATE_FILTER_DATE_FORMAT, Locale.getDefault());
                            endDate = spf.parse(newFormattedDate);

                            // A rejected pick clears endDate and dateFilter and shows the default
                            // label with an error.
                            if (endDate == null ||
                                    (startDate != null && !(endDate.after(startDate))) ||
                                    !endDate.before(new Date())) {
                                endDate = null;
                                buttonTo.setText(R.string.to);
                                buttonTo.setError(getResources().getString(R.string.error_invalid_date));
                                dateFilter = "";
                            } else {
                                String formattedEndDate = spf.format(endDate);
                                // The range text takes the form "'start' to 'end'", which
                                // refreshUI later splits on " to " and unquotes.
                                if (startDate != null && !formattedEndDate.isEmpty())
                                    dateFilter = "'" + spf.format(startDate) + "' to '" + formattedEndDate + "'";

                                DateFormat myDateFormat = DateFormat.getDateTimeInstance(
                                        DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

                                buttonTo.setText(myDateFormat.format(endDate));
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        updateSaveButton();
                    }, hourOfDay, minutes, true);
                    selectTime.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    selectTime.show();
                    visibleDialog = selectTime;
                }, year, month, dayOfMonth);

                // The earliest selectable day is the start date, or the epoch when none is set;
                // the latest is today.
                selectDate.getDatePicker().setMinDate(startDate != null ? startDate.getTime() : 0L);
                selectDate.getDatePicker().setMaxDate(System.currentTimeMillis());
                selectDate.getDatePicker().setBackgroundColor(getResources().getColor(R.color.halfTransparent));
                selectDate.requestWindowFeature(Window.FEATURE_NO_TITLE);
                selectDate.show();
                visibleDialog = selectDate;
            }
        });

        spinnerSparklineColor = llSettingsRoot.findViewById(R.id.spinner_sparkline_color);
        spinnerSparklineColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The selected position indexes lineColors, the same list the color adapter shows.
                selectedLineColor = lineColors.get(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        SpinnerArrayAdapter dateFilterTypesArrayAdapter = new SpinnerArrayAdapter(getContext(),
                R.layout.spinner_filter_item, dateFilterTypes);
        spinnerDateFilterType.setAdapter(dateFilterTypesArrayAdapter);

        SpinnerArrayAdapter predefinedDateFiltersArrayAdapter = new SpinnerArrayAdapter(getContext(),
                R.layout.spinner_filter_item, predefinedDateFilters);
        spinnerPredefinedDateFilters.setAdapter(predefinedDateFiltersArrayAdapter);

        SpinnerArrayAdapter dateFilterLimitsArrayAdapter = new SpinnerArrayAdapter(getContext(),
                R.layout.spinner_filter_item, dateFilterLimits);
        spinnerLimit.setAdapter(dateFilterLimitsArrayAdapter);

        SpinnerArrayAdapter dateFilterUnitsArrayAdapter = new SpinnerArrayAdapter(getContext(),
                R.layout.spinner_filter_item, dateFilterUnits);
        spinnerUnits.setAdapter(dateFilterUnitsArrayAdapter);

        ColorSpinnerArrayAdapter lineColorsArrayAdapter = new ColorSpinnerArrayAdapter(getContext(),
                R.layout.spinner_filter_item, lineColors);
        spinnerSparklineColor.setBackground(null);
        spinnerSparklineColor.setAdapter(lineColorsArrayAdapter);

        editMaxSummaryItems = llSettingsRoot.findViewById(R.id.text_max_summaries_items);

        // The input filter limits typed values to the min-max range. The validator still flags
        // empty or out-of-range text and sets the field error.
        editMaxSummaryItems.setFilters(new InputFilter[] { new InputFilterMinMax(ProjectPreferenceUtils.MIN_SUMMARY_ITEMS, ProjectPreferenceUtils.MAX_SUMMARY_ITEMS)});
        editMaxSummaryItems.addTextChangedListener(new TextViewValidator(editMaxSummaryItems) {
            @Override
            public void validate(TextView textView, String text) {
                // Every numeric field change revalidates all three fields, passing the new text
                // for this field and the current text of the other two.
                onChangingValue(text,
                        editSparklineThickness.getText().toString(),
                        editMaxRowsPerPage.getText().toString());
            }
        });

        editSparklineThickness = llSettingsRoot.findViewById(R.id.text_sparkline_thickness);
        editSparklineThickness.setFilters(new InputFilter[] { new InputFilterMinMax(ProjectPreferenceUtils.MIN_SPARKLINE_THICKNESS, ProjectPreferenceUtils.MAX_SPARKLINE_THICKNESS)});
        editSparklineThickness.addTextChangedListener(new TextViewValidator(editSparklineThickness) {
            @Override
            public void validate(TextView textView, String text) {
                onChangingValue(editMaxSummaryItems.getText().toString(),
                        text,
                        editMaxRowsPerPage.getText().toString());
            }
        });

        editMaxRowsPerPage = llSettingsRoot.findViewById(R.id.text_max_rows_per_page);
        TextView maxRowsPerPageLabel = llSettingsRoot.findViewById(R.id.label_max_rows_per_page);
        //max rows per page is only offered if the service version passes the 1.3 check
        if(serviceClient == null || VersionUtils.isNewerVersion("1.3", serviceClient.getServiceVersion())) {
            editMaxRowsPerPage.setVisibility(View.GONE);
            maxRowsPerPageLabel.setVisibility(View.GONE);
        } else {
            editMaxRowsPerPage.setVisibility(View.VISIBLE);
            maxRowsPerPageLabel.setVisibility(View.VISIBLE);
        }

        editMaxRowsPerPage.setFilters(new InputFilter[] { new InputFilterMinMax(ProjectPreferenceUtils.MIN_ROWS_PER_PAGE, ProjectPreferenceUtils.MAX_ROWS_PER_PAGE)});
        editMaxRowsPerPage.addTextChangedListener(new TextViewValidator(editMaxRowsPerPage) {
            @Override
            public void validate(TextView textView, String text) {
                onChangingValue(editMaxSummaryItems.getText().toString(),
                        editSparklineThickness.getText().toString(),
                        text);
            }
        });

        // Fills the controls from the stored settings last, once every listener is in place.
        refreshUI();
        return llSettingsRoot;
    }

    @Override
    protected void onBecameInvisible() {
        super.onBecameInvisible();
        // Only the most recently shown picker is tracked, so this dismisses at most one dialog.
        if (visibleDialog != null)
            visibleDialog.dismiss();
    }

    @Override
    public boolean isPreventBackPress() {
        // Compares the current controls with the last saved settings; only valid unsaved changes
        // block back and show the prompt. Invalid edits produce a null UserSettings, so back
        // proceeds and drops them.
        UserSettings newSettings = createNewUserSettings();
        if (!lastSavedSettings.equals(newSettings) && validateSettings()) {
            showConfirmSaveSnackbar();
            return true;
        }
        return false;
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.settings);
    }

    @Override
    public boolean afterInflatingOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings, menu);
        buttonSave = menu.findItem(R.id.menu_action_save);
        return true;
    }

    @Override
    public boolean afterOptionsMenuItemSelected(MenuItem item) {
        // The base handling runs first, and its result is returned whether or not saving happened.
        boolean res = super.onOptionsItemSelected(item);

        if(item.getItemId() == R.id.menu_action_save)
            actionSaveUserSettings();

        return res;
    }

    private void showConfirmSaveSnackbar()
    {
        if(getContext() != null) {
            //-2: shown until dismissed
            CustomSnackbar snackbar = CustomSnackbar.make((ViewGroup) ((Activity) getContext()).findViewById(
                    android.R.id.content), Snackbar.LENGTH_INDEFINITE);
            snackbar.setText(getString(R.string.confirm_settings_save));
            // "Don't save" runs the shared back action directly and discards edits. "Save" goes
            // through actionSaveUserSettings, which goes back itself on success.
            snackbar.setDismissAction(getString(R.string.dont_save), view -> getFragmentSharedData().getDoBack().run());
            snackbar.setAction(getString(R.string.save), view -> actionSaveUserSettings());
            snackbar.show();
        }
    }

    /**
     * Clears the filter for a newly chosen type and resets that type's controls. Type 0 selects
     * the first predefined entry, type 1 empties limit, value and unit, and type 2 clears both
     * range ends and their labels.
     */
    private void resetDateFilter(int pos) {
        dateFilter = "";
        //reset pickers
        switch(pos) {
            case 0:
                spinnerPredefinedDateFilters.setSelection(0);
                // dateFilter becomes the first predefined entry, so switching to the predefined
                // type leaves a filter in place.
                if (!dateFilter.equals(predefinedDateFilters.get(0)))
                    dateFilter = predefinedDateFilters.get(0);
                break;
            case 1:
                dateFilterLimit = "";
                dateFilterUnit = "";
                spinnerLimit.setSelection(0);

                // The listeners are invoked directly with position 0 because setSelection to the
                // already selected position raises no callback. They run with a null parent and
                // view, which they do not read.
                if(spinnerLimit.getOnItemSelectedListener() != null) {
                    spinnerLimit.getOnItemSelectedListener().onItemSelected(null, null, 0, 0);
                }
                textEditDateFilterValue.setText("");
                spinnerUnits.setSelection(0);
                if(spinnerUnits.getOnItemSelectedListener() != null) {
                    spinnerUnits.getOnItemSelectedListener().onItemSelected(null, null, 0, 0);
                }
                break;
            // The range type leaves dateFilter empty, so save stays disabled until both ends are
            // picked.
            case 2:
                buttonFrom.setText(R.string.from);
                buttonFrom.setError(null);

                buttonTo.setText(R.string.to);
                buttonTo.setError(null);

                startDate = null;
                endDate = null;
                break;
        }

        updateSaveButton();
    }

    /**
     * Enables save only when validateSettings passes; buttonSave has to be assigned by menu
     * inflation before this runs.
     */
    private void updateSaveButton() {
        buttonSave.setEnabled(validateSettings());
    }

    /**
     * Shows exactly one of the predefined spinner, the custom-filter layout or the range layout
     * for type positions 0, 1 and 2; any other position changes nothing.
     */
    private void updateDateFilterMenu(int pos) {
        switch(pos)
        {
            case 0:
                spinnerPredefinedDateFilters.setVisibility(View.VISIBLE);
                customDateFilterLayout.setVisibility(View.GONE);
                dateRangeLayout.setVisibility(View.GONE);
                break;
            case 1:
                spinnerPredefinedDateFilters.setVisibility(View.GONE);
                customDateFilterLayout.setVisibility(View.VISIBLE);
                dateRangeLayout.setVisibility(View.GONE);
                break;
            case 2:
                spinnerPredefinedDateFilters.setVisibility(View.GONE);
                customDateFilterLayout.setVisibility(View.GONE);
                dateRangeLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Copies the stored UserSettings into every bound control, with null boolean flags shown as
     * unchecked. The stored dateFilter is sorted by form: text containing " to " is a range, and
     * anything else is a predefined entry or a custom "limit [value] unit" filter.
     */
    private void refreshUI() {
        FragmentBase.FragmentSharedData sharedData = getFragmentSharedData();
        if (sharedData == null)
            return;

        UserSettings userSettings = sharedData.getSharedData().getUserSettings();

        if(showCyclingData != null) {
            showCyclingData.setChecked(userSettings.getShowCyclingData() != null ?
                                            userSettings.getShowCyclingData() : false);
        }

        if(autologin != null) {
            autologin.setChecked(userSettings.getAutologin() != null ?
                                            userSettings.getAutologin() : false);
        }

        if(hideEmptyDashboards != null) {
            hideEmptyDashboards.setChecked(userSettings.getFilterEmptyDashboards() != null ?
                                            userSettings.getFilterEmptyDashboards() : false);
        }

        if(hideSharedDashboards != null) {
            hideSharedDashboards.setChecked(userSettings.getHideSharedDashboards() != null ?
                                            userSettings.getHideSharedDashboards() : false);
        }

        dateFilter = userSettings.getDateFilter();
        if(dateFilter != null && !dateFilter.contains(" to ")) {
            // parseId results are shifted down by one to give a spinner position; a negative
            // position means the text is not a predefined entry.
            int dateFilterSelectedId = DateFilterPredefined.parseId(dateFilter) - 1;
            if(dateFilterSelectedId >= 0) {
                spinnerPredefinedDateFilters.setSelection(dateFilterSelectedId);
                spinnerDateFilterType.setSelection(0);
            } else {
                // Custom filters are split on whitespace. Two parts mean limit and unit with no
                // value, and three parts mean limit, number and unit; for example, "L 5 U" selects
                // limit L, fills in 5 and selects unit U.
                String[] filterParts = dateFilter.trim().split("\\s+");
                if(filterParts.length == 2) {
                    String limitString = filterParts[0];
                    String unitString = filterParts[1];
                    int limitFilter = DateFilterLimit.parseId(limitString) - 1;
                    int unitFilter = DateFilterUnits.parseId(unitString) - 1;

                    spinnerLimit.setSelection(limitFilter);
                    spinnerUnits.setSelection(unitFilter);
                    textEditDateFilterValue.setText("");
                } else if(filterParts.length == 3) {
                    int limitFilter = DateFilterLimit.parseId(filterParts[0]) - 1;
                    spinnerLimit.setSelection(limitFilter);

                    String valueFilter = filterParts[1];
                    textEditDateFilterValue.setText(valueFilter);

                    int unitFilter = DateFilterUnits.parseId(filterParts[2]) - 1;
                    spinnerUnits.setSelection(unitFilter);
                }
                // The custom type is selected whatever the part count turned out to be.
                spinnerDateFilterType.setSelection(1);
            }
        } else if(dateFilter != null && dateFilter.contains(" to ")) {

            spinnerDateFilterType.setSelection(2);
            // Splits on "to" surrounded by whitespace, then strips the single quote at each end of
            // both parts: "'A' to 'B'" gives A and B.
            String[] filterParts = dateFilter.trim().split("\\s+to\\s+");
            if(filterParts.length == 2) {

                SimpleDateFormat formatter = new SimpleDateFormat(ProjectPreferenceUtils.DEFAULT_DATE_FILTER_DATE_FORMAT, Locale.getDefault());
                String dateStartString = filterParts[0].substring(1, filterParts[0].length() - 1);
                String dateEndString = filterParts[1].substring(1, filterParts[1].length() - 1);

                try {
                    //set Calendar with selected dates
                    startDate = formatter.parse(dateStartString);
                    endDate = formatter.parse(dateEndString);

                    DateFormat df = DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

                    // The buttons are relabelled only when both ends parse; a parse failure leaves
                    // the button labels unchanged.
                    if(startDate != null && endDate != null ) {
                        String formattedStartDate = df.format(startDate);
                        String formattedEndDate = df.format(endDate);

                        buttonFrom.setText(formattedStartDate);
                        buttonTo.setText(formattedEndDate);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        selectedLineColor = userSettings.getLineColor();
        if(selectedLineColor != null) {
            // indexOf matches by equals against the spinner list, and the resulting position is
            // used as is.
            int selectedColorIndex = lineColors.indexOf(selectedLineColor);
            spinnerSparklineColor.setSelection(selectedColorIndex);
        }

        if(editMaxSummaryItems != null) {
            // Setting the text fires the field's text-change validator, which in turn runs
            // onChangingValue.
            editMaxSummaryItems.setText(userSettings.getMaxSummaryItems().toString());
        }

        if(editSparklineThickness != null) {
            editSparklineThickness.setText(userSettings.getSparklineThickness().toString());
        }

        if(editMaxRowsPerPage != null) {
            editMaxRowsPerPage.setText(userSettings.getMaxRowsPerPage().toString());
        }
    }

    /**
     * Validates the three numeric texts independently and sets or clears each field's error,
     * passing min and max as format arguments. Save is enabled only if all three pass; the date
     * filter is not considered here.
     */
    private void onChangingValue(String maxSummariesItemsText,
                                 String sparklineThicknessText,
                                 String maxRowPerPageText) {
        boolean valid = true;


        if(editMaxSummaryItems != null) {
            int error = validateMaxSummaryItemsValue(maxSummariesItemsText);
            if(error != 0) {
                editMaxSummaryItems.setError(getString(error, ProjectPreferenceUtils.MIN_SUMMARY_ITEMS, ProjectPreferenceUtils.MAX_SUMMARY_ITEMS));
                valid = false;
            } else {
                editMaxSummaryItems.setError(null);
            }
        }

        if(editSparklineThickness != null) {
            int error = validateSparklineThicknessValue(sparklineThicknessText);
            if(error != 0) {
                editSparklineThickness.setError(getString(error, ProjectPreferenceUtils.MIN_SPARKLINE_THICKNESS, ProjectPreferenceUtils.MAX_SPARKLINE_THICKNESS));
                valid = false;
            } else {
                editSparklineThickness.setError(null);
            }
        }

        if(editMaxRowsPerPage != null) {
            int error = validateMaxRowsPerPageValue(maxRowPerPageText);
            if(error != 0) {
                editMaxRowsPerPage.setError(getString(error, ProjectPreferenceUtils.MIN_ROWS_PER_PAGE, ProjectPreferenceUtils.MAX_ROWS_PER_PAGE));
                valid = false;
            } else {
                editMaxRowsPerPage.setError(null);
            }
        }

        if(buttonSave != null) {
            buttonSave.setEnabled(valid);
        }
    }

    /**
     * Rebuilds the custom filter from the typed text once limit and unit are set. Non-numeric text
     * leaves the filter unchanged, and empty text drops the number, giving for example "L U".
     */
    private void onChangingCustomDateFilterValue(String newValue) {

        if(!dateFilterLimit.isEmpty() && !dateFilterUnit.isEmpty()) {

            if(!newValue.isEmpty()) {
                //only accept numeric values
                try {
                    Integer.parseInt(newValue);
                } catch (Exception e) {
                    return;
                }
            }

            String newValueText = newValue.isEmpty() ? "" : newValue + " ";
            String newDateFilter = dateFilterLimit + " " + newValueText + dateFilterUnit;
            boolean changed = !dateFilter.equals(newDateFilter);
            if(changed)
                dateFilter = newDateFilter;
        }
    }

    /**
     * Returns a string resource id for the first failure, or 0 when valid. The checks run in
     * order: empty, more than three characters, then outside the summary-item range. For example,
     * "1000" fails as too long before any parsing.
     */
    private int validateMaxSummaryItemsValue(String maxSummariesItemsText) {
        if (TextUtils.isEmpty(maxSummariesItemsText)) {
            return R.string.validation_empty;
        }

        if (maxSummariesItemsText.length() > 3)
            return R.string.validation_too_long;

        if (Integer.parseInt(maxSummariesItemsText) > ProjectPreferenceUtils.MAX_SUMMARY_ITEMS ||
                Integer.parseInt(maxSummariesItemsText) < ProjectPreferenceUtils.MIN_SUMMARY_ITEMS)
            return R.string.validation_invalid_max_summary_items;

        return 0;
    }

    /**
     * Same checks in the same order as the summary-item validator, against the sparkline thickness
     * range.
     */
    private int validateSparklineThicknessValue(String sparklineThicknessText) {
        if (TextUtils.isEmpty(sparklineThicknessText)) {
            return R.string.validation_empty;
        }

        if (sparklineThicknessText.length() > 3)
            return R.string.validation_too_long;

        if (Integer.parseInt(sparklineThicknessText) > ProjectPreferenceUtils.MAX_SPARKLINE_THICKNESS ||
                Integer.parseInt(sparklineThicknessText) < ProjectPreferenceUtils.MIN_SPARKLINE_THICKNESS)
            return R.string.validation_invalid_sparkline_thickness;

        return 0;
    }

    /**
     * Checks for empty text and then the rows-per-page range; unlike the other two validators, no
     * length check comes before parsing.
     */
    private int validateMaxRowsPerPageValue(String maxRowsPerPageText) {
        if (TextUtils.isEmpty(maxRowsPerPageText)) {
            return R.string.validation_empty;
        }

        if (Integer.parseInt(maxRowsPerPageText) > ProjectPreferenceUtils.MAX_ROWS_PER_PAGE ||
                Integer.parseInt(maxRowsPerPageText) < ProjectPreferenceUtils.MIN_ROWS_PER_PAGE)
            return R.string.validation_invalid_rows_per_page;

        return 0;
    }

    /**
     * True only when every control is bound, the date filter is non-empty, a line color is set,
     * and all three numeric fields pass their validators.
     */
    private boolean validateSettings() {

        if(showCyclingData == null || autologin == null ||
                hideEmptyDashboards == null || hideSharedDashboards == null ||
                dateFilter == null || dateFilter.isEmpty() ||
                selectedLineColor == null ||
                editMaxSummaryItems == null || editMaxSummaryItems.getText() == null ||
                validateMaxSummaryItemsValue(editMaxSummaryItems.getText().toString()) != 0 ||
                editSparklineThickness == null || editSparklineThickness.getText() == null||
                validateSparklineThicknessValue(editSparklineThickness.getText().toString()) != 0 ||
                editMaxRowsPerPage == null || editMaxRowsPerPage.getText() == null||
                validateMaxRowsPerPageValue(editMaxRowsPerPage.getText().toString()) != 0) {
            return false;
        }

        return true;
    }

    /**
     * Returns null when validation fails, so callers treat null as not savable. Past this check
     * the three numeric texts are known to parse.
     */
    private UserSettings createNewUserSettings() {
        if (!validateSettings())
            return null;

        UserSettings newValue = new UserSettings();

        if(showCyclingData != null) {
            newValue.setShowCyclingData(showCyclingData.isChecked());
        }

        if(autologin != null) {
            newValue.setAutologin(autologin.isChecked());
        }

        if(hideEmptyDashboards != null) {
            newValue.setFilterEmptyDashboards(hideEmptyDashboards.isChecked());
        }

        if(hideSharedDashboards != null) {
            newValue.setHideSharedDashboards(hideSharedDashboards.isChecked());
        }

        if(dateFilter != null && !dateFilter.isEmpty()) {
            newValue.setDateFilter(dateFilter);
        }

        if(selectedLineColor != null) {
            newValue.setLineColor(selectedLineColor);
        }

        if(editMaxSummaryItems != null) {
            newValue.setMaxSummaryItems(Integer.parseInt(editMaxSummaryItems.getText().toString()));
        }

        if(editSparklineThickness != null) {
            newValue.setSparklineThickness(Integer.parseInt(editSparklineThickness.getText().toString()));
        }

        if(editMaxRowsPerPage != null) {
            newValue.setMaxRowsPerPage(Integer.parseInt(editMaxRowsPerPage.getText().toString()));
        }

        return newValue;
    }

    /**
     * Does nothing for invalid or unchanged settings. Only when setUserSettings reports success
     * are lastSavedSettings replaced, the shared back action run and a confirmation toast shown.
     */
    private void actionSaveUserSettings() {
        UserSettings newValue = createNewUserSettings();
        if (newValue == null || lastSavedSettings.equals(newValue))
            return;
        if (getFragmentSharedData().getSharedData().setUserSettings(newValue)) {
            // Updating this first makes later comparisons, such as the one in isPreventBackPress,
            // see no pending changes.
            lastSavedSettings = newValue;
            getFragmentSharedData().getDoBack().run();

            Toast.makeText(getContext(), R.string.toast_user_settings_saved, Toast.LENGTH_SHORT).show();
        }
    }

}
