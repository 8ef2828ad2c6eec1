/*
 * Builds a dialog with one editable row per variable map in the list and picks the input mode from
 * the data type parsed out of each map's "variableString". On Apply it writes the parsed values
 * back into each map's "value" key and then passes the list to the delegate. Multi-value variables
 * show each value as a chip drawn by an ImageSpan over its text. A one-element int array per field
 * marks where the uncommitted typed text begins, and the editor-action, focus-loss and dropdown
 * listeners turn that tail into a new chip. Every text change revalidates all fields to enable or
 * disable Apply, and variableValueEditTextsMap links the built rows to every later method.
 */
package com.draleto.xray.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.chip.ChipDrawable;
import com.draleto.xray.R;
import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.data.viewlet.ViewletUtils;
import com.draleto.xray.fragments.FragmentRepository;
import com.draleto.xray.utils.EmptyTokenizer;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.SystemUtils;
import com.draleto.xray.utils.ZeroWidthTokenizer;
import com.draleto.xray.views.adapters.CustomAutoCompleteAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class EditVariablesDialog extends Dialog {

    /**
     * Caller's list of variable maps; each is read for "variableString" and "value", and
     * updateVariablesMap writes "value" back into these same map objects.
     */
    private List<Map<String, Object>> variablesMap;

    /**
     * Keys have the form "itemType:fieldName", built from a variable string; values are the
     * allowed enum values, used both as dropdown suggestions and as the validation set.
     */
    private Map<String, List<String>> enumsMap;

    //Map to  store references to input text fields of variables
    private Map<String, EditText> variableValueEditTextsMap = new HashMap<>();

    /**
     * Apply's enabled state is driven by updateApplyButton and by the per-field text watchers.
     */
    private Button buttonApply, buttonCancel;

    /**
     * Rows are built in list order; an entry with no "variableString" or an unparsable data type
     * gets no row and no map entry, so later methods skip it.
     */
    public EditVariablesDialog(Context context, List<Map<String, Object>> variablesMap, Map<String, List<String>> enumsMap,
                               FragmentRepository.IVariablesDialogDelegate delegate) {
        super(context);
        this.variablesMap = variablesMap;
        this.enumsMap = enumsMap;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_variables);

        // Back dismisses without writing any values, the same as Cancel.
        setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss();
                return true;
            } else {
                return false;
            }
        });

        buttonApply = findViewById(R.id.button_apply);
        // updateVariablesMap must run before the delegate call so the delegate receives the edited
        // values; the delegate may be null.
        buttonApply.setOnClickListener(v -> {
            updateVariablesMap();
            if (delegate != null) {
                delegate.updateVariables(variablesMap);
            }
            dismiss();
        });

        buttonCancel = findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(v -> dismiss());

        LayoutInflater layoutInflater = getLayoutInflater();
        ViewGroup variableListView = findViewById(R.id.variables_list_view);
        //Inflate list of items that represent variables
        for(Map<String, Object> variableItem: variablesMap) {
            Object variableStringObj = variableItem.get("variableString");
            if (variableStringObj == null) {
                continue;
            }
            String variableString = variableStringObj.toString();

            DataType variableDataType = ViewletUtils.parseVariableDataType(variableString);
            if (variableDataType == null) {
                continue;
            }

            // Stays empty for non-enum types; addSpanToVariableEditText treats an empty name as
            // "no allowed-value check".
            String enumFieldFullName = "";
            List<String> enumSuggestions = new ArrayList<>();
            //Store 'full name' of ENUM variable for simplier access to enumsMap
            if (variableDataType.equals(DataType.ENUM)) {
                enumFieldFullName = ViewletUtils.parseVariableItemType(variableString) + ":" + ViewletUtils.parseVariableFieldName(variableString);
                // With no known values the adapter is still installed with an empty list, so
                // setEnumsMap can add items to it later.
                if (this.enumsMap.containsKey(enumFieldFullName) && this.enumsMap.get(enumFieldFullName) != null) {
                    enumSuggestions = this.enumsMap.get(enumFieldFullName);
                }
            }

            boolean isMultipleValueVariable = ViewletUtils.isMultipleValueVariable(variableString);

            // Inflated without a parent; the row is attached to variableListView at the end of
            // this iteration.
            View itemView = layoutInflater.inflate(R.layout.item_variable_edit, null);

            TextView variableName = itemView.findViewById(R.id.variable_name);
            variableName.setText(ViewletUtils.parseVariableName(variableString));

            MultiAutoCompleteTextView editTextView = itemView.findViewById(R.id.edit_variable_value);
            // Hides the keyboard after a suggestion is picked; multi-value fields replace this
            // listener further down with one that also commits a chip.
            editTextView.setOnItemClickListener((parent, view, position, id) -> SystemUtils.dismissKeyboard(view));

            ImageButton editTextEditButton = itemView.findViewById(R.id.button_edit_variable);

            switch (variableDataType) {
                case STRING:
                    editTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    break;
                case INTEGER:
                    editTextView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    if (isMultipleValueVariable) {
                        // For multi-value numeric fields the key listener limits typed characters
                        // to digits and minus, plus the dot for DECIMAL below.
                        editTextView.setKeyListener(DigitsKeyListener.getInstance("1234567890-"));
                    }
                    break;
                case DECIMAL:
                    editTextView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    if (isMultipleValueVariable) {
                        editTextView.setKeyListener(DigitsKeyListener.getInstance("1234567890-."));
                    }
                    break;
                case TIMESTAMP:
                    // A timestamp field is disabled and has no input type, so its text changes
                    // only through the pickers opened by the now visible edit button.
                    View.OnClickListener editTextDateOnClickListener = v -> showDatePicker(context, editTextView);
                    editTextView.setEnabled(false);
                    editTextView.setInputType(InputType.TYPE_NULL);
                    editTextEditButton.setVisibility(View.VISIBLE);
                    editTextEditButton.setOnClickListener(editTextDateOnClickListener);
                    break;
                case BOOLEAN:
                    editTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    editTextView.setAdapter(new CustomAutoCompleteAdapter(context,
                            android.R.layout.simple_dropdown_item_1line,
                            new ArrayList<>(ProjectPreferenceUtils.BOOLEAN_VARIABLE_SUGGESTIONS))
                    );
                    // Boolean fields offer the fixed suggestion list, opened on click by the
                    // listener added near the end of this loop.
                    editTextView.setTokenizer(new EmptyTokenizer());
                    editTextView.setThreshold(0);
                    break;
                case ENUM:
                    editTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    editTextView.setAdapter(new CustomAutoCompleteAdapter(context,
                            android.R.layout.simple_dropdown_item_1line,
                            new ArrayList<>(enumSuggestions))
                    );
                    // Multi-value enums use the zero-width tokenizer, matching the
                    // ZERO_WIDTH_SPACE separators the chip code places after each enum value.
                    if (isMultipleValueVariable) {
                        editTextView.setTokenizer(new ZeroWidthTokenizer());
                    } else {
                        editTextView.setTokenizer(new EmptyTokenizer());
                    }
                    editTextView.setThreshold(0);
                    break;
            }

            // Converts the stored value into one display string per value.
            List<String> enumValueStringArray = ViewletUtils.formatVariableValueToEdit(variableItem.get("value"), variableDataType);

            // A single-value field is prefilled only when exactly one string came back; otherwise
            // it starts empty, which fails validation.
            if (enumValueStringArray.size() == 1 && !isMultipleValueVariable) {
                editTextView.setText(enumValueStringArray.get(0));
            } else if (isMultipleValueVariable) {
                // Joins the values into one string and builds one chip per value. For ENUM each
                // value is followed by a one-character separator, so "A", "BC" gives "A", sep,
                // "BC", sep, and chips later cover [0,1) and [2,4); for other types "1", "23"
                // gives "123" with chips at [0,1) and [1,3).
                StringBuilder sb = new StringBuilder();
                List<ImageSpan> imageSpanList = new ArrayList<>();
                for (String enumValue: enumValueStringArray) {
                    sb.append(enumValue);
                    if (variableDataType.equals(DataType.ENUM)) {
                        // If the first value is empty the buffer is still empty, so no separator
                        // is added after it.
                        if (!sb.toString().isEmpty()) {
                            sb.append(ProjectPreferenceUtils.ZERO_WIDTH_SPACE);
                        }
                    }
                    ChipDrawable chip = ChipDrawable.createFromResource(getContext(), R.xml.variable_chip);
                    chip.setChipBackgroundColor(getContext().getColorStateList(R.color.variable_chip_background_color));
                    chip.setCloseIcon(null);
                    chip.setText(enumValue);
                    chip.setBounds(0, 0, chip.getIntrinsicWidth(), chip.getIntrinsicHeight());
                    imageSpanList.add(new ImageSpan(chip));
                }
                editTextView.setText(sb.toString());
                // Spans can only be attached after setText has created the Editable, so a second
                // pass walks the chips with a running offset of text length, plus one for each
                // ENUM separator; chips with empty text are skipped without moving the offset.
                int currentChipPosition = 0;
                for (ImageSpan chipImageSpan: imageSpanList) {
                    Drawable chipDrawable = chipImageSpan.getDrawable();
                    if (chipDrawable instanceof ChipDrawable) {
                        ChipDrawable chip = (ChipDrawable) chipDrawable;
                        if (chip.getText() != null && chip.getText().length() > 0) {
                            editTextView.getText().setSpan(chipImageSpan, currentChipPosition, currentChipPosition + chip.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            currentChipPosition += chip.getText().length();
                            if (variableDataType.equals(DataType.ENUM)) {
                                currentChipPosition++;
                            }
                        }
                    }
                }
            }
            if (isMultipleValueVariable) {
                //numbers of symbols that set to the shift variable, which is used to detect if new ImageSpan was added/deleted
                int[] shiftLength;
                String currentText = editTextView.getText().toString();
                //if String contains ImageSpan, accurately calculate shift variable as index of last ZERO-WIDTH symbol
                if (currentText.lastIndexOf(ProjectPreferenceUtils.ZERO_WIDTH_SPACE) != -1) {
                    shiftLength = new int[]{currentText.lastIndexOf(ProjectPreferenceUtils.ZERO_WIDTH_SPACE)};
                } else {
                    //if String doesn't contains ImageSpan, set shift variable as String length
                    shiftLength = new int[]{editTextView.getText().length()};
                }

                editTextView.addTextChangedListener(new TextViewValidator(editTextView) {
                    @Override
                    public void validate(TextView textView, String text) {
                        // When an edit leaves the text no longer than the marker, the marker is
                        // reset to one past the last separator, or to the cursor when there is
                        // none. It then walks back from the cursor and decrements once per
                        // character until it reaches a character under an ImageSpan or a
                        // separator.
                        if (text != null && shiftLength[0] >= text.length()) {
                            shiftLength[0] = text.lastIndexOf(ProjectPreferenceUtils.ZERO_WIDTH_SPACE) != -1 ? text.lastIndexOf(ProjectPreferenceUtils.ZERO_WIDTH_SPACE) + 1 : textView.getSelectionStart();
                            Editable text1 = textView.getEditableText();
                            int curPos = textView.getSelectionStart() - 1;
                            boolean isShifted = false;
                            while (!isShifted && curPos > 0) {
                                // if current char is ImageSpan, keep the shift value
                                if (text1.getSpans(curPos - 1, curPos, ImageSpan.class).length > 0 || text1.toString().startsWith(ProjectPreferenceUtils.ZERO_WIDTH_SPACE, curPos - 1)) {
                                    isShifted = true;
                                } else {
                                    // if no ImageSpan found, reduce the shift value
                                    shiftLength[0]--;
                                }
                                curPos--;
                            }
                        }
                        // Empty text disables Apply at once; any other text triggers a full
                        // revalidation of every field.
                        if (text == null || text.isEmpty()) {
                            buttonApply.setEnabled(false);
                        } else {
                            updateApplyButton();
                        }
                    }
                });
                // Effectively final copy so the lambdas below can capture it.
                String finalEnumFieldFullName = enumFieldFullName;
                editTextView.setOnEditorActionListener((textView, id, event) -> {
                    if (!(textView instanceof EditText)) {
                        return false;
                    }
                    // && binds tighter than ||, so this fires on a non-null Enter key event or on
                    // a Done or Next action; it commits the typed tail and consumes the event.
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) {
                        addSpanToVariableEditText((EditText) textView, shiftLength, finalEnumFieldFullName);
                        return true;
                    }
                    return false;
                });
                // Losing focus also commits the tail; updateVariablesMap relies on this by calling
                // clearFocus before it reads the chips.
                editTextView.setOnFocusChangeListener((view, hasFocus) -> {
                    if (view instanceof EditText && !hasFocus) {
                        addSpanToVariableEditText((EditText) view, shiftLength, finalEnumFieldFullName);
                    }
                });

                // Replaces the earlier item-click listener: choosing a suggestion also commits it
                // as a chip.
                editTextView.setOnItemClickListener((adapterView, view, position, id) -> {
                    SystemUtils.dismissKeyboard(view);
                    addSpanToVariableEditText(editTextView, shiftLength, finalEnumFieldFullName);
                });
            } else {
                editTextView.addTextChangedListener(new TextViewValidator(editTextView) {
                    @Override
                    public void validate(TextView textView, String text) {
                        if (text == null || text.isEmpty()) {
                            EditVariablesDialog.this.buttonApply.setEnabled(false);
                        } else {
                            updateApplyButton();
                        }
                    }
                });
            }

            if (variableDataType.equals(DataType.BOOLEAN) || variableDataType.equals(DataType.ENUM)) {
                // Clicking a boolean or enum field opens its suggestion list.
                editTextView.setOnClickListener(view -> editTextView.showDropDown());
            }

            // Keyed by the variable string; if the same string appears twice, the later row
            // replaces the earlier one, and both map entries read back from that later field.
            variableValueEditTextsMap.put(variableString, editTextView);

            variableListView.addView(itemView);
        }

        // Sets Apply's initial state from the prefilled values.
        updateApplyButton();
    }


    /**
     * Replaces the map used for validation and chip filtering, and adds each enum field's values
     * to that field's existing adapter. Non-enum entries and entries with no values in the map are
     * left unchanged, and the Apply state is not recomputed here.
     */
    public void setEnumsMap(Map<String, List<String>> enumsMap) {
        this.enumsMap = enumsMap;

        for(Map<String, Object> variableItem: variablesMap) {
            Object variableStringObj = variableItem.get("variableString");

            if (variableStringObj == null) {
                continue;
            }
            String variableString = variableStringObj.toString();

            DataType variableDataType = ViewletUtils.parseVariableDataType(variableString);

            if (variableDataType == null) {
                continue;
            }

            List<String> enumSuggestions = new ArrayList<>();
            if (variableDataType.equals(DataType.ENUM)) {
                String enumFieldFullName = ViewletUtils.parseVariableItemType(variableString) + ":" + ViewletUtils.parseVariableFieldName(variableString);
                if (enumsMap.containsKey(enumFieldFullName)) {
                    enumSuggestions = enumsMap.get(enumFieldFullName);
                }

                EditText editTextView = variableValueEditTextsMap.get(variableString);
                if (enumSuggestions != null && enumSuggestions.size() > 0 && editTextView instanceof MultiAutoCompleteTextView) {
                    MultiAutoCompleteTextView multiAutoCompleteTextView = (MultiAutoCompleteTextView) editTextView;
                    if (multiAutoCompleteTextView.getAdapter() instanceof CustomAutoCompleteAdapter) {
                        CustomAutoCompleteAdapter adapter = (CustomAutoCompleteAdapter) multiAutoCompleteTextView.getAdapter();
                        adapter.addItems(enumSuggestions);
                        adapter.notifyDataSetChanged();
                        // Filtering with an empty string refreshes the adapter's filtered list so
                        // the added items can appear.
                        adapter.getFilter().filter("");
                    }
                }
            }
        }
    }

    /**
     * Turns the text from shiftLength[0] to the end, with separators removed, into a chip. The
     * tail is deleted instead when a chip with the same text already exists, or when an enum field
     * has known values and the tail is not among them. The marker then moves to the text end.
     * Example: "A", sep with the marker at 1; typing "BC" gives length 4 and the tail "BC"; if it
     * is accepted, a span is set over [1,4) and the marker becomes 4. An empty tail adds no span.
     */
    private void addSpanToVariableEditText(@NonNull EditText editText, int[] shiftLength, String enumFieldFullName) {
        ChipDrawable chip = ChipDrawable.createFromResource(getContext(), R.xml.variable_chip);
        chip.setCloseIcon(null);
        chip.setChipBackgroundColor(getContext().getColorStateList(R.color.variable_chip_background_color));
        String previousVariableString = editText.getText().toString().substring(shiftLength[0]).replaceAll(ProjectPreferenceUtils.ZERO_WIDTH_SPACE, "");
        chip.setText(previousVariableString);
        chip.setBounds(0, 0, chip.getIntrinsicWidth(), chip.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(chip);

        boolean isUniqueSpan = true;
        ImageSpan[] allSpans = editText.getText().getSpans(0, editText.getText().length(), ImageSpan.class);
        for(ImageSpan span: allSpans) {
            Drawable spanDrawable = span.getDrawable();
            if (spanDrawable instanceof ChipDrawable) {
                ChipDrawable spanChip = (ChipDrawable) spanDrawable;
                if (spanChip.getText() != null && spanChip.getText().toString().equals(previousVariableString)) {
                    isUniqueSpan = false;
                    break;
                }
            }
        }

        // The allowed-value check applies only to enum fields whose key is present; any other
        // unique tail is accepted.
        if (isUniqueSpan && enumFieldFullName.length() > 0 && enumsMap.containsKey(enumFieldFullName)) {
            List<String> enumSuggestions = enumsMap.get(enumFieldFullName);
            isUniqueSpan = enumSuggestions != null && enumSuggestions.contains(previousVariableString);
        }

        if (!isUniqueSpan) {
            editText.getText().delete(shiftLength[0], editText.getText().length());
        } else if (shiftLength[0] <= editText.getText().length() - 1) {
            // A trailing separator is left outside the span so it stays plain text between chips.
            int lengthToShift = editText.getText().toString().endsWith(ProjectPreferenceUtils.ZERO_WIDTH_SPACE) ? editText.getText().length() - 1 : editText.getText().length();
            editText.getText().setSpan(imageSpan, shiftLength[0], lengthToShift, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        shiftLength[0] = editText.getText().length();
    }

    /**
     * Opens a date picker at today's date and then a 24-hour time picker at the current time. It
     * joins the choices as "yyyy-MM-dd HH:mm", parses that in the default locale and shows it in
     * the locale's MEDIUM date-time format.
     */
    private void showDatePicker(Context context, EditText editText) {
        final Calendar currentCalendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, android.R.style.Theme_Material_Dialog, (view, year, month, dayOfMonth) -> {
            // The picker's month is zero-based, so index 2 becomes "03" after this increment and
            // the padding below.
            month++;
            String strMinMonth = "" + month;
            String strMinDay = "" + dayOfMonth;
            if (month < 10) {
                strMinMonth = "0" + month;
            }
            if (dayOfMonth < 10) {
                strMinDay = "0" + dayOfMonth;
            }
            // The " 00:00" time is a placeholder; the part after the first space is replaced by
            // the picked time.
            String dateString = year + "-" + strMinMonth + "-" + strMinDay + " 00" + ":" + "00";
            TimePickerDialog mTimePicker = new TimePickerDialog(context, android.R.style.Theme_Material_Dialog, (timePicker, hourOfDay, minute) -> {
                String minHourString = "" + hourOfDay;
                String minMinuteOfHour = "" + minute;
                if (hourOfDay < 10) {
                    minHourString = "0" + hourOfDay;
                }
                if (minute < 10) {
                    minMinuteOfHour = "0" + minute;
                }
                String finalTimeString = minHourString + ":" + minMinuteOfHour;
                String fullDateString = dateString.substring(0, dateString.indexOf(" ")) + " " + finalTimeString;

                try {
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    Date newDate = parser.parse(fullDateString);
                    DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
                    if (newDate != null) {
                        editText.setText(formatter.format(newDate));
                    }
                } catch (ParseException exception) {
                    // A parse failure clears the field.
                    editText.setText("");
                }

            }, currentCalendar.get(Calendar.HOUR_OF_DAY), currentCalendar.get(Calendar.MINUTE), true);
            mTimePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mTimePicker.show();
        }, currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setBackgroundColor(context.getResources().getColor(R.color.halfTransparent));
        datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        datePickerDialog.show();
    }

    /**
     * For each map that has a field, it collects the chip texts of a multi-value field or the raw
     * text of a single-value field. It converts them with formatVariableValueToQuery and stores
     * the result under "value".
     */
    private void updateVariablesMap() {
        if (variablesMap == null) {
            return;
        }

        for (Map<String, Object> variableItem: variablesMap) {
            String variableString = (String) variableItem.get("variableString");
            EditText variableValueEditText = variableValueEditTextsMap.get(variableString);
            if (variableValueEditText != null) {
                DataType variableDataType = ViewletUtils.parseVariableDataType(variableString);
                boolean isMultipleValueVariable = ViewletUtils.isMultipleValueVariable(variableString);
                List<String> valueAsStringList = new ArrayList<>();
                if (isMultipleValueVariable) {
                    // Clearing focus fires the focus listener, which commits any pending typed
                    // text as a chip before the spans are read.
                    variableValueEditText.clearFocus();

                    ImageSpan[] spans = variableValueEditText.getText().getSpans(0, variableValueEditText.getText().length(), ImageSpan.class);

                    for (ImageSpan imageSpan: spans) {
                        Drawable spanDrawable = imageSpan.getDrawable();
                        if (spanDrawable instanceof ChipDrawable) {
                            ChipDrawable chip = (ChipDrawable) spanDrawable;
                            if (chip.getText() != null) {
                                valueAsStringList.add(chip.getText().toString());
                            }
                        }
                    }
                } else {
                    valueAsStringList.add(variableValueEditText.getText().toString());
                }
                List<?> valueAsQueryList = ViewletUtils.formatVariableValueToQuery(valueAsStringList, variableDataType);

                // A one-element result is stored unwrapped, so a multi-value variable with one
                // chip gets a scalar value; any other size, including zero, is stored as a list.
                if (valueAsQueryList.size() == 1) {
                    variableItem.put("value", valueAsQueryList.get(0));
                } else {
                    variableItem.put("value", valueAsQueryList);
                }
            }
        }

    }

    private void updateApplyButton() {
        boolean isInputFieldsValid = validateInputFields();
        buttonApply.setEnabled(isInputFieldsValid);
    }


    /**
     * Returns false at the first field that has no value or has a value its type rejects. Fields
     * without an edit text are skipped, and STRING and TIMESTAMP values only need to be non-empty.
     * For multi-value fields each chip text is removed once from the raw text and separators are
     * stripped, so leftover typed text is also checked. Example: INTEGER chips "1" and "2" plus a
     * typed "x" leave "x", which fails.
     */
    private boolean validateInputFields() {
        if (variablesMap == null || variableValueEditTextsMap == null) {
            return true;
        }
        for (Map<String, Object> variableItem: variablesMap) {
            Object variableStringObj = variableItem.get("variableString");
            if (!(variableStringObj instanceof String) || !variableValueEditTextsMap.containsKey(variableStringObj)) {
                continue;
            }

            EditText valueEditText = variableValueEditTextsMap.get(variableStringObj);

            String variableString = (String) variableStringObj;
            DataType variableDatatype = ViewletUtils.parseVariableDataType(variableString);
            boolean isMultipleValueVariable = ViewletUtils.isMultipleValueVariable(variableString);

            String valueString = valueEditText != null ? valueEditText.getText().toString() : null;

            List<String> valueAsStringList = new ArrayList<>();

            if (isMultipleValueVariable) {
                ImageSpan[] spans = new ImageSpan[0];
                if (valueEditText != null) {
                    spans = valueEditText.getText().getSpans(0, valueEditText.getText().length(), ImageSpan.class);
                }
                for (ImageSpan imageSpan: spans) {
                    Drawable spanDrawable = imageSpan.getDrawable();
                    if (spanDrawable instanceof ChipDrawable) {
                        ChipDrawable chip = (ChipDrawable) spanDrawable;
                        if (chip.getText() != null) {
                            String cleanValue = chip.getText().toString();
                            valueString = valueString.replaceFirst(Pattern.quote(cleanValue), "");
                            valueAsStringList.add(cleanValue);
                        }
                    }
                }
                if (valueString != null) {
                    valueString = valueString.replaceAll(ProjectPreferenceUtils.ZERO_WIDTH_SPACE, "");
                }
            }
            if (valueString != null && !valueString.isEmpty()) {
                valueAsStringList.add(valueString);
            }
            if (valueAsStringList.isEmpty()) {
                return false;
            }
            for (String singleValueString: valueAsStringList) {
                switch (variableDatatype) {
                    case INTEGER:
                        try {
                            // Rejects decimals and numbers outside the int range, such as "1.5" or
                            // "3000000000".
                            Integer.parseInt(singleValueString);
                        } catch (Exception e) {
                            return false;
                        }
                        break;
                    case DECIMAL:
                        try {
                            Double.parseDouble(singleValueString);
                        } catch (Exception e) {
                            return false;
                        }
                        break;
                    case BOOLEAN:
                        // Only "true" or "false" in any letter case pass.
                        if (!singleValueString.equalsIgnoreCase("True") && !singleValueString.equalsIgnoreCase("False")) {
                            return false;
                        }
                        break;
                    case ENUM:
                        String enumFieldFullName = ViewletUtils.parseVariableItemType(variableString) + ":" + ViewletUtils.parseVariableFieldName(variableString);
                        // Values are checked only when the field has a non-empty list of known
                        // values; otherwise any text passes.
                        if (enumsMap.containsKey(enumFieldFullName) && enumsMap.get(enumFieldFullName) != null && enumsMap.get(enumFieldFullName).size() > 0) {
                            if (!enumsMap.get(enumFieldFullName).contains(singleValueString)) {
                                return false;
                            }
                        }
                        break;
                }
            }
        }
        return true;
    }
}
