/*
 * Computes gesture measures from a multi-pointer MotionEvent: the distance between two pointers
 * chosen by how small or large their coordinates are, and the mean position of all pointers.
 */
package lt.selmera.chart.android.utils;

import android.graphics.PointF;
import android.view.MotionEvent;

public final class MultitouchUtils
{
	private MultitouchUtils()
	{}

	/**
	 * A pointer with either coordinate below min_value becomes min_point, and min_value becomes
	 * its smaller coordinate; otherwise a pointer with either coordinate above max_value becomes
	 * max_point. With (100,50) then (300,400), index 0 is min and index 1 is max. With one pointer
	 * both indices stay 0.
	 */
	public static float getTouchEdgeDistance(MotionEvent event)
	{
		int pointer_count = event.getPointerCount();
		int min_point = 0, max_point = 0;
		// Float.MIN_VALUE is the smallest positive float, not the most negative one.
		float min_value = Float.MAX_VALUE, max_value = Float.MIN_VALUE;

		for (int i = 0; i < pointer_count; i++)
		{
			float x = event.getX(i);
			float y = event.getY(i);

			if (x < min_value || y < min_value)
			{
				min_value = x < y ? x : y;
				min_point = i;
				continue;
			}

			if (x > max_value || y > max_value)
			{
				max_value = x > y ? x : y;
				max_point = i;
				continue;
			}
		}

		float max_x_again = event.getX(max_point);
		float max_y_again = event.getY(max_point);
		float min_x_again = event.getX(min_point);
		float min_y_again = event.getY(min_point);

		return AndroidUtils.distance(min_x_again, min_y_again, max_x_again, max_y_again);
	}

	/**
	 * Writes the mean of all pointer positions into touch_center, e.g. (0,0) and (100,40) give
	 * (50,20).
	 */
	public static void setTouchCenter(MotionEvent event, PointF touch_center)
	{
		int pointer_count = event.getPointerCount();
		float x = 0f;
		float y = 0f;
		for (int i = 0; i < pointer_count; i++)
		{
			x += event.getX(i);
			y += event.getY(i);
		}
		touch_center.set(x/((float)pointer_count), y/((float)pointer_count));
	}
}
