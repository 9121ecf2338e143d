/*
 * Lists the service items of one package passed in through the launching intent and fills the
 * pull-to-refresh list from that package at once. Items are reloaded from the server on pull, or
 * after a child screen reports success. Row clicks read a flag and a detail tagged on each row
 * view. They then open the booking or comment screen for that detail, or, for combined rows, a
 * context menu offering both. The chosen detail is kept in actionDetail, so the context-menu
 * handler, which runs later, still knows which row it acts on.
 */
package com.zenronix.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.HomeRecordDetail;
import com.zenronix.app.entities.UserServicePkgVo;
import com.zenronix.app.entities.holder.HomeRecordDetailHolder;
import com.zenronix.app.ui.adapters.DetailsAdapter;
import com.zenronix.app.utils.JsonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

public class ActivityPkgDetailsList extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Extra key under which the caller must put a serializable UserServicePkgVo; obtainExtras
     * casts it without a check, so a missing extra fails in onCreate.
     */
    public static final String ARG_SERVICE_PKG = "arg_service_pkg";

    /**
     * Request code shared by every child screen started here, so onActivityResult treats booking
     * and commenting the same way.
     */
    public static final int REQUEST_EDIT = 2;
    private PullToRefreshListView lsvDetails;

    private DetailsAdapter adapter;
    private UserServicePkgVo servicePkg;

    private List<HomeRecordDetail> pkgDetails;

    /**
     * Detail of the last clicked row; it is set in onItemClick before showContextMenu so the
     * choice handled in onContextItemSelected sends the right detail.
     */
    private HomeRecordDetail actionDetail;

    /**
     * Both pull directions do the same full reload; with the mode set to PULL_FROM_START in
     * setUpView only the pull-down path is reachable.
     */
    private PullToRefreshBase.OnRefreshListener2 listener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            updateDetails();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            updateDetails();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setUpView because the view setup hands pkgDetails to the adapter.
        obtainExtras();
        setContentView(R.layout.activity_pkg_details_list);
        setABLeftVisible(true);
        setCustomTitle("套餐内容");
        setUpView();
    }

    private void obtainExtras() {
        servicePkg = (UserServicePkgVo) getIntent().getSerializableExtra(ARG_SERVICE_PKG);
        pkgDetails = servicePkg.getUserHomeRecordDetailVoList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_EDIT:

                // On success the result is passed on, so this screen's caller also gets RESULT_OK
                // when it closes, and the list is reloaded from the server.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    updateDetails();
                }
                break;
        }
    }

    @Override
    protected void setUpView() {
        super.setUpView();
        lsvDetails = (PullToRefreshListView) findViewById(R.id.prl_details);
        lsvDetails.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        adapter = new DetailsAdapter(context);
        lsvDetails.setAdapter(adapter);
        lsvDetails.setOnItemClickListener(this);
        lsvDetails.setOnRefreshListener(listener);
        adapter.setDatas(pkgDetails);
        adapter.notifyDataSetChanged();
        // Menu item ids 1 and 2 here must match the cases in onContextItemSelected.
        lsvDetails.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(1, 1, 0, "修改预约");
                menu.add(1, 2, 1, "评价服务");
                menu.setHeaderTitle("请选择操作");
            }
        });
        // Long press is turned off, so the context menu opens only through showContextMenu for
        // rows flagged FLAG_COMBINE.
        lsvDetails.getRefreshableView().setLongClickable(false);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Item 1 edits the booking of actionDetail, item 2 opens the comment screen for it;
            // both use REQUEST_EDIT so a success reloads the list.
            case 1:

                intent = new Intent(context, ActivityDetailBooking.class);
                intent.setFlags(ActivityDetailBooking.FLAG_EDIT);
                intent.putExtra(ActivityDetailBooking.ARG_DETAIL, actionDetail);
                startActivityForResult(intent, REQUEST_EDIT);
                break;
            case 2:
                intent = new Intent(context, ActivityComment.class);
                intent.setFlags(ActivityComment.FLAG_DETAIL);
                intent.putExtra(ActivityComment.ARG_DATA, actionDetail);
                startActivityForResult(intent, REQUEST_EDIT);
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onLeftClick() {
        super.onLeftClick();
        finish();
    }

    private void updateDetails() {
        // Asks for all details of the package by its pkg_detail_sn; the answer arrives in
        // onDefaultSuccess or onDefaultFailure, which both close the progress dialog and end the
        // list's refresh state.
        RequestParams params = new RequestParams("pkgDetailSn", servicePkg.getPkg_detail_sn());
        netManager.post("http://www.booking-service.example/phone/getUserHomeDetailVoByPkgSn.do", params);
        showProgess();
    }

    @Override
    public void onDefaultSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        super.onDefaultSuccess(statusCode, headers, responseBody);
        HomeRecordDetailHolder holder = JsonUtil.jsonToBean(new String(responseBody), HomeRecordDetailHolder.class);
        // A response that fails to parse gives a null holder and is handled like a null data list;
        // the adapter is not touched and keeps showing the earlier items.
        pkgDetails = holder == null ? null : holder.getData();
        dismissProgress();
        lsvDetails.onRefreshComplete();
        if (pkgDetails == null) {
            Toast.makeText(context, "获取出错, 请刷新重试", Toast.LENGTH_SHORT).show();
        } else {
            adapter.setDatas(pkgDetails);
        }
    }

    @Override
    public void onDefaultFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        super.onDefaultFailure(statusCode, headers, responseBody, error);
        dismissProgress();
        lsvDetails.onRefreshComplete();
        Toast.makeText(context, "获取失败, 请刷新重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Flag and data come from tags the adapter is expected to set on each row view under
        // key_flag and key_data; a flag matching no case does nothing.
        int flag = (Integer) view.getTag(R.id.key_flag);
        actionDetail = (HomeRecordDetail) view.getTag(R.id.key_data);
        Intent intent = null;
        switch (flag) {
            case DetailsAdapter.FLAG_NEW_BOOKING:
                intent = new Intent(context, ActivityDetailBooking.class);
                intent.setFlags(ActivityDetailBooking.FLAG_NEW);
                intent.putExtra(ActivityDetailBooking.ARG_DETAIL, actionDetail);
                startActivityForResult(intent, REQUEST_EDIT);
                break;
            case DetailsAdapter.FLAG_COMMENT:
                intent = new Intent(context, ActivityComment.class);
                intent.setFlags(ActivityComment.FLAG_DETAIL);
                intent.putExtra(ActivityComment.ARG_DATA, actionDetail);
                startActivityForResult(intent, REQUEST_EDIT);
                break;
            case DetailsAdapter.FLAG_COMBINE:
                view.showContextMenu();
                break;
            case DetailsAdapter.FLAG_EDIT_BOOKING:
                intent = new Intent(context, ActivityDetailBooking.class);
                intent.setFlags(ActivityDetailBooking.FLAG_EDIT);
                intent.putExtra(ActivityDetailBooking.ARG_DETAIL, actionDetail);
                startActivityForResult(intent, REQUEST_EDIT);
                break;
        }
    }

}
