/*
 * Stores an entity and a location that applyTo copies onto a Marker, using a projector for the
 * location.
 */
package lt.selmera.chart.engine;

import lt.selmera.math.geom.GeneralPoint;

public class MarkerConstraints {

    private ChartEntity entity;

    private GeneralPoint location;

    /**
     * Sets the entity first, then the location through the projector; either value may still be
     * null if never set.
     */
    public void applyTo(Marker m, Projector projector) {
        m.setEntity(entity);
        m.setLocation(projector, location);
    }

    public GeneralPoint getLocation() {
        return location;
    }

    public void setLocation(GeneralPoint location) {
        this.location = location;
    }

    public ChartEntity getEntity() {
        return entity;
    }

    public void setEntity(ChartEntity entity) {
        this.entity = entity;
    }
}
