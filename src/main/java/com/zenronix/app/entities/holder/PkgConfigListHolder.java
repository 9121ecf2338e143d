/*
 * Wrapper holding one PkgConfigList. The field has package-private access, so classes in this
 * package can reach it directly as well as through the getter.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.PkgConfigList;

/**
 * @Description: 持有服务包配置数据
 */
public class PkgConfigListHolder extends BaseBean {

	private static final long serialVersionUID = -799242922695694578L;

	PkgConfigList pkgConfigList;

	public PkgConfigList getPkgConfigList() {
		return pkgConfigList;
	}

	public void setPkgConfigList(PkgConfigList pkgConfigList) {
		this.pkgConfigList = pkgConfigList;
	}

}
