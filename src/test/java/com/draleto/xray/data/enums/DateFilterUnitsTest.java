package com.draleto.xray.data.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateFilterUnitsTest {

    /**
     * The settings spinner lists getValues() and selects parseId - 1; the dashboard spinner lists
     * getAllValues() (placeholder first) and selects parseId. Both must land on the stored unit.
     */
    @Test
    public void storedUnitSelectsItsSpinnerRow() {
        String[] parts = "Latest 5 month".split("\\s+");
        assertEquals("Month", DateFilterUnits.getValues().get(DateFilterUnits.parseId(parts[2]) - 1));
        assertEquals("Month", DateFilterUnits.getAllValues().get(DateFilterUnits.parseId(parts[2])));
        assertEquals(6, DateFilterUnits.getValues().size());
        assertEquals(0, DateFilterUnits.parseId("Fortnight"));
    }
}
