/*
 * Wraps a single visibility flag and compares by its value.
 */
package com.draleto.xray.data;

import java.util.Objects;

public class Legend {
    private boolean isVisible;
    public boolean getIsVisible() {
        return isVisible;
    }
    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    /**
     * True only for another object of exactly this class with the same flag.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Legend that = (Legend) obj;
        return this.isVisible == that.isVisible;
    }

    @Override
    public int hashCode() {
        return Objects.hash(isVisible);
    }
}
