/*
 * Static helpers for two-dimensional arrays: building the transpose of a rectangular Double matrix
 * and checking whether one matrix is the transpose of another.
 */
package lt.selmera.math;

import java.lang.reflect.Array;

public class MatrixUtils {
    
    public static Double[][] transpose(Double[][] m) {
    	// The result has m[0].length rows and m.length columns, so m needs at least one row, and
    	// every row must be as long as m[0].
    	Double[][] temp = (Double[][]) Array.newInstance(Double.class, new int[] {m[0].length, m.length});
    	for (int i = 0; i < temp.length; i++) {
    		for (int j = 0; j < temp[i].length; j++) {
    			temp[i][j] = m[j][i];
            }
        }
    	return temp;
    }

	public static <T> boolean isTransposed(T[][] m, T[][] transposed) {
		for (int i = 0; i < m.length; i++) {
			for (int j = 0; j < m[i].length; j++) {
				// Returns false at the first cell where m[i][j] and transposed[j][i] are not the
				// same reference.
				if (m[i][j] != transposed[j][i]) {
					return false;
				}
			}
		}
		return true;
	}

}
