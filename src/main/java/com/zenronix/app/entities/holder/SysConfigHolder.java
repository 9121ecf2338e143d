/*
 * Wrapper that carries a list of SysConfig entries in data. The list is null until setData is
 * called, and the setter keeps the reference it is given.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.SysConfig;

import java.util.List;

/**
 * @Description: 显示参数配置，目前支持显示支持银行及各个证件类型
 */
public class SysConfigHolder extends BaseBean {

    private static final long serialVersionUID = 2112119565709899922L;

    //__返回结果
    private List<SysConfig> data;

    public List<SysConfig> getData() {
        return data;
    }

    public void setData(List<SysConfig> data) {
        this.data = data;
    }


}
