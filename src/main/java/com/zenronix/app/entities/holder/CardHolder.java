/*
 * Wrapper holding a list of SysConfig entries as cardList. The list stays null until setCardList
 * is called, and the setter stores the reference it receives.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.SysConfig;

import java.util.List;

/** 
 * @Description   : 持有银行卡
 *
 */
public class CardHolder extends BaseBean{

	private static final long serialVersionUID = -8802589679633524528L;
	//持有银行卡
    private List<SysConfig> cardList;

	public List<SysConfig> getCardList() {
		return cardList;
	}

	public void setCardList(List<SysConfig> cardList) {
		this.cardList = cardList;
	}
    
}
