/*
 * Restarts the worker job behind a channel once the load balancer reports that channel is no
 * longer used, then resets its request and document counts and clears the client's exchange flag.
 * Everything happens under the lock handed in, which CalcEngineClientLocal passes as itself, so it
 * cannot interleave with the client's synchronized operations.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineLoadBalancer;
import com.calralia.office.tools.jobpool.IJobPool;

class ChannelRestartNotifier implements CalcEngineLoadBalancer.INotify4OutboundChannel {

    ChannelRestartNotifier (CalcEngineClientLocal aClient, Object aLock, CalcEngineLoadBalancer aLB) {
        localClient  = aClient;
        lock         = aLock;
        loadBalancer = aLB   ;
    }

    @Override
    public void notifyOutboundChannel (String sDeactivatedChannel) throws Exception {
        CalcEngineClientLocal.LOG.info("channel '"+sDeactivatedChannel+"' is not used any longer ... can be restarted.");

        synchronized (lock) {
            int         nJobId = CalcEngineClientLocal.impl_mapChannelId2JobId(sDeactivatedChannel);
            IJobPool    iPool  = localClient.mem_Pool();

            iPool.restartJob(nJobId);

            loadBalancer.resetRequestCountForChannel(sDeactivatedChannel);
            loadBalancer.resetDocCountForChannel(sDeactivatedChannel);

            // Cleared last, so a new exchange can start only after the restart and both resets are
            // done.
            localClient.m_bExchangeInProgress = false;
        }
    }

    final CalcEngineClientLocal localClient;
    final Object                lock    ;
    final CalcEngineLoadBalancer loadBalancer;
}
