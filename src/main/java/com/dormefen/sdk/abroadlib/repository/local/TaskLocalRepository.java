/*
 * Serves as the local side of the task data source. It sets up the SQLite database and the SD card
 * store, and passes key-value reads and writes to TaskLocalManager. It also stores, looks up and
 * deletes user records through UserDAO, keyed mostly by package name. The network-style operations
 * required by TaskDatasource have empty bodies here, so calling them locally does nothing.
 */
package com.dormefen.sdk.abroadlib.repository.local;

import android.content.Context;

import com.dormefen.sdk.abroadlib.base.BaseApplication;
import com.dormefen.sdk.abroadlib.repository.TaskDatasource;
import com.dormefen.sdk.abroadlib.repository.TaskRepository;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuBaseResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuPayOrderResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuPayTypeResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuUserResponse;
import com.dormefen.sdk.abroadlib.repository.local.core.SqliteHelper;
import com.dormefen.sdk.abroadlib.repository.local.entity.UserBean;
import com.dormefen.sdk.abroadlib.util.CheckNotNull;
import com.dormefen.sdk.abroadlib.util.ResourceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskLocalRepository implements TaskDatasource {
    private Context mContext;
    private Map<String, Object> mLocalMaps;

    public TaskLocalRepository(Context context) {
        // Rejects a missing context up front through CheckNotNull, before it is handed to the
        // helpers below.
        mContext = CheckNotNull.checkNotNull(context);
        mLocalMaps = new HashMap<>();
    }

    @Override
    public void initTask() {
        try {

            // Both the database and the SD card store are set up only when
            // BaseApplication.isNeedGoogleAd is true; otherwise this method does nothing.
            if (BaseApplication.isNeedGoogleAd) {

                // The script is found by the raw resource name dbscript at runtime, so renaming
                // that resource breaks setup.
                SqliteHelper.setup(mContext, null, true,
                        ResourceUtil.getRawId(mContext, "dbscript"), 1);
                // SDCardPersistance must be initialized here before its device-id methods are
                // used.
                SDCardPersistance.getInstance().init(mContext);

            }
        } catch (Exception e) {
            // Any Exception is printed and swallowed, so initTask returns normally. If the SD card
            // step fails, the database set up just before it stays in place.
            e.printStackTrace();
        }
    }

    @Override
    public void initActiveData(Map<String, Object> datas) {

    }

    @Override
    public void put(String key, String value) {
        // Passes the context with each call, because TaskLocalManager takes it per call.
        TaskLocalManager.getInstance().put(mContext, key, value);

    }

    @Override
    public String get(String key) {
        return TaskLocalManager.getInstance().get(mContext, key);

    }

    /**
     * Login, bind, payment and result methods are empty here, so a callback passed to them is
     * never invoked by this class.
     */
    @Override
    public void login(int type, Map<String, Object> params, TaskRepository.TaskCallback<XianyuUserResponse> iTaskRequestCallback) {

    }

    @Override
    public void bind(Map<String, Object> params, TaskRepository.TaskCallback<XianyuUserResponse> iTaskRequestCallback) {

    }

    @Override
    public void payType(Map<String, Object> params, TaskRepository.TaskCallback<XianyuPayTypeResponse> iTaskRequestCallback) {

    }

    @Override
    public void payOrder(Map<String, Object> params, TaskRepository.TaskCallback<XianyuPayOrderResponse> iTaskRequestCallback) {

    }

    @Override
    public void payCallback(Map<String, Object> params, String payPlatform, TaskRepository.TaskCallback<XianyuBaseResponse> iTaskRequestCallback) {

    }

    @Override
    public void taskResultSuccess(XianyuBaseResponse baseResponse) {

    }

    @Override
    public void taskResultFail() {

    }


    /**
     * Hands the whole list to one insertList call, skipping the existence check that saveUser
     * makes; how duplicates are handled depends on UserDAO.
     */
    public void saveUsers(List<UserBean> userlist) {
        UserDAO.getInstance().insertList(userlist);
    }

    /**
     * Acts as an upsert by package name: insert when no record has this pkg_name, otherwise
     * update. The check and the write are two separate DAO calls.
     */
    public void saveUser(UserBean userBean) {
        if (!UserDAO.getInstance().isExist(userBean.pkg_name)) {
            UserDAO.getInstance().insert(userBean);
        } else {
            UserDAO.getInstance().update(userBean);
        }

    }

    public UserBean getUser(String pkgname) {
        return UserDAO.getInstance().query(pkgname);
    }

    /**
     * Looks up by user id rather than by the package name used by the other lookups.
     */
    public UserBean getUserByID( String uid) {
        return UserDAO.getInstance().queryByUid(uid);
    }

    public List<UserBean> getHistoryUsers() {
        return UserDAO.getInstance().queryAll();
    }

    /**
     * Returns UserDAO's result for deleting the record keyed by this package name.
     */
    public boolean logoutUser(String pkgname) {
        return UserDAO.getInstance().delete(pkgname);
    }
}
