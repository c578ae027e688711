// Replacement for the load balancer configuration enum outside this project.
package com.openxchange.office_communication.configuration.configitems;

import org.apache.commons.lang3.StringUtils;

public enum ELoadBalancerType
{
    E_SERVER_DYNAMIC_ROUTER,
    E_CLIENT_EMBEDDED;

    public static final String STR_SERVER_DYNAMIC_ROUTER = "server-dynamic-router";
    public static final String STR_CLIENT_EMBEDDED = "client-embedded";

    public static ELoadBalancerType fromString(String sType) throws Exception
    {
        if (StringUtils.equalsIgnoreCase(sType, STR_SERVER_DYNAMIC_ROUTER))
            return E_SERVER_DYNAMIC_ROUTER;
        if (StringUtils.equalsIgnoreCase(sType, STR_CLIENT_EMBEDDED))
            return E_CLIENT_EMBEDDED;
        throw new UnsupportedOperationException("No support for '" + sType + "' implemented yet.");
    }
}
