package lt.selmera.chart.models;

/**
 * Names of the meta data columns of a {@link MetaDataModel}. They are the same keys as the
 * matching {@link DataColumnType}s, so meta data set under them is found by column type.
 */
public class MetaDataType {

	public static final DataColumnType STYLE = DataColumnType.STYLE;
}
