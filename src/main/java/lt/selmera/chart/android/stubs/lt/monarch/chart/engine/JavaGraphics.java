/*
 * Implements the chart engine's drawing interface by forwarding each call to a wrapped Graphics2D.
 * Coordinates are converted to int where the target expects pixels. setGraphics can swap the
 * wrapped object, so one instance can be reused across drawing surfaces. create returns a new
 * wrapper around whatever Graphics2D.create gives back. The scene lifecycle calls startScene,
 * endScene and renderScene have no effect here.
 */
package lt.selmera.chart.android.stubs.lt.monarch.chart.engine;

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
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.Chart;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;

/**
 * <code>JavaGraphics</code> provide an implementation of <code>AbstractGraphics</code>
 * which uses <code>Graphics2D</code>
 */
public class JavaGraphics implements AbstractGraphics {

  /**
   * Every method reads this field on each call, so a replacement made through setGraphics applies
   * to all later calls.
   */
  protected Graphics2D g;

  public JavaGraphics(Graphics2D g) {
    this.g = g;
  }

  public void draw(Primitive p) {
    g.draw(p);
  }

  public void fill(Primitive p) {
    g.fill(p);
  }

  public Color getColor() {
    return g.getColor();
  }

  public Font getFont() {
    return g.getFont();
  }

  public Stroke getStroke() {
    return g.getStroke();
  }

  public void setColor(Color color) {
    g.setColor(color);
  }

  public void setFont(Font font) {
    g.setFont(font);
  }

  public void setStroke(Stroke s) {
    g.setStroke(s);
  }

  public AbstractGraphics create() {
    // The returned wrapper has its own field, so calling setGraphics on it does not change this
    // one.
    return new JavaGraphics((Graphics2D) g.create());
  }

  public void drawImage(Image image, double x, double y, Component component) {
    // The cast truncates toward zero, so 10.9 draws at 10 and -0.5 draws at 0.
    g.drawImage(image, (int) x, (int) y, component);
  }


  public void drawImage(Image image, double x, double y, double w, double h, Component component) {
    // Width and height are truncated the same way, so a request 99.9 wide draws 99 wide.
    g.drawImage(image, (int) x, (int) y, (int) w, (int) h, component);
  }

  public void setRenderingHints(RenderingHints hints) {
    g.setRenderingHints(hints);
  }

  public void setComposite(Composite comp) {
    g.setComposite(comp);
  }

  public Composite getComposite() {
    return g.getComposite();
  }

  public void addRenderingHints(Map<RenderingHints.Key, Object> hints) {
    g.addRenderingHints(hints);
  }

  public void translate(double dx, double dy) {
    g.translate(dx, dy);
  }

  public void setXORMode(Color c1) {
    g.setXORMode(c1);
  }

  public void drawString(String str, double x, double y) {
    // The baseline point is truncated to int, like the image positions.
    g.drawString(str, (int)x, (int)y);
  }

  public AffineTransform getTransform() {
    return g.getTransform();
  }

  public void setTransform(AffineTransform tx) {
    g.setTransform(tx);
  }

  public void transform(AffineTransform tx) {
    g.transform(tx);
  }

  public FontMetrics getFontMetrics() {
    return g.getFontMetrics();
  }

  public FontMetrics getFontMetrics(Font f) {
    return g.getFontMetrics(f);
  }

  public Rectangle2D getClipBounds() {
    return g.getClipBounds();
  }

  public void setPaintMode() {
    g.setPaintMode();
  }

  /**
   * Gives callers direct access to the wrapped target for operations that this interface lacks.
   */
  public Graphics2D getGraphics2D() {
    return g;
  }

	@Override
	public void dispose() {
		g.dispose();
	}

	@Override
	public void clip(Primitive p) {
		g.clip(p);
	}

	@Override
	public void setClip(Primitive p) {
		g.setClip(p);
	}
	
	@Override
	public Paint getPaint() {
		return g.getPaint();
	}

	@Override
	public void setPaint(Paint p) {
		g.setPaint(p);
	}

	@Override
	public RenderingHints getRenderingHints() {
		return g.getRenderingHints();
	}

	@Override
	public void rotate(double theta) {
		g.rotate(theta);
	}

	@Override
	public void scale(double sx, double sy) {
		g.scale(sx, sy);
	}

  @Override
  public synchronized void setGraphics(Graphics2D g) {
    this.g = g;
  }

	@Override
	public void rotate(double theta, double x, double y) {
		g.rotate(theta, x, y);
	}

	@Override
	public void startScene(Chart<?> chart) {
	}

	@Override
	public void endScene(Chart<?> chart) {
	}

	@Override
	public void renderScene(double mouseX, double mouseY) {
	}
}
