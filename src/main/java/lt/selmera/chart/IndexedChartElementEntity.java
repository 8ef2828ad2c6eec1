/*
 * Represents one indexed entry under a parent chart entity and builds its label and hint text from
 * the meta data model and the data model. getShortDescription and getDescription both look up the
 * date and number formats for the index through SeriesHelper. They load those formats into one
 * lazily created LabelFormatter and then format the label or hint value. Identity is the parent
 * entity, compared by reference, plus the index; hashCode and equals both rely on that pair.
 */
package lt.selmera.chart;

import java.io.Serializable;
import java.util.Properties;

import lt.selmera.chart.chart2D.series.SeriesHelper;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.marker.LabelFormatter;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.models.MetaDataModel;

public class IndexedChartElementEntity implements ChartEntity, Serializable {

    private static final long serialVersionUID = 2969421219195507978L;

    private final DataModel model;
    private final ChartEntity parentEntity;
    private final MetaDataModel metaModel;
    private int index;
    private LabelFormatter formatter;

    /**
     * @param parentEntity
     * @param index
     */
    public IndexedChartElementEntity(ChartEntity parentEntity, MetaDataModel mmodel, DataModel model, int index) {
        this.model = model;
        this.parentEntity = parentEntity;
        this.index = index;
        this.metaModel = mmodel;
    }

    public int hashCode() {
        // Adding the index makes entries under the same parent hash differently, and this agrees
        // with equals because both use only parentEntity and index.
        return parentEntity.hashCode() + index + 1;
    }

    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            // This requires an exact class match rather than instanceof, so a subclass instance
            // never equals a base-class instance, even with the same parent and index.
            if (!(obj.getClass() == getClass())) {
                return false;
            }
            IndexedChartElementEntity actual = (IndexedChartElementEntity) obj;
            // The parent is compared by reference, not with equals.
            result = parentEntity == actual.parentEntity && index == actual.index;
        }
        return result;
    }

    /**
     * Get data label.<br>
     *
     * @return
     */
    public String getShortDescription() {
        // Both models must be present, otherwise the result is null. Both formats are set on every
        // call because the cached formatter is shared with getDescription.
        if ((model != null) && (metaModel != null)) {
            LabelFormatter fm = getLabelFormatter();
            fm.setDateFormat((String) SeriesHelper.getMetaData(metaModel, model, DataColumnType.DATE_FORMAT, index));
            fm.setNumberFormat((String) SeriesHelper.getMetaData(metaModel, model, DataColumnType.NUMBER_FORMAT, index));
            return fm.format(SeriesHelper.getMetaData(metaModel, model, DataColumnType.LABEL, index), index);
        }
        return null;
    }

    /**
     * Get tag(HINT) for this ChartEntity.<br>
     *
     * @return
     */
    public String getDescription() {
        if ((model != null) && (metaModel != null)) {
            String objHint = (String) SeriesHelper.getMetaData(metaModel, model, DataColumnType.HINT, index);
            // Without a hint the method returns null before the formatter is created or changed.
            if ((objHint != null)) {
                LabelFormatter fm = getLabelFormatter();
                fm.setDateFormat((String) SeriesHelper.getMetaData(metaModel, model,
                                                                   DataColumnType.DATE_FORMAT, index));
                fm.setNumberFormat((String) SeriesHelper.getMetaData(metaModel, model,
                                                                     DataColumnType.NUMBER_FORMAT, index));
                return fm.format(objHint, index);
            }
        }
        return null;
    }

    /**
     * Fill entity information in supplied properties object.
     *
     * @param out
     */
    public void fillEntitySheet(Properties out) {
        // Only the index is written, and it replaces any existing "index" entry in the properties.
        out.setProperty("index", Integer.toString(index));
    }

    public ChartEntity getParentEntity() {
        return parentEntity;
    }

    /**
     * @return data index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return meta data model
     */
    protected MetaDataModel getMetaDataModel() {
        return metaModel;
    }

    /**
     * @return data model
     */
    protected DataModel getDataModel() {
        return model;
    }

    private LabelFormatter getLabelFormatter() {
        // The formatter is created on first use and then reused, bound to the final data model
        // given to the constructor.
        if (formatter == null) {
            formatter = new LabelFormatter(model);
        }
        return formatter;
    }
}
