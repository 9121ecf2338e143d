/*
 * Wrapper that holds one ServicePackageConfigVo in a field whose name matches its own type.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.ServicePackageConfigVo;

/** 
 * @Description   : 配置的服务包
 *
 */
public class ServicePackageConfigVoHolder extends BaseBean {

	private static final long serialVersionUID = -6291464477064810448L;
	
	private ServicePackageConfigVo ServicePackageConfigVo;

	public ServicePackageConfigVo getServicePackageConfigVo() {
		return ServicePackageConfigVo;
	}

	public void setServicePackageConfigVo(
			ServicePackageConfigVo servicePackageConfigVo) {
		// In this expression the unqualified name resolves to the field rather than the type, so
		// the assignment stores the argument in the instance.
		ServicePackageConfigVo = servicePackageConfigVo;
	}

	
	

}
