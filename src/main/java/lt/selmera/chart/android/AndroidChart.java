/*
 * Hosts a chart engine view inside an Android View and adapts Android drawing and touch input to
 * the AWT-style stub types the engine expects. onDraw wraps the Canvas in a Graphics2D and clears
 * the hot spot and chart object maps. When a revalidation is pending, it recomputes the chart
 * bounds from the view size minus the insets and validates the chart, then clips to those bounds
 * and renders. An anonymous Component facade lets engine code repaint, query size and register
 * mouse listeners, and it routes touch events back here for the gesture and multitouch listeners.
 * The revalidate, revalidateLater and onLayout methods only set flags, which the next onDraw reads
 * to decide whether to validate again.
 */
package lt.selmera.chart.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import lt.selmera.chart.AbstractChart;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Component;
import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.Graphics;
import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.chart.android.stubs.java.awt.Insets;
import lt.selmera.chart.android.stubs.java.awt.Rectangle;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseWheelListener;
import lt.selmera.chart.android.stubs.javax.imageio.ImageIO;
import lt.selmera.chart.android.utils.TouchHandlerAWT;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.GraphicsManager;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.NullChartObjectsMap;
import lt.selmera.chart.engine.NullHotSpotMap;
import lt.selmera.chart.engine.SimpleChartObjectsMap;
import lt.selmera.chart.engine.ViewContainer;
import lt.selmera.chart.events.GestureEvent;
import lt.selmera.chart.events.GestureListener;
import lt.selmera.chart.events.MultitouchEvent;
import lt.selmera.chart.events.MultitouchListener;
import lt.selmera.chart.events.TouchEvent;
import lt.selmera.chart.style.PaintStyle;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.ChartPaintTags;
import lt.selmera.chart.style.tags.DefaultPaintTags;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.chart.view.CompositeView;
import lt.selmera.math.geom.Rectangle2D;

public class AndroidChart extends View implements ViewContainer {
  private static final String LOG_TAG = "AndroidChart";
  private static final long serialVersionUID = -4948383211536602240L;

  private Color backgroundColor;
  /**
   * Set true at the end of every onDraw and cleared only by revalidateLater; together with draft
   * mode it decides whether a pending revalidation may be deferred.
   */
  private boolean isDrawnValidContent;
  
  /**
   * Starts true so the first onDraw always computes bounds and validates the chart.
   */
  private boolean revalidateRequested = true;
  
  /**
   * Replaced on every onDraw, so getUpdateGraphics wraps the canvas of the most recent draw; it is
   * null before the first draw and after clearGraphicsReference.
   */
  private Graphics2D graphics;
  
  /*
   * Chart identification and management
   */
  protected HotSpotMap hotSpotMap;
  /**
   * setChartObjectMapEnabled swaps this between the null and the simple implementation.
   */
  protected ChartObjectsMap chartObjectsMap = new NullChartObjectsMap();
  
  protected PaintMode paintMode = PaintMode.FILL_PAINT;
  
  protected lt.selmera.chart.engine.View chart;
  
  /**
   * Named after the runtime class, so a subclass gets a style under its own class name.
   */
  public final Style style = new Style(getClass().getName());
  
  /**
   * Five pixels on every side by default; getBounds and updateChartBounds subtract these from the
   * view size.
   */
  private Insets insets = new Insets(5, 5, 5, 5);
  
  private Component fasadeComponent = new Component() {
    @Override
    public void repaint() {
      // A null region makes repaint invalidate the whole view.
      AndroidChart.this.repaint(null);
    }
    
    @Override
    public Color getBackground() {
      return AndroidChart.this.getBackgroundColor();
    }
    
    @Override
    public lt.selmera.chart.android.stubs.java.awt.Rectangle getBounds() {
      // Returns the inset-reduced area, not the full view rectangle.
      return AndroidChart.this.getBounds();
    }
    
    @Override
    public lt.selmera.chart.android.stubs.java.awt.Dimension getSize() {
      return new lt.selmera.chart.android.stubs.java.awt.Dimension(AndroidChart.this.getWidth(), AndroidChart.this.getHeight());
    }
    
    @Override
    public int getWidth() {
      return AndroidChart.this.getWidth();
    }
    
    @Override
    public int getHeight() {
      return AndroidChart.this.getHeight();
    }
    
    @Override
    public boolean isShowing() {
      return AndroidChart.this.isShown();
    }
    
    @Override
    protected void processMouseEvent(MouseEvent event) {
      // Touch events are diverted to the gesture and multitouch listeners; any other mouse event
      // takes the stub component's own processing.
      if (event instanceof TouchEvent) {
        AndroidChart.this.processTouchEvents((TouchEvent)event);
      } else {
        super.processMouseEvent(event);
      }
    };
    
    @Override
    protected void processMouseMotionEvent(MouseEvent event) {
      if (event instanceof TouchEvent) {
        AndroidChart.this.processTouchEvents((TouchEvent)event);
      } else {
        super.processMouseMotionEvent(event);
      }
    };
  };
  
  /**
   * PaintStyle contains information of specific paint elements in style.
   * Paint elements are represented by non-conflicting paint tags.
   */
  protected PaintStyle<ChartPaintTags> paintStyle = new PaintStyle<ChartPaintTags>(style);
  
  private TouchHandlerAWT touchHandler;
  private List<GestureListener> gestureListeners;
  private List<MultitouchListener> multitouchListeners;

  /**
   * The chart is used without a null check when it is given this container. With handleTouch false
   * no TouchHandlerAWT is installed, so no touch input reaches the facade. ImageIO and Font
   * receive the context through static setters, so each new instance replaces the context set by
   * the previous one.
   */
  public AndroidChart(lt.selmera.chart.engine.View chart, Context context, boolean handleTouch) {
    super(context);
    
    setBackgroundColor(Color.white);
    setHotSpotMap(NullHotSpotMap.instance);
    
    this.chart = chart;
    
    if (handleTouch) {
      touchHandler = new TouchHandlerAWT();
      setOnTouchListener(touchHandler);
    }
    
    chart.setContainer(this);
    
    ImageIO.setContext(context);
    Font.setContext(context);
  }
  
  public AndroidChart(lt.selmera.chart.engine.View chart, Context context) {
    this(chart, context, true);
  }
  
  /**
   * Recurses through composite views. An AbstractChart reports its own draft flag, and a composite
   * is draft if any nested view is. Any other view counts as not draft, so a composite holding a
   * plain chart and a drafting AbstractChart yields true.
   */
  private static boolean containsDraft(lt.selmera.chart.engine.View view) {
    if (view instanceof AbstractChart) {
      return ((AbstractChart)view).isDraftMode(); 
    } else if (view instanceof CompositeView) {
      Enumeration views = ((CompositeView)view).getViews();
      while (views.hasMoreElements()) {
        if (containsDraft((lt.selmera.chart.engine.View)views.nextElement()))
          return true;
      }
    }
    
    return false;
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    long ms = System.currentTimeMillis();
    
    Paint paint = new Paint();
         
    // A fresh wrapper per draw, stored in the field so that getUpdateGraphics, called just below,
    // draws onto this canvas.
    graphics = new Graphics2D(canvas, paint);
    boolean isDraft = containsDraft(chart);
    graphics.setDraftMode(isDraft);
    
    // With a null background the canvas is left as Android supplied it.
    if (backgroundColor != null) {
      canvas.drawColor(backgroundColor.getValue());
    }
    
    AbstractGraphics g = getUpdateGraphics();

    /**
     * Update rendering hints from paint style.
     */
    Graphics2DFallback.strategy.setHints(g, paintStyle.getRenderingHints());
    
    // Both maps are emptied before rendering so that render refills them for this frame only;
    // skipping this would keep hot spots from earlier frames.
    if (hotSpotMap != null)
      hotSpotMap.clear();
    
    if (chartObjectsMap != null)
      chartObjectsMap.clear();
    
    // A pending revalidation runs unless this is a draft draw and valid content is already on
    // screen. For example, with a request pending, valid content drawn and a drafting chart,
    // validation is skipped and the request stays pending for the next non-draft draw. After
    // revalidateLater the content flag is false, so validation runs even in draft mode.
    if (revalidateRequested && (!isDrawnValidContent || !isDraft)) {
      updateChartBounds();
      
      if (chart != null)
        chart.validate(g);
      
      revalidateRequested = false;
    }
    
    // The chart is dereferenced here without the null checks used elsewhere in this method.
    Rectangle2D bounds = new Rectangle2D(chart.getBounds());
    
    // The clip to the chart bounds is paired with restore after rendering, so the canvas state
    // outside this draw is unchanged. Restoring to the count also drops the clips that the
    // rendering set.
    int saveCount = canvas.save();
    RectF clipRect = new RectF((float)bounds.x, (float)bounds.y, (float)(bounds.x + bounds.width), (float)(bounds.y + bounds.height));
    canvas.clipRect(clipRect);
    
    ShapePainter.paintFill(g, DefaultPaintTags.DEFAULT, paintMode, bounds, style);
    
    long nms = System.currentTimeMillis();
    Log.i(LOG_TAG, "onDraw setup took " + (nms - ms) + "ms");
    ms = nms;
    
    if (chart != null) {
      chart.render(g);
    }
    
    // Marks the frame as valid so later draft draws may defer revalidation.
    isDrawnValidContent = true;
    
    canvas.restoreToCount(saveCount);
    nms = System.currentTimeMillis();
    Log.i(LOG_TAG, "onDraw rendering took " + (nms - ms) + "ms");
  }
  
  public void clearGraphicsReference() {
    graphics = null;
  }

  /**
   * Sets the background color for the layout panel.
   * 
   * @param backgroundColor The background color to set.
   */
  public void setBackgroundColor(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  /**
   * Returns the current background color for the layout panel.
   * @return The current background color for the layout panel.
   */
  public Color getBackgroundColor() {
    return backgroundColor;
  }
  
  /**
   * Returns the paint style for this chart view.
   * 
   * @return The paint style for this chart view
   */
  public PaintStyle<ChartPaintTags> getPaintStyle() {
    return paintStyle;
  }
  
  /**
   * The GUI view implementation must have a default HotSpotMap, that should not
   * necessarilly be used by an application. ChartView implementation that needs
   * a hot spot map (e.g. tooltip supporting chart view) should replace the map
   * or should consider to use its own instance.
   * 
   * @see #setHotSpotMap(HotSpotMap)
   */
  @Override
  public HotSpotMap getHotSpotMap() {
    return hotSpotMap;
  }
  
  /**
   * Sets a new HotSpotMap to this chart view.
   * 
   * @see #getHotSpotMap()
   * @param hotSpotMap
   */
  public void setHotSpotMap(HotSpotMap hotSpotMap) {
    this.hotSpotMap = hotSpotMap;
  }
  
  @Override
  public void setChartObjectMapEnabled(boolean enabled) {
    if (enabled) {
      if (!(chartObjectsMap instanceof SimpleChartObjectsMap))
        chartObjectsMap = new SimpleChartObjectsMap();
    } else {
      if (!(chartObjectsMap instanceof NullChartObjectsMap))
        chartObjectsMap = new NullChartObjectsMap();
    }
  }
  
  /**
   * Bounds are the view size minus the insets, so a 200 by 100 view with the default insets gives
   * x 5, y 5, width 190, height 90. setBounds is called only when the result differs from the
   * chart's current bounds.
   */
  private synchronized void updateChartBounds() {
    Dimension size = getSize();
    Insets insets = getInsets();
    
    Rectangle2D bounds = new Rectangle2D(insets.left, insets.top, size.width - insets.right - insets.left, size.height - insets.bottom - insets.top);
    
    if (chart != null && !bounds.equals(chart.getBounds())) {
      chart.setBounds(bounds);
    }
  }

  @Override
  public void repaint(Rectangle2D bounds) {
    // The double coordinates are truncated by the int casts. Bounds (1.7, 2.2, 10.5, 5.5) give
    // right 12.2 and bottom 7.7, so the invalidated Rect is (1, 2, 12, 7).
    if (bounds != null) {
      invalidate(new Rect((int)bounds.x, (int)bounds.y, (int)(bounds.x + bounds.width), (int)(bounds.y + bounds.height)));
    } else {
      invalidate();
    }    
  }
  
  /**
   * Schedules no redraw. It clears the valid-content flag so the next onDraw validates even when
   * the chart is in draft mode.
   */
  public void revalidateLater() {
    revalidateRequested = true;
    isDrawnValidContent = false;
    Log.i(LOG_TAG, "revalidate later request");
  }
  
  @Override
  public void revalidate() {
    // Unlike revalidateLater, this leaves the valid-content flag set, so a draft draw may still
    // defer the validation. It also invalidates the whole view.
    revalidateRequested = true;
    repaint(null);
  }

  @Override
  public Component getComponent() {
    return fasadeComponent;
  }

  private Graphics getGraphics() {
    return graphics;
  }
  
  @Override
  public AbstractGraphics getUpdateGraphics() {
    return getUpdateGraphics((Graphics2D)getGraphics());
  }
  
  private AbstractGraphics getUpdateGraphics(Graphics2D graphics) {
    return GraphicsManager.getInstance().getGraphics(graphics, chart);
  }
  
  public void setPaintMode(PaintMode paintMode) {
    this.paintMode = paintMode;
  }
  
  public PaintMode getPaintMode() {
    return paintMode;
  }

  @Override
  public lt.selmera.chart.engine.View getView() {
    return chart;
  }

  @Override
  public ChartObjectsMap getChartObjectsMap() {
    return chartObjectsMap;
  }
  
  @Override
  public void addMouseListener(MouseListener mouseListener) {
    // Listeners are kept on the facade, whose processing forwards touch events to
    // processTouchEvents.
    fasadeComponent.addMouseListener(mouseListener);
  }

  @Override
  public void addMouseMotionListener(MouseMotionListener mouseMotionListener) {
    fasadeComponent.addMouseMotionListener(mouseMotionListener);
  }

  @Override
  public void addMouseWheelListener(MouseWheelListener mouseWheelListener) {
    fasadeComponent.addMouseWheelListener(mouseWheelListener);
  }

  @Override
  public void removeMouseListener(MouseListener mouseListener) {
    fasadeComponent.removeMouseListener(mouseListener);
  }
  @Override
  public void removeMouseMotionListener(MouseMotionListener mouseMotionListener) {
    fasadeComponent.removeMouseMotionListener(mouseMotionListener);
  }
  @Override
  public void removeMouseWheelListener(MouseWheelListener mouseWheelListener) {
    fasadeComponent.removeMouseWheelListener(mouseWheelListener);
  }
  
  @Override
  public void addGestureListener(GestureListener gestureListener) {
    // Null listeners are ignored, and the list is created on first use. Duplicates are kept, so a
    // listener added twice is notified twice.
    if (gestureListener == null) return;
    
    if (gestureListeners == null) {
      gestureListeners = new ArrayList<GestureListener>();
    }
    
    gestureListeners.add(gestureListener);
  }
  
  @Override
  public void addMultitouchListener(MultitouchListener multiTouchListener) {
    if (multiTouchListener == null) return;

    if (multitouchListeners == null) {
      multitouchListeners = new ArrayList<MultitouchListener>();
    }
    
    multitouchListeners.add(multiTouchListener);
  }
  
  @Override
  public void removeGestureListener(GestureListener gestureListener) {
    // ArrayList.remove drops only the first occurrence, so a listener added twice needs two
    // removals.
    if (gestureListener == null || gestureListeners == null) return;

    gestureListeners.remove(gestureListener);
  }
  
  @Override
  public void removeMultitouchListener(MultitouchListener multiTouchListener) {
    if (multiTouchListener == null || multitouchListeners == null) return;

    multitouchListeners.remove(multiTouchListener);
  }
  
  /**
   * Gesture events go to every gesture listener in insertion order. Multitouch events are mapped
   * by id to begin, change or end, and events with any other id reach no listener.
   */
  private void processTouchEvents(TouchEvent e) {
    if (e instanceof GestureEvent) {
      if (gestureListeners == null) return;
      
      for (GestureListener gestureListener : gestureListeners) {
        gestureListener.gesture((GestureEvent) e);
      }
    } else if (e instanceof MultitouchEvent) {
      if (multitouchListeners == null) return;
      
      int id = e.getID();
      
      // Event ids follow the AWT mouse ids: 501 pressed, 506 dragged, 502 released
      for (MultitouchListener multiTouchListener : multitouchListeners) {
        if (id == 501) {
          multiTouchListener.multiTouchBegin((MultitouchEvent) e);
        } else if (id == 506) {
          multiTouchListener.multiTouchChange((MultitouchEvent) e);
        } else if (id == 502) {
          multiTouchListener.multiTouchEnd((MultitouchEvent) e);
        }
      }
    }
  }

  /**
   * Full view size; the chart itself occupies only the inset-reduced area.
   */
  public Dimension getSize() {
    return new Dimension(getWidth(), getHeight());
  }
  
  public Rectangle getBounds() {
    // With the default insets on a 300 by 200 view this gives (5, 5, 290, 190).
    return new Rectangle(insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
  }

  public void setInsets(Insets insets) {
    // Takes effect at the next validation; this setter requests neither revalidation nor redraw.
    this.insets = insets;
  }
  
  public Insets getInsets() {
    return insets;
  }
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    
    // A size or position change defers revalidation to the next draw, so the chart bounds follow
    // the new layout.
    if (changed) {
      revalidateLater();
    }
  }
}
