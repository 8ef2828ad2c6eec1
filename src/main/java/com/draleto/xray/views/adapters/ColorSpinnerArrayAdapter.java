package com.draleto.xray.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.draleto.xray.data.enums.ColorPallete;

import java.util.List;

/**
 * A spinner adapter that shows each colour as a swatch filled with it, in the spinner and in its
 * drop-down, named in the item layout's TextView root.
 */
public class ColorSpinnerArrayAdapter extends ArrayAdapter<ColorPallete> {

    public ColorSpinnerArrayAdapter(Context context, int resource, List<ColorPallete> objects) {
        super(context, resource, objects);
        setDropDownViewResource(resource);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return paint(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return paint(super.getDropDownView(position, convertView, parent), position);
    }

    private View paint(View view, int position) {
        ColorPallete color = getItem(position);
        if (color != null) {
            view.setBackgroundColor(color.getColor());
            if (view instanceof TextView) {
                // The colour's name stays readable: dark text on light colours, light on dark.
                ((TextView) view).setTextColor(Color.luminance(color.getColor()) > 0.5f ? Color.BLACK : Color.WHITE);
            }
        }
        return view;
    }
}
