/*
 * Carries an AppianException together with the UUID of the object it relates to, so a handler can
 * report which object failed; the constructor stores both as given and the getters return them.
 */
package com.torneno.object.test;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class TestServiceException extends AppianException {
    private String objectUuid;
    private AppianException appianException;

    public TestServiceException(String objectUuid, AppianException appianException) {
        this.objectUuid = objectUuid;
        this.appianException = appianException;
    }

    public String getObjectUuid() {
        return objectUuid;
    }

    public AppianException getAppianException() {
        return appianException;
    }
}
