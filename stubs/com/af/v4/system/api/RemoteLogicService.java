package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

/**
 * Stand-in for the com.af.v4 framework's remote logic client (api module): runs a logic of another service.
 */
public interface RemoteLogicService {
    R<Object> run(String serviceName, String logicName, String params, String source);
}
