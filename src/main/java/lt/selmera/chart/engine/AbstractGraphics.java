package lt.selmera.chart.engine;

import java.util.Map;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Component;
import lt.selmera.chart.android.stubs.java.awt.Composite;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.chart.android.stubs.java.awt.Image;
import lt.selmera.chart.android.stubs.java.awt.Paint;
import lt.selmera.chart.android.stubs.java.awt.RenderingHints;
import lt.selmera.chart.android.stubs.java.awt.Stroke;
import lt.selmera.chart.android.stubs.java.awt.geom.AffineTransform;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Drawing surface handed to views and chart objects. The state methods follow Graphics2D, over
 * which every implementation draws (see getGraphics2D). A scene, opened by startScene and closed by
 * endScene, lets an implementation collect primitives and draw them together.
 */
public interface AbstractGraphics {

	void draw(Primitive p);

	void fill(Primitive p);

	Color getColor();

	void setColor(Color color);

	Font getFont();

	void setFont(Font font);

	void setStroke(Stroke s);

	Paint getPaint();

	void setPaint(Paint p);

	Composite getComposite();

	void setComposite(Composite comp);

	RenderingHints getRenderingHints();

	void setRenderingHints(RenderingHints hints);

	void addRenderingHints(Map<RenderingHints.Key, Object> hints);

	void setXORMode(Color c1);

	FontMetrics getFontMetrics();

	FontMetrics getFontMetrics(Font f);

	void drawString(String str, double x, double y);

	void drawImage(Image image, double x, double y, Component component);

	void drawImage(Image image, double x, double y, double w, double h, Component component);

	Rectangle2D getClipBounds();

	void setClip(Primitive p);

	void clip(Primitive p);

	AffineTransform getTransform();

	void setTransform(AffineTransform tx);

	void transform(AffineTransform tx);

	void translate(double dx, double dy);

	void rotate(double theta);

	void rotate(double theta, double x, double y);

	void scale(double sx, double sy);

	/**
	 * A copy whose state changes and disposal leave this graphics unchanged.
	 */
	AbstractGraphics create();

	void dispose();

	Graphics2D getGraphics2D();

	/**
	 * Replaces the Graphics2D that this object draws on.
	 */
	void setGraphics(Graphics2D g);

	void startScene(Chart<?> chart);

	void endScene(Chart<?> chart);

	void renderScene(double mouseX, double mouseY);
}
