/*
 * Reads transactions through TrxsHelper and turns their amounts into hellocharts data. The line
 * chart plots the amounts in sequence as a cubic line, and the pie chart has two slices, incomes
 * against expenses. Each call queries the transactions again.
 */
package com.peldedex.android.med.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Trx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;

/**
 * Chart data of the widget previews, built from the transactions in the content provider.
 */
public class ChartUtils {

    /**
     * One line of the transaction amounts, oldest first.
     */
    public static LineChartData generateLineData(Context context) {
        List<Trx> trxs = new TrxsHelper(context).getTrxs(-1);
        List<PointValue> values = new ArrayList<>();
        // Walks the list from its end, so the last transaction gets x = 0 and x grows by one per
        // point.
        for (int i = trxs.size() - 1; i >= 0; i--) {
            values.add(new PointValue(values.size(), (float) trxs.get(i).amount));
        }
        Line line = new Line(values).setColor(ContextCompat.getColor(context, R.color.theme_primary)).setCubic(true);
        LineChartData data = new LineChartData(Collections.singletonList(line));
        data.setAxisXBottom(new Axis());
        data.setAxisYLeft(new Axis().setHasLines(true));
        return data;
    }

    /**
     * Two slices: the sum of the incomes (positive amounts) and of the expenses (negative ones).
     */
    public static PieChartData generatePieData(Context context) {
        float income = 0, expenses = 0;
        for (Trx trx : new TrxsHelper(context).getTrxs(-1)) {
            if (trx.amount >= 0) {
                income += trx.amount;
            } else {
                // Subtracting a negative amount adds its size, so expenses of -30 and -20 give a
                // slice of 50. An amount of 0 counts as income.
                expenses -= trx.amount;
            }
        }
        PieChartData data = new PieChartData(Arrays.asList(
                new SliceValue(income, ContextCompat.getColor(context, R.color.theme_primary_1)),
                new SliceValue(expenses, ContextCompat.getColor(context, R.color.theme_accent_3))));
        data.setHasLabels(true);
        return data;
    }
}
