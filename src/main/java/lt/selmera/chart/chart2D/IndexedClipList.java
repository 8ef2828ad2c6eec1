package lt.selmera.chart.chart2D;

/**
 * Handed by a bar series to its strategy for one draw, to hold clip shapes by data index. The
 * present strategies keep nothing in it.
 */
public class IndexedClipList {
}
