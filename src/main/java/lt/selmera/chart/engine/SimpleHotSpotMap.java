/*
 * Records where chart entities were painted as hot spots, each holding a shape or a rectangle and
 * an id, and separately remembers a center point for each entity. Mapping calls append hot spots
 * in paint order. Point and rectangle queries walk the list from the newest entry back, so
 * entities painted later come first, while getObjectById walks oldest first. clearEntity drops the
 * hot spots and center points of an entity and of whatever the inherited contains check places
 * inside it. Every access to the hot spot list goes through a method synchronized on this map; the
 * center points rely on the Hashtable's own locking.
 */
package lt.selmera.chart.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;

public class SimpleHotSpotMap extends HotSpotMap {
    private static final long serialVersionUID = 4510342733950801459L;
    // Hot spots mapping a ChartEntity to its shape.
    protected final ArrayList<HotSpot> map = new ArrayList<>();

    // Map of ChartEntity to Point2D.
    private final Hashtable<ChartEntity, Point2D> centerPoints = new Hashtable<>();

    /**
     * Removes from the map every hot spot whose entity is contained in the given entity.
     * If the given entity is not a legend, hot spots whose entity has the property
     * legend = true are kept. If the given entity is a legend, all contained hot spots are removed.
     *
     * @param aEntity the entity to remove
     */
    @Override
    public synchronized void clearEntity(ChartEntity aEntity) {
        // first check if the clear entity is legend
        Properties propsChartEntity = new Properties();
        aEntity.fillEntitySheet(propsChartEntity);
        // A missing legend property reads as an empty string, so only the exact text true marks
        // the entity as a legend.
        boolean isLegend = (propsChartEntity.getProperty("legend", "").equals("true") ? true : false);


        // Walks backwards so that removing index i leaves the lower indices, not yet visited,
        // where they are.
        for (int i = map.size() - 1; i >= 0; i--) {
            HotSpot hotSpot = map.get(i);
            if (hotSpot != null && contains(aEntity, hotSpot.entity)) {

                if (!isLegend) {
                    Properties props = new Properties();
                    hotSpot.entity.fillEntitySheet(props);
                    if (props.getProperty("legend", "").equals("true")) {
                        // keep legend hot spots when clearing a non-legend entity
                        continue;
                    }
                }

                map.remove(i);
                // Only entities whose hot spot is removed lose their center point; a center mapped
                // with no hot spot survives.
                centerPoints.remove(hotSpot.entity);
            }
        }


    }

    @Override
    public synchronized void clear() {
        map.clear();
        centerPoints.clear();
    }

    protected synchronized void mapEntity(HotSpot aHotSpot) {
        map.add(aHotSpot);
    }

    @Override
    public void mapEntity(
            ChartEntity aEntity,
            Primitive aShape) {
        mapEntity(new HotSpot(aEntity, aShape));
    }

    @Override
    public void mapEntity(
            ChartEntity aEntity,
            Rectangle2D aRect) {
        mapEntity(new HotSpot(aEntity, aRect));
    }

    @Override
    public void mapEntity(
            ChartEntity aEntity,
            Point2D aCenter) {
        // Stores a new Point2D built from aCenter rather than the caller's object, and a second
        // call for an equal entity replaces the earlier point. No hot spot is added, so the point
        // plays no part in hit tests.
        Point2D p2d = new Point2D(aCenter);
        centerPoints.put(aEntity, p2d);
    }

    @Override
    public Point2D getEntityPosition(ChartEntity aEntity) {
        // Returns null when no center was mapped for the entity.
        return centerPoints.get(aEntity);
    }

    @Override
    public synchronized ChartEntity findEntityAt(Point2D aPoint) {
        for (int i = map.size() - 1; i >= 0; i--) {
            HotSpot hotSpot = map.get(i);

            if (hotSpot != null && hotSpot.contains(aPoint)) {
                return hotSpot.entity;
            }
        }
        return null;
    }

    @Override
    public synchronized List<ChartEntity> findAllEntitiesAt(Point2D aPoint) {
        List<ChartEntity> allEntities = new ArrayList<ChartEntity>();

        for (int i = map.size() - 1; i >= 0; i--) {
            HotSpot hotSpot = map.get(i);
            // Unlike findEntityAt, this loop has no null check on entries; results come newest
            // first.
            if (hotSpot.contains(aPoint)) {
                allEntities.add(hotSpot.entity);
            }
        }

        return allEntities;
    }

    /**
     * Tests the shape when one is present, otherwise the rectangle, and returns the entities
     * newest first as a plain Object array.
     */
    public synchronized Object[] findEntitiesIntersecting(Rectangle2D aRect) {
        ArrayList<ChartEntity> entities = new ArrayList<ChartEntity>();
        for (int i = map.size() - 1; i >= 0; i--) {
            HotSpot hotSpot = map.get(i);

            if (hotSpot.shape != null && hotSpot.shape.intersects(aRect)) {
                entities.add(hotSpot.entity);
            } else if (hotSpot.rectangle != null && hotSpot.rectangle.intersects(aRect)) {
                entities.add(hotSpot.entity);
            }
        }

        return entities.toArray();
    }

    @Override
    public synchronized Primitive getEntityShape(Point2D aPoint) {
        for (int i = map.size() - 1; i >= 0; i--) {
            HotSpot hotSpot = map.get(i);

            // A spot mapped with a rectangle still matches here but has no shape, so the result
            // can be null even on a hit.
            if (hotSpot.contains(aPoint)) {
                return hotSpot.shape;
            }
        }
        return null;
    }

    /**
     * Tests the rectangle when one is present, otherwise the shape's bounding box, so a shape
     * counts as inside only when its whole bounds fit in aRect.
     */
    public synchronized Object[] findEntitiesInside(Rectangle2D aRect) {
        ArrayList<ChartEntity> entities = new ArrayList<ChartEntity>();
        for (int i = map.size() - 1; i >= 0; i--) {
            HotSpot hotSpot = map.get(i);

            if (hotSpot.rectangle != null && aRect.contains(hotSpot.rectangle)) {
                entities.add(hotSpot.entity);
            } else if (hotSpot.shape != null && aRect.contains(hotSpot.shape.getBounds2D())) {
                entities.add(hotSpot.entity);
            }
        }

        return entities.toArray();
    }

    @Override
    public synchronized Primitive getEntityShape(ChartEntity aEntity) {
        // linear scan over all hot spots
        for (int i = map.size() - 1; i >= 0; i--) {
            HotSpot hotSpot = map.get(i);

            // Entities are matched by equals, and the last mapped match wins.
            if (hotSpot.entity.equals(aEntity)) {
                // Spots mapped with a rectangle return null here as well.
                return hotSpot.shape;
            }
        }
        return null;
    }

    /**
     * Scans oldest first, so with duplicate ids the first one mapped wins; spots built without an
     * id carry -1.
     */
    @Override
    public synchronized ChartEntity getObjectById(int aId) {
        HotSpot hotSpot;

        int size = map.size();

        for (int i = 0; i < size; i++) {
            hotSpot = map.get(i);

            if (hotSpot.id == aId) {
                return hotSpot.entity;
            }
        }

        return null;
    }

    @Override
    public void mapEntity(ChartEntity aEntity, Primitive aShape, int aId) {
        mapEntity(new HotSpot(aEntity, aShape, aId));
    }


    /**
     * Each constructor sets either shape or rectangle and leaves the other null; contains tests
     * the rectangle only when shape is null.
     */
    public static class HotSpot implements Serializable {
        private static final long serialVersionUID = 4540933798338370133L;
        public ChartEntity entity;
        public Primitive shape;
        public int id;
        public Rectangle2D rectangle;


        public HotSpot(ChartEntity aEntity, Rectangle2D rect) {
            entity = aEntity;
            rectangle = rect;
            id = -1;
        }

        public HotSpot(ChartEntity aEntity, Primitive aShape) {
            entity = aEntity;
            shape = aShape;
            id = -1;
        }

        public HotSpot(ChartEntity aEntity, Primitive aShape, int aId) {
            entity = aEntity;
            shape = aShape;
            id = aId;
        }

        public boolean contains(Point2D aPoint) {
            return shape != null ? shape.contains(aPoint) : rectangle.contains(aPoint);
        }
    }
}
