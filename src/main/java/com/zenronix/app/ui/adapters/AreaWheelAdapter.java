/*
 * Feeds province/city records to a wheel widget, storing them in ArrayWheelAdapter's array field
 * through reflection so the data can be swapped after construction. setDatas copies a list into a
 * new array and signals the wheel; getDatas reads that array back, and getItemSn looks up a
 * record's code by index through getDatas.
 */
package com.zenronix.app.ui.adapters;

import android.content.Context;

import com.zenronix.app.entities.SysProvinceCityVo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class AreaWheelAdapter extends ArrayWheelAdapter<SysProvinceCityVo>{

	public void setDatas(List<SysProvinceCityVo> datas){
		try {
			Field field = ArrayWheelAdapter.class.getDeclaredField("items");
			field.setAccessible(true);
			field.set(this, datas.toArray(new SysProvinceCityVo[]{}));
			notifyDataChangedEvent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public List<SysProvinceCityVo> getDatas(){
		List<SysProvinceCityVo> ret=null;
		try {
			Field field = ArrayWheelAdapter.class.getDeclaredField("items");
			field.setAccessible(true);
			SysProvinceCityVo[] items=(SysProvinceCityVo[]) field.get(this);
			// Arrays.asList gives a fixed-size view over the array, so adding or removing elements
			// throws UnsupportedOperationException.
			ret=Arrays.asList(items);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return ret;
	}
	
	public AreaWheelAdapter(Context context) {
		this(context,new SysProvinceCityVo[]{});
	}

	public AreaWheelAdapter(Context context, SysProvinceCityVo[] items) {
		super(context, items);
	}
	
	public String getItemSn(int index){
		SysProvinceCityVo area=getDatas().get(index);
		return area.getProvice_city_sn();
	}

}
