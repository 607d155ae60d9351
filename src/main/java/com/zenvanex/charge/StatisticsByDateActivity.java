/*
 * Shows one row per day with that day's total, either for a month passed in the launching Intent
 * or for the current year, with menu items that switch to a fixed year. When AppConfig.enableSync
 * is set, onCreate first shows a blocking progress dialog and runs DataInitializer.syncCharges on
 * a worker thread. The handler then cancels the dialog on the main thread and picks month or year
 * the same way the direct path does. Both show methods query ChargeService and install a fresh
 * ChargeAdapter on listView. The adapter binds each row and opens SelectChargeByDateActivity for
 * its date, so listView and decimalFormat must be set in onCreate before any list is shown.
 */
package com.zenvanex.charge;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.sync.DataInitializer;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;

import java.text.DecimalFormat;
import java.time.Year;
import java.util.Calendar;
import java.util.List;

public class StatisticsByDateActivity extends ActionBarActivity {

    private static final String TAG = "StatisticsByDate";
    private ListView listView;
    private DecimalFormat decimalFormat;
    private String defaultMonth = "";
    /**
     * Built during field initialisation on the main thread, so messages sent from the sync thread
     * are handled on the main thread, where views may be touched.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The sync thread is the only sender and puts the dialog in obj, so a non-null obj
            // marks a finished sync.
            if (msg.obj != null) {
                ((ProgressDialog) msg.obj).cancel();
                int year = 0;
                // Year.now needs API 26, so older devices read the same current year (e.g. 2024)
                // from Calendar.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    year = Year.now().getValue();
                } else {
                    Calendar c = Calendar.getInstance();
                    year = c.get(Calendar.YEAR);
                }

                // A month from the Intent takes precedence and the year view is the fallback, as
                // in onCreate.
                if (!TextUtils.isEmpty(defaultMonth)) {
                    showChargesByMonth(defaultMonth);
                } else {
                    showChargesByYear(year + "");
                }
            }
            // Returning false lets the Handler's own handleMessage run, which this anonymous
            // Handler does not override.
            return false;
        }
    });

    /**
     * The month string is passed to the service unchanged, so its format is whatever the launching
     * screen put in the extra. Each call installs a new adapter that replaces the previous list.
     */
    public void showChargesByMonth(String month) {
        ChargeService service = new ChargeService(this);
        List<ChargeOrder> lst = service.getDailyTotalsForMonth(month);
        ChargeAdapter adapter = new ChargeAdapter(lst);
        listView.setAdapter(adapter);
        setTitle(month + " 账目如下");
    }

    /**
     * Takes the year as text such as "2024". The title tells the user to use the menu to switch
     * years.
     */
    public void showChargesByYear(String year) {
        ChargeService service = new ChargeService(this);
        List<ChargeOrder> lst = service.getDailyTotalsForYear(year);
        ChargeAdapter adapter = new ChargeAdapter(lst);
        listView.setAdapter(adapter);
        setTitle(year + "年—点击右侧切换年份");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics_by_date);
        // Two fixed decimals for the row totals; created before any show call because getView uses
        // it.
        decimalFormat = new DecimalFormat("#0.00");
        listView = (ListView) findViewById(R.id.listViewDateCharge);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                // The extra is read under the key "dafaultMonth", so a launcher must use exactly
                // that key. Null or empty leaves defaultMonth as "", which selects the year view.
                if (intent.getExtras().getString("dafaultMonth") != null) {
                    if (!TextUtils.isEmpty(intent.getExtras().getString("dafaultMonth"))) {
                        defaultMonth = intent.getExtras().getString("dafaultMonth");
                    }
                }
            }
        }

        int year = 0;
        // On the sync path, listView gets no adapter until the handler runs after the sync.
        if (AppConfig.enableSync) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("刷新数据");
            progressDialog.setMessage("正在刷新数据,请不要操作！\n同步完成会自动消失！\n大约需要30-60秒完成！");
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The current user is read from ChargeApplication, and syncCharges runs off
                    // the main thread so the dialog stays drawn.
                    DataInitializer dataInitializer = new DataInitializer(StatisticsByDateActivity.this, ((ChargeApplication) (StatisticsByDateActivity.this).getApplication()).getCurrentUser());
                    dataInitializer.syncCharges();
                    // The static flag is cleared before the message is sent, so a later opening
                    // takes the direct path.
                    AppConfig.enableSync = false;
                    Message msg = new Message();
                    msg.obj = progressDialog;
                    handler.sendMessage(msg);
                }

            }).start();

        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                year = Year.now().getValue();
            } else {
                Calendar c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
            }

            if (!TextUtils.isEmpty(defaultMonth)) {
                showChargesByMonth(defaultMonth);
            } else {
                showChargesByYear(year + "");
            }
        }
        // Enables the up arrow, which arrives in onOptionsItemSelected as android.R.id.home and
        // finishes the screen.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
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
        // Each year branch overwrites this starting value before showing that year.
        String year = "2018";
        if (id == R.id.action_2015) {
            year = "2015";
            showChargesByYear(year);
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_2016) {
            year = "2016";
            showChargesByYear(year);
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_2017) {
            year = "2017";
            showChargesByYear(year);
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_2018) {
            year = "2018";
            showChargesByYear(year);
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_2019) {
            year = "2019";
            showChargesByYear(year);
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_2020) {
            year = "2020";
            showChargesByYear(year);
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_2021) {
            year = "2021";
            showChargesByYear(year);
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_2022) {
            year = "2022";
            showChargesByYear(year);
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_2023) {
            year = "2023";
            showChargesByYear(year);
            return super.onOptionsItemSelected(item);
        } else if(id == R.id.action_2024) {
            year = "2024";
            showChargesByYear(year);
            return super.onOptionsItemSelected(item);
        }else if(id == R.id.action_2025) {
            year = "2025";
            showChargesByYear(year);
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_settings) {
            ChargeUtils.shareApp(StatisticsByDateActivity.this);
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_share) {
            ChargeUtils.shareApp(StatisticsByDateActivity.this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds a list of per-day ChargeOrder rows. The list must not be null, because getCount calls
     * size on it.
     */
    public final class ChargeAdapter extends BaseAdapter {
        private List<ChargeOrder> charges;

        public ChargeAdapter(List<ChargeOrder> charges) {
            this.charges = charges;
        }

        public List<ChargeOrder> getCharges() {
            return charges;
        }

        /**
         * Replaces the list without notifying the ListView, so a caller must call
         * notifyDataSetChanged itself.
         */
        public void setCharges(List<ChargeOrder> charges) {
            this.charges = charges;
        }

        @Override
        public int getCount() {
            return charges.size();
        }

        @Override
        public Object getItem(int position) {
            ChargeOrder order = charges.get(position);
            return position;
        }

        /**
         * The position serves as the id, so ids do not stay stable when the list changes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ChargeOrder order = charges.get(position);
            // A recycled row is reused as is, and a new row is inflated only when none is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(StatisticsByDateActivity.this).inflate(R.layout.statistic_charge_date_item_view, null);
            }
            TextView chargeId = (TextView) convertView.findViewById(R.id.chargeid);
            TextView personId = (TextView) convertView.findViewById(R.id.personid);
            TextView date = (TextView) convertView.findViewById(R.id.textViewDate);
            TextView total = (TextView) convertView.findViewById(R.id.textViewMoney);
            RelativeLayout rlContent = (RelativeLayout) convertView.findViewById(R.id.viewcontenter);
            chargeId.setText(order.getId());
            personId.setText(order.getPersonId());
            date.setText(order.getDate());
            // getMoney carries the day's total as a numeric string. An empty value shows as
            // 0.00, and a non-numeric one makes parseDouble throw NumberFormatException. With
            // "#0.00", 5 prints as "5.00" and 0.456 as "0.46".
            String totalValue = !TextUtils.isEmpty(order.getMoney()) ? order.getMoney() : "0.00";
            total.setText(decimalFormat.format(Double.parseDouble(totalValue)));
            // Row views are recycled, so the listener is set again on every call to bind the row
            // now shown. getDate holds the row's date and is passed on as "dafaultDate".
            rlContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), SelectChargeByDateActivity.class);
                    intent.putExtra("dafaultDate", order.getDate());
                    v.getContext().startActivity(intent);
                }
            });

            return convertView;
        }

    }


}
