package com.draleto.xray.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.data.enums.FieldType;

public class ImageUtils {

    private static final int ICON_SIZE = 32;

    /**
     * Returns the icon of an enum value: a dot in the value's colour (ColorUtils.pickColor, so
     * ERROR is red and SUCCESS green). An empty name gives the field's own dot. Fields that are
     * not enums, and a null type, have no icon and give null.
     */
    public static Bitmap getImage(FieldType type, String name) {
        if (type == null || type.getDataType() != DataType.ENUM)
            return null;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ColorUtils.pickColor(name == null || name.isEmpty() ? type.getLabel() : name));

        Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawCircle(ICON_SIZE / 2f, ICON_SIZE / 2f, ICON_SIZE / 2f, paint);
        return bitmap;
    }
}
