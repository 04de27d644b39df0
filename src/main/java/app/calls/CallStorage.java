/*
 * Builds, in one fixed order, the file-backed helpers for call data: a settings store, a lookup
 * cache in lookup.json and a plans directory. The lookup cache and the call-log source each get a
 * LookupRepository with its own ApiErrorInterceptor. The plan store is chained into a PlanPipeline
 * that an OdooSyncHelper wraps.
 */
package app.calls;

import android.content.Context;

import app.capture.model.PlanStore;
import app.codec.Codecs;
import app.dispatch.CachedStore;
import app.dispatch.LookupRepository;
import app.dispatch.OdooSyncHelper;
import app.dispatch.PlanPipeline;
import app.settings.CallSettingsStore;
import app.ui.LocalCache;

import java.io.File;

/**
 * Owns the {@code <ctx>/calls/} directory and constructs the store helpers rooted in it.
 */
public final class CallStorage {
 public final Context context;
 public final File callDir;

 public final CallSettingsStore callFileStore;
 public final OdooSyncHelper syncQueue;
 public final CachedStore lookupStore;
 public final LookupRepository lookupRepository;
 public final CallLogSource planSource;
 public final LookupRepository planRepository;

 public CallStorage(Context context){
  this.context=context;
  File lParent=context.getFilesDir();
  File lFile=new File(lParent,"calls");
  lFile.mkdirs();
  // callDir must be set before the stores below, which are all rooted in it; mkdirs leaves an
  // existing directory as it is.
  callDir=lFile;
  Codecs lFileCodec=Codecs.FILE;
  callFileStore=new CallSettingsStore(callDir);
  File lFile2=new File(callDir,"lookup.json");
  LocalCache lKeyValueStore=new LocalCache(lFile2,lFileCodec);
  Codecs lCacheCodec=Codecs.CACHE;
  CachedStore lStore=new CachedStore();
  lStore.store=lKeyValueStore;
  lStore.codec=lCacheCodec;
  // The cache gets a lock object of its own, not one shared with the other stores.
  lStore.lock=new Object();
  lookupStore = lStore;
  new PlanSyncRepository(8);
  ApiErrorInterceptor lInterceptor=new ApiErrorInterceptor(12);
  LookupRepository lLookupRepository=new LookupRepository();
  lLookupRepository.api=lookupStore;
  lLookupRepository.dispatch=lInterceptor;
  lookupRepository = lLookupRepository;
  File lFile3=new File(callDir,"plans");
  lFile3.mkdirs();
  PlanStore lPlanStore=new PlanStore(lFile3);
  CallLogSource lSource=new CallLogSource(context,0);
  planSource = lSource;
  ApiErrorInterceptor lInterceptor2=new ApiErrorInterceptor(9);
  LookupRepository lPlanRepository=new LookupRepository();
  lPlanRepository.api=planSource;
  lPlanRepository.dispatch=lInterceptor2;
  planRepository = lPlanRepository;
  PlanSyncRepository lFirst=new PlanSyncRepository(9);
  // The callback receives this before syncQueue is assigned, so that field is still null during
  // construction.
  StorageCallback lCallback=new StorageCallback(this,1);
  PlanSyncRepository lLast=new PlanSyncRepository(10);
  PlanPipeline lPipeline=new PlanPipeline(lFirst,lPlanStore,lCallback,lLast,2);
  OdooSyncHelper secondary=new OdooSyncHelper(3,lPipeline);
  syncQueue=secondary;
 }
}
