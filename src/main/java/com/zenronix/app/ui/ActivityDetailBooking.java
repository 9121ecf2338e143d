/*
 * Lets the user book or edit an at-home service appointment. It loads a province/city/town tree
 * from the server, fills three cascading spinners from it, preselects the areas parsed from the
 * record's city name, and posts the form to one of two endpoints chosen by the intent flag. The
 * tree arrives through the base activity's default success handler, while the submission uses its
 * own submitResponse handler. Selection cascades through areaSelectedLsn: a province choice
 * refills the city adapter and selects a city, which in turn refills the town adapter.
 */
package com.zenronix.app.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.HomeRecordDetail;
import com.zenronix.app.entities.SysProvinceCityVo;
import com.zenronix.app.entities.holder.SubmitResult;
import com.zenronix.app.entities.holder.SysProvinceCityVoHolder;
import com.zenronix.app.ui.adapters.AreaAdapter;
import com.zenronix.app.ui.widgets.CustomTimePickerDialog;
import com.zenronix.app.utils.JsonUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ActivityDetailBooking extends BaseActivity {

	public static final int FLAG_NEW = 0;
	public static final int FLAG_EDIT = 1;
	
	public static final String ARG_DETAIL = "arg_detial";
	
	private int flag;
	private HomeRecordDetail detail;

	private SysProvinceCityVoHolder areaDataHolder;

	private Spinner spnProvince;
	private Spinner spnCity;
	private Spinner spnTown;
	private EditText edtAddr;
	private EditText edtTime;
	private EditText edtPhone;
	private EditText edtName;
	private Button btnSubmit;
	
	/**
	 * Province, city and town names parsed from the record's city name, read at indexes 0 to 2;
	 * there are always at least three entries, all null when the name did not split into three.
	 */
	private String[] areas;
	
	private AreaAdapter pAdapter;
	private AreaAdapter cAdapter;
	private AreaAdapter tAdapter;

	private View.OnTouchListener timepickLsn = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			boolean ret = false;
			
			// Only the release opens the picker; returning true consumes it so the EditText's own
			// handling of the release does not run, while the press still passes through.
			if(event.getAction() == MotionEvent.ACTION_UP){
				v.requestFocus();
				new CustomTimePickerDialog(context,
						new CustomTimePickerDialog.OnTimeSetLinetener() {

							@Override
							public void onTimeSet(String datetime) {
								((EditText)v).setText(datetime);
							}
				}, "请选择预约时间").show();
				ret = true;
			} 
			return ret;
		}
	};
	
	private AdapterView.OnItemSelectedListener areaSelectedLsn = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(final AdapterView<?> parent, View view,
				int position, long id) {
			switch (parent.getId()) {
			case R.id.spn_province:
				// The id is the selected province's item id, which findAreas matches as text
				// against each province sn, so cities are found only when AreaAdapter ids equal
				// the numeric sn.
				List<SysProvinceCityVo> cities = findAreas(
						areaDataHolder.getProviderList(), id);
				cAdapter.replace(cities);
				// Selecting the city by name calls this listener again with spn_city, which
				// refills the towns; when areas[1] is null the first city is chosen.
				setSpinnerSelection(spnCity, cAdapter, areas[1]);
				break;
			case R.id.spn_city:
				List<SysProvinceCityVo> towns = findAreas(cAdapter.getDatas(),
						id);
				tAdapter.replace(towns);
				setSpinnerSelection(spnTown, tAdapter, areas[2]);
				break;
			// setSpinnerSelection still calls this listener for spnTown, which lands here and does
			// nothing, so the cascade ends at the towns.
			default:
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	
	private AsyncHttpResponseHandler submitResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
			dismissProgress();
			SubmitResult result = JsonUtil.jsonToBean(new String(responseBody), SubmitResult.class);
			if(result.getFlag()){
				Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
				// RESULT_OK tells the caller the booking was stored, and only success closes the
				// form; a false flag leaves it open for another try.
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(context, "提交失败, 请重试", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
			dismissProgress();
			Toast.makeText(context, "提交失败, 请重试", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Adapters must exist before setUpView attaches them, and areas must be parsed before the
		// tree response reads them.
		initObjects();
		obtainExtras();
		setABRightStyle(R.drawable.ic_right_refresh);
		setABLeftVisible(true);
		setCustomTitle("上门预约");
		setContentView(R.layout.activity_detail_booking);
		setUpView();

		getAreas();
		showProgess();
	}

	private void initObjects() {
		pAdapter = new AreaAdapter(context,
				android.R.layout.simple_spinner_item, new ArrayList<SysProvinceCityVo>());
		pAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		cAdapter = new AreaAdapter(context, android.R.layout.simple_spinner_item,
				new ArrayList<SysProvinceCityVo>());
		cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		tAdapter = new AreaAdapter(context, android.R.layout.simple_spinner_item,
				new ArrayList<SysProvinceCityVo>());
		tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	private void obtainExtras() {
		detail = (HomeRecordDetail) getIntent().getSerializableExtra(ARG_DETAIL);
		// Keeps only the low four bits of the intent's flags; for example, flags of 1 select
		// FLAG_EDIT and flags of 0 select FLAG_NEW.
		flag = getIntent().getFlags() & 0x0f;
		areas = parseAreas(detail.getCity_name());
	}

	/**
	 * Splits on single spaces: "P C T" yields three names, while "P C" or a null name (its
	 * NullPointerException is caught) falls back to three nulls. Entries past the third are kept
	 * but never read.
	 */
	private String[] parseAreas(String areaStrs) {
		String[] temps = null;
		try {
			temps = areaStrs.split(" ");
			if(temps.length < 3){
				temps = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(temps == null){
			temps = new String[] {null, null, null};
		}
		return temps;
	}

	@Override
	protected void setUpView() {
		super.setUpView();
		
		spnProvince = (Spinner) findViewById(R.id.spn_province);
		spnCity = (Spinner) findViewById(R.id.spn_city);
		spnTown = (Spinner) findViewById(R.id.spn_town);
		edtAddr = (EditText) findViewById(R.id.edt_addr);
		edtTime = (EditText) findViewById(R.id.edt_time);
		edtPhone = (EditText) findViewById(R.id.edt_phone);
		edtName = (EditText) findViewById(R.id.edt_name);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		
		btnSubmit.setOnClickListener(this);
		edtTime.setOnTouchListener(timepickLsn);
		
		spnProvince.setAdapter(pAdapter);
		spnCity.setAdapter(cAdapter);
		spnTown.setAdapter(tAdapter);
		spnProvince.setOnItemSelectedListener(areaSelectedLsn);
		spnCity.setOnItemSelectedListener(areaSelectedLsn);
	}
	
	/**
	 * Runs only after the area tree loads, so the text fields stay empty until then; a refresh
	 * reloads the tree and overwrites any edits with the record's values.
	 */
	private void initView(){
		if(detail != null){
			edtTime.setText(detail.getDate());
			edtAddr.setText(detail.getUser_add());
			edtName.setText(detail.getUser_name());
			edtPhone.setText(detail.getUser_tel());
		}
	}

	@Override
	protected void onLeftClick() {
		super.onLeftClick();
		finish();
	}
	
	@Override
	protected void onRightClick() {
		super.onRightClick();
		showProgess();
		getAreas();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_submit:
			if(checkInput()){
				showProgess();
				submitBooking();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Posted without a handler, so the response reaches onDefaultSuccess or onDefaultFailure.
	 */
	private void getAreas() {
		netManager.post("http://www.service-shop.example/phone/getCityTree.do");
	}

	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers,
			byte[] responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		dismissProgress();
		
		areaDataHolder = JsonUtil.jsonToBean(new String(responseBody), SysProvinceCityVoHolder.class);
		pAdapter.replace(areaDataHolder.getProviderList());
		// Each call also runs the cascade itself, so the child adapters are filled at once; the
		// next two calls then reselect city and town by name in the adapters just filled.
		setSpinnerSelection(spnProvince, pAdapter, areas[0]);
		setSpinnerSelection(spnCity, cAdapter, areas[1]);
		setSpinnerSelection(spnTown, tAdapter, areas[2]);
		initView();
	}
	
	@Override
	public void onDefaultFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		dismissProgress();
		Toast.makeText(context, "获取数据失败, 请刷新重试", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the children of the entry whose sn text equals sn, so 330100 matches "330100". With
	 * no match, including an empty list, it returns a new empty list, which empties the child
	 * spinner.
	 */
	private List<SysProvinceCityVo> findAreas(List<SysProvinceCityVo> datas,
			long sn) {
		for (SysProvinceCityVo data : datas) {
			if (data.getProvice_city_sn().equals("" + sn)) {
				return data.getChildList();
			}
		}
		return new ArrayList<SysProvinceCityVo>();
	}

	/**
	 * Selects the entry whose text equals text, or the first entry when text is null, empty or not
	 * found. It always calls areaSelectedLsn directly so that the child spinner is refilled at
	 * once.
	 */
	private void setSpinnerSelection(Spinner spinner,
			AreaAdapter adapter, String text) {
		if(adapter.getCount() == 0){
			// nothing to select: the spinners below it empty too
			areaSelectedLsn.onItemSelected(spinner, null, AdapterView.INVALID_POSITION, AdapterView.INVALID_ROW_ID);
			return;
		}
		if(text == null || "".equals(text)){
			spinner.setSelection(0);
			areaSelectedLsn.onItemSelected(spinner, null, 0, adapter.getItemId(0));
			return;
		}
		
		for(int i = 0 ; i < adapter.getCount(); i++){
			if(text.equals(adapter.getItemText(i))){
				spinner.setSelection(i);
				areaSelectedLsn.onItemSelected(spinner, null, i, adapter.getItemId(i));
				return;
			}
		}
		
		spinner.setSelection(0);
		areaSelectedLsn.onItemSelected(spinner, null, 0, adapter.getItemId(0));
	}
	
	/**
	 * Returns null when the spinner has no selection, such as an empty town list.
	 */
	private String getSelectedSN(Spinner spinner, AreaAdapter adapter){
		int position = spinner.getSelectedItemPosition();
		return position == AdapterView.INVALID_POSITION ? null : adapter.getItem(position)
				.getProvice_city_sn();
	}
	
	private void submitBooking(){
		String sn = detail.getServ_detail_sn();
		String time = edtTime.getText().toString().trim();
		String csn = getSelectedSN(spnCity, cAdapter);
		String tsn = getSelectedSN(spnTown, tAdapter);
		String addr = edtAddr.getText().toString().trim();
		String tel = edtPhone.getText().toString().trim();
		String name = edtName.getText().toString().trim();
		
		// New bookings send the city and town sns and the address as add; edits send only the town
		// sn as areaId and the address as userAdd. The province is never sent.
		RequestParams params = new RequestParams();
		switch (flag) {
		case FLAG_NEW:
			params.add("homeRecordDetailSn", sn);
			params.add("dateTime", time);
			params.add("city", csn);
			params.add("area", tsn);
			params.add("add", addr);
			params.add("userTel", tel);
			params.add("userName", name);
			netManager.post("http://www.service-shop.example/phone/orderHomeAfterPayed.do", params, submitResponse);
			break;
		case FLAG_EDIT:
			params.add("detailSn", sn);
			params.add("dateTime", time);
			params.add("areaId", tsn);
			params.add("userTel", tel);
			params.add("userName", name);
			params.add("userAdd", addr);
			netManager.post("http://www.service-shop.example/phone/editHomeService.do", params, submitResponse);
			break;
		default:
			break;
		}

	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which gets focus and a toast. The
	 * phone is checked only by trimmed length, so 11 characters pass and 10 fail.
	 */
	private boolean checkInput(){
		boolean result = false;
		if("".equals(edtAddr.getText().toString().trim())){
			edtAddr.requestFocus();
			Toast.makeText(context, "地址不能为空", Toast.LENGTH_SHORT).show();
		} else if("".equals(edtPhone.getText().toString().trim())){
			edtPhone.requestFocus();
			Toast.makeText(context, "手机不能为空", Toast.LENGTH_SHORT).show();
		} else if(edtPhone.getText().toString().trim().length() != 11){
			edtPhone.requestFocus();
			Toast.makeText(context, "手机号格式有误", Toast.LENGTH_SHORT).show();
		} else if("".equals(edtTime.getText().toString().trim())){
			edtTime.requestFocus();
			Toast.makeText(context, "预约时间不能为空", Toast.LENGTH_SHORT).show();
		} else if("".equals(edtName.getText().toString())){
			edtName.requestFocus();
			Toast.makeText(context, "姓名不能为空", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
}
