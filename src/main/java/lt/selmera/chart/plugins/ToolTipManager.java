/*
 * Shows a delayed tooltip marker for chart entities under the mouse. A mouse move hides the
 * current tip. If the entity under the cursor has a parent chain reaching this chart, requestTip
 * places and prepares the marker, then wakes or starts a daemon manager thread. That thread waits
 * the popup delay and, if the request still stands, marks the tip active and repaints its bounds
 * so paint draws it. requestWaiter guards thread start and idle wakeups, tipWaiter guards the
 * request, the active flag and the marker, and whenever both are held requestWaiter is taken
 * first.
 */
package lt.selmera.chart.plugins;

import lt.selmera.chart.AbstractChart;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Point;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.engine.Marker;
import lt.selmera.chart.marker.BaloonLabelMarker;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.swing.JChartPanel;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.chart.util.DirectProjector;
import lt.selmera.math.geom.Point2D;

public class ToolTipManager
        extends AbstractChartPlugin<AbstractChart<?, ?>>
        implements
        MouseMotionListener,
        MouseListener,
        Runnable {
    private static final long serialVersionUID = -4801480596632355770L;

    private Thread managerThread;

    /**
     * Entity whose tip is pending or shown; null means no tip is wanted, and the manager thread
     * checks it after each delay.
     */
    private ChartEntity requestedEntity;

    /**
     * True while paint should draw the marker; set by the manager thread and cleared by hideTip.
     */
    private boolean tipActive;

    /**
     * True while the manager thread sits in its popup-delay wait, so requestTip knows it must wake
     * it first.
     */
    private boolean tipWaiterActive;

    private final transient Object requestWaiter = new Object();

    private final transient Object tipWaiter = new Object();

    /**
     * Milliseconds between a request and the tip appearing; also the longest time requestTip waits
     * for the manager thread to leave its delay.
     */
    private long tipPopupDelay = 300;

    /**
     * Milliseconds a tip stays before TimerThread hides it; 0 disables auto-hide.
     */
    private int showTime = 0;

    private TimerThread timerThread = null;

    private Marker tip;

    public ToolTipManager(Marker marker) {
        this.tip = marker;
    }

    /**
     * The cast holds because the delegated constructor has just stored a BaloonLabelMarker.
     */
    public ToolTipManager() {
        this(new BaloonLabelMarker());
        ((BaloonLabelMarker) tip).getTextStyle().setColor(Color.BLACK);
    }

    public void setToolTip(Marker marker) {
        this.tip = marker;
    }

    public void setTextAlignment(Alignment h, Alignment v) {
        tip.setTextAlignment(h, v);
    }

    public Marker getToolTip() {
        return tip;
    }

    public void setToolTipPopupDelay(long value) {
        this.tipPopupDelay = value;
    }

    public void activate() {
        getChart().getContainer().addMouseListener(this);
        getChart().getContainer().addMouseMotionListener(this);
    }

    /**
     * Interrupting the manager thread ends its run loop, which returns on InterruptedException.
     */
    public void deactivate() {
        getChart().getContainer().removeMouseMotionListener(this);
        getChart().getContainer().removeMouseListener(this);

        Thread amanagerThread = managerThread;
        if (null != amanagerThread) {
            amanagerThread.interrupt();
            managerThread = null;
        }
    }

    /**
     * Any press removes a visible tip and cancels a pending one.
     */
    public void mousePressed(MouseEvent e) {
        hideTip();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
        Point mp = e.getPoint();
        Point2D mousePoint = new Point2D(mp.x, mp.y);
        // Moves outside the chart bounds leave the current tip as it is.
        if (!getChart().getBounds().contains(mousePoint)) {
            return;
        }
        ChartEntity mcc;
        // A JChartPanel supplies its own tooltip entity lookup; other containers use the hot spot
        // map at the mouse point.
        if (getChart().getContainer() instanceof JChartPanel) {
            mcc = ((JChartPanel) getChart().getContainer()).getToolTipEntity(e);
        } else {
            mcc = getChart().getContainer().getHotSpotMap().findEntityAt(mousePoint);
        }
        // The old tip goes first, so moving onto empty space or another chart's entity just clears
        // it.
        hideTip();
        ChartEntity pTmpCE = mcc;
        // Walks up the parents so only entities belonging to this chart get a tip; a null entity
        // ends the loop with nothing requested.
        while (pTmpCE != null) {
            if (pTmpCE != getChart()) {
                pTmpCE = pTmpCE.getParentEntity();
            } else {
                synchronized (requestWaiter) {
                    requestTip(mcc, mousePoint);
                    // Each move restarts the auto-hide countdown by interrupting the previous
                    // timer.
                    if (showTime != 0) {
                        if (timerThread != null) {
                            timerThread.interrupt();
                        }
                        timerThread = new TimerThread();
                        timerThread.start();
                    }
                }
                break;
            }
        }
    }

    public void paint(AbstractGraphics g) {
        if (getChart() != null) {
            Style style = getChart().getStyle();
            g.setFont(style.getFont());
            Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());

            synchronized (tipWaiter) {
                if (tipActive) {
                    this.tip.draw(g, SeriesPaintTags.DEFAULT);
                }
            }
        }
    }

    /**
     * Clearing the request and notifying tipWaiter wakes a manager thread in its delay so it finds
     * nothing to show; repainting the old bounds erases the drawn marker.
     */
    protected void hideTip() {
        synchronized (tipWaiter) {
            requestedEntity = null;
            tipWaiter.notify();
            if (tipActive) {
                tipActive = false;
                AbstractChart<?, ?> parent = getChart();
                parent.repaint(tip.getBounds());
                /*
                 * Reset the tooltip item so it can be put on other
                 * locations
                 */
                tip.reset();
            }
        }
    }

    protected void requestTip(ChartEntity pce, Point2D p) {
        ChartEntity lCE, oldRequestedEntity;
        synchronized (requestWaiter) {
            synchronized (tipWaiter) {
                oldRequestedEntity = requestedEntity;
                requestedEntity = null;
                // A manager thread mid-delay is woken with the request cleared, so it shows
                // nothing, and this call waits up to the popup delay for it to release tipWaiter,
                // so the new request gets a fresh delay.
                if (tipWaiterActive) {
                    try {
                        tipWaiter.notify();
                        tipWaiter.wait(tipPopupDelay);
                    } catch (InterruptedException e) {
                    }
                }

                requestedEntity = pce;
                // The marker is reset and rebound only when the entity differs from the previous
                // request.
                if (!pce.equals(oldRequestedEntity)) {
                    tip.reset();
                    tip.setEntity(pce);
                }

                lCE = pce;

                // A position stored for the entity in the hot spot map wins over the mouse point.
                Point2D p2 = getChart().getContainer().getHotSpotMap().getEntityPosition(lCE);

                if (p2 != null) {
                    p = p2;
                }

                tip.setLocation(DirectProjector.instance, new Point2D(p.x, p.y));

                AbstractGraphics g = getChart().getContainer().getUpdateGraphics();
                Style style = getChart().getStyle();
                g.setFont(style.getFont());
                Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());

                // Laying the marker out now makes its bounds known before the manager thread
                // repaints them.
                tip.prepare(g);
                g.dispose();
            }
            // The first request starts the daemon thread; later ones wake it from its idle wait.
            if (managerThread == null) {
                managerThread = new Thread(this, "ToolTip manager");
                managerThread.setDaemon(true);
                managerThread.start();
            } else {
                requestWaiter.notify();
            }
        }
    }

    /**
     * Each cycle waits up to the popup delay on tipWaiter and activates the tip if a request
     * survived it. It then idles on requestWaiter up to 15 seconds; with still no request it
     * clears managerThread and exits, so the next requestTip starts a new thread.
     */
    public void run() {
        try {
            while (true) {
                synchronized (tipWaiter) {
                    tipWaiterActive = true;
                    tipWaiter.wait(tipPopupDelay);
                    if (requestedEntity != null) {
                        tipActive = true;
                        AbstractChart<?, ?> parent = getChart();
                        parent.repaint(tip.getBounds());
                    }
                    tipWaiter.notify();
                    tipWaiterActive = false;
                }
                synchronized (requestWaiter) {
                    if (requestedEntity == null) {
                        requestWaiter.wait(15000);
                    }
                    if (requestedEntity == null) {
                        managerThread = null;
                        return;
                    }
                }
            }
        } catch (InterruptedException e) {
            // we directly return....
        }
    }

    public int getShowTime() {
        return this.showTime;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    /**
     * Waits showTime milliseconds on itself, then hides the tip only if it is still the current
     * timer; an interrupt from a newer move ends it silently.
     */
    class TimerThread extends Thread {
        public void run() {
            synchronized (this) {
                try {
                    wait(showTime);
                    synchronized (requestWaiter) {
                        if (timerThread == this) {
                            hideTip();
                            timerThread = null;
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
