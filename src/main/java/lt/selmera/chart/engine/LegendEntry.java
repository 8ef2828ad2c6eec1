/*
 * Holds one legend row: a label, an optional end label, the symbol drawn beside it, and an
 * optional chart entity the row refers to.
 */
package lt.selmera.chart.engine;

import java.io.Serializable;

public class LegendEntry implements Serializable {
	private static final long serialVersionUID = 1526381857334921704L;

	private LegendSymbol symbol;
	private String label;
	/**
	 * Set only by the three-argument constructor; null otherwise.
	 */
	private String endLabel;
	private ChartEntity referencedEntity;

	public LegendEntry(String label, LegendSymbol symbol) {
		this.symbol = symbol;
		this.label = label;
	}
	
	public LegendEntry(String label, String endLabel, LegendSymbol symbol) {
		this.symbol = symbol;
		this.label = label;
		this.endLabel = endLabel;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
	
	public String getEndLabel() {
		return this.endLabel;
	}

	public LegendSymbol getSymbol() {
		return symbol;
	}

	public void setReferencedEntity(ChartEntity referencedEntity) {
		this.referencedEntity = referencedEntity;
	}

	public ChartEntity getReferencedEntity() {
		return referencedEntity;
	}
}
