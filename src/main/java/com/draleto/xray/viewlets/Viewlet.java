/*
 * Base for displayable data pieces. It holds the Android context, the viewlet data, user settings,
 * an optional snackbar and a warning icon for subclasses, which supply the view and the
 * sufficiency check. parseLabel turns one raw value into display text: it looks up the DataType
 * for a type label and checks that the value's runtime class fits that type.
 */
package com.draleto.xray.viewlets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draleto.xray.data.TimeRange;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.data.viewlet.EnumData;
import com.draleto.xray.data.viewlet.VariantData;
import com.draleto.xray.utils.TimeDataUtils;
import com.draleto.xray.views.CustomSnackbar;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Viewlet {

    protected Context context;

    protected ViewletData viewletData;

    protected UserSettings userSettings;

    protected CustomSnackbar snackbar;

    protected ImageView imageWarning;

    public ViewletData getViewletData() {
        return viewletData;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public abstract View createViewlet(@Nullable String title);

    public abstract boolean isSufficientData(@Nullable String title);

    public CustomSnackbar getSnackbar() {
        return snackbar;
    }

    public void setSnackbar(CustomSnackbar snackbar) {
        this.snackbar = snackbar;
    }

    public void setImageWarning(ImageView imageWarning) {
        this.imageWarning = imageWarning;
    }

    /**
     * Returns "" for a null value and for a value whose class does not fit the type. MAP_EXT and
     * unknown type labels instead fall back to toString.
     */
    public String parseLabel(@Nullable Object value, @NonNull String dataType) {
        // Built on every call, so it follows the current default locale, at medium date and time
        // length.
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

        if (value == null)
            return "";

        DataType type = DataType.getType(dataType);
        if (type == null)
            return value.toString();

        switch (type) {

            case STRING_EXT -> {
                if (value instanceof String)
                    return (String) value;
                else
                    return "";
            }
            case STRING_ARR -> {
                if (value instanceof ArrayList) {
                    StringBuilder builder = new StringBuilder();

                    ArrayList<?> strings = (ArrayList<?>) value;
                    // index advances even for skipped non-String elements. So [5, "a", "b"]
                    // renders as ", a, b", because "a" is not at position 0.
                    int index = 0;
                    for (Object obj : strings) {
                        if (obj instanceof String) {
                            if (index == 0)
                                builder.append(obj);
                            else if (index > 0) {
                                builder.append(", ");
                                builder.append(obj);
                            }
                        }
                        index++;
                    }

                    return builder.toString();
                } else
                    return "";
            }
            case INTEGER_EXT -> {
                if (value instanceof Number)
                    return value.toString();
                else
                    return "";
            }
            case ENUM_EXT -> {
                if (value instanceof EnumData) {
                    return ((EnumData) value).getName();
                } else
                    return "";
            }
            case RANGE_TIMESTAMP -> {
                if (value instanceof TimeRange) {
                    // Only the range's begin date is shown.
                    return formatter.format(((TimeRange) value).getBeginDate());
                } else
                    return "";
            }
            case TIMESTAMP_EXT -> {
                if (value instanceof Long) {
                    // The Long is divided by 1000 before it is used as epoch milliseconds, so
                    // 5,000,000 becomes 5,000 ms. The stored value is therefore read as units a
                    // thousand times finer than milliseconds.
                    return formatter.format(new Date((Long) value / 1000));
                } else
                    return "";
            }
            case RANGE_TIMEINTERVAL -> {
                if (value instanceof TimeRange) {
                    return TimeDataUtils.timeToLabelString(((TimeRange) value).getBegin());
                } else
                    return "";
            }
            case TIMEINTERVAL_EXT -> {
                if (value instanceof Long) {
                    return TimeDataUtils.timeToLabelString((Long) value);
                } else
                    return "";
            }
            case MAP_EXT -> {
                // A one-entry map shows only its value, e.g. {k=v} gives "v". Any other map,
                // including an empty one, is printed as JSON indented by 2 spaces, with toString
                // as the fallback if JSON conversion fails.
                if (value instanceof HashMap && ((HashMap<?, ?>) value).size() == 1) {
                    HashMap<?, ?> keyValueHashMap = (HashMap<?, ?>) value;

                    return keyValueHashMap.entrySet().iterator().next().getValue().toString();
                } else if (value instanceof HashMap) {
                    try {
                        return new JSONObject((HashMap<?, ?>) value).toString(2);
                    } catch (JSONException e) {
                        return value.toString();
                    }
                } else
                    return value.toString();
            }
            case VARIANT_EXT -> {
                if (value instanceof VariantData) {
                    VariantData variantData = (VariantData) value;
                    if (variantData.getDataType() != null) {
                        // Recurses with the variant's own value and type label, so a variant
                        // holding a TIMESTAMP_EXT Long is formatted like a plain timestamp.
                        return parseLabel(variantData.getValue(), variantData.getDataType().getLabel());
                    } else
                        return "";
                } else
                    return "";
            }
            default -> {
                return value.toString();
            }
        }
    }

}
