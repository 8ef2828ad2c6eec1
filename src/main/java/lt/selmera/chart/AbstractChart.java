/*
 * Base for charts that fit a projector to the chart bounds, run installed plugins around each
 * paint and add a watermark layer when VersionInfo reports a trial build. The final paint method
 * may first run a throwaway pass into a 1x1 off-screen image for an AutoAxisAdjuster. It then lets
 * every plugin adjust the chart while invalidations are held back, and runs layout again if any
 * were held. After that it calls the subclass's paintChart and lets each plugin paint on top. The
 * plugins list is shared state changed by addPlugin and removePlugin, and dispose clears it
 * together with the scratch image and the locale.
 */
package lt.selmera.chart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Cursor;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.chart.android.stubs.java.awt.Image;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.android.stubs.java.awt.geom.AffineTransform;
import lt.selmera.chart.android.stubs.java.awt.image.BufferedImage;
import lt.selmera.chart.android.stubs.javax.imageio.ImageIO;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.Chart;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.engine.ChartPlugin;
import lt.selmera.chart.engine.NullViewContainer;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.plugins.AutoAxisAdjuster;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.math.geom.Rectangle2D;

public abstract class AbstractChart<PaintTags extends AbstractPaintTags, GeneralProjector extends Projector> extends AbstractView<PaintTags> implements Chart<GeneralProjector> {

    private static final long serialVersionUID = -4096750015851228580L;

    /**
     * Gate for setDraftMode: while false, setDraftMode calls are ignored and draftMode keeps its
     * current value.
     */
    private boolean draftModeEnabled = false;
    protected final List<ChartPlugin<?>> plugins = new ArrayList<>();

    protected boolean draftMode;
    protected Locale locale;
    /**
     * Lazily created 1x1 ARGB target for the measuring pass in prepaintForAdjuster; it is reused
     * across paints and flushed in dispose.
     */
    private BufferedImage tempImage;

    /**
     * True only while plugins run adjustChart inside paint; invalidate checks it to hold back
     * invalidation.
     */
    private boolean isAdjustmentStep;
    /**
     * Records that invalidate was called during the adjustment window, so paint runs layout once
     * afterwards instead of invalidating mid-paint.
     */
    private boolean isInvalidatedDuringAdjustement;
    /**
     * Watermark image, loaded on the first trial paint with a real container; while it stays null,
     * drawTrialLogo falls back to drawTVFrame.
     */
    private Image image;

    /**
     * True until dispose has run, so finalize disposes only a chart that was never disposed
     * explicitly.
     */
    private boolean _dirty = true;

    /**
     * Set by a mouse press on the watermark; once true, trialVersion returns at once and both
     * mouse handlers ignore events, so the mark is no longer drawn.
     */
    private boolean trial;

    /**
     * Draft mode starts off and locked through disableDrafMode, so setDraftMode has no effect
     * until enableDraftMode is called; locale defaults to US and preferred size to 500 by 300.
     */
    public AbstractChart() {
        image = null;
        trial = false;
        draftMode = false;
        disableDrafMode(); // kind a default
        locale = Locale.US;
        setPreferredSize(500, 300);
    }

    @Override
    public void setDraftMode(boolean enable) {
        if (draftModeEnabled)
            draftMode = enable;
    }

    @Override
    public boolean isDraftMode() {
        return draftMode;
    }

    @Override
    public void addPlugin(ChartPlugin chartPlugin) {
        // The plugin is listed before install runs, so a plugin that reads getPlugins() during
        // install finds itself.
        plugins.add(chartPlugin);
        chartPlugin.install(this);
    }

    @Override
    public void removePlugin(ChartPlugin chartPlugin) {
        // uninstall runs while the plugin is still listed; List.remove then drops only the first
        // entry equal to it.
        chartPlugin.uninstall(this);
        plugins.remove(chartPlugin);
    }

    /**
     * Matches on the exact runtime class, so subclasses of onlyClass are kept and null entries are
     * skipped. Matches are collected first and removed in a second loop because removePlugin
     * shrinks the list the first loop indexes.
     */
    public void removePlugins(Class<?> onlyClass) {
        List<ChartPlugin> deletablePlugins = new ArrayList<>();
        int sz = plugins.size();
        for (int i = 0; i < sz; i++) {
            ChartPlugin chartPlugin = plugins.get(i);
            if (chartPlugin != null) {
                if (chartPlugin.getClass().equals(onlyClass)) {
                    deletablePlugins.add(chartPlugin);
                }
            }
        }
        sz = deletablePlugins.size();
        for (int i = 0; i < sz; i++) {
            removePlugin(deletablePlugins.get(i));
        }
    }

    @Override
    protected void layout(AbstractGraphics g2d) {
        final GeneralProjector projector = projector();
        projector.setProjectionArea(getBounds());
        projector.prepare();
    }

    /**
     * Shifts a 0-255 colour component by 127 and wraps modulo 255: 0 gives 127, 128 gives 0, 200
     * gives 72, 255 gives 127, so the watermark text colour differs from the background.
     */
    private int modifyColorComponent(int component) {
        component += 127;
        return component % 255;
    }

    /**
     * Only the first AutoAxisAdjuster in the list is asked whether readjustment is needed. If so,
     * a child graphics has its target swapped to the 1x1 scratch image while keeping the real
     * clip, so paintChart runs in full without drawing to the visible target. The original
     * Graphics2D is put back before the child is disposed.
     */
    private void prepaintForAdjuster(AbstractGraphics g2d) {
        boolean isReadjustNeeded = false;
        int sz = plugins.size();
        for (int i = 0; i < sz; i++) {
            ChartPlugin chartPlugin = plugins.get(i);
            if (chartPlugin instanceof AutoAxisAdjuster) {
                AutoAxisAdjuster adjuster = (AutoAxisAdjuster) chartPlugin;
                isReadjustNeeded = adjuster.isReadjustNeeded();
                break;
            }
        }
        if (isReadjustNeeded) {
            AbstractGraphics disposableG2D = g2d.create();
            if (tempImage == null) {
                tempImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }
            final Graphics2D g = disposableG2D.getGraphics2D();
            final Graphics2D someNewPlace = tempImage.createGraphics();
            disposableG2D.setGraphics(someNewPlace);
            disposableG2D.setClip(g2d.getClipBounds());
            paintChart(disposableG2D);
            disposableG2D.setGraphics(g);
            disposableG2D.dispose();
            someNewPlace.dispose();
        }
    }

    @Override
    public void invalidate() {
        // During adjustment the call is only recorded; paint answers it with one layout pass after
        // all plugins have adjusted.
        if (!isAdjustmentStep) {
            super.invalidate();
        } else {
            isInvalidatedDuringAdjustement = true;
        }
    }

    @Override
    final protected void paint(AbstractGraphics g2d) {
        // Order matters here: measuring pass, then adjustChart with invalidations held, then
        // layout if needed, so paintChart sees the adjusted projector. Without the adjuster,
        // plugins adjust directly and any invalidate reaches super at once.
        if (AutoAxisAdjuster.isEnabledForChart(this) == true) {
            prepaintForAdjuster(g2d);
            isAdjustmentStep = true;
            int sz = plugins.size();
            for (int i = 0; i < sz; i++) {
                ChartPlugin chartPlugin = plugins.get(i);
                chartPlugin.adjustChart();
            }
            isAdjustmentStep = false;
            if (isInvalidatedDuringAdjustement == true) {
                layout(g2d);
            }
            isInvalidatedDuringAdjustement = false;
        } else {
            int sz = plugins.size();
            for (int i = 0; i < sz; i++) {
                ChartPlugin chartPlugin = plugins.get(i);
                chartPlugin.adjustChart();
            }
        }
        // The chart is drawn before the plugins paint, so plugin output lies above it, and the
        // watermark is drawn last over both.
        paintChart(g2d);
        int sz = plugins.size();
        for (int i = 0; i < sz; i++) {
            ChartPlugin chartPlugin = plugins.get(i);
            chartPlugin.paint(g2d);
        }
        if (VersionInfo.isTrial()) {
            trialVersion(g2d);
        }
    }

    /**
     * With a real container, the image resource is loaded and one TrialEvent is attached for
     * clicks and hover. An IOException leaves image null, so loading is tried again on the next
     * paint and the text frame is drawn meanwhile.
     */
    private void trialVersion(AbstractGraphics g2d) {
        if (trial)
            return;
        if (image == null && !(getContainer() instanceof NullViewContainer)) {
            try {
                image = ImageIO.read(getClass().getResourceAsStream("/lt/selmera/chart/resources/trial.mark.png"));
                TrialEvent trialEvent = new TrialEvent();
                getContainer().addMouseListener(trialEvent);
                getContainer().addMouseMotionListener(trialEvent);
            } catch (IOException e) {
                image = null;
                e.printStackTrace();
            }
        }
        drawTrialLogo(g2d);
    }

    /**
     * Places the image in the bottom-right corner of the projection area and skips it when the
     * area is less than twice the image in either direction; a 40x20 image needs an area at least
     * 80 wide and 40 high.
     */
    private void drawTrialLogo(AbstractGraphics g2d) {
        if (image != null) {
            Rectangle2D r = projector().getProjectionAreaReference();
            double h = image.getHeight(null);
            double w = image.getWidth(null);
            if (r.width < (w * 2.0))
                return;
            if (r.height < (2.0 * h))
                return;

            g2d.drawImage(
                    image,
                    r.x + r.width - w,
                    r.y + r.height - h,
                    w,
                    h,
                    null);
        } else {
            drawTVFrame(g2d);
        }
    }

    /**
     * Draws text tilted along the area's diagonal with angle -atan(height/width) and a font size
     * of a tenth of the shorter side; a 400x300 area gives size 30 and about -36.9 degrees. The
     * graphics is translated to the area origin, and font, colour and translation are restored at
     * the end of the block.
     */
    private void drawTVFrame(AbstractGraphics g2d) {
        Graphics2DFallback.strategy.setAntialiasing(g2d, false);
        String str = decrypt("");
        Font font = g2d.getFont();
        Color c = g2d.getColor();
        g2d.setFont(new Font("Verdana", Font.BOLD, 10));
        Rectangle2D r = projector().getProjectionAreaReference();
        g2d.translate(r.x, r.y);
        try {
            double atan = StrictMath.atan(r.height / r.width);
            double m = (r.height > r.width) ? r.width : r.height;
            m /= 10.0;
            Font frameFont = new Font(decrypt(""), Font.BOLD, (int) m);
            Color background = paintStyle.getBackground();
            Color frameColor = background == null ? Color.white : background;
            new TVFrame(g2d, r, frameColor, frameFont, str, -atan);
            g2d.setFont(font);
            g2d.setColor(c);
            g2d.translate(-r.x, -r.y);
        } catch (NullPointerException ex) {
        }
    }

    @Override
    protected void deactivate() {
        super.deactivate();
    }

    @Override
    public void setLocale(Locale l) {
        locale = l;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    /**
     * XORs each character with one of five fixed values chosen by index mod 5; XOR is its own
     * inverse, so the same call both encodes and decodes.
     */
    private static String decrypt(String a) {
        String s = a;
        char[] chars = s.toCharArray();
        int sz = chars.length;
        for (int i = 0; i < sz; i++) {
            char c = chars[i];
            int r = i % 5;
            int x;
            switch (r) {
                case 0:
                    x = 17;
                    break;
                case 1:
                    x = 50;
                    break;
                case 2:
                    x = 57;
                    break;
                case 3:
                    x = 11;
                    break;
                default:
                    x = 57;
                    break;
            }
            c ^= x;
            chars[i] = c;
        }
        return (new String(chars));
    }

    /**
     * Listener on the chart container: hovering the watermark switches to a hand cursor and a
     * press on it hides the mark. The image size is read once here, and it is created only after
     * the image has loaded.
     */
    private final class TrialEvent implements MouseListener, MouseMotionListener {

        /**
         * Whether the hand cursor is currently set, so setCursor is called only on entering or
         * leaving the image.
         */
        private boolean change;
        private final double imageHeight;
        private final double imageWidth;

        TrialEvent() {
            change = false;
            imageHeight = image.getHeight(null);
            imageWidth = image.getWidth(null);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (trial)
                return;
            Rectangle2D r = projector().getProjectionAreaReference();
            int x = e.getX();
            int y = e.getY();
            if (isOnImage(r, x, y)) {
                trial = true;
                if (isOnClose(r, x, y)) {
                    trial = true;
                }
                invalidate();
                getContainer().getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mouseDragged(MouseEvent e) {
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (trial)
                return;
            Rectangle2D r = projector().getProjectionAreaReference();
            int x = e.getX();
            int y = e.getY();
            if (isOnImage(r, x, y)) {
                if (!change) {
                    getContainer().getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
                change = true;
            } else {
                if (change) {
                    getContainer().getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                change = false;
            }
        }

        /**
         * Strict bounds of the image's rectangle in the bottom-right corner; with x 0, width 500
         * and image width 40, only x from 461 to 499 qualifies.
         */
        private boolean isOnImage(Rectangle2D r, int x, int y) {
            if (x < r.x + r.width && x > r.x + r.width - imageWidth) {
                if (y < r.y + r.height && y > r.y + r.height - imageHeight) {
                    return true;
                }
            }
            return false;
        }

        /**
         * An 11 by 11 square at the top-right corner of the image, using the same strict edges.
         */
        private boolean isOnClose(Rectangle2D r, int x, int y) {
            if (x < r.x + r.width && x > r.x + r.width - 11) {
                if (y > r.y + r.height - imageHeight && y < r.y + r.height - imageHeight + 11) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void dispose() {
        if (tempImage != null) {
            tempImage.flush();
        }
        tempImage = null;
        plugins.clear();
        locale = null;
        super.dispose();
        _dirty = false;
    }

    @Override
    protected void finalize() throws Throwable {
        if (_dirty) {
            dispose();
        }
    }

    /**
     * All drawing happens in the constructor, so creating an instance is the whole effect. It sets
     * XOR mode against the background with a colour at alpha 50 from modifyColorComponent. Text is
     * centred on the area's centre, rotated about that centre, and the previous transform is
     * restored.
     */
    private class TVFrame {

        public TVFrame(final AbstractGraphics g2d, Rectangle2D frame, Color background, Font font, String text, double angle) {
            g2d.setXORMode(background);
            int r = AbstractChart.this.modifyColorComponent(background.getRed());
            int gr = AbstractChart.this.modifyColorComponent(background.getGreen());
            int b = AbstractChart.this.modifyColorComponent(background.getBlue());
            Color _c = new Color(r, gr, b, 50);
            g2d.setColor(_c);
            g2d.setFont(font);
            FontMetrics metrics = g2d.getFontMetrics();
            int h = metrics.getHeight();
            int stringWidth = metrics.stringWidth(text);

            AffineTransform affineTransform = g2d.getTransform();
            g2d.transform(AffineTransform.getRotateInstance(angle, frame.width / 2.0, frame.height / 2.0));

            g2d.drawString(
                    text,
                    (int) (frame.width / (double) 2 - stringWidth / 2),
                    (int) (frame.height / (double) 2 + h / 2));

            g2d.setTransform(affineTransform);
        }
    }

    /**
     * Returns the live list, so changes made through it skip install and uninstall.
     */
    public List<ChartPlugin<?>> getPlugins() {
        return plugins;
    }

    public void enableDraftMode() {
        draftModeEnabled = true;
    }

    public void disableDrafMode() {
        draftModeEnabled = false;
    }

    /**
     * Subclass drawing; paint calls it once per paint and prepaintForAdjuster may call it again
     * with a graphics aimed at the scratch image.
     */
    protected abstract void paintChart(AbstractGraphics graphics);

    @Override
    public ChartEntity getParentEntity() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void fillEntitySheet(Properties props) {
    }

    @Override
    public String getShortDescription() {
        return null;
    }
}
