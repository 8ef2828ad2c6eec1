/*
 * Collects 3D drawing calls into a queue of Entity3D objects and hands that queue to an Engine3D
 * to render, while 2D primitives go straight to the wrapped Graphics2D. A caller opens a scene
 * with startScene, issues draw, fill and drawString calls, and closes it with endScene, which
 * renders the queue and then empties it. The style setters both update the wrapped graphics and
 * record the attribute in a shared style map that each new entity is built with. Inside a scene,
 * rotate only accumulates an angle and anchor for later text; outside a scene it and
 * drawString(String, x, y) act on the wrapped graphics directly.
 */
package lt.selmera.chart.engine;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Composite;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.chart.android.stubs.java.awt.Paint;
import lt.selmera.chart.android.stubs.java.awt.RenderingHints;
import lt.selmera.chart.android.stubs.java.awt.Stroke;
import lt.selmera.chart.android.stubs.lt.monarch.chart.engine.JavaGraphics;
import lt.selmera.chart.chart3D.Chart3D;
import lt.selmera.chart.chart3D.engine.Entity3D;
import lt.selmera.chart.chart3D.engine.Entity3DComplex;
import lt.selmera.chart.chart3D.engine.Entity3DNormal;
import lt.selmera.chart.chart3D.engine.Entity3DNormalSet;
import lt.selmera.chart.chart3D.engine.Entity3DText;
import lt.selmera.chart.chart3D.engine.core.Engine3D;
import lt.selmera.chart.chart3D.engine.vecmath.Plane;
import lt.selmera.math.geom.AxisLine3D;
import lt.selmera.math.geom.GridPolygon3D;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Point3D;
import lt.selmera.math.geom.Polygon3D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Primitive2D;
import lt.selmera.math.geom.Primitive3D;
import lt.selmera.math.geom.Rectangle2D;
import lt.selmera.math.geom.Text3D;

public class Graphics3D extends JavaGraphics {
    /**
     * True only between startScene and endScene; drawString(String, x, y) and both rotate methods
     * check it to choose between queuing and direct drawing.
     */
    private boolean drawingScene;

    /**
     * Must be set through setEngine before endScene, because renderScene calls it without a check.
     */
    private Engine3D engine;

    /**
     * Target area for the engine; during rendering it is also intersected with the current clip.
     * Starts as the unit rectangle.
     */
    private Rectangle2D bounds = new Rectangle2D(0, 0, 1, 1);

    /**
     * Current drawing attributes keyed by style kind, filled by the setters below and passed to
     * every entity constructor in this class.
     */
    private Map<Entity3D.EntityStyle, Object> entityStyle = new EnumMap<Entity3D.EntityStyle, Object>(Entity3D.EntityStyle.class);

    /**
     * Entities queued in call order; emptied by startScene and again after each render.
     */
    private ArrayList<Entity3D> renderingList = new ArrayList<Entity3D>();

    /**
     * Anchor and accumulated angle for queued text; both reset by startScene.
     */
    private Point2D rotationAnchor = new Point2D();

    private double rotationAngle;

    /**
     * Clip planes handed to the engine; callers add to this list through getClipPlanes, and
     * startScene empties it.
     */
    private java.util.List<Plane> clipPlanes = new ArrayList<Plane>();

    public Graphics3D(Graphics2D g) {
        super(g);
    }

    /**
     * Resets all per-scene state except the style map, so attributes set in one scene carry into
     * the next.
     */
    public void startScene(Chart<?> chart) {
        drawingScene = true;
        renderingList.clear();
        clipPlanes.clear();
        rotationAnchor = new Point2D();
        rotationAngle = 0;
    }

    /**
     * The flag is cleared before rendering. The cast means a chart that is not a Chart3D throws
     * ClassCastException here.
     */
    public void endScene(Chart<?> chart) {
        drawingScene = false;
        renderScene((Chart3D) chart);
    }

    /**
     * The instanceof checks run in order, so a primitive matching more than one type takes the
     * first branch; a primitive matching none is ignored. These branches do not check
     * drawingScene.
     */
    public void draw(Primitive p) {
        if (p instanceof AxisLine3D) {
            AxisLine3D axis = (AxisLine3D) p;
            Entity3DComplex complex = new Entity3DComplex(entityStyle, Entity3D.PrimitiveRole.AXIS_LINE);
            complex.setPointList(axis.get3DPointsArray());
            complex.setChildLines(axis.getTicks());
            if (axis.getTitle() != null) {
                // A new list is built so that appending the title does not change the axis's own
                // label list.
                List<Text3D> list = new ArrayList<Text3D>(axis.getLabels());
                list.add(axis.getTitle());
                complex.setChildText(list);
            } else {
                complex.setChildText(axis.getLabels());
            }
            renderingList.add(complex);
        } else if (p instanceof Primitive3D) {
            Primitive3D poly = (Primitive3D) p;
            // draw passes false where fill passes true to this constructor.
            Entity3DNormal polygon = new Entity3DNormal(entityStyle, Entity3D.PrimitiveRole.NORMAL, false);
            polygon.setPointList(poly.get3DPointsArray());
            polygon.setSelectionId(poly.getSelectionId());
            if (p instanceof Polygon3D) {
                polygon.setVertexColors(((Polygon3D) p).colors);
            }
            renderingList.add(polygon);
        } else if (p instanceof Primitive2D) {
            super.draw(p);
        }
    }

    /**
     * Packs every Primitive3D among the first count items into one Entity3DNormalSet sized count,
     * while axis lines and other primitives go through draw one by one. The selection id comes
     * from the first 3D primitive only. For example, [polygon, axis line, polygon] with count 3
     * gives a set of size 3 with only indices 0 and 1 written. count must not exceed list.size().
     */
    public void draw(List<? extends Primitive> list, int count) {
        Entity3DNormalSet polygon = null;
        // Counts only the primitives placed in the set, separately from j, so their slots stay
        // contiguous.
        int i = 0;
        for (int j = 0; j < count; j++) {
            Primitive p = list.get(j);
            if (p instanceof AxisLine3D) {
                draw(p);
            } else if (p instanceof Primitive3D) {
                Primitive3D poly = (Primitive3D) p;
                if (polygon == null) {
                    polygon = new Entity3DNormalSet(entityStyle, false, count);
                    polygon.setSelectionId(poly.getSelectionId());
                }
                polygon.getPointList()[i] = poly.get3DPointsArray();
                // A null entry means that primitive has no per-vertex colours.
                polygon.getVertexColors()[i] = p instanceof Polygon3D ? ((Polygon3D) poly).colors : null;
                i++;
            } else {
                draw(p);
            }
        }
        // The set is queued once, after the loop, so it follows any axis lines or other items
        // queued during the loop.
        if (polygon != null) {
            renderingList.add(polygon);
        }
    }

    /**
     * Grid polygons become a GRID_PLANE complex entity carrying their grid lines and chart centre;
     * other 3D primitives become filled NORMAL entities.
     */
    public void fill(Primitive p) {
        if (p instanceof GridPolygon3D) {
            GridPolygon3D gridPolygon = (GridPolygon3D) p;
            Entity3DComplex complex = new Entity3DComplex(this.entityStyle, Entity3D.PrimitiveRole.GRID_PLANE);
            complex.setPointList(((Primitive3D) p).get3DPointsArray());
            complex.setChildLines(gridPolygon.getLines());
            complex.setChartCenter(gridPolygon.getChartCenter());
            renderingList.add(complex);
        } else if (p instanceof Primitive3D) {
            Primitive3D poly = (Primitive3D) p;
            Entity3DNormal polygon = new Entity3DNormal(entityStyle, Entity3D.PrimitiveRole.NORMAL, true);
            polygon.setPointList(poly.get3DPointsArray());
            polygon.setSelectionId(poly.getSelectionId());
            if (p instanceof Polygon3D) {
                polygon.setVertexColors(((Polygon3D) p).colors);
            }
            renderingList.add(polygon);
        } else if (p instanceof Primitive2D) {
            super.fill(p);
        }

    }

    /**
     * Same batching as draw(List, int), with grid polygons sent individually through fill and the
     * set built with the fill flag true.
     */
    public void fill(List<? extends Primitive> list, int count) {
        Entity3DNormalSet polygon = null;
        int i = 0;
        for (int j = 0; j < count; j++) {
            Primitive p = list.get(j);
            if (p instanceof GridPolygon3D) {
                fill(p);
            } else if (p instanceof Primitive3D) {
                Primitive3D poly = (Primitive3D) p;
                if (polygon == null) {
                    polygon = new Entity3DNormalSet(entityStyle, true, count);
                    polygon.setSelectionId(poly.getSelectionId());
                }
                polygon.getPointList()[i] = poly.get3DPointsArray();
                polygon.getVertexColors()[i] = p instanceof Polygon3D ? ((Polygon3D) poly).colors : null;
                i++;
            } else {
                fill(p);
            }
        }
        if (polygon != null) {
            renderingList.add(polygon);
        }
    }

    /**
     * Saves the current clip, narrows it to bounds intersected with that clip while the engine
     * draws, then restores it. The chart supplies the anti-aliasing scale, scale level and line
     * and font smoothing flags. Clearing the list afterwards keeps the next render from repeating
     * these entities.
     */
    private void renderScene(Chart3D chart) {
        Rectangle2D bb = getClipBounds();
        setClip(bounds.createIntersection(bb));
        engine.renderScene(g, this.renderingList, bounds, clipPlanes, chart.getAntiAliasing().getScale(), chart
                .getScaleLevel(), chart.isSmoothLines(), chart.isSmoothFonts());
        setClip(bb);
        renderingList.clear();
    }

    /**
     * Each setter forwards to the wrapped graphics and records the value so entities created
     * afterwards use it.
     */
    public void setPaint(Paint paint) {
        super.setPaint(paint);
        entityStyle.put(Entity3D.EntityStyle.PAINT, paint);
    }

    public void setColor(Color c) {
        super.setColor(c);
        entityStyle.put(Entity3D.EntityStyle.COLOR, c);
    }

    public void setComposite(Composite comp) {
        super.setComposite(comp);
        entityStyle.put(Entity3D.EntityStyle.COMPOSITE, comp);
    }

    public void setFont(Font f) {
        super.setFont(f);
        entityStyle.put(Entity3D.EntityStyle.FONT, f);
    }

    public void setStroke(Stroke s) {
        super.setStroke(s);
        entityStyle.put(Entity3D.EntityStyle.STROKE, s);

    }

    public void setRenderingHints(RenderingHints hints) {
        super.setRenderingHints(hints);
        entityStyle.put(Entity3D.EntityStyle.RENDERINGHINTS, hints);
    }

    /**
     * A selection id of -1 is the default here when none is given.
     */
    public void drawString(String s, double x, double y, double z) {
        drawString(s, x, y, z, -1);
    }

    /**
     * The text takes the anchor and angle accumulated by rotate since startScene.
     */
    public void drawString(String s, double x, double y, double z, int selectionId) {
        Text3D text = new Text3D(s, new Point3D(x, y, z));
        text.setAnchorPoint(rotationAnchor);
        text.setRotation(rotationAngle);
        Entity3DText t = new Entity3DText(entityStyle);
        t.setText(text);
        t.setSelectionId(selectionId);
        renderingList.add(t);
    }

    public void drawString(String s, double x, double y, double z, double w, double h, double angle) {
        drawString(s, x, y, z, w, h, angle, -1);
    }

    /**
     * Moves the start point back from (x, y) by half of w and h, rotated by angle in radians, and
     * anchors the rotation at (x, y). With angle 0, w 40, h 10 and (x, y) = (100, 50), the start
     * is (80, 55). The text's rotation adds angle to the angle accumulated by rotate.
     */
    public void drawString(String s, double x, double y, double z, double w, double h, double angle, int selectionId) {
        double sn = Math.sin(angle);
        double cs = Math.cos(angle);
        double xo = w / 2;
        double yo = h / 2;
        double nx = x - xo * cs - yo * sn;
        double ny = y - xo * sn + yo * cs;
        Text3D text = new Text3D(s, new Point3D(nx, ny, z));
        text.setAnchorPoint(new Point3D(x, y, z));
        text.setRotation(rotationAngle + angle);
        Entity3DText t = new Entity3DText(entityStyle);
        t.setText(text);
        t.setSelectionId(selectionId);
        renderingList.add(t);
    }

    /**
     * Inside a scene the text is queued at z = 0; outside it is drawn at once, with the
     * coordinates narrowed to float.
     */
    public void drawString(String s, double x, double y) {
        if (drawingScene) {
            drawString(s, x, y, 0);
        } else {
            g.drawString(s, (float) x, (float) y);
        }
    }

    /**
     * Inside a scene the angle is only added to the text rotation for later drawString calls; it
     * does not turn queued geometry.
     */
    public void rotate(double theta) {
        if (drawingScene) {
            rotationAngle += theta;
        } else {
            g.rotate(theta);
        }
    }

    /**
     * Each call replaces the anchor with (x, y) while the angles add up, so after several calls
     * only the last anchor remains.
     */
    public void rotate(double theta, double x, double y) {
        if (drawingScene) {
            rotationAnchor.set(x, y);
            rotationAngle += theta;
        } else {
            g.rotate(theta, x, y);
        }
    }

    /**
     * Returns the live list rather than a copy; planes added before startScene are lost when it
     * clears the list.
     */
    public java.util.List<Plane> getClipPlanes() {
        return clipPlanes;
    }

    public void setBounds(Rectangle2D bounds) {
        this.bounds = bounds;
    }

    public void setEngine(Engine3D engine) {
        this.engine = engine;
    }

    public void dispose() {
    }

    /**
     * Returns this same object, so a "created" graphics shares all scene state, and dispose does
     * nothing.
     */
    public AbstractGraphics create() {
        return this;
    }

    public void repaint() {
    }
}
