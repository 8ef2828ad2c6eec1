/*
 * Keeps a list of hot spots, each pairing a chart object and paint tag with the shape it was drawn
 * into and an id, and answers hit tests and lookups against that list. Painting code adds entries
 * through mapChartObject in drawing order. Point queries either take the most recently added match
 * or collect every match in insertion order. clearChartObject and getChartObjectShapes select
 * entries by the same rule: a matching object and tag, or an object whose parent is the given
 * object, with the same tag. generateNextId hands out ids from a counter that clear resets, but
 * each hot spot stores whatever id its caller passes.
 */
package lt.selmera.chart.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Primitive;

public class SimpleChartObjectsMap implements ChartObjectsMap
{
    /**
     * Insertion order is paint order, and findChartObjectAt treats later entries as lying on top
     * of earlier ones.
     */
    protected final List<HotSpot> map = new LinkedList<HotSpot>();

    /**
     * Next value generateNextId will return; clear resets it to 0, but clearChartObject leaves it
     * unchanged.
     */
    protected int lastId;


    /**
     * Removes through the iterator so the list can shrink while it is walked. Nulls match nulls: a
     * null aChart with a null aPaintTag removes the entries that have neither an object nor a tag.
     */
    public void clearChartObject(StyleEditorEntity aChart, AbstractPaintTags aPaintTag)
    {
        TaggedChartObjectImpl chartObjectTagged;
        StyleEditorEntity chartObject;
        AbstractPaintTags paintTag;
        Iterator<HotSpot> iterator = map.iterator();
        HotSpot hotSpot;

        for(; iterator.hasNext();)
        {
            hotSpot = iterator.next();
            chartObjectTagged = hotSpot.chartObjectTagged;
            chartObject = chartObjectTagged.getChartObject();
            paintTag = chartObjectTagged.getPaintTag();

            if(
                (
                    chartObject == null && aChart == null ||
                    chartObject != null && chartObject.equals(aChart)
                ) &&
                (
                    paintTag == null && aPaintTag == null ||
                    paintTag != null && paintTag.equals(aPaintTag)
                )
            )
                iterator.remove();

            // Removes children of aChart: entries whose object's parent equals aChart and whose
            // tag matches. The self-parent check stops an object that is its own parent from
            // matching here.
            if(chartObject != null && aChart != null)
            {
                Object parent = chartObject.getParent();

                if(parent != null &&
                    !chartObject.equals(parent) &&
                    parent.equals(aChart) &&
                    (
                        paintTag == null && aPaintTag == null ||
                        paintTag != null && paintTag.equals(aPaintTag)
                    )
                )
                    iterator.remove();
            }
        }
    }

    public void clear()
    {
        map.clear();
        lastId = 0;
    }

    /**
     * Stores the given id as is; the parameter shadows the field lastId, which this call leaves
     * unchanged.
     */
    public void mapChartObject(StyleEditorEntity aChartObject, AbstractPaintTags aPaintTag, Primitive aShape, int lastId)
    {
        mapChartObject(new HotSpot(new TaggedChartObjectImpl(aChartObject, aPaintTag), aShape, lastId));
    }

    /**
     * The entry gets id -1, so getObjectById finds it only when asked for -1.
     */
    public void mapChartObject(StyleEditorEntity aChartObject, AbstractPaintTags aPaintTag, Primitive aShape)
    {
        mapChartObject(new HotSpot(new TaggedChartObjectImpl(aChartObject, aPaintTag), aShape));
    }

    protected void mapChartObject(HotSpot aHotSpot)
    {
        map.add(aHotSpot);
    }

    /**
     * Returns null for a null point, otherwise a new list, possibly empty, holding every hit
     * oldest first.
     */
    public List<? extends TaggedChartObject> findAllObjectsAt(Point2D aPoint)
    {
        if(aPoint == null)
            return null;

        List<TaggedChartObject> allObjects = new ArrayList<TaggedChartObject>();

        int size = map.size();

        for(int i = 0; i < size; i++)
        {
            HotSpot spot = map.get(i);

            if(spot.contains(aPoint))
            {
                allObjects.add(spot.chartObjectTagged);
            }
        }

        return allObjects;
    }

    /**
     * Fills a new list in insertion order, so adding to or removing from the result does not
     * change the map.
     */
    public List<? extends TaggedChartObject> getAllObjects()
    {
        List<TaggedChartObject> allObjects = new ArrayList<TaggedChartObject>();

        int size = map.size();

        for(int i = 0; i < size; i++)
        {
            HotSpot spot = map.get(i);
            allObjects.add(spot.chartObjectTagged);
        }

        return allObjects;
    }

    /**
     * Scans from the newest entry backwards, so where shapes overlap the one added last wins; the
     * result is null when nothing contains the point. Unlike findAllObjectsAt there is no null
     * check, and aPoint goes straight to each shape's contains.
     */
    public TaggedChartObjectImpl findChartObjectAt(Point2D aPoint)
    {
        for(int i = map.size() - 1; i >= 0; i--)
        {
            HotSpot spot;

            spot = map.get(i);

            if(spot.contains(aPoint))
            {
                return spot.chartObjectTagged;
            }
        }

        return null;
    }

    /**
     * Applies the same two selection rules as clearChartObject, but collects the matching shapes
     * in insertion order instead of removing entries.
     */
    public List<Primitive> getChartObjectShapes(StyleEditorEntity aChart, AbstractPaintTags aPaintTag)
    {
        List<Primitive> shapes = new ArrayList<Primitive>();
        TaggedChartObjectImpl chartObjectTagged;

        int size = map.size();

        for(int i = 0; i < size; i++)
        {
            HotSpot spot = map.get(i);
            chartObjectTagged = spot.chartObjectTagged;

            if(
                (
                    chartObjectTagged.getChartObject() == null && aChart == null ||
                    chartObjectTagged.getChartObject() != null && chartObjectTagged.getChartObject().equals(aChart)
                ) &&
                (
                    chartObjectTagged.getPaintTag() == null && aPaintTag == null ||
                    chartObjectTagged.getPaintTag() != null && chartObjectTagged.getPaintTag().equals(aPaintTag)
                )
            )
            {
                shapes.add(spot.getShape());
            }

            if(
                chartObjectTagged.getChartObject() != null && aChart != null &&
                chartObjectTagged.getChartObject().getParent() != null &&
                !chartObjectTagged.getChartObject().equals(chartObjectTagged.getChartObject().getParent()) &&
                chartObjectTagged.getChartObject().getParent().equals(aChart) &&
                (
                    chartObjectTagged.getPaintTag() == null && aPaintTag == null ||
                    chartObjectTagged.getPaintTag() != null && chartObjectTagged.getPaintTag().equals(aPaintTag)
                )
            )
            {
                shapes.add(spot.getShape());
            }
        }

        return shapes;
    }

    /**
     * Scans oldest first and returns the first entry with that id, or null. Ids are not checked
     * for uniqueness when entries are mapped.
     */
    public TaggedChartObject getObjectById(int aId)
    {
        HotSpot spot;

        int size = map.size();

        for(int i = 0; i < size; i++)
        {
            spot = map.get(i);

            if(spot.id == aId)
            {
                return spot.chartObjectTagged;
            }
        }

        return null;
    }

    /**
     * Post-increment: after clear the first call returns 0, the next returns 1, and so on.
     */
    public int generateNextId()
    {
        return lastId++;
    }


    /**
     * One mapped region: the tagged object, the shape that hit tests use, and an id that is -1
     * unless one is given.
     */
    public class HotSpot
    {
        public TaggedChartObjectImpl chartObjectTagged;
        public Primitive shape;
        public int id;

        public HotSpot(TaggedChartObjectImpl aChartObjectTagged, Primitive aShape)
        {
            chartObjectTagged = aChartObjectTagged;
            shape = aShape;
            id = -1;
        }

        public HotSpot(TaggedChartObjectImpl aChartObjectTagged, Primitive aShape, int aId)
        {
            chartObjectTagged = aChartObjectTagged;
            shape = aShape;
            id = aId;
        }

        /**
         * Delegates to the shape, so a hot spot mapped with a null shape cannot be hit tested.
         */
        public boolean contains(Point2D aPoint)
        {
            return shape.contains(aPoint);
        }

        public Primitive getShape()
        {
            return shape;
        }
    }

    protected class TaggedChartObjectImpl implements TaggedChartObject
    {
        private StyleEditorEntity chartObject;
        private AbstractPaintTags paintTag;

        public TaggedChartObjectImpl(StyleEditorEntity aChartObject, AbstractPaintTags aPaintTag)
        {
            chartObject = aChartObject;
            paintTag = aPaintTag;
        }

        public StyleEditorEntity getChartObject()
        {
            return chartObject;
        }

        public AbstractPaintTags getPaintTag()
        {
            return paintTag;
        }

        /**
         * Builds "ObjectClass : TagClass : tag" from simple class names and the tag's own string
         * form, writing null for a missing object or tag.
         */
        public String getDescription()
        {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.
                append(chartObject != null ? chartObject.getClass().getSimpleName() : "null").
                append(" : ").
                append(paintTag != null ? paintTag.getClass().getSimpleName() : "null").
                append(" : ").
                append(paintTag);

            return stringBuilder.toString();
        }

        /**
         * Same as getDescription() with the id placed after the object class name; an id of 7
         * gives "ObjectClass 7 : TagClass : tag".
         */
        public String getDescription(int aId)
        {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.
                append(chartObject != null ? chartObject.getClass().getSimpleName() : "null").
                append(" ").
                append(aId).
                append(" : ").
                append(paintTag != null ? paintTag.getClass().getSimpleName() : "null").
                append(" : ").
                append(paintTag);

            return stringBuilder.toString();
        }
    }
}
