// Replacement for the load balancer configuration enum outside this project.
package com.openxchange.office_communication.configuration.configitems;

import org.apache.commons.lang3.StringUtils;

public enum ELoadBalancerMode
{
    E_ROUND_ROBIN;

    public static final String STR_ROUND_ROBIN = "round-robin";

    public static ELoadBalancerMode fromString(String sMode) throws Exception
    {
        if (StringUtils.equalsIgnoreCase(sMode, STR_ROUND_ROBIN))
            return E_ROUND_ROBIN;
        throw new UnsupportedOperationException("No support for '" + sMode + "' implemented yet.");
    }
}
