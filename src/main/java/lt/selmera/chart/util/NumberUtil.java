/*
 * Finds, by halving, the smallest power-of-two step that DoubleComparator still tells apart from
 * 1, and caches it in a static field. Because EPSILON is 0.00001, the loop stops at 2^-17 and the
 * cached result is 2^-16 (about 1.53e-5). The zoom step is ten times that.
 */
package lt.selmera.chart.util;

/**
 * Utility class for number operations.
 * 
 *
 */
public final class NumberUtil{

	private static double smallestDoubleStep;
	
	private NumberUtil() {
		super();
	}
	
	
	public static double getSmallestZoomStep(){
		return getSmallestDoubleStep()*10;
	}
	
	public static double getSmallestDoubleStep(){
		if(smallestDoubleStep==0){			
			double d=1;
	
			while (true){
				d =d*0.5; 
				if (DoubleComparator.equals(d + 1, 1)){
					break;
				}
					
			}
			
			smallestDoubleStep=d*2;
		}
		return smallestDoubleStep;		
	}
	
	
}
