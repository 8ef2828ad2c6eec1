/*
 * Turns a value into a color. The mapper places the value at a relative position, which is scaled
 * into the mapper's view range. The result then either picks a palette entry or blends two colors
 * in HSB space. A mapper must be set before getColor is called.
 */
package lt.selmera.chart.mapper;

import java.io.Serializable;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.models.DataColumnType;

public class ColorMapper implements Serializable {
    private static final long serialVersionUID = 3460500846194157972L;

    private AxisMapper mapper = null;
    private Color first = Color.red;
    private Color last = Color.green;
    private Color[] palette = null;
    private DataColumnType valueType;

    public ColorMapper(DataColumnType valueType) {
        this.valueType = valueType;
    }

    public void setMapper(AxisMapper mapper) {
        this.mapper = mapper;
    }

    public AxisMapper getMapper() {
        return mapper;
    }

    public void setColors(Color first, Color last) {
        this.first = first;
        this.last = last;
    }

    public Color getColor(Object num) {
        double start = mapper.getViewRange().getMinimum().doubleValue();
        double end = mapper.getViewRange().getMaximum().doubleValue();
        // For palette lookup d must lie in 0..1; with view range 0..1, position 0.5 and five
        // colors, it selects index round(0.5 * 4) = 2.
        double d = start + (end - start) * mapper.map(num);
        Color usedColor;
        // A palette, once set, takes precedence over the two colors.
        if (palette == null) {
            float[] first = new float[3];
            first = Color.RGBtoHSB(this.first.getRed(),
                    this.first.getGreen(), this.first.getBlue(), first);
            float[] last = new float[3];
            last = Color.RGBtoHSB(this.last.getRed(),
                    this.last.getGreen(), this.last.getBlue(), last);
            // Hue, saturation and brightness are each interpolated linearly; for the default red
            // to green, d = 0.5 gives hue 1/6, a yellow.
            float h = (float) (first[0] + (last[0] - first[0]) * d);
            float s = (float) (first[1] + (last[1] - first[1]) * d);
            float b = (float) (first[2] + (last[2] - first[2]) * d);
            usedColor = Color.getHSBColor(h, s, b);
        } else {
            int mappedValueIndex = (int) Math.round(d
                    * (palette.length - 1));
            usedColor = palette[mappedValueIndex];
        }
        return usedColor;
    }

    public void setColorPalette(Color[] palette) {
        this.palette = palette;
    }

    public Color[] getColorPalette() {
        return palette;
    }

    public DataColumnType getValueType() {
        return valueType;
    }
}
