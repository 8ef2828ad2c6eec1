package lt.selmera.chart.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Font;

/** A value not set on a style comes from its parent stylesheet, tagged entries first. */
public class StyleTest {

    @Test
    public void unsetValuesFallBackToTheParentStylesheet() {
        Style chart = new Style("chart");
        Style bar = new Style("bar");
        bar.setTag("bar");
        chart.addChild(bar);

        assertSame(Stylesheet.defaultStylesheet.getFont(), bar.getFont());   // nothing set on the way up
        assertEquals(Color.BLACK, bar.getForeground());

        chart.setForeground(Color.blue);
        assertEquals(Color.blue, bar.getForeground());
        chart.setForeground("bar", Color.green);                             // the parent's entry for bars wins
        assertEquals(Color.green, bar.getForeground());
        assertEquals(Color.green, bar.getForeground("label"));               // and serves the bar's parts too
        bar.setForeground(Color.RED);                                         // the style's own value wins over both
        assertEquals(Color.RED, bar.getForeground());
        assertEquals(Color.blue, chart.getForeground());                      // and does not leak up

        bar.setBackground(null);                                              // a value set to null counts as set
        chart.setBackground(Color.WHITE);
        assertNull(bar.getBackground());

        chart.removeChild(bar);                                               // back to the default sheet
        chart.setObject("bar", Style.FONT, new Font("Verdana", Font.BOLD, 30));
        assertSame(Stylesheet.defaultStylesheet.getFont(), bar.getFont());
    }

    @Test
    public void subTagsFallBackThroughShorterTagsAndParents() {
        Style chart = new Style("chart");
        Style axis = new Style("axis");
        axis.setTag("axis");
        chart.addChild(axis);
        Font titleFont = new Font("Verdana", Font.BOLD, 20);
        Font ownFont = new Font("Verdana", Font.PLAIN, 10);

        axis.setObject(Style.FONT, ownFont);
        chart.setObject("axis.title", Style.FONT, titleFont);                // all axis titles
        assertSame(titleFont, axis.getFont("title"));
        assertSame(titleFont, axis.getFont("title.level_2"));                 // "title.level_2" falls to "title"
        assertSame(ownFont, axis.getFont("label"));                           // no label entry: the axis' own

        Style sub = axis.getSubStyle("legend");                               // a part's style reads the axis' entries
        assertSame(ownFont, sub.getFont());                                   // for it, else the axis' own
        Font legendFont = new Font("Verdana", Font.ITALIC, 8);
        axis.setObject("legend", Style.FONT, legendFont);
        assertSame(legendFont, sub.getFont());
        sub.setObject(Style.FONT, titleFont);
        assertSame(titleFont, sub.getFont());
        assertSame(legendFont, axis.getFont("legend"));
    }

    @Test
    public void parentChangesReachTheChildrenListeners() {
        Style chart = new Style("chart");
        Style bar = new Style("bar");
        chart.addChild(bar);
        final List<String> heard = new ArrayList<String>();
        StylesheetListener listener = new StylesheetListenerAdapter() {
            @Override
            public void stylesheetChanged(Stylesheet sheet) {
                heard.add("sheet");
            }

            @Override
            public void stylesheetKeyChanged(Stylesheet sheet, Key key) {
                heard.add(key.toString());
            }
        };
        bar.addListener(listener);
        bar.setForeground("label", Color.RED);
        chart.setForeground(Color.blue);
        assertEquals(List.of("label:foreground", "sheet"), heard);

        bar.suspendListeners();
        bar.setForeground(Color.RED);
        bar.resumeListeners();
        bar.removeListener(listener);
        bar.setForeground(Color.green);
        assertEquals(2, heard.size());
    }
}
