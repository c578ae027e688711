/*
 * Keeps named, process-wide load balancers that hand out channel IDs and track how items and load
 * are spread over those channels. A static registry holds one instance per balancer ID. Each
 * instance holds a channel table and an item-to-channel map, both guarded by the instance monitor
 * through its synchronized methods. Callers register channels, may reserve some as inactive
 * spares, pick channels with getBalancedChannel, bind items to them and report request and
 * document counts. When needsChannelExchange reports a crossed threshold, exchangeChannel swaps
 * that channel for an idle reserved one, and a background thread calls the listener once the old
 * channel has no bound items.
 */
package com.calralia.office.calcengine.client;

import com.calralia.office.tools.logging.LogFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;

public class CalcEngineLoadBalancer
{
    //===========================================================================
    public interface INotify4OutboundChannel
    {
        /**
         * Called from the watcher thread started by exchangeChannel, not from the caller's thread,
         * with the ID of the deactivated channel. Any exception it throws is swallowed there.
         */
        public void notifyOutboundChannel(String sChannelID) throws Exception;
    }
        
    //===========================================================================
    private class ChannelDescriptor
    {
        /**
         * Key of this descriptor in the channel map, and the ID returned by getBalancedChannel and
         * passed to the listener.
         */
        public String  sChannelID        = null;
        /**
         * Number of items currently bound to this channel. bindItemToChannel raises it, and
         * unbindItemFromChannel or a rebind lowers it. The channel only qualifies as an exchange
         * target while it is zero.
         */
        public long    nRefCount         = 0;
        /**
         * Running request total that resetRequestCountForChannel sets back to zero. It drives
         * least-used selection and the request threshold check.
         */
        public long    nRequestCount     = 0;
        /**
         * Request total that no reset clears; it only appears in the trace dump.
         */
        public long    nRequestCountSum  = 0;
        /**
         * Document total used by the doc threshold check; resetDocCountForChannel clears it.
         */
        public long    nDocCount         = 0;
        /**
         * Only active channels are handed out by getBalancedChannel. Only inactive channels with
         * no bound items can become exchange targets.
         */
        public boolean bActive           = false;
    };
        
    //===========================================================================
    private static final Log LOG = LogFactory.getJclLog(CalcEngineLoadBalancer.class);

    //===========================================================================
    private static Map<String, CalcEngineLoadBalancer> m_lBalancerRegistry = null; // protected by static synchronized get()
    /**
     * Balancer ID under which get() registered this instance; used only in the trace dump header.
     */
    private String                                     m_sID               = null;
    /**
     * Created lazily by mem_Channels(), so always read it through that accessor rather than the
     * field.
     */
    private Map<String, ChannelDescriptor>             m_lChannels         = null; // protected by synchronized methods
    /**
     * Maps item to channel ID; each item is bound to at most one channel at a time.
     */
    private Map<String, String>                        m_lItem2ChannelMap  = null; // protected by synchronized methods
    
    /**
     * Zero means the request check in needsChannelExchange is disabled; the setter only accepts
     * positive values, so it cannot be switched back off once set.
     */
    private long                                       m_nThreshold4ChannelExchange_RequestCount = 0;
    /**
     * Zero disables the document check, as with the request threshold.
     */
    private long                                       m_nThreshold4ChannelExchange_DocCount     = 0;
        
    /**
     * Active state given to channels registered without an explicit flag. It is public and not
     * final, so changing it affects every later registration in the process.
     */
    public static boolean DEFAULT_STATE_4_ACTIVE = true;
    
    /**
     * Position among the active channels that getBalancedChannel picks next. It is advanced before
     * each scan, so with three active channels the calls pick positions 1, 2, 0, 1 and so on.
     */
    private int m_nRoundRobinIndex = 0;

    //===========================================================================
    /*-----------------------------------------
        instances are created by get() only
    */
    private CalcEngineLoadBalancer()
    {
    }
    
    //===========================================================================
    /*-----------------------------------------
        used during runtime for access to load balancer instance
            
        @threadsafe
    */
    public static synchronized CalcEngineLoadBalancer get(String sBalancerID) throws Exception
    {
        Validate.notEmpty(sBalancerID, "Invalid argument 'balancerId'.");
            
        // The whole lookup-or-create runs under the class lock, so two threads asking for the same
        // new ID get the same instance.
        Map<String, CalcEngineLoadBalancer> aRegistry = mem_BalancerRegistry();
            
        CalcEngineLoadBalancer aBalancer = aRegistry.get(sBalancerID);
        if (aBalancer == null)
        {
            // Built directly, since the constructor is private. The ID is set before publication
            // into the registry.
            aBalancer = new CalcEngineLoadBalancer();
            aBalancer.m_sID = sBalancerID;
            aRegistry.put(sBalancerID, aBalancer);
        }

        return aBalancer;
    }
        
    //===========================================================================
    /*-----------------------------------------
        set thresholds to control effect of threshold exchanging
            
        @threadsafe
    */
    public synchronized void setRequestThreshold4ChannelExchange(long nTreshold) throws Exception
    {
        // Validate.isTrue throws IllegalArgumentException for zero or negative values, leaving the
        // old threshold unchanged.
        Validate.isTrue(nTreshold>0, "Invalid argument 'treshold'.");
        m_nThreshold4ChannelExchange_RequestCount = nTreshold;
    }
    
    //===========================================================================
    /*-----------------------------------------
        @threadsafe
    */
    public synchronized void setDocThreshold4ChannelExchange(long nTreshold) throws Exception
    {
        Validate.isTrue(nTreshold>0, "Invalid argument 'treshold'.");
        m_nThreshold4ChannelExchange_DocCount = nTreshold;
    }
    
    //===========================================================================
    public synchronized void registerTargetChannel(String sChannelID) throws Exception
    {
        // Runs under the lock already held, because Java monitors are reentrant.
        registerTargetChannel(sChannelID, DEFAULT_STATE_4_ACTIVE);
    }

    //===========================================================================
    /*-----------------------------------------
        registers a channel (if not already known)
            
        @threadsafe
    */
    public synchronized void registerTargetChannel(String sChannelID,
                                                   boolean bActive) throws Exception
    {
        Validate.notEmpty(sChannelID, "Invalid argument 'channelId'.");
            
        Map<String, ChannelDescriptor> lInfos = mem_Channels();
        ChannelDescriptor              aInfo  = lInfos.get(sChannelID);
            
        // A second registration of a known ID is ignored. It neither changes the active flag nor
        // resets the counters, so use activateChannel or deactivateChannel to change the state of
        // an existing channel.
        if (aInfo == null)
        {
            aInfo               = new ChannelDescriptor();
            aInfo.sChannelID    = sChannelID;
            aInfo.bActive       = bActive;
            aInfo.nRefCount     = 0;
            aInfo.nRequestCount = 0;
            lInfos.put(sChannelID, aInfo);
        }
    }
        
    //===========================================================================
    /*-----------------------------------------
        mark channels as "not usable" for backend
        because they are disabled for 
            - outbound uses
            OR
            - they are used as temp exchange targets
                
        @threadsafe
    */
    public synchronized void reserveChannelsForExchange(String... lChannels) throws Exception
    {
        // An empty or null argument list throws IllegalArgumentException before any channel is
        // touched.
        Validate.notEmpty(lChannels, "Invalid argument 'channels'.");
        
        for(String sChannel : lChannels)
        {
            // An unknown ID throws here. Channels earlier in the list stay deactivated, because
            // nothing is rolled back.
            ChannelDescriptor aChannel = impl_accessChannel(sChannel);
            aChannel.bActive = false;
        }
    }
        
    //===========================================================================
    /*-----------------------------------------
        returns a channelID from registered list
        trying to find a balanced one ...
        
        Active channels are chosen round robin.
        If no round robin channel can be found
        the lowest used active channel is returned.
            
        @threadsafe
    */
    public synchronized String getBalancedChannel() throws Exception
    {
        Map<String, ChannelDescriptor> lChannels = mem_Channels();

        int nChannelCount = lChannels.size();
        // An empty table throws. A table with only inactive channels reaches the exception at the
        // end instead.
        if (nChannelCount < 1)
            throw new RuntimeException("No channels configured. Did you call registerTargetChannel () ?");

        // The upper bound counts all registered channels, active or not. The scan index counts
        // only active ones, so with inactive channels present the index can point past the last
        // active channel.
        int nMaxChannelIndex = nChannelCount - 1;
            
        Iterator<ChannelDescriptor> pChannels           = lChannels.values().iterator();
        long                        nLowestRequestCount = Long.MAX_VALUE;
        ChannelDescriptor           rFirstChannel       = null;
        ChannelDescriptor           rMinUsedChannel     = null;
        ChannelDescriptor           rRoundRobinChannel  = null;

        // update index only before pChannel will be initialized ... so we have the
        // same channel map here and nRoundRobinIndex should be valid.

        if (m_nRoundRobinIndex >= nMaxChannelIndex)
            m_nRoundRobinIndex = 0;
        else
            m_nRoundRobinIndex++;

        int nChannelIndex = 0;

        // Channels come in HashMap iteration order, not registration order. Round robin therefore
        // rotates in that order, which stays fixed only while the channel set does not change.
        while (pChannels.hasNext())
        {
            ChannelDescriptor aChannel = pChannels.next();
            // Inactive channels are skipped before nChannelIndex is incremented, so the index
            // numbers active channels only.
            if (!aChannel.bActive)
            {
                continue;
            }

            if (rFirstChannel == null)
                rFirstChannel = aChannel;

            // The strict comparison keeps the first channel seen when request counts are equal.
            if (aChannel.nRequestCount < nLowestRequestCount)
            {
                rMinUsedChannel     = aChannel;
                nLowestRequestCount = aChannel.nRequestCount;
            }

            if (nChannelIndex == m_nRoundRobinIndex)
                rRoundRobinChannel = aChannel;

            ++nChannelIndex;
        }

        // Example: four registered channels, one inactive, and the index at 3. Only active
        // positions 0 to 2 exist, so there is no round-robin hit and the active channel with the
        // fewest requests is returned instead.
        if (rRoundRobinChannel != null)
            return rRoundRobinChannel.sChannelID;

        if (rMinUsedChannel != null)
            return rMinUsedChannel.sChannelID;

        // Reached only if every active channel has a request count of Long.MAX_VALUE, because
        // otherwise a least-used channel was already found.
        if (rFirstChannel != null)
            return rFirstChannel.sChannelID;

        // Reached when channels are registered but none is active, for example after every channel
        // was reserved or deactivated.
        throw new RuntimeException("Shouldnt be reached ... but it was .-)");
    }
        
    //===========================================================================
    /*-----------------------------------------
        Defines a relation between an item (e.g. a documentUID)
        and the channel where it should be processed.
        
        note:
            The ref count of the channel will be updated 
            automaticaly.
            
        @threadsafe
    */
    public synchronized void bindItemToChannel(String sChannelID,
                                 String sItem) throws Exception
    {
        Validate.notEmpty(sChannelID, "Invalid argument 'channelId'.");
        Validate.notEmpty(sItem     , "Invalid argument 'item'."     );
            
        Map<String, String> lItems = mem_Item2ChannelMap();
        // Overwrites any earlier binding of the item, whose channel then loses that reference.
        String sOldChannelID = lItems.put(sItem, sChannelID);
        // Rebinding an item to the same channel decrements and then increments that channel, so
        // its ref count ends unchanged.
        if (sOldChannelID != null)
            impl_accessChannel(sOldChannelID).nRefCount--;
            
        ChannelDescriptor aChannel = impl_accessChannel(sChannelID);
        aChannel.nRefCount++;
            
        // Trace dump runs after every binding change, still inside the lock.
        impl_dumpState();
    }
        
    //===========================================================================
    /*-----------------------------------------
        removes the item-channel binding from the 
        load balancer and decrements the ref count
        of the bound channel.
        
        @threadsafe
    */
    public synchronized void unbindItemFromChannel(String sItem) throws Exception
    {
        Validate.notEmpty(sItem, "Invalid argument 'item'.");

        Map<String, String> lItems    = mem_Item2ChannelMap();
        // Read before the removal so the bound channel's ref count can still be lowered.
        String              sChannelID = lItems.get(sItem);
            
        lItems.remove(sItem);

        // Unbinding an unknown item only logs a warning, so calling this twice for the same item
        // is harmless. The second call changes no counts.
        if (StringUtils.isEmpty(sChannelID))
        {
            LOG.warn("No channel for item '" + sItem + "' ?!");
        }
        else
        {
            ChannelDescriptor aChannel = impl_accessChannel(sChannelID);
            // Once this drops to zero on an inactive channel, the watcher thread from
            // exchangeChannel notifies its listener, and the channel again qualifies as an
            // exchange target.
            aChannel.nRefCount--;
        }
            
        impl_dumpState();
    }
    
    //===========================================================================
    /*-----------------------------------------
        returns the channel to which the specified item is 
        bound.
        
        @threadsafe
    */
    public synchronized String getChannelForItem(String sItem) throws Exception
    {
        Validate.notEmpty(sItem, "Invalid argument 'item'.");

        Map<String, String> aMap      = mem_Item2ChannelMap();
        // Returns null for an item that is not bound.
        String              sChannel = aMap.get(sItem);
        return sChannel;
    }
        
    //===========================================================================
    /*-----------------------------------------
        a channel can accept new requests up to Long.MAX_VALUE times.
        
        @threadsafe
    */
    public synchronized long countRequest(String sChannelID,
                                           long   nRequests) throws Exception
    {
        ChannelDescriptor aChannel = impl_accessChannel(sChannelID);
            
        // Throws only when the count has already reached Long.MAX_VALUE. Only the request count is
        // checked here, not the summed count.
        if (aChannel.nRequestCount >= Long.MAX_VALUE)
        {
            throw new RuntimeException("Congratulation : your request count exceeded the number of "+Long.MAX_VALUE+". Game is over now.");
        }
        
        // Both counters grow by the same amount, but only nRequestCount is cleared by
        // resetRequestCountForChannel.
        aChannel.nRequestCount    += nRequests;
        aChannel.nRequestCountSum += nRequests;
            
        impl_dumpState();
            
        // Returns the resettable count, not the sum, so callers can compare it with the request
        // threshold directly.
        return aChannel.nRequestCount;
    }
        
    //===========================================================================
    /*-----------------------------------------
        reset request counter of given channel.
        
        @threadsafe
    */
    public synchronized void resetRequestCountForChannel(String sChannelID) throws Exception
    {
        ChannelDescriptor aChannel = impl_accessChannel(sChannelID);
        // Only the running count is cleared. The summed count and the document count keep their
        // values.
        aChannel.nRequestCount = 0;
        impl_dumpState();
    }
    
    //===========================================================================
    /*-----------------------------------------
        a channel is able to handle new documents (=domains) up to Long.MAX_VALUE times
        
        @threadsafe
    */
    public synchronized long countDocuments(String sChannelID,
            long   nDocs      ) throws Exception
    {
        ChannelDescriptor aChannel = impl_accessChannel(sChannelID);

        // Mirrors countRequest, but there is no cumulative document sum, so resetting the document
        // count loses its history.
        if (aChannel.nDocCount >= Long.MAX_VALUE)
        {
            throw new RuntimeException("Congratulation : your doc count exceeded the number of "+Long.MAX_VALUE+". Game is over now.");
        }

        aChannel.nDocCount += nDocs;
        impl_dumpState();

        return aChannel.nDocCount;
    }
    
    //===========================================================================
    /*-----------------------------------------
        reset doc counter of given channel.
        
        @threadsafe 
    */
    public synchronized void resetDocCountForChannel(String sChannelID) throws Exception
    {
        ChannelDescriptor aChannel = impl_accessChannel(sChannelID);
        // Clears only the document count; the request counters are untouched.
        aChannel.nDocCount = 0;
        impl_dumpState();
    }
    
    //===========================================================================
    /*-----------------------------------------
        checks whether the request or doc count of the
        given channel exceeds the configured thresholds.
        
        @threadsafe
    */
    public synchronized boolean needsChannelExchange(String sChannelID) throws Exception
    {
        ChannelDescriptor aChannel      = impl_accessChannel(sChannelID);
        boolean           bNeedsExchange = false;
        
        // The request check runs first. The document check below runs only if the request
        // threshold was not exceeded.
        if (
            (!bNeedsExchange) &&
            (m_nThreshold4ChannelExchange_RequestCount > 0)
            )
        {
            // Strictly greater. With a threshold of 100, a count of 100 gives false and 101 gives
            // true.
            bNeedsExchange = (aChannel.nRequestCount > m_nThreshold4ChannelExchange_RequestCount);
        }
        
        if (
            (!bNeedsExchange) &&
            (m_nThreshold4ChannelExchange_DocCount > 0)
            )
        {
            // A zero threshold skips this check entirely. A channel with no thresholds set
            // therefore never needs an exchange.
            bNeedsExchange = (aChannel.nDocCount > m_nThreshold4ChannelExchange_DocCount);
        }

        return bNeedsExchange;
    }
    
    //===========================================================================
    /*-----------------------------------------
        allow to activate a channel for normal
        getBalancedChannel() requests.
            
        @threadsafe
    */
    public synchronized void activateChannel(String sChannelID) throws Exception
    {
        ChannelDescriptor aChannel = impl_accessChannel(sChannelID);
        aChannel.bActive = true;
        impl_dumpState();
    }

    //===========================================================================
    /*-----------------------------------------
        allow to deactivate a channel for normal
        getBalancedChannel() requests.
            
        @threadsafe
    */
    public synchronized void deactivateChannel(String sChannelID) throws Exception
    {
        ChannelDescriptor aChannel = impl_accessChannel(sChannelID);
        aChannel.bActive = false;
        impl_dumpState();
    }

    //===========================================================================
    /*-----------------------------------------
        deactivate the given channel and activate the best
        reserved channel instead. The listener is notified
        asynchronously once no item is bound to the old
        channel anymore.
        
        result=false => no reserved channel free
            
        @threadsafe
    */
    public synchronized boolean exchangeChannel(String          sChannel ,
                                                INotify4OutboundChannel iListener) throws Exception
    {
        ChannelDescriptor aChannelFrom = impl_accessChannel(sChannel);
        // The target is chosen before anything changes. When no spare exists, both channels keep
        // their state and false is returned.
        ChannelDescriptor aChannelTo   = impl_findBestReservedChannel();
            
        if (aChannelTo == null)
        {
            return false;
        }

        // From now on getBalancedChannel no longer hands out the old channel. Items already bound
        // to it stay bound until they are unbound.
        aChannelFrom.bActive = false;
        aChannelTo.bActive   = true;

        // The target's request and document counts are not reset here, so callers that want a
        // fresh start on it must reset them explicitly.
        impl_asyncWaitForOutboundChannelAndNotify(aChannelFrom, iListener);
        return true;
    }

    //===========================================================================
    /*-----------------------------------------
        thats only a small internal helper
        to check access to a channel by id
    */
    private ChannelDescriptor impl_accessChannel(String sChannelID) throws Exception
    {
        // An empty or null ID throws IllegalArgumentException. An unknown ID throws
        // RuntimeException below.
        Validate.notEmpty(sChannelID, "Invalid argument 'targetChannelId'.");
            
        Map<String, ChannelDescriptor> lChannels = mem_Channels();
        ChannelDescriptor              aChannel  = lChannels.get(sChannelID);
            
        if (aChannel == null)
        {
            throw new RuntimeException("Channel '" + sChannelID + "' is unknown.");
        }
        
        return aChannel;
    }

    //===========================================================================
    /*-----------------------------------------
        thats only a small internal helper to find
        best exchange target
            
        result=null => no channel free
    */
    private ChannelDescriptor impl_findBestReservedChannel() throws Exception
    {
        Iterator<ChannelDescriptor> lChannels        = mem_Channels().values().iterator();
        long                        nMinRequestCount = Long.MAX_VALUE;
            
        ChannelDescriptor aFirstChannel   = null;
        ChannelDescriptor aMinUsedChannel = null;
            
        while (lChannels.hasNext())
        {
            ChannelDescriptor aChannel = lChannels.next();
                
            // ignore active channels and channels
            // which still have bound items
            if (
                (aChannel.bActive) ||
                (aChannel.nRefCount > 0 )
                )
            {
                continue;
            }
                
            if (aFirstChannel == null)
            {
                aFirstChannel = aChannel;
            }

            // Among spares the one with the fewest requests since its last reset wins; ties go to
            // the first one in map order.
            if (aChannel.nRequestCount < nMinRequestCount)
            {
                aMinUsedChannel  = aChannel;
                nMinRequestCount = aChannel.nRequestCount;
            }
        }

        if (aMinUsedChannel != null)
        {
            return aMinUsedChannel;
        }
        else 
        if (aFirstChannel != null)
        {
            return aFirstChannel;
        }
        
        return null;
    }
   
    //===========================================================================
    /*-----------------------------------------
        polls the ref count of the given channel in a
        separate thread and notifies the listener
        once it drops below 1.
    */
    private void impl_asyncWaitForOutboundChannelAndNotify(final ChannelDescriptor    aChannel  ,
                                                                 final INotify4OutboundChannel iListener) throws Exception
    {
        // Without a listener there is nothing to notify, so no thread is started and the exchange
        // stays silent.
        if (
            (iListener == null) ||
            (aChannel  == null)
            )
        {
            return;
        }

        // The balancer itself, captured because 'this' inside the anonymous thread refers to the
        // thread object.
        final Object aSync = this;

        new Thread()
        {
            public void run()
            {
                try
                {
                    long   nRefCount = 0;
                    String sChannelID  = null;
                        
                    while(true)
                    {
                        // wait for 250 ms
                        synchronized(this)
                        {
                            // Waits on the thread object's own monitor, which nothing else
                            // notifies, so this is a plain 250 ms pause. The first check therefore
                            // happens at least 250 ms after the exchange.
                            wait(250);
                        }
                        // check state
                        nRefCount = 0;
                        sChannelID  = null;
                        // Reads the ref count under the balancer lock so that it is consistent
                        // with concurrent bind and unbind calls. The check blocks until the
                        // exchanging thread leaves the synchronized exchangeChannel.
                        synchronized(aSync)
                        {
                            sChannelID = aChannel.sChannelID;
                            nRefCount = aChannel.nRefCount;
                        }
                        // The poll continues for as long as items stay bound; there is no timeout.
                        if (nRefCount < 1)
                            break;
                    }
                        
                    // Called outside the balancer lock, so the listener may call back into this
                    // balancer without blocking the other threads.
                    iListener.notifyOutboundChannel(sChannelID);
                }
                catch(Throwable ex) 
                { 
                }
            }
        }
        .start();
    }

    //===========================================================================
    /*-----------------------------------------
        writes internal state to the log (trace level)
    */
    private void impl_dumpState() throws Exception
    {
        // Only called from synchronized methods, so the maps cannot change while the dump iterates
        // them.
        StringBuffer sDump = new StringBuffer(256);
            
        sDump.append("======================================\n");
        sDump.append("LB '"+m_sID+"'\n");
        sDump.append("\n");
            
        sDump.append("channel map : \n");
        Iterator<ChannelDescriptor> lChannels = mem_Channels().values().iterator();
        while(lChannels.hasNext())
        {
            ChannelDescriptor aChannel = lChannels.next();
            sDump.append("channel '"+aChannel.sChannelID+"'");
            sDump.append(" : ref-count="+aChannel.nRefCount);
            sDump.append(" : request-count="+aChannel.nRequestCount);
            sDump.append(" : request-count (sum)="+aChannel.nRequestCountSum);
            sDump.append(" : doc-count="+aChannel.nDocCount);
            sDump.append(" : is-active="+aChannel.bActive);
            sDump.append("\n");
        }
        sDump.append("\n");
            
        sDump.append("item map : \n");
        Map<String, String>                 lItems = mem_Item2ChannelMap();
        Iterator<Map.Entry<String, String>> pItems = lItems.entrySet().iterator();
        if (lItems.isEmpty())
            sDump.append("empty\n");
        while(pItems.hasNext())
        {
            Map.Entry<String, String> aItem    = pItems.next();
            String                    sItem    = aItem.getKey();
            String                    sChannel = aItem.getValue();
                
            sDump.append("item '"+sItem+"' -> channel '"+sChannel+"'\n");
        }
            
        // The text is built on every call, whatever the log level, and logged at trace level only.
        LOG.trace(sDump.toString());
    }
    
    //===========================================================================
    /*-----------------------------------------
        Access balancer instances globaly.
            
        Access to it is not threadsafe by itself ...
        so keep it protected by the static
        synchronized get().
    */
    private static Map<String, CalcEngineLoadBalancer> mem_BalancerRegistry() throws Exception
    {
        // Lazy creation is only safe because the sole caller, get(), holds the class lock.
        if (m_lBalancerRegistry == null)
        {
            m_lBalancerRegistry = new HashMap<>();
        }

        return m_lBalancerRegistry;
    }
            
    //===========================================================================
    /*-----------------------------------------
        access channel list of this instance ...
        not threadsafe by itself ...
        so keep it protected by synchronized
        methods.
    */
    private Map<String, ChannelDescriptor> mem_Channels() throws Exception
    {
        if (m_lChannels == null)
        {
            // Instance-level counterpart of the registry accessor; every caller of it is a
            // synchronized method or a helper they call.
            m_lChannels = new HashMap<>();
        }

        return m_lChannels;
    }
        
    //===========================================================================
    /*-----------------------------------------
        access item2channel map ...
        not threadsafe by itself ...
        so keep it protected by synchronized
        methods.
    */
    private Map<String, String> mem_Item2ChannelMap() throws Exception
    {
        if (m_lItem2ChannelMap == null)
        {
            // Same lazy pattern. An untouched balancer still dumps "empty" for its item map,
            // because the map is created on first access.
            m_lItem2ChannelMap = new HashMap<>();
        }

        return m_lItem2ChannelMap;
    }
}
