/*
 * Implements an AWT-style Graphics2D on top of an Android Canvas and Paint. AWT state such as
 * stroke, paint, composite, font and hints is kept in fields and pushed onto the shared android
 * Paint through AndroidGraphicsUtils when it changes, while transforms and clips go straight to
 * the canvas. Drawing calls set the Paint's fill or stroke style, then dispatch on the shape type
 * to the matching Canvas call, often switching antialiasing off for straight edges and restoring
 * it afterwards. create() saves the canvas and returns a copy that shares the canvas but owns a
 * copied Paint, and dispose() pops what that copy pushed. Font metrics and the render context are
 * cached and dropped by setFont and by most transform calls.
 */
package lt.selmera.chart.android.stubs.java.awt;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

import lt.selmera.chart.android.stubs.java.awt.font.FontRenderContext;
import lt.selmera.chart.android.stubs.java.awt.geom.AffineTransform;
import lt.selmera.chart.android.stubs.java.awt.geom.GeneralPath;
import lt.selmera.chart.android.stubs.java.awt.image.BufferedImage;
import lt.selmera.chart.android.stubs.java.awt.image.ImageObserver;
import lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area;
import lt.selmera.chart.android.utils.AndroidGraphicsUtils;
import lt.selmera.math.geom.Ellipse2D;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;
import lt.selmera.math.geom.RoundRectangle2D;

public class Graphics2D extends Graphics {

    /**
     * Converts the radians of the AWT rotate API into the degrees Canvas.rotate takes; for example
     * PI/2 becomes 90.
     */
    private static final double RADS_TO_DEGREES = (180.0 / Math.PI);

    /**
     * The Paint used by all drawing; AWT paint, stroke, font and composite changes are written
     * into it, so it holds the last applied values.
     */
    private android.graphics.Paint androidPaint;
    private Canvas androidCanvas;

    private Color backgroundColor;
    private android.graphics.Paint clearPaint;
    private AffineTransform tempTransform;
    private Stroke stroke;
    private Paint paint;
    private RenderingHints renderingHints;
    private Font font;
    private Composite composite;
    private Color color;
    private Primitive clipShape;
    /**
     * Quality flags taken from the rendering hints; while draftMode is set it overrides them,
     * turning off antialiasing and bitmap filtering.
     */
    private boolean antialiasOn;
    private boolean antialiasTextOn;
    private boolean bilinearOn;
    private boolean draftMode;
    /**
     * True only for copies made by create(), whose canvas save dispose() must pop.
     */
    private boolean hasParent;
    // The canvas save count to restore before the next clip is set; 0 while this object has set none.
    private int clipSaveCount;
    /**
     * Scratch objects reused across calls; each call that returns one overwrites the previous
     * values.
     */
    private RectF tempRectF;
    private Rect tempRect;
    private android.graphics.Paint tempPaint;

    /**
     * Null means the value is rebuilt from androidPaint on the next request.
     */
    private FontMetrics cachedFontMetrics;
    private FontRenderContext cachedFontRenderContext;

    /**
     * The android Paint is not changed here, so until setPaint or setColor is called, getColor
     * reports the Paint's own color and its antialias flag stays as given.
     */
    public Graphics2D(Canvas canvas, android.graphics.Paint paint) {
        super();
        backgroundColor = Color.WHITE;
        stroke = new BasicStroke(0.0f);
        this.paint = Color.BLACK;
        renderingHints = new RenderingHints(new HashMap());
        composite = AlphaComposite.SrcOver;
        setAndroidCanvas(canvas);
        setAndroidPaint(paint);
    }

    /**
     * Used to create state copies for graphics stack
     * @param dup object to duplicate from
     */
    private Graphics2D(Graphics2D dup) {
        // clipSaveCount is not copied, so the copy starts with no clip save of its own and its
        // dispose() pops only what it pushed.
        hasParent = true;
        backgroundColor = dup.backgroundColor;
        stroke = dup.stroke;
        paint = dup.paint;
        renderingHints = new RenderingHints(dup.renderingHints);
        font = dup.font;
        color = dup.color;
        composite = dup.composite;
        clipShape = dup.clipShape;
        // The Paint is copied, so paint, stroke and font changes on the copy stay off the parent;
        // the canvas is shared, so transforms and clips apply to both until dispose() restores
        // them.
        androidPaint = new android.graphics.Paint(dup.androidPaint);
        androidCanvas = dup.androidCanvas;
        clearPaint = dup.clearPaint;
        // The transform scratch object is shared with the parent, so a value from getTransform on
        // either may be overwritten by the other.
        tempTransform = dup.tempTransform;
        antialiasOn = dup.antialiasOn;
        antialiasTextOn = dup.antialiasTextOn;
        bilinearOn = dup.bilinearOn;
        draftMode = dup.draftMode;
        tempPaint = dup.tempPaint;
        cachedFontMetrics = dup.cachedFontMetrics;
        cachedFontRenderContext = dup.cachedFontRenderContext;
    }

    public Canvas getAndroidCanvas() {
        return androidCanvas;
    }

    public void setAndroidCanvas(Canvas androidCanvas) {
        this.androidCanvas = androidCanvas;
    }

    public android.graphics.Paint getAndroidPaint() {
        return androidPaint;
    }

    public void setAndroidPaint(android.graphics.Paint androidPaint) {
        this.androidPaint = androidPaint;
    }

    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return renderingHints.get(hintKey);
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        renderingHints.put(hintKey, hintValue);
        // Recomputes the quality flags after every hint change.
        processAWTHintChanges();
    }

    public RenderingHints getRenderingHints() {
        return renderingHints;
    }

    public void setRenderingHints(RenderingHints hints) {
        renderingHints = new RenderingHints(hints);
        processAWTHintChanges();
    }

    public void addRenderingHints(Map<RenderingHints.Key, Object> hints) {
        renderingHints.putAll(hints);
        processAWTHintChanges();
    }

    /**
     * Antialiasing is applied to the Paint at once; the bilinear flag is read only when drawImage
     * scales a bitmap.
     */
    private void processAWTHintChanges() {
        antialiasOn = renderingHints.doAntialias;
        antialiasTextOn = renderingHints.doAntialias; // no separate option on android
        bilinearOn = renderingHints.doBilinearSampling;

        updateQualityChange();
    }

    private void updateQualityChange() {
        // Antialiasing is on only when the hint asks for it and draft mode is off.
        androidPaint.setAntiAlias(antialiasOn && !draftMode);
    }

    public void setComposite(Composite value) {
        // An equal composite skips reapplying; a null value throws, because equals is called on
        // it.
        if (!value.equals(composite)) {
            composite = value;
            // The composite is applied together with the current paint, since both shape the
            // Paint's color and alpha.
            AndroidGraphicsUtils.applyAWTComposite(androidPaint, paint, composite);
        }
    }

    public Composite getComposite() {
        return composite;
    }

    public FontRenderContext getFontRenderContext() {
        // Android: getFontRenderContext
        if (cachedFontRenderContext == null) {
            cachedFontRenderContext = new FontRenderContext(androidPaint);
        }
        return cachedFontRenderContext;
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
        // Android: setClip
        setClip(new Rectangle2D(x, y, width, height));
    }

    public void setClip(Primitive shape) {
        // Android: setClip
        clipShape = shape;
        // A canvas clip can only shrink, so the save pushed for this object's previous clip is
        // popped first, keeping the transform set since then. That pop is also what clears the
        // clip for a null shape. The new clip is set on a fresh save, so a later setClip, or
        // dispose(), can drop it again.
        android.graphics.Matrix matrix = androidCanvas.getMatrix();
        if (clipSaveCount != 0) {
            androidCanvas.restoreToCount(clipSaveCount);
        }
        clipSaveCount = androidCanvas.save();
        androidCanvas.setMatrix(matrix);
        if (shape != null) {
            if (shape instanceof Rectangle2D) {
                Rectangle2D rect = (Rectangle2D)shape;
                // Converts x, y, width, height into left, top, right, bottom; for example (10, 20,
                // 30, 40) becomes (10, 20, 40, 60).
                androidCanvas.clipRect(getTempRectF((float)rect.x, (float)rect.y, (float)(rect.x + rect.width), (float)(rect.y + rect.height)));
            } else if (shape instanceof Area) {
                // Area clips are intersected with the current clip.
                androidCanvas.clipPath(((Area)shape).getPath());
            } else {
                // Any other shape is converted to a Path and clipped with it.
                androidCanvas.clipPath(AndroidGraphicsUtils.createShapePath(shape));
            }
        }
    }

    /**
     * A null shape is ignored. The new clip is formed from the current clip bounds and s, then set
     * through setClip.
     */
    public void clip(Primitive s) {
        if (s == null) {
            return;
        }

        Rectangle2D origClip = getClipBounds();
        // Null means the canvas clip is empty, and then s replaces it directly.
        if (origClip == null) {
            setClip(s);
            return;
        } else if (s instanceof Rectangle2D) {
            setClip(origClip.createIntersection((Rectangle2D)s));
            return;
        }

        // Only the bounding box of the current clip is used, so a non-rectangular clip is widened
        // to its bounds before the intersection.
        Area area = new Area(origClip);
        area.intersect(s instanceof Area ? (Area)s : new Area(s));
        setClip(area);
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
        clip(new Rectangle2D(x, y, width, height));
    }

    @Override
    public Rectangle2D getClipBounds() {
        // Android: getClipBounds
        Rect bounds = getTempRect();
        // Canvas.getClipBounds returns false for an empty clip, giving null; otherwise a new
        // Rectangle2D is returned, so the caller may keep it while the scratch Rect is reused.
        if (androidCanvas.getClipBounds(bounds)) {
            return new Rectangle2D(bounds.left, bounds.top, bounds.width(), bounds.height());
        }
        return null;
    }

    public void drawRenderedImage(BufferedImage img,
                                  AffineTransform xform) {
        // Android: drawRenderedImage
        androidCanvas.drawBitmap(img.getBitmap(), xform, androidPaint);
    }

    @Override
    public boolean drawImage(Image img, int x, int y,
                             ImageObserver observer) {
        // Android: drawImage
        androidCanvas.drawBitmap(img.getBitmap(), x, y, androidPaint);
        return true;
    }

    @Override
    public boolean drawImage(Image img, int x, int y,
                             int width, int height,
                             ImageObserver observer) {
        // Android: drawImage
        int filterBits = (bilinearOn && !draftMode) ? 4 : 0;
        androidCanvas.drawBitmap(img.getScaledInstance(width, height, filterBits).getBitmap(), x, y, androidPaint);
        return true;
    }

    @Override
    public Color getColor() {
        // Android: getColor
        if (color == null) {
            // A new Color is built on each call until a Color has been set through setPaint or
            // setColor.
            return new Color(androidPaint.getColor()); // Default color when just created
        }

        return color;
    }

    @Override
    public void setColor(Color c) {
        // Android: should actually be in setPaint(), however
        // current code uses setColor(), so need to handle this as well
        setPaint(c);
    }

    public AffineTransform getTransform() {
        // Android: getTransform
        if (tempTransform == null) {
            // The same object is returned and refilled on every call, so a caller that keeps the
            // transform must copy it.
            tempTransform = new AffineTransform();
        }
        androidCanvas.getMatrix(tempTransform);
        return tempTransform;
    }

    private RectF getTempRectF(float left, float top, float right, float bottom) {
        if (tempRectF == null) {
            tempRectF = new RectF(left, top, right, bottom);
        } else {
            tempRectF.set(left, top, right, bottom);
        }
        return tempRectF;
    }

    private Rect getTempRect() {
        if (tempRect == null) {
            tempRect = new Rect();
        }

        return tempRect;
    }

    /**
     * The caller sets the fill or stroke style first. For lines, antialiasing is turned off only
     * for horizontal or vertical ones: (0,0)-(10,0) is drawn without it, (0,0)-(10,5) with it.
     */
    private void drawShapeImpl(Primitive s) {
        if (s instanceof Line2D) {
            Line2D value = (Line2D)s;
            float x1 = (float)value.x1, y1 = (float)value.y1, x2 = (float)value.x2, y2 = (float)value.y2;

            boolean lineIsStraight = (x1 == x2) || (y1 == y2);
            // The flag is turned back on afterwards only if it was on before.
            boolean antialias = androidPaint.isAntiAlias() && lineIsStraight;
            if (antialias) {
                androidPaint.setAntiAlias(false);
            }
            androidCanvas.drawLine(x1, y1, x2, y2, androidPaint);
            if (antialias) {
                androidPaint.setAntiAlias(true);
            }
        } else if (s instanceof Rectangle2D) {
            // Workaround for odd vertical line looking issue - very simply disables antialiasing
            boolean antialias = androidPaint.isAntiAlias();
            if (antialias) {
                androidPaint.setAntiAlias(false);
            }

            Rectangle2D o = (Rectangle2D)s;
            androidCanvas.drawRect((float)o.x, (float)o.y, (float)(o.x + o.width), (float)(o.y + o.height), androidPaint);

            if (antialias) {
                androidPaint.setAntiAlias(true);
            }
        } else if (s instanceof RoundRectangle2D) {
            RoundRectangle2D o = (RoundRectangle2D)s;
            // AWT arc sizes are full widths, while Canvas takes corner radii, so they are halved:
            // an arc width of 10 gives a radius of 5.
            androidCanvas.drawRoundRect(getTempRectF((float)o.x, (float)o.y, (float)(o.x + o.width), (float)(o.y + o.height)),
                    (float)o.arcwidth * 0.5f, (float)o.archeight * 0.5f, androidPaint);
        } else if (s instanceof Ellipse2D) {
            Ellipse2D o = (Ellipse2D)s;
            androidCanvas.drawOval(getTempRectF((float)o.x, (float)o.y, (float)(o.x + o.width), (float)(o.y + o.height)), androidPaint);
        } else if (s instanceof lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area) {
            lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area area = (lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area)s;
            GeneralPath path = area.getPath();
            // An Area with no path is drawn from its region's boundary path.
            boolean hasPath = path != null;
            // Disable antialiasing for areas without a path or made only of straight lines
            boolean antialias = androidPaint.isAntiAlias() && (!hasPath || path.isOnlyStraight());
            if (antialias) {
                androidPaint.setAntiAlias(false);
            }
            if (hasPath) {
                androidCanvas.drawPath(path, androidPaint);
            } else {
                androidCanvas.drawPath(area.getRegion().getBoundaryPath(), androidPaint);
            }
            if (antialias) {
                androidPaint.setAntiAlias(true);
            }
        } else {
            // Other shapes are converted to a Path and drawn with it.
            androidCanvas.drawPath(AndroidGraphicsUtils.createShapePath(s), androidPaint);
        }
    }

    /**
     * A null shape is ignored. The style is left set afterwards, so every drawing call sets its
     * own.
     */
    public void fill(Primitive s) {
        if (s == null) {
            return;
        }

        androidPaint.setStyle(android.graphics.Paint.Style.FILL);
        drawShapeImpl(s);
    }

    public void draw(Primitive s) {
        if (s == null) {
            return;
        }

        androidPaint.setStyle(android.graphics.Paint.Style.STROKE);
        drawShapeImpl(s);
    }

    public void setTransform(AffineTransform transform) {
        // Replaces the whole canvas matrix, unlike transform(), which multiplies onto it.
        androidCanvas.setMatrix(transform);

        cachedFontMetrics = null;
        cachedFontRenderContext = null;
    }

    public void setFont(Font v) {
        // An equal font leaves the caches in place; a null font throws, because equals is called
        // on it.
        if (!v.equals(font)) {
            font = v;
            AndroidGraphicsUtils.applyAWTFont(androidPaint, font);

            cachedFontMetrics = null;
            cachedFontRenderContext = null;
        }
    }

    public void scale(double sx, double sy) {
        androidCanvas.scale((float)sx, (float)sy);

        cachedFontMetrics = null;
        cachedFontRenderContext = null;
    }

    public void setPaintMode() {
    }

    public void setXORMode(Color c1) {
    }

    public void setBackground(Color color) {
        backgroundColor = color;
    }

    /**
     * Fills with the background color using a separate Paint, so the style, color and composite of
     * androidPaint do not apply. The color is read on each call, so setBackground takes effect on
     * the next clear.
     */
    public void clearRect(int x, int y, int width, int height) {
        // TODO: This should clear data, not just draw over it
        if (clearPaint == null) {
            clearPaint = new android.graphics.Paint();
            clearPaint.setStyle(android.graphics.Paint.Style.FILL);
        }
        clearPaint.setColor(backgroundColor.getValue());
        androidCanvas.drawRect(x, y, x + width, y + height, clearPaint);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        // Android: drawLine

        // Workaround for odd vertical line looking issue - very simply disables antialiasing
        boolean lineIsStraight = (x1 == x2) || (y1 == y2);
        boolean antialias = androidPaint.isAntiAlias() && lineIsStraight;
        if (antialias) {
            androidPaint.setAntiAlias(false);
        }
        // Extend the far end of the line by one pixel on each axis along which it runs
        if (x2 > x1 || (x2 == x1 && y2 == y1)) {
            // For example, (0,0)-(0,5) is drawn as (0,0)-(0,6), and (5,0)-(0,0) as (6,0)-(0,0).
            ++x2;
        } else if (x2 < x1) {
            ++x1;
        }
        // The y axis is handled on its own, so the diagonal (0,0)-(4,4) becomes (0,0)-(5,5).
        if (y2 > y1) {
            ++y2;
        } else if (y2 < y1) {
            ++y1;
        }
        androidCanvas.drawLine(x1, y1, x2, y2, androidPaint);
        if (antialias) {
            androidPaint.setAntiAlias(true);
        }
    }

    public void transform(AffineTransform xform) {
        // Multiplies xform onto the current canvas matrix.
        androidCanvas.concat(xform);

        cachedFontMetrics = null;
        cachedFontRenderContext = null;
    }

    public void setPaint(Paint paint) {
        // Null and equal paints are ignored. Only a Color updates the color field, so after a
        // non-Color paint, getColor still returns the last Color set.
        if (paint != null && !paint.equals(this.paint)) {
            if (paint instanceof Color) {
                color = (Color)paint;
            }
            this.paint = paint;
            AndroidGraphicsUtils.applyAWTPaint(androidPaint, this.paint, composite);
        }
    }

    public void drawString(String str, float x, float y) {
        // Text antialiasing follows the hint and draft mode, not the Paint's current flag, which
        // is put back after drawing.
        boolean prevAntialias = androidPaint.isAntiAlias();
        androidPaint.setAntiAlias(antialiasTextOn && !draftMode);

        androidPaint.setStyle(android.graphics.Paint.Style.FILL);
        androidCanvas.drawText(str, x, y, androidPaint);

        // And restore state
        androidPaint.setAntiAlias(prevAntialias);
    }

    @Override
    public void drawString(String str, int x, int y) {
        // Android: drawString
        drawString(str, (float)x, (float)y);
    }

    /**
     * Rotates around the point (x, y) rather than the origin.
     */
    public void rotate(double theta, double x, double y) {
        // Android: rotate
        androidCanvas.rotate((float)(theta * RADS_TO_DEGREES), (float)x, (float)y);

        cachedFontMetrics = null;
        cachedFontRenderContext = null;
    }

    public void rotate(double theta) {
        // Android: rotate
        androidCanvas.rotate((float)(theta * RADS_TO_DEGREES));

        cachedFontMetrics = null;
        cachedFontRenderContext = null;
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        // Antialiasing is turned off while filling the rectangle
        boolean prevAntialias = androidPaint.isAntiAlias();
        if (prevAntialias) {
            androidPaint.setAntiAlias(false);
        }

        androidPaint.setStyle(android.graphics.Paint.Style.FILL);
        androidCanvas.drawRect(x, y, x + width, y + height, androidPaint);

        if (prevAntialias) {
            androidPaint.setAntiAlias(true);
        }
    }

    public void translate(double tx, double ty) {
        // Android: translate
        androidCanvas.translate((float) tx, (float) ty);
    }

    @Override
    public FontMetrics getFontMetrics() {
        // Android: getFontMetrics
        if (cachedFontMetrics == null) {
            // Built from androidPaint, so it reflects the font last applied there.
            cachedFontMetrics = new FontMetrics(androidPaint);
        }
        return cachedFontMetrics;
    }

    @Override
    public FontMetrics getFontMetrics(Font f) {
        // Android: getFontMetrics
        if (cachedFontMetrics != null && f.equals(font)) {
            return cachedFontMetrics;
        }

        if (tempPaint == null) {
            // The scratch Paint is copied from androidPaint, so its other settings carry over and
            // androidPaint keeps its own font.
            tempPaint = new android.graphics.Paint(androidPaint);
        } else {
            tempPaint.set(androidPaint);
        }
        AndroidGraphicsUtils.applyAWTFont(tempPaint, f);

        return new FontMetrics(tempPaint);
    }

    public Paint getPaint() {
        return paint;
    }

    public void drawChars(char data[], int offset, int length, int x, int y) {
        androidPaint.setStyle(android.graphics.Paint.Style.FILL);
        // Draws the length characters starting at offset in data.
        androidCanvas.drawText(data, offset, length, x, y, androidPaint);
    }

    public void setStroke(Stroke current) {
        // An equal stroke skips reapplying; a null stroke throws, because equals is called on it.
        if (!current.equals(stroke)) {
            stroke = current;
            AndroidGraphicsUtils.applyAWTStroke(androidPaint, stroke);
        }
    }

    public Stroke getStroke() {
        return stroke;
    }

    @Override
    public Font getFont() {
        // Without a setFont call, the font is derived from androidPaint.
        return this.font != null ? this.font : AndroidGraphicsUtils.getAWTFont(androidPaint);
    }

    @Override
    public Graphics create() {
        // Android: create
        androidCanvas.save();

        return new Graphics2D(this);
    }

    @Override
    public void dispose() {
        // The clip save is popped first. The root object made by the public constructor never
        // pushed a save of its own, so disposing it pops only that.
        if (clipSaveCount != 0) {
            androidCanvas.restoreToCount(clipSaveCount);
            clipSaveCount = 0;
        }
        // Only copies pop the save that create() pushed.
        if (hasParent) {
            androidCanvas.restore();
        }

        // The caches are cleared because the restore may have changed the canvas transform.
        cachedFontMetrics = null;
        cachedFontRenderContext = null;
    }

    @Override
    public void translate(int x, int y) {
        androidCanvas.translate(x, y);

        cachedFontMetrics = null;
        cachedFontRenderContext = null;
    }

    public boolean isDraftMode() {
        return draftMode;
    }

    public void setDraftMode(boolean draftMode) {
        // Reapplies antialiasing at once; the bilinear check happens on each scaled drawImage.
        this.draftMode = draftMode;
        updateQualityChange();
    }
}
