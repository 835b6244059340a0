/*
 * Starts activation statistics through one shared instance. On each call it wires a new local and
 * a new remote task repository into a TaskRepository and hands that repository the activation
 * parameters.
 */
package com.dormefen.sdk.abroadlib.event;

import android.app.Activity;
import android.content.Context;

import com.dormefen.sdk.abroadlib.repository.TaskRepository;
import com.dormefen.sdk.abroadlib.repository.local.TaskLocalRepository;
import com.dormefen.sdk.abroadlib.repository.remote.TaskRemoteRepository;

import java.util.Map;

public class SDKAnalysisAPI {
    private static SDKAnalysisAPI sInstance;

    private SDKAnalysisAPI() {

    }

    public static SDKAnalysisAPI getInstance() {
        if (sInstance == null) {
            synchronized (SDKAnalysisAPI.class) {
                sInstance = new SDKAnalysisAPI();
            }
        }
        return sInstance;
    }

    /**
     * 激活统计
     * @param context 须为 Activity
     * @param param 激活参数
     */
    public void initActiveData(Context context,Map<String, Object> param) {
        // Fresh repositories are built on every call. The context must really be an Activity,
        // because the remote repository and TaskRepository receive it cast to Activity, and any
        // other Context throws ClassCastException.
        TaskLocalRepository localTaskDataSource = new TaskLocalRepository(context);
        TaskRemoteRepository remoteTaskDataSource = new TaskRemoteRepository((Activity) context);
        TaskRepository repository = new TaskRepository((Activity) context, localTaskDataSource, remoteTaskDataSource);
        repository.initActiveData(param);

    }

}
