/*
 * Declares what the SDK's repository layer offers. Login, bind, payment type, order and payment
 * callback requests answer through TaskRepository.TaskCallback. The activation report returns
 * nothing. put and get give string key-value storage, and the taskResult methods take a request's
 * outcome.
 */
package com.dormefen.sdk.abroadlib.repository;

import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuBaseResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuPayOrderResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuPayTypeResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuUserResponse;

import java.util.Map;

public interface TaskDatasource {

    void initTask();

    void login(int action, Map<String, Object> body, TaskRepository.TaskCallback<XianyuUserResponse> callback);

    void bind(Map<String, Object> body, TaskRepository.TaskCallback<XianyuUserResponse> callback);

    void payType(Map<String, Object> body, TaskRepository.TaskCallback<XianyuPayTypeResponse> callback);

    void payOrder(Map<String, Object> body, TaskRepository.TaskCallback<XianyuPayOrderResponse> callback);

    void payCallback(Map<String, Object> body, String payPlatform, TaskRepository.TaskCallback<XianyuBaseResponse> callback);

    void initActiveData(Map<String, Object> body);

    void put(String key, String value);

    String get(String key);

    /**
     * TaskRepository acts here only when the response is a user response, and taskResultFail does
     * nothing there.
     */
    void taskResultSuccess(XianyuBaseResponse response);

    void taskResultFail();

}
