/*
 * Brings the locally cached showcase up to date with the server and queues LandscapeInfo objects
 * for the landscapes it lists. doRun loads the cache through LandscapeShowcaseRepository. It asks
 * the server for the version only when a cache exists and the last check is overdue, and downloads
 * the full showcase when the version differs, the version request fails or there is no cache. A
 * download is merged into the cached groups by update(), which also fills myNewItemMap. doFinish
 * then saves the result through the repository and puts the queued LandscapeInfo objects into the
 * shared LandscapeInfoCollection, while a static flag lets only one instance run at a time.
 */
package yo.lib.model.landscape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.collect.ListUtils;
import rs.lib.task.ResultTask;
import rs.lib.util3.DebugFlags;
import rs.lib.l.task.AsyncTask2;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.api.ShowcaseResponseWrapper;
import yo.lib.model.landscape.api.ShowcaseWebClient;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.api.model.ServerShowcaseInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.server.LandscapeServer;

/**
 * Packs checking version, requesting showcase, updating db and updating LandscapeInfo-s which belong
 * to the showcase.
 *
 */
public class CheckShowcaseVersionTask extends ResultTask<Showcase> {
    /**
     * When a cache is first created, this is compared with ourShowcaseIntroductionVersionCode: if
     * the install code is at least the introduction code, that first download is treated as a
     * first load and its groups are not flagged as new.
     */
    public static int ourInstallVersionCode;
    public static int ourShowcaseIntroductionVersionCode;

    private boolean myIsTestingDelay = false;
    /**
     * LandscapeInfo objects waiting to be added, keyed by resolved photo landscape URL; update()
     * fills it so a landscape listed in several groups is created once, and doFinish empties it.
     */
    public Map<String, NewItem>  myNewItemMap = new HashMap<String, NewItem>();
    private final ShowcaseWebClient myShowcaseWebClient;
    private Showcase myShowcase;
    /**
     * Shared by all instances: set in doStart and cleared in doFinish, so starting a second task
     * before the first has finished throws.
     */
    private static boolean ourIsRunning = false;
    private final LandscapeShowcaseRepository myRepository;

    public static final String LOG_TAG = "CheckShowcaseVersionTask";
    /**
     * Only one task of this class can run at a time
     */
    public CheckShowcaseVersionTask(LandscapeShowcaseRepository repository) {
        myShowcaseWebClient = new ShowcaseWebClient();
        myRepository = repository;
    }

    @Override
    protected void doStart() {
        if (ourIsRunning) throw new IllegalStateException("Already running");
        // Replaced in doRun by a fresh read from the repository's database.
        myShowcase = myRepository.getShowcase();
        ourIsRunning = true;
        super.doStart();
    }

    @Override
    protected void doRun() {
    	DebugLog.logDebugTagged(LOG_TAG, "run");
    	delayTest();
    	boolean isShowcaseLoaded = loadShowcaseFromCache();
        // With no cache this yields false without any network call, which forces the download
        // below.
        boolean isVersionOk = checkShowcaseVersion(isShowcaseLoaded);
    	if (isCancelled()) {
    		return;
    	}
    	
    	// request showcase
    	ShowcaseResponseWrapper showcaseResponse = null;
    	boolean isDownloaded = false;
    	// Cases: cache loaded and check not due gives isVersionOk true, so nothing is requested;
    	// cache loaded, check due and equal remote version also skips the download; a differing
    	// version, a failed version request or no cache leads here.
    	if (!isVersionOk || !isShowcaseLoaded) {
    		DebugLog.logSevereFormatted(LOG_TAG,"run: getting from server ...");
    		showcaseResponse = myShowcaseWebClient.requestShowcase();
        	if (showcaseResponse == null) {
                DebugLog.logDebugTagged(LOG_TAG,"run: ERROR getting showcase");
        	}
        	else {
        		// A response that carries no showcase counts as a failed download, just like a
        		// null response.
        		isDownloaded = showcaseResponse.getShowcase() != null;
                // getShowcase() is dereferenced only after the null test on the line above.
                if (isDownloaded) DebugLog.logSevereFormatted(LOG_TAG,"run: arrived %d groups", showcaseResponse.getShowcase().groups.size());
        	}
    	}
    	
    	if (isCancelled()) return;
    	
    	if (isDownloaded) {
    		updateShowcaseWithDownloaded(showcaseResponse);
    	}
    	
    	boolean versionCheckWasPerformed = false;
    	// The check timestamp moves forward after a download and also whenever the loaded cache
    	// was judged current, which includes runs where no version request was due; otherwise it
    	// stays unchanged so the next run is still overdue.
    	if (isDownloaded || (isVersionOk && isShowcaseLoaded)) {
    		versionCheckWasPerformed = true;
    	}
    	
    	if (versionCheckWasPerformed) {
    		myShowcase.entity.versionCheckTimestamp = System.currentTimeMillis();
    	}
    	
    	// Only a run with neither a cache nor a download fails; a stale cache with a failed
    	// download still finishes normally.
    	boolean hasError = !(isDownloaded || isShowcaseLoaded);
    	if (hasError) {
    		finishWithError(new LibException("error", "Problem getting showcase"));
    		return;
    	}
    	
    	// The result is set only for downloads, so doFinish saves to the repository only when new
    	// server data arrived; a null result means the cache was kept.
    	if (isDownloaded) {
    		setResult(myShowcase);
    	}
	}

	/**
	 * Creates an empty Showcase when there was no cache, merges the server data into it and stores
	 * the raw response JSON, which LandscapeShowcaseRepository later parses to rebuild each
	 * group's server info.
	 */
	private void updateShowcaseWithDownloaded(ShowcaseResponseWrapper showcaseWrapper) {
		ServerShowcaseInfo info = showcaseWrapper.getShowcase();
    	
    	if (myShowcase == null) {
    		// create new cache data
    		DebugLog.logSevereFormatted(LOG_TAG,"updateShowcaseWithDownloaded: creating cache ...");
            myShowcase = new Showcase();
            myShowcase.entity = new ShowcaseEntity();
            myShowcase.groups = new ArrayList<GroupEntity>();
            // Example: install code 30 and introduction code 20 give true, so groups from this
            // first download are not flagged new; install code 10 gives false, so every downloaded
            // group is flagged new.
            myShowcase.entity.isFirstLoad = ourInstallVersionCode >= ourShowcaseIntroductionVersionCode;
        }
        else {
        	// With an existing cache, any group not seen before counts as new.
        	myShowcase.entity.isFirstLoad = false;
        }
        
        update(myShowcase, info);
        myShowcase.entity.serverJson = showcaseWrapper.getJson();	
	}

	private boolean checkShowcaseVersion(boolean isShowcaseLoaded) {
		// A version request is made only for a loaded cache whose last check is overdue.
		boolean isTimeForVersionCheck = isTimeForVersionCheck() && isShowcaseLoaded;
		ServerShowcaseInfo remoteShowcase = isTimeForVersionCheck ? requestVersion() : null;
		boolean result;
		if (remoteShowcase != null) {
			// Equal parsed timestamps mean the cached showcase matches the server.
			result = Showcase.getTimeFromString(remoteShowcase.versionTimestamp) == myShowcase.getVersionUpdateTime();
			DebugLog.logDebugFormatted(LOG_TAG, "run: versionOk=%b", result);
		} else {
			// Not due gives true, so the cache is accepted as is; due but the request failed gives
			// false, which makes doRun download the whole showcase.
			result = !isTimeForVersionCheck;
		}
		
		return result;
	}

	private boolean loadShowcaseFromCache() {
		// Reads the database again even when the repository already holds a showcase in memory.
		myShowcase = myRepository.loadShowcase();
		boolean result = myShowcase != null;
		if (result) {
			DebugLog.logDebugFormatted(LOG_TAG, "run: cache records %d, total=%d", myShowcase.groups.size(), myShowcase.entity.groupCount);
		}
		
		return result;
	}
    /**
     * @param cacheInfo - where to update
     * @param serverInfo - update from
     */
    private void update(Showcase cacheInfo, ServerShowcaseInfo serverInfo) {
    	// Rebuilds cacheInfo.groups in server order: groups are matched to cached ones by groupId,
    	// cached groups the server no longer lists are dropped, and landscapes not yet in
    	// LandscapeInfoCollection are queued in myNewItemMap.
    	long t = System.currentTimeMillis();
    	cacheInfo.entity.versionTimestamp = serverInfo.versionTimestamp;
    	cacheInfo.entity.groupCount = serverInfo.totalGroupCount;

    	List<GroupEntity> localGroups = cacheInfo.groups;
    	// The old list is kept only for lookup; anything not matched in it is discarded.
    	cacheInfo.groups = new ArrayList<GroupEntity>();
    	long time = System.currentTimeMillis();
    	final List<ServerGroupInfo> serverGroups = serverInfo.groups;
    	for (int i = 0; i < serverGroups.size(); i++) {
    		final ServerGroupInfo groupInfo = serverGroups.get(i);
    		int localGroupId = ListUtils.indexOf(localGroups, new ListUtils.Filter<GroupEntity>() {				
				@Override
				protected boolean condition() {
					return item.groupId == groupInfo.id;
				}
			});
    		
    		// indexOf gives -1 when no cached group has this id.
    		boolean isNewGroup = localGroupId == -1;
    		
    		GroupEntity newGroup = Showcase.convertToGroupEntity(groupInfo, cacheInfo.entity.id);
    		// New groups get the timestamp and the new, unnotified state only when this is not a
    		// first load.
    		if (isNewGroup && !cacheInfo.entity.isFirstLoad) {
    			newGroup.localInfo.timestamp = time;
    			newGroup.localInfo.isNew = true;
    			newGroup.localInfo.isNotified = false;
    			DebugLog.logDebugFormatted(LOG_TAG,"update: new group %s", groupInfo.id);
    		}
    		
			if (!isNewGroup) {
				// copy cache info
				newGroup.localInfo = localGroups.get(localGroupId).localInfo;
				newGroup.serverJson = "";
			}
			
			// alien LandscapeInfo 
    		LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();

			// find or create corresponding LandscapeInfo
			List<ServerLandscapeInfo> landscapes = newGroup.serverInfo.landscapes;
    		// A group without a landscape list aborts the whole update with an exception.
    		if (landscapes == null) {
    			throw new IllegalStateException("landscapes are null");
    		}
    		for(int j = 0; j < landscapes.size(); j++) {
    			ServerLandscapeInfo landscapeInfo = landscapes.get(j);
    			String id = Long.toString(landscapeInfo.id);
    			// Landscapes are identified by this resolved URL both in the collection and in
    			// myNewItemMap.
    			String url = LandscapeServer.resolvePhotoLandscapeUrl(id);
    			LandscapeInfo info = infoCollection.get(url);
    			if (info != null) {
    				// there is already a LandscapeInfo
    				continue;
    			}
    			
    			// A landscape listed in two groups is queued once.
    			if (myNewItemMap.containsKey(url)) {
    				// item is already awaiting for creation
    				continue;
    			}
    			
    			// create LandscapeInfo 
    			NewItem newItem = new NewItem();
    			newItem.info = new LandscapeInfo(url, SystemContext.getInstance().taskRunner);
    			
    			// Landscapes of a new group, or of any group on a first load, are queued without
    			// the new flag; only the group itself carries it.
    			if (isNewGroup || (!isNewGroup && cacheInfo.entity.isFirstLoad)) {
    				// new group item or first load
    				myNewItemMap.put(url, newItem);
    				continue;
    			}
    			
    			// check if the landscape is known to the repository
    			ServerLandscapeInfo oldInfo = myRepository.getLandscapeInfo(id); 
    			// Inside an already cached group, a landscape the repository's landscape map does
    			// not know is flagged new.
    			if (oldInfo == null) {
    				DebugLog.logDebugFormatted(LOG_TAG,"update: new landscape %s", id);
    				// mark as new
    				newItem.isNew = true;
    			}
    			
    			myNewItemMap.put(url, newItem);
    		}
    		
    		cacheInfo.groups.add(newGroup);
    	}
    	
    	DebugLog.logDebugFormatted(LOG_TAG,"upadate: finished in %d ms", System.currentTimeMillis() - t);
    }
    
    @Override
    protected void doFinish(AsyncTask2 task) {
    	// Cleared before the cancel check so that a cancelled task does not block later ones.
    	ourIsRunning = false;
    	
    	boolean isCancelled = isCancelled();
    	DebugLog.logSevereFormatted(LOG_TAG,"doFinish: isCancelled=%b", isCancelled);
    	if (isCancelled) return;
    	
    	// record result in cache
    	Showcase result = getResult();
    	if (result != null) {
    		// Saves myShowcase, the same object that doRun set as result.
    		myRepository.saveAsync(myShowcase);
    	}
    	
    	// create delayed LandscapeInfo.
    	if (myNewItemMap.isEmpty()) {
    		return;
    	}
    	
    	long now = System.currentTimeMillis();
		LandscapeInfoCollection alienInfoCollection = LandscapeInfoCollection.geti();
    	Iterator<Map.Entry<String, NewItem>> i = myNewItemMap.entrySet().iterator();
    	while (i.hasNext()) {
    		NewItem item = i.next().getValue();
    		LandscapeInfo info = item.info;
    		// Entries whose LandscapeInfo the collection already contains are dropped, so the
    		// logged count covers only those added.
    		boolean isWorthAdding = !alienInfoCollection.contains(info);
			if (!isWorthAdding) {
				i.remove();
				continue;
			}
    		alienInfoCollection.put(info);
    		// Only items flagged in update() get the new, unnotified state with the current time.
    		if (!item.isNew) continue;
    		info.setNew(true);
    		info.setNotified(false);
    		info.setTimestamp(now);
    	}
    	
    	DebugLog.logDebugFormatted(LOG_TAG,"doFinish: %d LandscapeInfo added", myNewItemMap.size());
    	myNewItemMap.clear();
    }

	/**
	 * errorFinish is posted to the thread controller instead of being called from doRun; the
	 * lambda returns kotlin.Unit because the posted callback is a Kotlin function type.
	 */
	private void finishWithError(final LibException e) {
		// finish via the thread controller
		getThreadController().post(() -> {
			errorFinish(e);
			return kotlin.Unit.INSTANCE;
		});
	}

	/**
	 * Blocks the running thread for ten seconds when myIsTestingDelay is set; an interrupt is only
	 * printed.
	 */
	private void delayTest() {
		if (!myIsTestingDelay) return;
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private ServerShowcaseInfo requestVersion() {
		DebugLog.logSevereFormatted(LOG_TAG,"getting version from server");
		// A null result makes checkShowcaseVersion report the version as not ok, which leads to a
		// full download.
		ServerShowcaseInfo result = myShowcaseWebClient.requestShowcaseVersion();
    	if (result == null) {
            DebugLog.logDebugTagged(LOG_TAG,"run: ERROR getting version");
    	}
    	
    	return result;
	}

	/**
     * return true if version check is long time overdue
     */
	private final boolean isTimeForVersionCheck () {
		// Example: with the one-day limit of 86,400,000 ms, a last check 25 hours ago (90,000,000
		// ms) is overdue; with no showcase a check is never due.
		long overdue = DebugFlags.isShortVersionDelay ? TimeUnit.SECONDS.toMillis(10) : TimeUnit.DAYS.toMillis(1);
		if (myShowcase == null) return false;
		long timePassed = System.currentTimeMillis() - myShowcase.entity.versionCheckTimestamp;
		return timePassed > overdue;
	}

	/**
	 * Pairs a pending LandscapeInfo with whether doFinish must mark it as new.
	 */
	private static class NewItem {
		public boolean isNew;
		public LandscapeInfo info;
		
	}
    
	
}
