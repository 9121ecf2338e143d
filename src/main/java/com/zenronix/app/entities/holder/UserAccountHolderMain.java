/*
 * Combines one UserAccount with a message and a success flag, so an account and the outcome of the
 * request that produced it travel together in one object.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.UserAccount;

/**
 * @Description: 输入手机号后的返回结果，用户信息、绑定推荐人、是否验证
 */
public class UserAccountHolderMain extends BaseBean {

    private static final long serialVersionUID = 1715419523792148386L;

    //输入手机号后的返回结果，用户信息、绑定推荐人、是否验证
    private UserAccount user_main;

    //__返回结果
    private String resultMsg;
    /**
     * Primitive boolean, so it is false until setResultState(true) is called. Nothing links it to
     * user_main, which stays null until setUser_main is called, whatever the flag says.
     */
    private boolean resultState;

    public UserAccount getUser_main() {
        return user_main;
    }

    public void setUser_main(UserAccount user_main) {
        this.user_main = user_main;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public boolean getResultState() {
        return resultState;
    }

    public void setResultState(boolean resultState) {
        this.resultState = resultState;
    }

}
