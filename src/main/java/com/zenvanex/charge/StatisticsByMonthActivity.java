/*
 * Shows a year of charges as two linked charts: a column chart of twelve month totals and a line
 * chart of daily amounts for the month that is tapped. The activity places a PlaceholderFragment
 * in R.id.container for a year, the current year at first and a menu year later, filtered by the
 * "personid" Intent extra when it is present. When AppConfig.enableSync is set on first creation,
 * a worker thread syncs data behind a blocking dialog. The handler then swaps in a new fragment
 * for the same year so the data reloads. Inside the fragment, onCreateView runs loadData to fill
 * monthTotals, dailyAmounts and the axis sizes, then builds the line chart before the column
 * chart.
 */
package com.zenvanex.charge;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import chart.support.common.util.ChartColors;

import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.sync.DataInitializer;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;

public class StatisticsByMonthActivity extends ActionBarActivity {

    private String personId;
    private ProgressDialog progressDialog;
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Dismisses the dialog and rebuilds the chart fragment from the synced data, unless
            // the screen is gone by now.
            if (msg.obj != null) {
                ((ProgressDialog) msg.obj).cancel();
                if (!getSupportFragmentManager().isDestroyed()) {
                    // Reuses the year of the fragment now shown, so a year picked during the sync
                    // survives the refresh.
                    PlaceholderFragment shown = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, new PlaceholderFragment(shown.year, personId))
                            .commitAllowingStateLoss();
                }
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_charge_by_month);
        Intent intent = getIntent();
        // Null when the extra is absent; loadData then queries totals for everyone instead of one
        // person.
        personId = intent.getStringExtra("personid");
        // Only on first creation; after recreation the FragmentManager restores the fragment,
        // which reads its year and person back from its arguments.
        if (savedInstanceState == null) {
            // android.text.format.Time gives the current year in the local time zone.
            Time dateTime = new Time();
            dateTime.setToNow();
            int year = dateTime.year;
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment(year + "", personId))
                    .commit();
            setTitle(year + "年-点击右侧切换年份");
        }
        // The sync runs on a worker thread while a non-cancelable dialog blocks input. The flag is
        // cleared afterwards so later openings skip it. A screen recreated during the sync
        // starts no second one.
        if (AppConfig.enableSync && savedInstanceState == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("刷新数据");
            progressDialog.setMessage("正在刷新数据,请不要操作！\n同步完成会自动消失！\n大约需要30-60秒完成！");
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DataInitializer dataInitializer = new DataInitializer(StatisticsByMonthActivity.this, ((ChargeApplication) (StatisticsByMonthActivity.this).getApplication()).getCurrentUser());
                    dataInitializer.syncCharges();
                    AppConfig.enableSync = false;
                    Message msg = new Message();
                    msg.obj = progressDialog;
                    handler.sendMessage(msg);
                }

            }).start();

        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that may still be showing when the screen is destroyed during a sync,
        // so its window does not outlive the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.statisticbymonth, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each year branch overwrites this value before building the fragment.
        String year = "2018";
        // The share-type items and the up arrow return early, so only year items and unrecognised
        // ids reach the title update below.
        if (id == R.id.action_settings) {
            ChargeUtils.shareApp(StatisticsByMonthActivity.this);
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_share) {
            ChargeUtils.shareApp(StatisticsByMonthActivity.this);
            return true;
        } else if (id == R.id.action_2015) {
            year = "2015";
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PlaceholderFragment(year, personId))
                    .commit();
        } else if (id == R.id.action_2016) {
            year = "2016";
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PlaceholderFragment(year, personId))
                    .commit();
        } else if (id == R.id.action_2017) {
            year = "2017";
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PlaceholderFragment(year, personId))
                    .commit();
        } else if (id == R.id.action_2018) {
            year = "2018";
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PlaceholderFragment(year, personId))
                    .commit();
        } else if (id == R.id.action_2019) {
            year = "2019";
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PlaceholderFragment(year, personId))
                    .commit();
        } else if (id == R.id.action_2020) {
            year = "2020";
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PlaceholderFragment(year, personId))
                    .commit();
            
        } else if (id == R.id.action_2021) {
            year = "2021";
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PlaceholderFragment(year, personId))
                    .commit();
            
        } else if (id == R.id.action_2022) {
            year = "2022";
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PlaceholderFragment(year, personId))
                    .commit();
            
        } else if (id == R.id.action_2023) {
            year = "2023";
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PlaceholderFragment(year, personId))
                    .commit();
        } else if(id == R.id.action_2024) {
            year = "2024";
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new PlaceholderFragment(year, personId)).commit();
        } else if(id == R.id.action_2025) {
            year = "2025";
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new PlaceholderFragment(year, personId)).commit();
        }else if(id == R.id.action_share) {
            ChargeUtils.shareApp(StatisticsByMonthActivity.this);
        }
        // The new title is the item's own title with two fixed words removed, plus the hint to
        // switch years.
        setTitle(item.getTitle().toString().replace("统计", "").replace("账目","") + "—点击右侧切换年份");
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lint's ValidFragment check is suppressed because of the two-argument constructor. A fragment
     * the framework recreates through the empty constructor gets year and personId back from its
     * arguments in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public static class PlaceholderFragment extends Fragment {
        private final static String TAG = "PlaceholderFragment";
        private ColumnChartView columnChart;
        private ColumnChartData columnData;
        private LineChartData lineData;
        private LineChartView lineChart;

        private String year = "2018";
        private String personId = "";
        /**
         * One x-axis label for each month index 0..11 of the column chart.
         */
        private String[] monthNames = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};
        /**
         * Filled with "1".."31" by loadData, which must run before setupLineChart reads the
         * labels.
         */
        private String[] dayLabels = new String[31];
        // MARK set the max value that is bigger than the biggest value of the data.
        private int maxValue = 200;
        /**
         * Lower edge of the line chart's viewport; loadData lowers it only for amounts below it,
         * so it stays 0 unless an amount is negative.
         */
        private int minValue = 0;
        /**
         * Width of the column chart's y-axis labels, grown to the digit count of the largest month
         * total.
         */
        private int columnLabelDigits = 2;
        private int lineLabelDigits = 2;
        /**
         * Whole-number month totals indexed 0..11.
         */
        private int[] monthTotals = new int[12];
        /**
         * Whole-number amounts indexed [month 0..11][day-1]; days with no row stay 0.
         */
        private int[][] dailyAmounts = new int[12][31];

        public PlaceholderFragment() {
        }

        /**
         * year becomes the prefix of the "year-month" keys that loadData queries. Both are kept
         * in the arguments, which a fragment recreated by the framework gets back.
         */
        public PlaceholderFragment(String year, String personid) {
            this.year = year;
            this.personId = personid;
            Bundle args = new Bundle();
            args.putString("year", year);
            args.putString("personid", personid);
            setArguments(args);
        }

        /**
         * 分月统计图
         */
        private void setupColumnChart() {

            // With one subcolumn per column, the inner loop adds exactly one axis label per month.
            int numSubcolumns = 1;//列
            int numColumns = monthNames.length;
            List<AxisValue> xAxisValues = new ArrayList<AxisValue>();
            List<Column> columns = new ArrayList<Column>();
            for (int i = 0; i < numColumns; ++i) {

                List<SubcolumnValue> multiColumnValues = new ArrayList<>();
                for (int j = 0; j < numSubcolumns; ++j) {
                    // The month's colour is kept on the value, so a tapped column passes it on to
                    // the line.
                    multiColumnValues.add(new SubcolumnValue(monthTotals[i], ChartColors.pickColor(i)));
                    xAxisValues.add(new AxisValue(i, monthNames[i].toCharArray()));
                }
                Column column = new Column(multiColumnValues).setHasLabels(true);
                columns.add(column);
            }

            columnData = new ColumnChartData(columns);
            columnData.setAxisXBottom(new Axis(xAxisValues).setHasLines(true));
            // The label width keeps large totals such as 12345 readable on the axis.
            columnData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(columnLabelDigits));

            columnChart.setColumnChartData(columnData);
            columnChart.setOnValueTouchListener(new ColumnClickListener());
            // Selection keeps the tapped column highlighted until it is deselected.
            columnChart.setValueSelectionEnabled(true);
            columnChart.setZoomType(ZoomType.HORIZONTAL);
        }

        /**
         * Columns were added in month order, so columnIndex is the month index 0..11. Deselecting
         * shows month 0's data again in the default colour.
         */
        private class ColumnClickListener implements ColumnChartOnValueSelectListener {
            @Override
            public void onValueSelected(int columnIndex, int subColumnIndex, SubcolumnValue value) {
                updateLineChart(value.getColor(), columnIndex);
            }

            @Override
            public void onValueDeselected() {
                updateLineChart(ChartColors.DEFAULT_COLOR, 0);
            }
        }

        private void setupLineChart() {
            // Construct line
            List<AxisValue> xAxisValues = new ArrayList<AxisValue>();
            List<PointValue> pointValues = new ArrayList<PointValue>();
            // 31 points at x 0..30, all at 0 until a column is selected.
            for (int i = 0; i < 31; ++i) {
                pointValues.add(new PointValue(i, 0));
                // Label the bottom axis
                xAxisValues.add(new AxisValue(i, dayLabels[i].toCharArray()));
            }
            Line line = new Line(pointValues);
            line.setColor(ChartColors.DEFAULT_COLOR).setHasPoints(true);

            List<Line> lines = new ArrayList<Line>();
            lines.add(line);

            lineData = new LineChartData(lines);
            lineData.setAxisXBottom(new Axis(xAxisValues).setHasLines(true));
            lineData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(lineLabelDigits));

            // Set data for the chart
            lineChart.setLineChartData(lineData);
            // Automatic viewport calculation is off, so the viewport spans days 0..30 and
            // minValue..maxValue. For example, a largest day of 350 gives maxValue 550 and a y
            // range of 0..550.
            lineChart.setViewportCalculationEnabled(false);
            Viewport v = new Viewport(0, maxValue, 30, minValue);
            lineChart.setMaximumViewport(v);
            lineChart.setCurrentViewport(v);
            lineChart.setZoomType(ZoomType.HORIZONTAL);
        }

        /**
         * Stops any running animation, sets each point's y to the chosen month's amount for day
         * x+1 and recolours the line, then animates over 300 ms. Needs lineData from
         * setupLineChart.
         */
        private void updateLineChart(int color, int columnIndex) {
            lineChart.cancelDataAnimation();
            Line line = lineData.getLines().get(0);
            line.setColor(color);
            for (PointValue p : line.getValues()) {
                p.set(p.getX(), dailyAmounts[columnIndex][(int) p.getX()]);
            }
            lineChart.startDataAnimation(300);
        }

        /**
         * For each month, builds the key "year-MM" (year "2019" and i=2 give "2019-03") and
         * queries the service with or without personId. It sums each row's money into the month
         * total and stores the day's amount, while widening maxValue, minValue and the label
         * widths.
         */
        private void loadData() {
            for (int i = 0; i < 31; i++) {
                dayLabels[i] = String.valueOf(i + 1);
            }
            List<ChargeOrder> lst = new ArrayList<>();
            ChargeService chargeService = new ChargeService(getActivity());
            for (int i = 0; i < 12; i++) {
                // Both arrays are cleared for every month before they are refilled, so a repeated
                // load starts from zero.
                monthTotals[i] = 0;
                for (int j = 0; j < 31; j++) {
                    dailyAmounts[i][j] = 0;
                }
                double totalMonth = 0;
                String dateStr = year + "-" + String.format("%02d%n", (i + 1)).replace("\n", "");//月份前面补0
                if (personId == null) {
                    lst = chargeService.getTotalsByTime(dateStr);
                } else {
                    lst = chargeService.getPersonTotalsByTime(dateStr, personId);
                }
                // A month with no rows keeps a total of 0 and leaves the label width unchanged.
                if (lst.size() > 0) {
                    for (ChargeOrder chargeOrder : lst) {
                        // Double.valueOf parses the money text, so a null or non-numeric amount
                        // throws here.
                        totalMonth = totalMonth + Double.valueOf(chargeOrder.getMoney());
                        // Because this is an else-if, a value that raises maxValue is not also
                        // checked against minValue. For example, 350 raises maxValue from 200 to
                        // 350.
                        if (maxValue < Double.valueOf(chargeOrder.getMoney())) {
                            maxValue = (int) Double.valueOf(chargeOrder.getMoney()).doubleValue();
                        } else if (minValue > Double.valueOf(chargeOrder.getMoney())) {
                            minValue = (int) Double.valueOf(chargeOrder.getMoney()).doubleValue();
                        }
                        //保存每日金额
                        String day = chargeOrder.getDate().replace(dateStr + "-", "").replaceFirst("^0*", "");
                        // getDate holds the date. Stripping "year-month-" and leading zeros
                        // leaves the day, e.g. "2019-03-07" gives "7", which becomes index 6. Days
                        // outside 1..31 throw, and amounts are truncated to whole numbers.
                        dailyAmounts[i][Integer.valueOf(day) - 1] = Double.valueOf(chargeOrder.getMoney()).intValue();
                    }
                    // The cast truncates, e.g. 1234.56 becomes 1234. Its 4 digits exceed 2, so
                    // columnLabelDigits becomes 4.
                    monthTotals[i] = (int) totalMonth;
                    int length = String.valueOf(monthTotals[i]).length();
                    if (length > columnLabelDigits) {
                        columnLabelDigits = String.valueOf(monthTotals[i]).length();
                    }

                }
            }
            // Adds 200 of headroom above the largest amount seen, e.g. 350 becomes 550, which
            // gives lineLabelDigits 3.
            maxValue = maxValue + 200;
            lineLabelDigits = String.valueOf(maxValue).length();


        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_line_column_dependency, container, false);
            // Reads the arguments rather than the fields, so a fragment rebuilt through the empty
            // constructor still gets its year and person.
            year = getArguments().getString("year");
            personId = getArguments().getString("personid");
            // loadData must come first, because both setup methods read the labels, totals and
            // bounds it fills.
            loadData();
            lineChart = (LineChartView) rootView.findViewById(R.id.chart_top);
            // The line chart is built before the column chart, so lineData exists before any
            // column tap calls updateLineChart.
            setupLineChart();
            columnChart = (ColumnChartView) rootView.findViewById(R.id.chart_bottom);
            setupColumnChart();
            return rootView;
        }
    }

}
