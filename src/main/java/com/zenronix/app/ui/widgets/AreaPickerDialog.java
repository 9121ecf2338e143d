/*
 * Lets the user pick a province, city and town from three linked wheels. Showing the dialog also
 * shows a progress dialog and posts a request for the whole area tree. On success the JSON is
 * parsed and the province wheel is filled, then the change listener cascades the first province's
 * cities and that city's towns into the lower wheels. OK reports the three names and their serial
 * codes through Callback, and Clear reports an empty description with null codes. A failed request
 * shows a toast and closes the dialog.
 */
package com.zenronix.app.ui.widgets;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.entities.holder.SysProvinceCityVoHolder;
import com.zenronix.app.ui.adapters.AreaWheelAdapter;
import com.zenronix.app.utils.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

import org.apache.http.Header;

/**
 * 省市地区选择控件
 */
public class AreaPickerDialog extends Dialog implements View.OnClickListener {
    /**
     * Text size shared by all three wheel adapters.
     */
    private static final int TEXT_SIZE = 16;
    private Context context;
    private View rootView;

    private WheelView wvProvince;
    private WheelView wvCity;
    private WheelView wvTown;
    private Button btnOK;
    private Button btnClear;

    private SysProvinceCityVoHolder areaDataHolder;
    private AreaWheelAdapter pAdapter;
    private AreaWheelAdapter cAdapter;
    private AreaWheelAdapter tAdapter;
    private AsyncHttpClient client;

    private Callback listener;
    private ProgressDialog progressDialog;

    public AreaPickerDialog(Context context, Callback listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.client = new AsyncHttpClient();
        // A 3000 ms timeout bounds the area request; if it expires, onFailure shows the toast and
        // closes the dialog.
        client.setTimeout(3000);
        setTitle("请选择地区");
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setUpView();
        // The view is built in the constructor, so the wheels and adapters exist before show
        // starts the load.
        addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void setUpView() {
        rootView = View.inflate(context, R.layout.dlg_area_picker, null);
        wvProvince = (WheelView) rootView.findViewById(R.id.wv_province);
        wvCity = (WheelView) rootView.findViewById(R.id.wv_city);
        wvTown = (WheelView) rootView.findViewById(R.id.wv_town);
        btnOK = (Button) rootView.findViewById(R.id.btn_ok);
        btnClear = (Button) rootView.findViewById(R.id.btn_clear);
        btnOK.setOnClickListener(this);
        btnClear.setOnClickListener(this);

        pAdapter = new AreaWheelAdapter(context);
        cAdapter = new AreaWheelAdapter(context);
        tAdapter = new AreaWheelAdapter(context);

        pAdapter.setTextSize(TEXT_SIZE);
        cAdapter.setTextSize(TEXT_SIZE);
        tAdapter.setTextSize(TEXT_SIZE);

        wvProvince.setViewAdapter(pAdapter);
        wvCity.setViewAdapter(cAdapter);
        wvTown.setViewAdapter(tAdapter);

        // Only the province and city wheels listen, because the town wheel has no lower level to
        // refill.
        wvProvince.addChangingListener(wheelLsn);
        wvCity.addChangingListener(wheelLsn);
    }

    /**
     * Also called directly by the response handler, not only by the wheels, to start the cascade
     * after loading.
     */
    private OnWheelChangedListener wheelLsn = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // A province change refills the city wheel with its children. The direct call with
            // index 0 then refills the town wheel from the first city; without it, the towns of
            // the previous province would remain. A refilled wheel keeps its index, so it is
            // turned back to its first item.
            if (wheel == wvProvince) {
                cAdapter.setDatas(pAdapter.getDatas().get(newValue).getChildList());
                wvCity.setCurrentItem(0);
                wheelLsn.onChanged(wvCity, 0, 0);
            } else if (wheel == wvCity) {
                tAdapter.setDatas(cAdapter.getDatas().get(newValue).getChildList());
                wvTown.setCurrentItem(0);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // These start empty and null, so the Clear branch reports an empty description and three
        // null codes.
        StringBuilder sb = new StringBuilder();
        String pSn = null, cSn = null, tSn = null;

        switch (v.getId()) {
            case R.id.btn_ok:
                int pindex = wvProvince.getCurrentItem();
                int cindex = wvCity.getCurrentItem();
                int tindex = wvTown.getCurrentItem();
                // The description is the three selected names separated by single spaces, for
                // example province, city and town names in that order.
                sb.append(pAdapter.getItemText(pindex)).append(" ")
                        .append(cAdapter.getItemText(cindex)).append(" ")
                        .append(tAdapter.getItemText(tindex));
                // The codes are read at the same indices as the names, so each code matches the
                // text shown.
                pSn = pAdapter.getItemSn(pindex);
                cSn = cAdapter.getItemSn(cindex);
                tSn = tAdapter.getItemSn(tindex);
                listener.onAreaSet(sb.toString(), pSn, cSn, tSn);
                dismiss();
                break;

            case R.id.btn_clear:
                // This gives the caller an empty area, which it can use to reset its selection.
                listener.onAreaSet(sb.toString(), pSn, cSn, tSn);
                dismiss();
                break;
        }
    }

    public void getAreas() {
        // The request has no parameters; its result arrives in the response handler below.
        client.post("http://www.service.example/phone/getCityTree.do", null, response);
    }

    private AsyncHttpResponseHandler response = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            super.onSuccess(statusCode, headers, responseBody);
            dismissProgress();
            // The body is decoded with the platform default charset before being parsed into the
            // holder.
            areaDataHolder = JsonUtil.jsonToBean(new String(responseBody), SysProvinceCityVoHolder.class);
            pAdapter.setDatas(areaDataHolder.getProviderList());
            // Filling the province adapter alone leaves the city and town wheels empty; this call
            // fills both from the first province.
            wheelLsn.onChanged(wvProvince, 0, 0);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            dismissProgress();
            Toast.makeText(context, "获取地区失败, 请重试", Toast.LENGTH_SHORT).show();
            // On failure the picker closes itself, and the caller's callback is never invoked.
            dismiss();
            super.onFailure(statusCode, headers, responseBody, error);
        }
    };

    public interface Callback {
        void onAreaSet(String desc, String pSn, String cSn, String tSn);
    }

    /**
     * Creates the progress dialog on first use and does not show it twice.
     */
    public void showProgress() {
        if (progressDialog == null) {
            initProgressDialog();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 关闭ProgressDialog
     */
    public void dismissProgress() {
        // The progress dialog is only created by showProgress, so this must be called after
        // showProgress has run.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("正在加载......");
        progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // A touch outside does not close it, so the spinner stays until a response arrives.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        // The picker is shown first, then the spinner on top of it, then the request is sent; both
        // response paths remove the spinner.
        super.show();
        showProgress();
        getAreas();
    }
}
