package com.peldedex.android.med.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The calculator's rules: the memory keys, and a result that is no number clearing the calculation.
 */
public class CalculatorBrainTest {

    private static double run(CalculatorBrain brain, Object... keys) {
        for (Object key : keys) {
            if (key instanceof Number) brain.setOperand(((Number) key).doubleValue());
            else brain.performOperation((String) key);
        }
        return brain.getResult();
    }

    @Test
    public void memoryKeepsItsValueAcrossClear() {
        CalculatorBrain brain = new CalculatorBrain();
        run(brain, 7, "M+", 2, "M-", "C");
        assertEquals(0, brain.getResult(), 0);
        assertEquals(5, run(brain, "MR"), 0);
        assertEquals(0, run(brain, "MC", "MR"), 0);
    }

    @Test
    public void divisionByZeroClearsTheCalculation() {
        CalculatorBrain brain = new CalculatorBrain();
        assertEquals(0, run(brain, 9, "÷", 0, "="), 0);
        // nothing of the failed division is left waiting
        assertEquals(3, run(brain, 3, "="), 0);
    }
}
