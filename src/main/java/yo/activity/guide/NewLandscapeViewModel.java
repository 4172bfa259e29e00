/*
 * Builds the list of landscape categories for the new landscapes dialog from the cached showcase,
 * and records which landscapes and groups it showed so they can be marked as notified later.
 * loadItems composes the list on the calling thread or, when the showcase is not loaded yet, on a
 * background task, and publishes it through landscapeItems. commitPendingOnStop or
 * commitPendingOnExit then flags everything recorded by the last non-empty composition and clears
 * that record. selectedLandscape carries the user's pick to the observing guide.
 */
package yo.activity.guide;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.collect.ItemAction;
import rs.lib.collect.ListUtils;
import rs.lib.task.TaskExecutor;

import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.Landscape2;
import yo.host.ui.landscape.livedata.OneShotLiveData;
import yo.host.ui.landscape.repository.ShowcaseViewItemRepository;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;

public class NewLandscapeViewModel extends ViewModel {
   private MutableLiveData<Landscape2> selectedLandscape = new OneShotLiveData<>();
   private MutableLiveData<List<LandscapeCategory>> landscapeItems = new OneShotLiveData<>();
   /**
    * What the last non-empty composition displayed; null before any composition found something
    * and after commitPending.
    */
   private PendingUpdate pendingUpdate;

   public void loadItems() {
      // A loaded showcase is composed at once and published with setValue; otherwise retrieval and
      // composition run on TaskExecutor and the result goes out with postValue, since LiveData
      // only accepts setValue on the main thread.
      boolean ready = YoRepository.geti().getShowcaseRepository().getShowcase() != null;
      if (ready) {
         landscapeItems.setValue(composeItemList());
      } else {
         TaskExecutor.execute(() -> retrieveAndCompose());
      }
   }

   private void retrieveAndCompose() {
      YoRepository.geti().getShowcaseRepository().retrieveShowcase();
      landscapeItems.postValue(composeItemList());
   }

   public List<LandscapeCategory> composeItemList() {
      long ts = System.currentTimeMillis();
      List<LandscapeCategory> visibleLandscapeData = new ArrayList<>();
      LandscapeCategory newLandscapesItem = new LandscapeCategory("newww", rs.lib.calendar.Strings.get("Landscapes"));
      newLandscapesItem.landscapes = new ArrayList<>();

      Showcase cache = YoRepository.geti().getShowcaseRepository().retrieveShowcase();
      PendingUpdate pending = new PendingUpdate();

      DebugLog.logDebugFormatted("NewLandscapeViewModel", "composeItemList: processing %d groups", cache.groups.size());
      for (int i = 0; i < cache.groups.size(); i++) {
         GroupEntity entity = cache.groups.get(i);
         LocalGroupInfo groupInfo = entity.localInfo;
         String groupId = Long.toString(entity.groupId);

         // A new, not yet notified group gets its own category; otherwise its new landscapes go to the shared one
         if (groupInfo.isNew && !groupInfo.isNotified && !entity.serverInfo.landscapes.isEmpty()) {
            LandscapeCategory categoryItem = new LandscapeCategory(groupId, rs.lib.calendar.Strings.get(entity.serverInfo.name));
            categoryItem.landscapes = toLandscapeItems(groupId, entity.serverInfo.landscapes);
            visibleLandscapeData.add(categoryItem);
            // The whole group is recorded so commitPending flags the group itself rather than its
            // single landscapes.
            pending.groups.add(entity);
         } else {
            List<Landscape2> newLandscapeItems = new ArrayList<>();
            // Landscapes of other groups are kept only when their LandscapeInfo is new and not
            // notified; addUniqueLandscape checks the pending list with contains, so one already
            // added by an earlier group is skipped as far as Landscape2 equality matches them.
            collectNewLandscapes(entity, landscapeItem -> addUniqueLandscape(pending, newLandscapeItems, landscapeItem));
            if (!newLandscapeItems.isEmpty()) {
               newLandscapesItem.landscapes.addAll(newLandscapeItems);
            }
         }
      }

      if (!newLandscapesItem.landscapes.isEmpty()) {
         // The shared category is put first and only when it has entries, so every category built
         // here holds at least one landscape, which getSelectedLandscapeId relies on.
         visibleLandscapeData.add(0, newLandscapesItem);
      }

      DebugLog.logDebugFormatted("NewLandscapeViewModel", "composeItemList: finished in %d ms, landscapes=%d, categories %d",
                      System.currentTimeMillis() - ts, newLandscapesItem.landscapes.size(), visibleLandscapeData.size());
      // An empty composition keeps the earlier pendingUpdate instead of replacing it, so a refresh
      // that finds nothing new does not drop items not yet committed.
      if (!pending.isEmpty()) {
         pendingUpdate = pending;
      }
      return visibleLandscapeData;
   }

   private static void addUniqueLandscape(PendingUpdate pending, List<Landscape2> list, Landscape2 landscapeItem) {
      if (pending.landscapes.contains(landscapeItem)) {
         return;
      }
      list.add(landscapeItem);
      pending.landscapes.add(landscapeItem);
   }

   /**
    * Looks each server landscape up by the photo landscape URL built from its numeric id and skips
    * those missing from LandscapeInfoCollection; every item passed on is tagged with the shared
    * "newww" category.
    */
   private void collectNewLandscapes(GroupEntity entity, ItemAction<Landscape2> action) {
      LandscapeInfoCollection landscapeInfoCollection = LandscapeInfoCollection.geti();

      for (int j = 0; j < entity.serverInfo.landscapes.size(); j++) {
         ServerLandscapeInfo serverInfo = entity.serverInfo.landscapes.get(j);
         String url = LandscapeServer.resolvePhotoLandscapeUrl(Integer.toString(serverInfo.id));
         LandscapeInfo info = landscapeInfoCollection.get(url);

         if (info == null) {
            continue;
         }

         if (info.isNew() && !info.isNotified()) {
            action.call(ShowcaseViewItemRepository.toLandscapeItem("newww", serverInfo));
         }
      }
   }

   public void commitPendingOnStop() {
      commitPending();
   }

   public void commitPendingOnExit() {
      commitPending();
   }

   /**
    * Clearing pendingUpdate after the commit makes a second call do nothing, so calling both the
    * stop and the exit variant commits once.
    */
   private void commitPending() {
      if (pendingUpdate == null) {
         return;
      }

      markLandscapesNotified(pendingUpdate.landscapes);
      markGroupsNotified(pendingUpdate.groups);
      pendingUpdate = null;
   }

   private void markLandscapesNotified(List<Landscape2> itemsToUpdate) {
      if (itemsToUpdate.isEmpty()) {
         return;
      }

      long ts = System.currentTimeMillis();
      LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
      for (int i = 0; i < itemsToUpdate.size(); i++) {
         Landscape2 landscapeViewItem = itemsToUpdate.get(i);
         // Each info is found by the view item's id, flagged and applied one by one.
         LandscapeInfo info = collection.get(landscapeViewItem.id);
         info.setNotified(true);
         info.apply();
      }
      DebugLog.logDebugFormatted("NewLandscapeViewModel", "updateLandscapeInfos: items %d in %d ms", itemsToUpdate.size(), System.currentTimeMillis() - ts);
   }

   private void markGroupsNotified(List<GroupEntity> itemsToUpdate) {
      if (itemsToUpdate.isEmpty()) {
         return;
      }

      long ts = System.currentTimeMillis();
      LandscapeShowcaseRepository repository = YoRepository.geti().getShowcaseRepository();
      Showcase cache = repository.getShowcase();

      for (int i = 0; i < itemsToUpdate.size(); i++) {
         GroupEntity updatedGroup = itemsToUpdate.get(i);
         // Only groups still present in the current cache, matched by id, are flagged; the flag is
         // set on the recorded entity, and the whole cache is then saved asynchronously.
         int index = ListUtils.indexOf(cache.groups, new ListUtils.Filter<GroupEntity>() {
            @Override
            protected boolean condition() {
               return ((GroupEntity) item).id == updatedGroup.id;
            }
         });

         if (index != -1) {
            updatedGroup.localInfo.isNotified = true;
         }
      }
      DebugLog.logDebugFormatted("NewLandscapeViewModel", "updateGroups: items %d in %d ms", itemsToUpdate.size(), System.currentTimeMillis() - ts);
      repository.saveAsync(cache);
   }

   /**
    * Converts every landscape of a group without filtering, all tagged with the group's id as
    * category.
    */
   private static List<Landscape2> toLandscapeItems(String categoryId, List<ServerLandscapeInfo> serverPayloads) {
      List<Landscape2> landscapeItems = new ArrayList<>();

      for (int i = 0; i < serverPayloads.size(); i++) {
         landscapeItems.add(ShowcaseViewItemRepository.toLandscapeItem(categoryId, serverPayloads.get(i)));
      }

      return landscapeItems;
   }

   public LiveData<Landscape2> getSelectedLandscape() {
      return selectedLandscape;
   }

   public LiveData<List<LandscapeCategory>> getLandscapeItems() {
      return landscapeItems;
   }

   public void selectLandscape(Landscape2 landscape) {
      selectedLandscape.setValue(landscape);
   }

   /**
    * Picks the landscape the organizer opens by default. If the first category is a group, or the
    * shared one is the only category, its first landscape wins; otherwise the shared category is
    * skipped for the second one. For example [newww, 42] gives the first landscape of group 42,
    * while [newww] alone gives the first shared landscape. Returns null before any list is
    * published or when it is empty.
    */
   public String getSelectedLandscapeId() {
      List<LandscapeCategory> categories = this.landscapeItems.getValue();
      if (categories == null || categories.size() == 0) {
         return null;
      }

      LandscapeCategory first = categories.get(0);
      boolean selectFirstLandscapeInFirstCategory = first.key.equals("newww") && categories.size() == 1 || !first.key.equals("newww");
      if (selectFirstLandscapeInFirstCategory) {
         return first.landscapes.get(0).id;
      }
      return categories.get(1).landscapes.get(0).id;
   }

   /**
    * Bookkeeping of one composition: landscapes placed in the shared category and whole groups
    * shown as their own category.
    */
   private static class PendingUpdate {
      public List<Landscape2> landscapes = new ArrayList<>();
      public List<GroupEntity> groups = new ArrayList<>();

      public boolean isEmpty() {
         return landscapes.isEmpty() && groups.isEmpty();
      }
   }
}
