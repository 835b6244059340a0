package com.dormefen.sdk.abroadlib.repository.entity.request;

/**
 * Base of the request payloads. On its own it is the empty extension of a request.
 */
public class XianyuBaseRequest {
}
