/*
 * A chart entity with a description, a short description and an optional parent, where the parent
 * link is what lets HotSpotMap.contains match ancestors.
 */
package lt.selmera.chart.engine;

import java.util.Properties;

public class SimpleChartEntity implements ChartEntity {
    private String description;
    private String shortDescription;
    private ChartEntity parentEntity;

    /**
     * Defaults to empty descriptions and no parent.
     */
    public SimpleChartEntity() {
        this("", "", null);
    }
    
    public SimpleChartEntity(String description) {
        this(description, "", null);
    }
    
    public SimpleChartEntity(String description, ChartEntity parentEntity) {
    	this(description, "", parentEntity);
    }

    public SimpleChartEntity(String description, String shortDescription, ChartEntity parentEntity) {
    	this.description = description;
    	this.shortDescription = shortDescription;
    	this.parentEntity = parentEntity;
    }

    /**
     * Writes only the description under the key "description"; a null description makes
     * Properties.setProperty throw NullPointerException.
     */
    public void fillEntitySheet(Properties props) {
        props.setProperty("description", description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

	public ChartEntity getParentEntity() {
		return parentEntity;
	}

	public String getShortDescription() {
		return shortDescription;
	}
}
