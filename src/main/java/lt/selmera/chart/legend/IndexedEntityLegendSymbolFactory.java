package lt.selmera.chart.legend;

import java.io.Serializable;

import lt.selmera.chart.engine.LegendSymbol;

/**
 * Makes the legend symbol of one entity (data point) of a series, by its index.
 */
public interface IndexedEntityLegendSymbolFactory extends Serializable {

	LegendSymbol createLegendSymbol(int entityIndex);
}
