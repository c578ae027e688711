/*
 * Checks that a channel given up for exchange hands its drain callback over once no item is bound
 * to it, even after one item was bound twice to that channel and unbound once.
 */
package com.calralia.office.calcengine.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CalcEngineLoadBalancerTest
{
    @Test
    void aChannelGivenUpDrainsOnceItsReboundItemIsUnbound() throws Exception
    {
        CalcEngineLoadBalancer aLB = CalcEngineLoadBalancer.get("test-lb-rebind");
        aLB.registerTargetChannel("0");
        aLB.registerTargetChannel("1");
        aLB.reserveChannelsForExchange("1");

        // the item is bound twice to the same channel, then unbound once
        aLB.bindItemToChannel("0", "doc");
        // The second bind to the same channel must not count as a second binding, or the single
        // unbind would leave the channel occupied and the latch below would run out after five
        // seconds.
        aLB.bindItemToChannel("0", "doc");
        aLB.unbindItemFromChannel("doc");

        CountDownLatch aDrained = new CountDownLatch(1);
        // The callback may run at once or later, so the latch waits up to five seconds after
        // exchangeChannel has returned true.
        assertTrue(aLB.exchangeChannel("0", sChannel -> aDrained.countDown()));
        assertTrue(aDrained.await(5, TimeUnit.SECONDS));
    }
}
