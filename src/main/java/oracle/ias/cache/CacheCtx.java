package oracle.ias.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * This class represents a region client data structure for Cache. It contains 
 * the information related to the cache region such as diskManager, private
 * attributes, network etc.. Class loaders can be associated with it by name.
 */

class CacheCtx {
  
  String      m_regionName;
  private int m_cacheId;    // cacheId for the named cache
  DiskManager m_diskManager;
  CacheHandleQ   m_handleQ;
  Net         m_net;
  ResponseQ   m_respQ;
  int m_diskIdx = -1;
  long        m_totalSize = 0; //size of cache context
  boolean m_private;
  boolean m_distribute;
  HashMap m_classLoader= null;
  boolean m_useDms;
  String m_cachedumpPath;  //gives path where cache can be dumped
  /**
   * Maps a cacheId (Long) to one region name. Adding the same cacheId again replaces its region.
   */
  HashMap m_notDefinedList;  //list of cacheIds not defined for this region 
  String m_notDefinedSync; //synchronization object
    
  CacheCtx(String name, ClassLoader cl, int index, boolean isPrivate, 
      boolean isDistribute, DiskManager diskManager) {
    m_regionName = name;
    m_diskIdx = index;
    m_private = isPrivate;
    m_distribute = isDistribute;
    m_diskManager = diskManager;
    // Each region context owns its own handle queue, created with a back reference to this
    // context.
    m_handleQ = new CacheHandleQ(this);
    m_net = null;
    m_notDefinedSync = "sync";
    // When a loader is given, it is registered under the region name itself. The map otherwise
    // stays null until setClassLoader is called.
    if ( cl !=null) {
      m_classLoader = new HashMap();
      m_classLoader.put(name,cl);
    }
  }

  int getIndex() {
    return m_diskIdx; 
  }

  String getName(){
    return m_regionName;
  }

  ClassLoader getClassLoader(String clName) {
    if (m_classLoader == null) return null;
    else return (ClassLoader) m_classLoader.get(clName);
  }

  void setClassLoader(String clName, ClassLoader cl) {
    if (m_classLoader == null) m_classLoader = new HashMap();
    m_classLoader.put(clName,cl);
  }

  void removeClassLoader(String clName) {
    if (m_classLoader == null) return;
    else m_classLoader.remove(clName);
  }
 
  void setDms(boolean useDms) { m_useDms = useDms; }
  
  boolean useDms() { return m_useDms; }
 
  DiskManager getDiskManager() {
    return m_diskManager;
  }
  
  CacheHandle getHandle() {
    return m_handleQ.getHandle();
  }
  
  void releaseHandle(CacheHandle h) throws CacheException {
    m_handleQ.releaseHandle(h);
  }

  Net getNet() {
    return m_net;
  }
  
  ResponseQ getResponseQ() {
    return m_respQ;
  }
  
  int getCacheId() { 
    // Once a network channel is attached, the channel's global position replaces the id stored by
    // setNet.
    if (m_net == null || m_net.chan == null) return m_cacheId;
    else return m_net.chan.getGlobalPosition();
  }
  
  void setNet(Net net, int id){
    m_net = net;
    m_cacheId = id;
    // Every call to setNet creates a new ResponseQ, so a context never keeps a response queue
    // across network changes.
    m_respQ = new ResponseQ(this);
  }

  synchronized void updateSize(long size, boolean bAdd) {
    if(bAdd) {
      m_totalSize+= size;
    } else {
      m_totalSize-= size;
    }
  }
  long getTotalSize() { 
    return m_totalSize;
  }
  
  boolean isPrivate() { 
    return m_private;
  }
  
  boolean isDistributed() { 
    return m_distribute;
  }

  /**
   * Returns a logger for the specified region based on the region name.
   */
  Logger getLogger(String baseLogger) {
    return Logger.getLogger(baseLogger + "." + getName());
  }
  
  public String getCacheDumpPath(){
    return m_cachedumpPath;
  }
    
  void addNotDefinedList(long cacheId,String regionName){
    // Only cacheId is the key, so each cacheId records a single region.
    Long keyCacheId = new Long(cacheId);
    synchronized(m_notDefinedSync){
      if (m_notDefinedList == null) m_notDefinedList = new HashMap();
      m_notDefinedList.put(keyCacheId,regionName);
    }
  }
  
  void removeNotDefinedList(String clName, long cacheId) {
    if (m_notDefinedList == null) return;
    else{
      synchronized(m_notDefinedSync){
        // Removal is by cacheId alone; clName does not affect which entry is removed.
        Long keyCacheId = new Long(cacheId);
        m_notDefinedList.remove(keyCacheId);
      }
    }
  }
  
  Long[] getNotDefinedList(String clName) {
    Long[] cacheIds = null;
    synchronized(m_notDefinedSync){
      if (m_notDefinedList == null) {
        cacheIds = new Long[0];
      }else{
      //if clName = null => return all
      //if regionName is on List, return and remove all the cacheIds for this region 
      //if regionName is not on the list, return an empty list
        if (clName == null){
          // For a null name all ids are returned and none are removed.
          Collection currentList = m_notDefinedList.keySet();
          cacheIds = (Long[])currentList.toArray(new Long[0]);
        }else if(m_notDefinedList.containsValue(clName)){
          Collection currentIds = m_notDefinedList.keySet();
          ArrayList sameCacheIds = new ArrayList();
          // The loop walks a snapshot array, so removing entries from the map inside it does not
          // disturb the iteration. Only ids whose region equals clName are removed.
          Long[] ids = (Long[]) currentIds.toArray(new Long[0]);
          for (int i = 0; i < ids.length; i++){
            if (((String)m_notDefinedList.get(ids[i])).equals(clName)){
              sameCacheIds.add(ids[i]);
              m_notDefinedList.remove(ids[i]);
            }
          }
          cacheIds = (Long[]) sameCacheIds.toArray(new Long[0]);                      
        }else{
          cacheIds = new Long[0];
        }
      }
    }
    return cacheIds;
  }
  
  /**
   * Return the notDefined subregions for a given region
   * Path will be /region_level1/region_level2/...(only slash)
   * Return all unique subregions
   */
  String[] getNotDefinedSubRegions(String regionName) {
    String[] currentNotDefinedRegions = null;
    // The trailing slash keeps sibling names out. For "/a" with entries "/a/b/c", "/a/d" and
    // "/ab", the result is {"b", "d"}; "/ab" is skipped.
    String prefixName = regionName + "/";
    int ln = prefixName.length();
    HashMap subRegions = new HashMap();
    synchronized(m_notDefinedSync){
      if (m_notDefinedList != null) {
        currentNotDefinedRegions = 
             (String[])m_notDefinedList.values().toArray(new String[0]);
        for (int i =0; i < currentNotDefinedRegions.length; i++){
          if (currentNotDefinedRegions[i].startsWith(prefixName)){
            String childRegions = 
                currentNotDefinedRegions[i].substring(ln);
            int j =  childRegions.indexOf("/");
            if (j > 0){
              childRegions = childRegions.substring(0, j);
            }
            // The HashMap removes duplicates, so "/a/b/c" and "/a/b/d" yield "b" only once.
            subRegions.put(childRegions,childRegions);
          }
        }
      }
    }
    // If nothing is recorded, the result is an empty array, never null.
    return (String[])subRegions.values().toArray(new String[0]);
  }

  boolean regionIsOnNotDefined(String regionName) {
    String[] current = null;
    synchronized(m_notDefinedSync){
      if (m_notDefinedList == null) return false;
      else current = (String[])m_notDefinedList.values().toArray(new String[0]);
    }
    for (int i = 0; i < current.length; i++){
      // Only exact equality counts; a subregion of regionName does not match.
      if (current[i].equals(regionName)) return true;
    }
    return false;
  }
  
  public void setCacheDumpPath(String path){
     m_cachedumpPath = path;
  }
    
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("[name=");
    sb.append(m_regionName);
    sb.append(" private=");
    sb.append(m_private);
    sb.append(" distribute=");
    sb.append(m_distribute);
    sb.append(" index=");
    sb.append(m_diskIdx);
    sb.append(" disk manager=[");
    sb.append(m_diskManager);
    sb.append("]");
    sb.append("]");

    return sb.toString();
  }
}
