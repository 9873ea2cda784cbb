/*
 * Keeps a set of named in-memory caches in step with notary nodes. Each cache path maps to a
 * MemCache, a comparator, a message queue registered with the node worker, and a syncing flag
 * shared with the Node. Incoming messages reach set, which treats the BEGINMEMCACHE and
 * ENDMEMCACHE keys as snapshot boundaries and passes every other key to managePendingLists, which
 * in turn calls storeData. storeData applies a message only when its sequence is exactly one past
 * the cache's; otherwise it asks the node for a fresh snapshot through resyncCaches. Notary
 * connections counted in onConnectedChange decide when a background thread starts that
 * resynchronization.
 */
package org.quateria.cache.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.DataStore;
import org.quateria.kalimamq.nodelib.KCache;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.kalimamq.nodelib.MessageEvent;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

public class  Clone implements DataStore {
	
	public static final int SERVER_TTL = 5000;
	private ConcurrentHashMap<String, KCache> memCaches; 
	/**
	 * Per-cache queue of MessageEvent, handed to the node worker in addCache as the message
	 * consumer for that path.
	 */
	private ConcurrentHashMap<String, BlockingQueue<MessageEvent>> memCachesQueues; 
	/**
	 * This is the Node's own map, from node.getSyncingKCaches(), so flags written here are seen by
	 * the node. A flag is true from BEGINMEMCACHE until ENDMEMCACHE, or until a notary
	 * disconnects.
	 */
	private ConcurrentHashMap<String, Boolean> syncingKCaches;

	private ClonePreferences clonePreferences;
	private boolean isConnected=false;
	private String filesPath;
	private String[] cacheList;
	/**
	 * Built by setCacheList with a slash after each name. For example, ["a","b"] gives "a/,b/,".
	 * subscribeAtRuntime splits it back on commas.
	 */
	private String cachePaths="";
	private static Logger logger;
	private int state;
	private CloneListener cloneListener;
	private Node node;
	/**
	 * Notary names from the node's comma-separated list. Only the array length is used here.
	 */
	private String[] notaries;
	/**
	 * Raised by one on each notary connection and lowered by one on each handled disconnection in
	 * onConnectedChange.
	 */
	private AtomicInteger nbNotaryConnected = new AtomicInteger(0);
	/**
	 * Majority threshold, ceil((n+1)/2). For example, 3 notaries give ceil(2.0)=2 and 4 notaries
	 * give ceil(2.5)=3.
	 */
	private int minimumConnected = -1;
    /**
     * Created on the first connection, sized to the notaries not yet counted, and counted down
     * once per connection. It is reset to null when a notary drops, so the next connection sizes a
     * new one.
     */
    private CountDownLatch notarysToBeConnected = null;
    /**
     * Set once setSyncing has run. After that, a notary node also starts the resync thread on
     * later connections.
     */
    private AtomicBoolean notarySynchronized = new AtomicBoolean(false);
    private AuthManager authManager;
    /**
     * Comparator per cache path. BEGINMEMCACHE reuses it to rebuild an empty key map.
     */
    private ConcurrentHashMap<String, Comparator<String>> cacheComparators;
	
    /**
     * Non-null while a resync thread is waiting, so further setResyncing calls do nothing. The
     * thread clears it when it ends.
     */
    private Thread syncingThread;

	/**
	 * Interface to implement and register with setCloneListener
	 * to receive callbacks when {@link KMsg}s are stored
	 *
	 */
	public interface CloneListener {
		/**
		 * Called by storeData on notary nodes for each message whose sequence is the next expected
		 * one.
		 */
		void onSet(KMsg kmsg);
	}
	public interface AuthManager {
		/**
		 * storeData calls this on notary nodes without a null check, so an AuthManager must be set
		 * before such a node stores data.
		 */
		void handleAutorisationChange(KMsg kmsg);
	}

	/**
	 * Constructor 
	 * 
	 * @param clonePreferences
	 * @param node
	 */
	public Clone(ClonePreferences clonePreferences, Node node) {
		this.setClonePreferences(clonePreferences);
		this.filesPath=(clonePreferences.getLoadConfig().getFilesPath());
		Clone.logger = new Logger (filesPath);

    	cacheComparators = new ConcurrentHashMap<String, Comparator<String>>();
		memCaches = new ConcurrentHashMap<String, KCache>(); 
		memCachesQueues = new ConcurrentHashMap<String, BlockingQueue<MessageEvent>>(); 
		// The syncing flags are shared with the node rather than copied.
		this.syncingKCaches = node.getSyncingKCaches();
		this.node=node;
		this.notaries = node.getNotariesList().split(",");
	    nbNotaryConnected.set(0);
	    // majorite des notaires
	    minimumConnected=(int)Math.ceil((notaries.length +1)/2.0); 
		// Stays empty until setCacheList or addCache fills it.
		cacheList=new String[]{};
	}

	/**
	 * setResyncing
	 * Attend la connexion des notaires (2 minutes max) puis resynchronise les caches
	 */
	public synchronized void setResyncing(final String cacheList, final boolean isNotaryNode) {
		if(syncingThread==null) {
			syncingThread=new Thread(new Runnable(){
				public void run() {
			    	try {
			    		// Waits up to two minutes for the latch to reach zero. If the wait times
			    		// out, the resync still runs when at least minimumConnected notaries are
			    		// connected; otherwise nothing is requested.
			    		if(notarysToBeConnected.await(2, TimeUnit.MINUTES)){
			    			resyncCaches(cacheList,true, isNotaryNode);
		    		    } else if(nbNotaryConnected.get() >=  minimumConnected){     
			    			resyncCaches(cacheList,true, isNotaryNode);
			    		}
					} catch (Exception e) {
						logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
						syncingThread=null;
						// An interrupt sent by onConnectedChange when a notary drops makes await
						// throw, which lands here and ends the thread without resyncing.
						Thread.currentThread().interrupt();
					}
					syncingThread=null;
				}
			});
			syncingThread.start();
		}
	}

	/**
	 * Resynchronise toutes les caches
	 */
	public synchronized void setSyncing(final boolean isNotaryNode) {
		// Resyncs every cache in cacheList as if from the leader, and only then marks the notary
		// as synchronized.
		resyncCaches(getCacheListStr(),true, isNotaryNode);
		notarySynchronized.set(true);
	}

	/**
	 * resyncCaches
	 * @param cacheListStr
	 */
	public synchronized void resyncCaches(String cacheListStr, boolean fromLeader, boolean isNotaryNode) {
		try {
			String cacheListSeqList="";
			// An empty list still reaches getSnapshotFromNotaryNodes, with an empty sequence list.
			if(!cacheListStr.equals("")) {
				for(String cachePath : cacheListStr.split(",")) {		
					// A cache already receiving a snapshot is left out, and its presence also
					// turns fromLeader off for the whole request.
					if(syncingKCaches.containsKey(cachePath) && syncingKCaches.get(cachePath)) {
						logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "resyncCaches "+cachePath+" is already syncing");
						fromLeader = false;
					} else {
						// Every listed path must be a registered cache, because the result is used
						// without a null check.
						MemCache memCache = (MemCache)getMemCaches().get(cachePath);
						// Both pending lists are emptied, so leader/client matching restarts from
						// the snapshot's data.
						memCache.getClientPending().clear();
						memCache.getLeaderPending().clear();
						// Builds path,sequence pairs. For example, cache a at 5 and cache b at 9
						// give "a,5,b,9,".
						cacheListSeqList+=(cachePath+","+memCache.getSequence()+",");	
					}
				}
			}
			node.getSnapshotFromNotaryNodes(cacheListSeqList,fromLeader, isNotaryNode);
		} catch (InterruptedException e) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
		}
	}
	
	/**
	 * cutString
	 * @param origin_s
	 * @param separator
	 * @return
	 */
	public String[] cutString(String origin_s,String separator) {
        // Splits on any character of separator and drops empty fields: "a,,b," gives ["a", "b"].
        ArrayList<String> arrayList = new ArrayList<String>();
        boolean previousWasSeparator=true;
        StringTokenizer st = new StringTokenizer(origin_s, separator);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals(separator)) {
               if(previousWasSeparator)
                   token="";
               else
                   token=null;
               previousWasSeparator=true;
            } else
                previousWasSeparator=false;
            if (token != null)
                arrayList.add(token);
        }
        String st_array[] = new String[arrayList.size()];
        for (int i = 0; i < st_array.length; i++)
            st_array[i] = arrayList.get(i);
        return st_array;
    }
	
	
	
	@Override
	public void destroy() {
		close();
	}

	@Override
	public void close() {
	    // Each cache is destroyed before the map is emptied. destroy() only forwards here.
	    for (KCache memCache : memCaches.values()){	    	
			memCache.destroy();
	    }
		memCaches.clear();
	}


	@Override
	public void setMemCaches(ConcurrentHashMap<String, KCache> memCaches) {
		this.memCaches=memCaches;
	}

	@Override
	public ConcurrentHashMap<String, KCache> getMemCaches() {
		return this.memCaches; 
	}


    /**
     *  Renvoi le memCache correspondant au nom de la cache recut
     * en parametre
     * @param cachedId
     * @return
     */
	@Override
	public KCache getMemCache (String cachedId) {
		return memCaches.get(cachedId);
	}

	
    /**
     *  add MemCache 
     * @param cachePath
     */
	@Override
	public void addCache(String cachePath) {
		logger.log_srvMsg("NodeLib", "Clone", Logger.INFO, "addCache : "+cachePath);
		// Registers the path in four maps: the cache, a default CacheComparator, a new queue, and
		// syncing flag false. It then gives the queue to the node worker, rebuilds cacheList, and
		// notifies the client callback when one exists. Calling it again for an existing path
		// replaces all of these.
		MemCache memCache = new MemCache (cachePath, logger) ; 
		memCaches.put(cachePath, memCache);
		cacheComparators.put(cachePath, new CacheComparator());
		memCachesQueues.put(cachePath, new LinkedBlockingQueue<>());
		syncingKCaches.put(cachePath, false);
		node.getNodeWorker().addMessageConsumer(cachePath, memCachesQueues.get(cachePath));
		updateCacheList();
		if(node.getClientCallBack() != null) node.getClientCallBack().onNewCache(cachePath);
	}
	
	public void subscribeAtRuntime() throws InterruptedException {
		//create caches
		for(String cachePath : cachePaths.split(",")) {
			// Entries keep the slash added by setCacheList, so a cache listed as "a" is created
			// under "a/". An empty cachePaths splits into one empty path.
			if(memCaches.get(cachePath) == null) {
				addCache(cachePath);
			}
		}
		// subscribe to notaries.
		node.subscribeToNotaryNodes();
		String cacheListSeqList = "";
		for (String cachePath : getCacheList()) {
			cacheListSeqList+=(cachePath+","+((MemCache)getMemCaches().get(cachePath)).getSequence()+",");	
		}
		// Requests snapshots of every registered cache from its current sequence, flagged as from
		// the leader and as a non-notary node.
		node.getSnapshotFromNotaryNodes(cacheListSeqList, true, false);

	}
	
	private void updateCacheList() {
		// Order follows the concurrent map's iteration order, not the order caches were added.
		cacheList = new String[memCaches.size()];
		int i=0;
		for (Map.Entry<String, KCache> m : memCaches.entrySet()) {
			cacheList[i]=m.getKey();
			i++;
		}
	}


    /**
     *  Supprime le memCache correspondant au nom de la cache recut
     * en parametre
     * @param cachePath
     * @return
     */
	@Override
	public String removeMemCache (String cachePath) {
		// memCaches and the cacheList change. The queue, comparator and syncing flag for the path
		// remain, and the result is always "OK".
		logger.log_srvMsg("NodeLib", "Clone", Logger.INFO, "removeMemCache : "+cachePath);
		memCaches.remove(cachePath);
		updateCacheList();
		return "OK";
	}




    /**
     * 
     * @param comparator
     * @param cachePath
     */
	@Override
	public void setCacheComparator(Comparator<String> comparator,String cachePath) {
		logger.log_srvMsg("NodeLib", "Clone", Logger.VERB, "setCacheComparator"+" cachePath="+cachePath);
		if (memCaches!=null){
			MemCache memCache=(MemCache)memCaches.get(cachePath);
			// Rebuilds the cache's map under the new ordering by reinserting every entry under its
			// KMsg key. The comparator is recorded even when no cache exists yet, so a later
			// BEGINMEMCACHE can use it.
			ConcurrentSkipListMap<String,KMsg> concurrent= new ConcurrentSkipListMap<String,KMsg>(comparator);
			if(memCache!=null){
				if(memCache.kvmap.size()>0){
					for(Map.Entry<String,KMsg> entry : memCache.getKvmap().entrySet()) {
						KMsg kmsg =entry.getValue();
						concurrent.put(kmsg.getKey(), kmsg);
					}
				} 
				memCache.setKvmap(concurrent);
			}
			cacheComparators.put(cachePath, comparator);
		}
	}
	

	



	@Override
	public String set(String cachedId, KMessage kmessage, boolean fromLeader, boolean isNotaryNode) {
		
		KMsg kmsg=KMsg.setMessage(kmessage);
		String key=kmsg.getKey();
		long sequence=kmsg.getSequence();
		// Only a null or empty id gives "NOK". Every other path returns "OK", even when the cache
		// is missing.
		if (cachedId==null || "".equals(cachedId))  {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "set cachePath="+cachedId+" MemCache NULL");
			return "NOK";
		}
		
		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "set cachePath="+cachedId+" MemCache NOT NULL");
		MemCache memCache=(MemCache)getMemCache(cachedId);
		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "set cachedId= "+cachedId+" key="+key+" sequence="+sequence);

		switch (key) {
			case "BEGINMEMCACHE" :

				// A snapshot for an unknown path creates the cache first.
				if(memCache == null) {
					addCache(cachedId);
					memCache = (MemCache)getMemCache(cachedId);
				}
				// While this flag is true, managePendingLists parks messages ready to store in
				// snapshotPending until ENDMEMCACHE.
				syncingKCaches.put(cachedId, true);
				
				logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "set received BEGINMEMCACHE cachePath="+cachedId);	
				if (memCache!=null){	
					// An empty key map is replaced by one ordered with the registered comparator
					// before snapshot entries arrive.
					if(memCache.kvmap.size()==0 && cacheComparators.containsKey(cachedId)){
						memCache.kvmap = new ConcurrentSkipListMap<String, KMsg>(cacheComparators.get(cachedId));
					}
					
					if(!isNotaryNode) {
						// previous is -1 for an empty snapshot. For example, previous 42 with a
						// local sequence of 30 sets the sequence to 41, while a local sequence of
						// 50 is kept.
						if((kmsg.getPrevious() != -1)  && (kmsg.getPrevious() >= memCache.getSequence())) {
							// snapshot with at least one data. previous is the sequence of last data.
							memCache.setSequence(kmsg.getPrevious() - 1);
						}
					
						logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "set received BEGINMEMCACHE sequence="+sequence+" previous="+kmsg.getPrevious()+" memCache.sequence="+memCache.getSequence());	
					}
				} else logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "MemCache NULL : "+cachedId);
				break;
				
			case "ENDMEMCACHE" :
				if (memCache!=null){		
				logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "set ENDMEMCACHE cachePath="+cachedId+" HighestRemainingSequence="+memCache.getHighestRemainingSequence()+" msg sequence="+kmsg.getSequence()+" msg previous ="+kmsg.getPrevious());	
					// The snapshot is accepted only when the highest sequence actually held
					// matches ENDMEMCACHE's previous value. Otherwise the flag is cleared and a
					// new snapshot is requested without the leader flag.
					if (memCache.getHighestRemainingSequence()==kmsg.getPrevious()){

						logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, 
							"set ENDMEMCACHE SEQ_OK"
							+" cachePath="+cachedId
							+" memCache.sequence="+ memCache.getSequence()
							+" memCache.getHighestRemainingSequence()="+ memCache.getHighestRemainingSequence()
							+" sequence=" + kmsg.getSequence()
							+" lastChecksum="+ Arrays.toString(kmsg.getBody())
							);

						// Non-notary caches jump to the sequence carried by ENDMEMCACHE.
						if(!isNotaryNode) memCache.setSequence(kmsg.getSequence());

						// Each parked message is removed and replayed through storeData only when
						// newer than the cache's sequence. Older ones are dropped.
						for(KMessage kmsg_pending : memCache.getSnapshotPending() ) {
							memCache.removeSnapshotPending(kmsg_pending);
							if( KMsg.setMessage(kmsg_pending).getSequence() > memCache.getSequence()) {
								storeData(cachedId, KMsg.setMessage(kmsg_pending), isNotaryNode, memCache);
							}
						}
						// Clearing the flag lets later messages go straight to storeData.
						syncingKCaches.put(memCache.getCachePath(), false);
					} else {
						logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, 
							"set ENDMEMCACHE STATE_RE_SYNCING"
							+" cachePath="+cachedId
							+" memCache.sequence="+ memCache.getSequence()
							+" memCache.getHighestRemainingSequence()="+ memCache.getHighestRemainingSequence()
							+" sequence=" + kmsg.getSequence()
							);
						syncingKCaches.put(memCache.getCachePath(), false);
						resyncCaches(cachedId,false, isNotaryNode);
					}
				} else logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "MemCache NULL : "+cachedId);
				break;
			
			default:
				managePendingLists(cachedId, kmsg, fromLeader, isNotaryNode, memCache);			
				break;
		}
		return "OK";
	}
	
	
	
	/**
	 * managePendingLists
	 * @param cachedId
	 * @param kmsg
	 * @param fromLeader
	 * @param isNotaryNode
	 * @param memCache
	 */
	
	public void managePendingLists(String cachedId, KMsg kmsg, boolean fromLeader, boolean isNotaryNode, MemCache memCache ) {
		long sequence = kmsg.getSequence();
		
		if(memCache == null ) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "MemCache NULL : "+cachedId);
			return;
		}
		
		// Gestion des SNAPSHOT à la demande
		if(kmsg.getType() == 13) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "storeData SNAPSHOTRESP cachedId="+cachedId+" key="+kmsg.getKey()+" sequence="+sequence);	
			// Snapshot entries not from the leader are only kept in clientPending.
			if(!fromLeader) {
				kmsg.setType((byte) 8);
				memCache.getClientPending().add(kmsg);
				logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "storeData add pending cachePath="+cachedId+" key="+kmsg.getKey()+" sequence="+sequence);
			}
			else {
				kmsg.setType((byte) 8);
				// Leader entries newer than the cache are applied. Notary nodes apply them through
				// storeData's sequence check; other nodes write them directly with storeLocal.
				if(kmsg.getSequence() > memCache.getSequence()) {
					if(isNotaryNode) storeData(cachedId,kmsg, isNotaryNode, memCache);
					else memCache.storeLocal(kmsg, true);
				}
			}
		}
		
		// Gestion des PUB
		else {
			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "PUB cachedId="+cachedId+" key="+kmsg.getKey()+" sequence="+sequence);
		
			boolean doStore = false;

			// A notary node applies a message only once both leader and client copies have
			// arrived. Whichever arrives first waits in its side's pending list, and the second
			// arrival removes it and stores. A type 14 message from the leader is stored at once.
			// Non-notary nodes store every message.
			if(isNotaryNode) {
				if(fromLeader) {
					
					if (kmsg.getType()==14) {
						doStore=true;
					} else {
						// test pending
						if (!memCache.wasClientPending(kmsg)) {
							logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "storeData msg was NOT pending"+" fromLeader= "+fromLeader+" cachePath="+cachedId+" key="+kmsg.getKey()+" sequence="+sequence);
							memCache.getLeaderPending().add(kmsg);
						} else {
							memCache.removeClientPending(kmsg);
							doStore = true;
						}
					}
				} else { // du client
					if (!memCache.wasLeaderPending(kmsg)) {
						logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "storeData msg was NOT pending"+" fromLeader= "+fromLeader+" cachePath="+cachedId+" key="+kmsg.getKey()+" sequence="+sequence);

						memCache.getClientPending().add(kmsg);
					} else {
						// The copy stored is the one taken from leaderPending, not the client's.
						kmsg = memCache.removeLeaderPending (kmsg);
						doStore=true;
					}
				}		
			} else {
				doStore=true;
			}
			
			if(doStore) {
				// syncingKCaches must hold a flag for the path, which addCache sets. While it is
				// true, the message waits in snapshotPending.
				if (!syncingKCaches.get(cachedId)) { 
					storeData(cachedId, kmsg, isNotaryNode, memCache);
				} else {
					memCache.getSnapshotPending().add(kmsg);	
				}
			}
		}	
	}

	/**
	 * storeData
	 * @param cachedId
	 * @param kmsg
	 * @param isNotaryNode
	 * @param memCache
	 */
	public void storeData(String cachedId, KMsg kmsg, boolean isNotaryNode, MemCache memCache) {
		kmsg.setType((byte) 8);
		
		// Only the next sequence is accepted. With the cache at 10, message 11 is applied, while
		// 10 or 12 logs an error and resyncs this cache.
		if (kmsg.getSequence()==memCache.getSequence()+1){

			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "storeData msg was pending"+" cachePath="+cachedId+" key="+kmsg.getKey()+" sequence="+kmsg.getSequence());

			// On notary nodes the message goes to the listener and the AuthManager, and storeLocal
			// is not called.
			if(isNotaryNode) {
				if(cloneListener!=null){
					cloneListener.onSet(kmsg);
				}
				authManager.handleAutorisationChange(kmsg);
				logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "storeData CRC OK remove pending cachePath="+cachedId+" key="+kmsg.getKey()+" sequence="+kmsg.getSequence());
			} else {
				memCache.storeLocal( kmsg, true);
			}

		}else{

			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, 
				"set ERR SEQ cachePath="+cachedId
				+" sequence="+ kmsg.getSequence()
				+" previous="+ kmsg.getPrevious()
				+" memCache.sequence="+ memCache.getSequence()
				+" memCache.last="+ memCache.getHighestRemainingSequence()
				+" key=" + kmsg.getKey()
				);

			if (node!=null) {
				// Requests a new snapshot of this one cache, not flagged as from the leader.
				resyncCaches(cachedId,false, isNotaryNode);
			}
		}
	}


	/**
	 * Get
	 */
	@Override
	public KMsg get(String cachePath, String key) {
		KMsg kmsg=null;
		MemCache memCache=(MemCache)getMemCache(cachePath);
		if (memCache!=null){
			// Returns null when either the cache or the key is unknown.
			kmsg = (KMsg)memCache.getKvmap().get(key);
		}
		return kmsg;
	}



	@Override
	public boolean isConnected() {
		return isConnected;
	}

	public ClonePreferences getClonePreferences() {
		return clonePreferences;
	}

	public void setClonePreferences(ClonePreferences clonePreferences) {
		this.clonePreferences = clonePreferences;
	}
	
	@Override
	public String[] getCacheList() {
		return cacheList;
	}

	@Override
	public void setCacheList(String[] cache_list) {
		this.cacheList = cache_list;
		// Also rebuilds cachePaths. For example, ["a","b"] gives "a/,b/,".
		cachePaths="";
		for (String cachePath:cache_list) {
			cachePaths += (cachePath+"/,");
		}
	}
	
	/**
	 * 
	 * @return
	 */
	public String getCacheListStr() {
		String cacheList="";
		// Joins with commas and no trailing comma. For example, ["a","b"] gives "a,b", and an
		// empty list gives "".
		for (String cacheListElement : this.cacheList) {
			if (cacheList.isEmpty()) cacheList = cacheListElement;
			else cacheList+=","+cacheListElement;
		}
		return cacheList;
	}

	public void setCacheListStr(String cacheListStr) {
		// cutString drops empty fields, so "a,,b" becomes ["a","b"].
		this.setCacheList(cutString(cacheListStr,","));
	}
	

	public boolean addListnerForUpdate(MemCacheCallback memCacheCallback) {
		boolean ret=false;
		// Returns false and registers nothing when the callback's path is not a registered cache.
		if (memCaches.containsKey(memCacheCallback.getCachePath()) ){
			((KCache)memCaches.get(memCacheCallback.getCachePath())).setCacheCallback( memCacheCallback);
			ret=true;
		}
		return ret;
	}


	
	
	
	@Override
	public synchronized void onConnectedChange(AtomicBoolean connected, NioClient client, boolean isNotaryNode) {
		if(connected.get()) {
			node.addNotary(client);
			try {
				node.subscribe(client);
			} catch (Exception e) {
				logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
			}
			
			// The latch is sized only once per connection round. For example, 3 notaries with none
			// counted gives a latch of 3.
			if(notarysToBeConnected == null)
			notarysToBeConnected = new CountDownLatch(notaries.length-nbNotaryConnected.get());

		  	// Non-notary nodes start the waiting resync thread on every connection. A notary node
		  	// does so only after setSyncing has run.
		  	if (!node.isNotaryNode() || notarySynchronized.get()) {
		  		logger.log_srvMsg("NodeLib", "Clone", Logger.VERB, "onConnectedChange"
								+" notarysToBeConnected.count="+notarysToBeConnected.getCount()
								+" nbNotaryConnected.get()="+nbNotaryConnected.get()
						);
		  		setResyncing(getCacheListStr(), isNotaryNode);
		  	}
		  	// The counter rises after the thread is started, but the thread first waits on the
		  	// latch counted down just below.
		  	nbNotaryConnected.incrementAndGet();
		  	logger.log_srvMsg("NodeLib", "Clone", Logger.VERB, "onConnectedChange"
		  			+" incrementAndGet"
		  			+" nbNotaryConnected.get()="+nbNotaryConnected.get()
		  			+" node.getClientsOfNotary().size()="+ node.getClientsOfNotary().size()
		  			);
		  	notarysToBeConnected.countDown();
		 }
		 else if(client != null && node.getClientsOfNotary().get(client)) {
			 node.removeNotary(client);
			 nbNotaryConnected.decrementAndGet();
			 logger.log_srvMsg("NodeLib", "Clone", Logger.VERB, "onConnectedChange"
			 				+" decrementAndGet"
			 				+" nbNotaryConnected.get()="+nbNotaryConnected.get()
			 				+" node.getClientsOfNotary().size()="+ node.getClientsOfNotary().size()
			 				);
			 // Clears the latch and every syncing flag, and interrupts a waiting resync thread, so
			 // a later connection starts the cycle again.
			 notarysToBeConnected = null;
			 for (Map.Entry<String, Boolean> m : syncingKCaches.entrySet()) {
				 m.setValue(false);
			 }
			 
			 if(syncingThread != null) {
				 syncingThread.interrupt();
			 }
		 }
		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "onConnectedChange connected="+connected.get()+" actual state="+state+" nbNotaryConnected.get()="+nbNotaryConnected.get());
	}

	public ConcurrentHashMap<String, BlockingQueue<MessageEvent>> getMemCachesQueues() {
		return memCachesQueues;
	}


	public String getCachePaths() {
		return cachePaths;
	}


	public void setState(int state) {
		// state is only read back here and logged in onConnectedChange.
		this.state=state;
	}
	public int getState() {
		return state;
	}


	public void setCloneListener(CloneListener cloneListener) {
		this.cloneListener=cloneListener;
	}
	public CloneListener getCloneListener() {
		return cloneListener;
	}

	/**
	 * setAuthManager
	 * @param authManager
	 */
	public void setAuthManager(AuthManager authManager) {
		this.authManager=authManager;
	}
	/**
	 * getAuthManager
	 * @return
	 */
	public AuthManager getAuthManager() {
		return authManager;
	}
	
}
