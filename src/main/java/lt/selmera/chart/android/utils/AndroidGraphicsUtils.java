/*
 * Copies AWT-style drawing state (font, paint, composite, stroke) onto an Android Paint and
 * converts geometry primitives into Android Path and Region objects. createRegion handles Area,
 * Rectangle2D and GeneralPath directly and otherwise rasterises the Path from createShapePath
 * against one large shared clip. The helpers keep static scratch objects (tempClip, tempRectF,
 * tempRoundRectArray) reused across calls without any synchronisation, so the arrays and
 * rectangles they return stay valid only until the next call.
 */
package lt.selmera.chart.android.utils;

import android.graphics.BitmapShader;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;

import lt.selmera.chart.android.stubs.java.awt.AlphaComposite;
import lt.selmera.chart.android.stubs.java.awt.BasicStroke;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Composite;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.GradientPaint;
import lt.selmera.chart.android.stubs.java.awt.Stroke;
import lt.selmera.chart.android.stubs.java.awt.TexturePaint;
import lt.selmera.chart.android.stubs.java.awt.geom.GeneralPath;
import lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area;
import lt.selmera.math.geom.Ellipse2D;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.PieSlice2D;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;
import lt.selmera.math.geom.RoundRectangle2D;

public final class AndroidGraphicsUtils
{
	/**
	 * Built once by getInfiniteClip and shared by every region rasterised from a path.
	 */
	private static Region tempClip;

	/**
	 * Overwritten by every getRectF call.
	 */
	private static RectF tempRectF;

	/**
	 * Filled with alternating x and y radii by getRoundRectArray.
	 */
	private static float[] tempRoundRectArray;

	private AndroidGraphicsUtils()
	{}

	public static void applyAWTFont(Paint p, Font f)
	{
		p.setTypeface(f.getTypeface());
		p.setTextSize(f.getSize());
		p.setUnderlineText(f.isUnderline());
		p.setStrikeThruText(f.isStrikeThru());
	}

	/**
	 * Scales the source ARGB alpha by an AlphaComposite's alpha and keeps the RGB bits. For an
	 * opaque source the result is the composite alpha times 255 rounded, e.g. 0.5 gives 128. For a
	 * translucent source it is src_a*a>>8, e.g. src_a 200 and a 128 give 100. Any other composite
	 * leaves the alpha as it is.
	 */
	private static int getCombinedColor(int src_color, Composite comp)
	{
		// The unsigned shift keeps src_a in 0..255 even when the top bit of the color is set.
		int a = 0xFF, src_a = src_color >>> 24;
		if (src_a == 0xFF)
			a = comp instanceof AlphaComposite ? Math.round(((AlphaComposite)comp).getAlpha() * 0xFF) : 0xFF;
		else
		{
			if (comp instanceof AlphaComposite)
			{
				a = Math.round(((AlphaComposite)comp).getAlpha() * 0xFF);
				// The a==0xFF case keeps src_a exactly; going through the shift would lower it,
				// e.g. 255*255>>8 is 254.
				a = a == 0xFF ? src_a : src_a * a >> 8;
			}
			else
				a = src_a;
		}

		return a << 24 | (src_color & 0x00FFFFFF);
	}

	/**
	 * A null paint leaves p unchanged. A Color sets the combined color and clears any shader;
	 * gradients and textures set an opaque color and install a shader, with the composite alpha
	 * applied only to the gradient's two color stops.
	 */
	public static void applyAWTPaint(Paint p, lt.selmera.chart.android.stubs.java.awt.Paint paint, Composite c)
	{
		if (paint == null)
			return;

		if (paint instanceof Color)
		{
			p.setColor(getCombinedColor(((Color)paint).getValue(), c));
			p.setShader(null);
		}
		else if (paint instanceof GradientPaint)
		{
			GradientPaint gradient = (GradientPaint)paint;

			p.setColor(0xFF000000);

			Shader shader = new LinearGradient(gradient.getStartX(), gradient.getStartY(), gradient.getEndX(),
					gradient.getEndY(), getCombinedColor(gradient.getColor1().getValue(), c),
					getCombinedColor(gradient.getColor2().getValue(), c), gradient.isCyclic() ? Shader.TileMode.MIRROR
							: Shader.TileMode.CLAMP);
			p.setShader(shader);
		}
		else if (paint instanceof TexturePaint)
		{
			p.setColor(0xFF000000);
			TexturePaint tex_paint = (TexturePaint)paint;
			Shader shader = new BitmapShader(tex_paint.getImage().getBitmap(), Shader.TileMode.REPEAT,
					Shader.TileMode.REPEAT);
			p.setShader(shader);
		}
	}

	/**
	 * Only an AlphaComposite changes p; it is passed straight to setXfermode, so this
	 * AlphaComposite type is itself an Xfermode.
	 */
	public static void applyAWTComposite(Paint p, lt.selmera.chart.android.stubs.java.awt.Paint paint, Composite c)
	{
		if (c instanceof AlphaComposite)
		{
			if (paint instanceof Color)
				p.setColor(getCombinedColor(((Color)paint).getValue(), c));

			p.setXfermode((AlphaComposite)c);
		}
	}

	/**
	 * Any stroke other than BasicStroke resets p to width 0, which Android draws as a hairline,
	 * with miter limit 4, butt caps, miter joins and no dashes.
	 */
	public static void applyAWTStroke(Paint p, Stroke s)
	{
		if (!(s instanceof BasicStroke))
		{
			p.setStrokeWidth(0);
			p.setStrokeMiter(4);
			p.setStrokeCap(Paint.Cap.BUTT);
			p.setStrokeJoin(Paint.Join.MITER);
			p.setPathEffect(null);
		}
		else
		{
			BasicStroke basic_stroke = (BasicStroke)s;
			p.setStrokeWidth(basic_stroke.getLineWidth());

			// Cap codes 0, 1 and 2 map to BUTT, ROUND and SQUARE; any other value leaves the
			// Paint's cap unchanged.
			switch (basic_stroke.getEndCap())
			{
			case 0:
				p.setStrokeCap(Paint.Cap.BUTT);
				break;
			case 1:
				p.setStrokeCap(Paint.Cap.ROUND);
				break;
			case 2:
				p.setStrokeCap(Paint.Cap.SQUARE);
				break;
			}

			// Join codes 0, 1 and 2 map to MITER, ROUND and BEVEL; the miter limit is copied only
			// for MITER.
			switch (basic_stroke.getLineJoin())
			{
			case 0:
				p.setStrokeJoin(Paint.Join.MITER);
				p.setStrokeMiter(basic_stroke.getMiterLimit());
				break;
			case 1:
				p.setStrokeJoin(Paint.Join.ROUND);
				break;
			case 2:
				p.setStrokeJoin(Paint.Join.BEVEL);
				break;
			}

			float[] dash_array = basic_stroke.getDashArray();
			if (dash_array != null)
			{
				// A single dash length is doubled so on and off segments are equal, e.g. {5}
				// becomes {5,5}; an empty array leaves the current path effect in place.
				if (dash_array.length > 1)
					p.setPathEffect(new DashPathEffect(dash_array, basic_stroke.getDashPhase()));
				else if (dash_array.length == 1)
					p.setPathEffect(new DashPathEffect(new float[] { dash_array[0], dash_array[0] }, basic_stroke
							.getDashPhase()));
			}
			else
				p.setPathEffect(null);
		}
	}

	/**
	 * The family is always "Default" and the size is truncated, e.g. 13.7 becomes 13; a Paint with
	 * no typeface gives a plain size-12 font.
	 */
	public static Font getAWTFont(Paint p)
	{
		Typeface typeface = p.getTypeface();
		if (typeface == null)
			return new Font("Default", 0, 12);

		// style bits: 1 = bold, 2 = italic
		int new_style = 0;
		if (typeface.isBold())
			new_style |= 1;
		if (typeface.isItalic())
			new_style |= 2;

		Font new_font = new Font("Default", new_style, (int)p.getTextSize());

		return new_font;
	}

	/**
	 * Builds a new Path for rectangles, lines, ellipses and round rectangles, returns the
	 * primitive's own path for Polygon2D and PieSlice2D, the region outline for an Area, and null
	 * for any other type.
	 */
	public static Path createShapePath(Primitive primitive)
	{
		if ((primitive instanceof Rectangle2D))
		{
			Rectangle2D r = (Rectangle2D)primitive;
			float x = (float)r.x, y = (float)r.y, x2 = (float)(r.x + r.width), y2 = (float)(r.y + r.height);

			Path p = new Path();
			p.moveTo(x, y);
			p.lineTo(x2, y);
			p.lineTo(x2, y2);
			p.lineTo(x, y2);
			p.close();
			return p;
		}
		if ((primitive instanceof Line2D))
		{
			Line2D l = (Line2D)primitive;
			float x = (float)l.x1, y = (float)l.y1, x2 = (float)l.x2, y2 = (float)l.y2;

			Path p = new Path();
			// The line's two endpoints become opposite corners of the rectangle added to the path.
			p.addRect(x, y, x2, y2, Path.Direction.CW);
			return p;
		}
		if ((primitive instanceof Ellipse2D))
		{
			Ellipse2D e = (Ellipse2D)primitive;
			float x = (float)e.x, y = (float)e.y, x2 = (float)(e.x + e.width), y2 = (float)(e.y + e.height);

			Path p = new Path();
			p.addOval(getRectF(x, y, x2, y2), Path.Direction.CW);
			return p;
		}
		if ((primitive instanceof Polygon2D))
			return ((Polygon2D)primitive).getPath();
		if ((primitive instanceof RoundRectangle2D))
		{
			RoundRectangle2D r = (RoundRectangle2D)primitive;
			// Arc sizes are full widths and heights, so they are halved into radii, e.g. arcwidth
			// 10 gives radius 5.
			float x = (float)r.x, y = (float)r.y, x2 = (float)(r.x + r.width), y2 = (float)(r.y + r.height), rx = (float)r.arcwidth / 2, ry = (float)r.archeight / 2;

			Path p = new Path();
			p.addRoundRect(getRectF(x, y, x2, y2), getRoundRectArray(rx, ry), Path.Direction.CW);
			return p;
		}
		if ((primitive instanceof PieSlice2D))
			return ((PieSlice2D)primitive).getPath();
		if ((primitive instanceof Area))
			return ((Area)primitive).getRegion().getBoundaryPath();

		return null;
	}

	/**
	 * Area and GeneralPath inputs yield a new Region copy, rectangles are truncated to int edges,
	 * and anything else is rasterised from createShapePath within the shared clip.
	 */
	public static Region createRegion(Primitive p)
	{
		if ((p instanceof Area))
			return new Region(((Area)p).getRegion());
		if ((p instanceof Rectangle2D))
		{
			Rectangle2D r = (Rectangle2D)p;
			return new Region((int)r.x, (int)r.y, (int)(r.x + r.width), (int)(r.y + r.height));
		}
		if ((p instanceof GeneralPath))
			return new Region(((GeneralPath)p).getArea().getRegion());

		Region region = new Region();
		region.setPath(createShapePath(p), getInfiniteClip());
		return region;
	}

	/**
	 * Java picks this overload when the argument's static type is GeneralPath; a GeneralPath seen
	 * only as a Primitive goes through the instanceof branch above.
	 */
	public static Region createRegion(GeneralPath p)
	{
		Region region = new Region();
		region.setPath(p, getInfiniteClip());
		return region;
	}

	/**
	 * The clip bounds every path-built region, so geometry beyond a tenth of the int range, about
	 * 214748364 in each direction, is cut off.
	 */
	private static Region getInfiniteClip()
	{
		if (tempClip == null)
			tempClip = new Region(Integer.MIN_VALUE / 10, Integer.MIN_VALUE / 10, Integer.MAX_VALUE / 10,
					Integer.MAX_VALUE / 10);
		return tempClip;
	}

	/**
	 * Writes arc_x at even indices and arc_y at odd ones, so each corner gets the pair (arc_x,
	 * arc_y).
	 */
	private static float[] getRoundRectArray(float arc_x, float arc_y)
	{
		if (tempRoundRectArray == null)
			tempRoundRectArray = new float[] { arc_x, arc_y, arc_x, arc_y, arc_x, arc_y, arc_x, arc_y, arc_x, arc_y,
					arc_x, arc_y, arc_x, arc_y, arc_x, arc_y };
		else
		{
			tempRoundRectArray[0] = arc_x;
			tempRoundRectArray[2] = arc_x;
			tempRoundRectArray[4] = arc_x;
			tempRoundRectArray[6] = arc_x;
			tempRoundRectArray[8] = arc_x;
			tempRoundRectArray[10] = arc_x;
			tempRoundRectArray[12] = arc_x;
			tempRoundRectArray[14] = arc_x;

			tempRoundRectArray[1] = arc_y;
			tempRoundRectArray[3] = arc_y;
			tempRoundRectArray[5] = arc_y;
			tempRoundRectArray[7] = arc_y;
			tempRoundRectArray[9] = arc_y;
			tempRoundRectArray[11] = arc_y;
			tempRoundRectArray[13] = arc_y;
			tempRoundRectArray[15] = arc_y;
		}
		return tempRoundRectArray;
	}

	private static RectF getRectF(float x, float y, float x2, float y2)
	{
		if (tempRectF == null)
			tempRectF = new RectF(x, y, x2, y2);
		else
			tempRectF.set(x, y, x2, y2);
		return tempRectF;
	}
}
