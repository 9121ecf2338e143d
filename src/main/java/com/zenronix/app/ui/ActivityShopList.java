/*
 * Lists nearby shops in pages for the location passed in the intent, optionally narrowed to a
 * province, city and area chosen in AreaPickerDialog. initProviders resets to page 1 and enables
 * pulling both ways, and getProviders posts the current page number and filters. onDefaultSuccess
 * then either replaces or appends the list and advances page. An empty page instead stops further
 * loading by allowing only pull-down. Tapping a shop needs a logged-in account and opens in-shop
 * booking, and a successful booking leads on to the user's in-shop list.
 */
package com.zenronix.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.Provider;
import com.zenronix.app.entities.holder.ProviderCountHolder;
import com.zenronix.app.ui.adapters.ProviderAdapter;
import com.zenronix.app.ui.widgets.AreaPickerDialog;
import com.zenronix.app.utils.JsonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

public class ActivityShopList extends BaseActivity implements PullToRefreshBase.OnRefreshListener2,
        AreaPickerDialog.Callback {
    /**
     * Latitude and longitude arrive as strings and are sent unchanged with every request.
     */
    public static final String ARG_LAT = "arg_lat";
    public static final String ARG_LON = "arg_lon";
    public static final int REQUEST_INSHOP_BOOKING = 2;
    private PullToRefreshListView prlShops;
    private EditText edtCondition;
    private Button btnSearch;
    private ProviderAdapter adapter;
    private String lat, lon;

    /**
     * Area filter codes from AreaPickerDialog; each is sent only when non-null, so before any
     * choice the search is by location alone.
     */
    private String pSn;
    private String cSN;
    private String tSn;
    /**
     * Number of the next page to request; it starts at 1 and grows by one after every non-empty
     * reply.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        obtainExtras();
        setContentView(R.layout.activity_shop_list);
        setUpView();
        setABLeftVisible(true);
        initProviders();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_INSHOP_BOOKING:

                if (resultCode == RESULT_OK) {

                    // Opens the user's in-shop list after a successful booking; this screen is not
                    // finished and stays underneath.
                    Intent intent = new Intent(context, ActivityUserInshopsList.class);
                    startActivity(intent);
                }
                break;
        }
    }

    private void obtainExtras() {
        lat = getIntent().getStringExtra(ARG_LAT);
        lon = getIntent().getStringExtra(ARG_LON);
    }

    @Override
    protected void setUpView() {
        prlShops = (PullToRefreshListView) findViewById(R.id.prl_shops);
        edtCondition = (EditText) findViewById(R.id.edt_condition);
        btnSearch = (Button) findViewById(R.id.btn_search);
        adapter = new ProviderAdapter(context);
        prlShops.setAdapter(adapter);
        prlShops.setOnRefreshListener(this);
        prlShops.getRefreshableView().setOnItemClickListener(listClickListener);
        // The condition field opens the area picker on touch instead of taking typed text.
        edtCondition.setOnTouchListener(conditionTouchLsn);
        btnSearch.setOnClickListener(this);
    }

    private View.OnTouchListener conditionTouchLsn = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            switch (event.getAction()) {
                // Only a finger lift opens the dialog; returning true consumes the event so the
                // field does not react to the tap itself.
                case MotionEvent.ACTION_UP:
                    new AreaPickerDialog(context, ActivityShopList.this).show();
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    };

    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Without an account the user is sent to log in and no booking screen opens.
            if (application.getAccount() == null) {
                Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
                startLogin();
            } else {
                Provider provider = (Provider) view.getTag(R.id.key_data);
                Intent intent = new Intent(context, ActivityInshopBooking.class);
                intent.putExtra(ActivityInshopBooking.ARG_PROVIDER, provider);
                startActivityForResult(intent, REQUEST_INSHOP_BOOKING);
            }
        }
    };

    @Override
    public void onAreaSet(String text, String pSn, String cSn, String tSn) {
        edtCondition.setText(text);
        this.pSn = pSn;
        this.cSN = cSn;
        this.tSn = tSn;
        // A new area choice starts a fresh search from page 1 with the new filter codes.
        initProviders();
    }

    @Override
    protected void onLeftClick() {
        super.onLeftClick();
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_search:
                initProviders();
                break;
        }
    }

    private void initProviders() {
        page = 1;
        // Mode BOTH is restored here because an earlier empty page may have set it to
        // PULL_FROM_START.
        prlShops.setMode(PullToRefreshBase.Mode.BOTH);
        prlShops.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新列表...");
        prlShops.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
        getProviders();
    }

    private void getProviders() {
        // Example: after two loaded pages page is 3, so a pull-up asks for page 3 while a
        // pull-down resets it and asks for page 1.
        RequestParams params = new RequestParams("page_no", page);
        params.add("lng", lon);
        params.add("Lat", lat);
        if (pSn != null) {
            params.add("Provice", pSn);
        }
        if (cSN != null) {
            params.add("City", cSN);
        }
        if (tSn != null) {
            params.add("area", tSn);
        }
        netManager.post("http://www.booking-service.example/phone/near_me.do", params);
        showProgess();
    }

    @Override
    public void onDefaultSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        super.onDefaultSuccess(statusCode, headers, responseBody);
        dismissProgress();
        prlShops.onRefreshComplete();
        ProviderCountHolder holder = JsonUtil.jsonToBean(new String(responseBody), ProviderCountHolder.class);
        List<Provider> datas = holder.getData();
        // An empty first page clears the list; an empty later page keeps what is shown. Either way
        // pull-up is disabled until initProviders runs again.
        if (datas == null || datas.size() == 0) {
            if (page == 1) {
                adapter.setDatas(datas);
                Toast.makeText(context, "暂无数据...", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "没有更多数据...", Toast.LENGTH_SHORT).show();
            }
            prlShops.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            if (page == 1) {
                adapter.setDatas(datas);
            } else {
                // Later pages are appended after the rows already shown; only page 1 replaces the
                // list.
                adapter.addDatas(datas);
            }
            page++;
        }
    }

    @Override
    public void onDefaultFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        super.onDefaultFailure(statusCode, headers, responseBody, error);
        dismissProgress();
        // A failure leaves page unchanged, so the next pull-up asks for the same page again.
        prlShops.onRefreshComplete();
        Toast.makeText(context, "获取店铺信息失败, 请重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down restarts from page 1, while pull-up continues with the current page number.
        initProviders();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        getProviders();
    }
}
