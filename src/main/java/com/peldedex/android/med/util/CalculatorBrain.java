package com.peldedex.android.med.util;

/**
 * The arithmetic behind the transaction screen's calculator keys. The screen hands in the number
 * being typed with {@link #setOperand(double)} and each other key's text with
 * {@link #performOperation(String)}, then shows {@link #getResult()}.
 * <p>
 * A binary key ("+", "-", "×", "÷") first completes the operation waiting from before, so
 * 2 + 3 × 4 = gives 20, as on a pocket calculator. An operation whose result is no finite number
 * (division by zero, overflow) is an error: it clears the calculation and leaves 0.
 */
public class CalculatorBrain {

    public static final String ADD = "+";
    public static final String SUBTRACT = "-";
    public static final String MULTIPLY = "×";
    public static final String DIVIDE = "÷";
    public static final String EQUALS = "=";
    public static final String TOGGLE_SIGN = "±";
    public static final String CLEAR = "C";
    public static final String MEMORY_CLEAR = "MC";
    public static final String MEMORY_RECALL = "MR";
    public static final String MEMORY_ADD = "M+";
    public static final String MEMORY_SUBTRACT = "M-";

    private double mOperand = 0;
    private double mWaitingOperand = 0;
    private String mWaitingOperator = "";
    private double mMemory = 0;

    public void setOperand(double operand) {
        mOperand = operand;
    }

    public double getResult() {
        return mOperand;
    }

    public void setMemory(double memory) {
        mMemory = memory;
    }

    public double getMemory() {
        return mMemory;
    }

    public void performOperation(String operator) {
        switch (operator) {
            case CLEAR:
                clear();
                return;
            case TOGGLE_SIGN:
                mOperand = -mOperand;
                return;
            case MEMORY_CLEAR:
                mMemory = 0;
                return;
            case MEMORY_RECALL:
                mOperand = mMemory;
                return;
            case MEMORY_ADD:
                mMemory += mOperand;
                return;
            case MEMORY_SUBTRACT:
                mMemory -= mOperand;
                return;
            default:
                performWaitingOperation();
                mWaitingOperator = operator;
                mWaitingOperand = mOperand;
        }
    }

    private void performWaitingOperation() {
        switch (mWaitingOperator) {
            case ADD:
                mOperand = mWaitingOperand + mOperand;
                break;
            case SUBTRACT:
                mOperand = mWaitingOperand - mOperand;
                break;
            case MULTIPLY:
                mOperand = mWaitingOperand * mOperand;
                break;
            case DIVIDE:
                mOperand = mWaitingOperand / mOperand;
                break;
        }
        if (Double.isNaN(mOperand) || Double.isInfinite(mOperand)) {
            clear();
        }
    }

    private void clear() {
        mOperand = 0;
        mWaitingOperand = 0;
        mWaitingOperator = "";
    }
}
