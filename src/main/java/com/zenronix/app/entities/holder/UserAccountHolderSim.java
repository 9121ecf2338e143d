/*
 * Wrapper around a single UserAccount stored as user_sim, with a getter, a setter and a readable
 * toString.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.UserAccount;

/**
 * @Description: 输入手机号后的返回结果
 */
public class UserAccountHolderSim extends BaseBean {

    private static final long serialVersionUID = 1715419523792148386L;

    //输入手机号后的返回结果，是否绑定推荐人
    private UserAccount user_sim;

    public UserAccount getUser_sim() {
        return user_sim;
    }

    public void setUser_sim(UserAccount user_sim) {
        this.user_sim = user_sim;
    }

    /**
     * Builds the text from user_sim's own toString, so with no account set the result is
     * "UserAccountHolderSim [user_sim=null]".
     */
    @Override
    public String toString() {
        return "UserAccountHolderSim [user_sim=" + user_sim + "]";
    }
}
