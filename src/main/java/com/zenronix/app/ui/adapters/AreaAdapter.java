/*
 * Backs a list widget with province/city records, using each record's code as its row id and its
 * toString as display text. replace and getDatas reach the list ArrayAdapter keeps internally
 * through reflection, so the list passed to replace becomes the adapter's backing list until it is
 * replaced again.
 */
package com.zenronix.app.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zenronix.app.entities.SysProvinceCityVo;

import java.lang.reflect.Field;
import java.util.List;

public class AreaAdapter extends ArrayAdapter<SysProvinceCityVo> {

	public AreaAdapter(Context context, int textViewResourceId, List<SysProvinceCityVo> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public long getItemId(int position) {
		SysProvinceCityVo vo = getItem(position);
		// The code string must parse as a long; a non-numeric code throws NumberFormatException.
		return Long.parseLong(vo.getProvice_city_sn());
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	public void replace(List<SysProvinceCityVo> newDatas){
		try {
			Field field = ArrayAdapter.class.getDeclaredField("mObjects");
			field.setAccessible(true);
			field.set(this, newDatas);
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public List<SysProvinceCityVo> getDatas(){
		// Stays null if the reflective read fails, so callers get null rather than an exception.
		List<SysProvinceCityVo> ret=null;
		Field field=null;
			try {
				field = ArrayAdapter.class.getDeclaredField("mObjects");
				field.setAccessible(true);
				ret=(List<SysProvinceCityVo>) field.get(this);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		return ret;
	}
	
	public String getItemText(int position){
		return getItem(position).toString();
	}

}
