/*
 * Common contract for user app requests: each gives the requesting user id and a request version.
 */
package com.ralnerix.smart.heater.heater.ws.data;

public interface IUserAppRequest {
    long userId();

    long requestVersion();
}
