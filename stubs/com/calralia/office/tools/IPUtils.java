// Replacement for the IP helpers outside this project; name resolution through InetAddress.
package com.calralia.office.tools;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

public class IPUtils
{
    private IPUtils()
    {
    }

    /**
     * @return the textual IP the host name resolves to, or null if it does not resolve.
     */
    public static String detectIP(String sHost) throws Exception
    {
        try
        {
            return InetAddress.getByName(sHost).getHostAddress();
        }
        catch (UnknownHostException ex)
        {
            return null;
        }
    }

    /**
     * @return true when an interface of this machine carries the IP, loopback included.
     */
    public static boolean isMyIP(String sIP) throws Exception
    {
        if (sIP == null)
            return false;
        return NetworkInterface.getByInetAddress(InetAddress.getByName(sIP)) != null;
    }
}
