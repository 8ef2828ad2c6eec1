package lt.selmera.chart.chart3D.series;

import lt.selmera.chart.chart3D.engine.Projector3D;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.style.tags.SeriesPaintTags;

/**
 * Series of 3D vectors, whose strategy (an AbstractVector3DStrategy) reads the model, mappers,
 * paint mode and null-value setting from it.
 */
public abstract class Vector3DSeries extends MarkerDecorableSeries3D<SeriesPaintTags, Projector3D> {

	private static final long serialVersionUID = -2440516917580669183L;

	public Vector3DSeries(ArrayDataModel model, MetaDataModel metaModel, AxisMapper xMapper, AxisMapper yMapper,
			AxisMapper zMapper) {
		super(model, metaModel, xMapper, yMapper, zMapper);
	}
}
