package oracle.ias.cache;

import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * Static interface for executing global cache operations and obtaining global cache
 * attributes. 
 * <p>
 * This interface works for both local cache and distributed cache. 
 * It is recommended that you use this interface so that you can
 * test your application with local cache and then switch to distributed cache
 * by configuring it.
 * <p>
 * These methods throw <code>oracle.ias.cache.CacheException</code>
 * when invalid arguments are supplied to the methods, unexpected internal or environmental 
 * errors occur, or the cache does not support the requested operation.
 * <p>Example
 * <code><pre>
 *   Cache.init(new DefaultCacheAttributes());
 *   CacheAttributes attr = Cache.getAttributes();
 * </pre></code>
 *
 *
 * @see oracle.ias.cache.NamedCache
 * @see oracle.ias.cache.NamedCacheAttributes
 */
public class Cache {

  /**
   * Logger name.
   */
  static final String LOGGER_NAME = "oracle.ias.cache";

  /**
   * Cache logger.
   */
  static Logger s_logger = Logger.getLogger(LOGGER_NAME);

  /**
   * Opens, initializes, and starts up the object cache using the default
   * configuration file <code>javacache.properties</code>. Java main routines
   * or resource inclusive routines (such as an EJB instance) that use the
   * cache should do so in a try/finally block after the <code>Cache.open</code>
   * or <code>Cache.init</code> routine and close the cache in the finally block. 
   * @throws CacheException Cache init failure for various reasons.
   */
  public static void open() throws CacheException {
    // With no argument the cache reads javacache.properties. Unlike init, open does not wrap
    // failures through exceptionHandler.
    CacheInternal.open("javacache.properties");
  }

  /**
   * Opens, initializes, and starts up the object cache. Java main routines
   * or resource inclusive routines (such as an EJB instance) that use the
   * cache should do so in a try/finally block after the <code>Cache.open</code>
   * or <code>Cache.init</code> routine and close the cache in the finally block. 
   * @param filename The name of the alternate configuration file.
   * @throws CacheException Cache init failure for various reasons.
   */
  public static void open(String filename) throws CacheException {
    CacheInternal.open(filename);
  }

  /**
   * Sets the cache attributes and then initializes and starts up the cache.
   * @param attrs The cache attributes.
   * @throws CacheException Cache init failure for various reasons.
   */
  public static void init(CacheAttributes attrs) throws CacheException {
    try {
      // Any exception from initialization, checked or not, is rethrown as a CacheException whose
      // message names Cache.init.
      CacheInternal.init(attrs);
    } catch (Exception ex) {
      throw exceptionHandler("Cache.init", ex);
    }
  }

  /**
   * Shuts down the object cache.
   */
  public static void close() {
    CacheInternal.close();
  }

  /**
   * Returns the cache attributes supplied while initializing the cache.
   * @return the interface object that describes the attributes used when 
   * creating the cache.
   * @throws CacheNotAvailableException if cache is not available.
   */
  public static CacheAttributes getAttributes() throws CacheNotAvailableException {
    return CacheInternal.getAttributes();
  }

  /**
   * Returns an estimated number of object on the cache.
   * @return the approximate number of entries in this cache object.
   * @throws CacheNotAvailableException if cache is not available.
   */
  public static int getObjectCount() throws CacheNotAvailableException {
    return CacheInternal.getObjectCount();
  }

  /**
   * Returns the total memory size used by the cached objects.
   * @return the total size.
   * @throws CacheNotAvailableException if cache is not available.
   */
  public static long getCacheSize() throws CacheNotAvailableException {
    return CacheInternal.getCacheSize();
  }

  /**
   * Returns the total size used by the cached objects
   * on the local disk.
   * @return the disk cache size.
   * @throws CacheNotAvailableException if cache is not available.
   */
  public static long getLocalDiskCacheSize()
    throws CacheNotAvailableException {
    return CacheInternal.getLocalDiskCacheSize();
  }

  /**
   * Returns the total size used by the cached objects
   * on the distributed disks.
   * @return the size of the disks in this distributed system.
   * @throws CacheNotAvailableException if cache is not available.
   * @see #getLocalDiskCacheSize
   */
  public static long getDistributedDiskCacheSize()
    throws CacheNotAvailableException {
    return CacheInternal.getDistributedDiskCacheSize();
  }

  /**
   * Resets the cache attributes. When you modify the attributes, then you
   * must pass it to this method to update the cache.
   * @param attrs the new set of cache attributes.
   * @throws CacheNotAvailableException if cache is not available, or 
   * invalid arguments is given
   */
  public static void resetAttributes(CacheAttributes attrs)
    throws CacheNotAvailableException {
    CacheInternal.resetAttributes(attrs);
  }
  
  /**
   * Invalidates the entire cache.
   * <p>
   * It is similar to calling the {@link #invalidate(boolean)} with 
   * <code>false</code> as the value for the <code>localOnly</code> argument.
   * @throws CacheException if invalid argument is given.
   * @see #destroy()
   * @see #destroy(boolean)
   */
  public static void invalidate() throws CacheException {
    try {
      // The flag passed to globalInvalidate is the inverse of localOnly. Passing true here
      // invalidates across the whole distributed system, the same as invalidate(false).
      CacheInternal.globalInvalidate(true);
    } catch (Exception ex) {
      throw exceptionHandler("Cache.invalidate", ex);
    }
  }
  
  /**
   * Invalidates the entire cache.
   * @param localOnly specifies the cache objects being invalidated are
   *                  located on this node ONLY or in the entire distributed 
   *                  system.       
   * @throws CacheException if invalid argument is given.
   * @see #destroy()
   * @see #destroy(boolean)
   */
  public static void invalidate(boolean localOnly) throws CacheException {
    try {
      // This negation is required: localOnly true becomes false for globalInvalidate, which keeps
      // the invalidation on this node.
      CacheInternal.globalInvalidate(!localOnly);
    } catch (Exception ex) {
      throw exceptionHandler("Cache.invalidate", ex);
    }
  }

  /**
   * Removes and invalidates the cache objects for all regions.
   * It is similar to calling the {@link #destroy(boolean)} with 
   * <code>false</code> as the value for the <code>localOnly</code> argument.
   * @throws CacheException if invalid argument is given.
   * @see #destroy(boolean)
   * @see #invalidate()
   * @see #invalidate(boolean)
   */
  public static void destroy() throws CacheException {
    try {
      // As with invalidate, true here means the whole distributed system, so destroy() acts like
      // destroy(false).
      CacheInternal.globalDestroy(true);
    } catch (Exception ex) {
      throw exceptionHandler("Cache.destroy", ex);
    }
  }
  
  /**
   * Removes and invalidates the cache objects for all regions.
   * @param localOnly specifies the cache objects being destroyed are
   *                  located on this node ONLY or in the entire distributed 
   *                  system.
   * @throws CacheException if invalid argument is given.
   * @see #destroy()
   * @see #invalidate()
   * @see #invalidate(boolean)
   */
  public static void destroy(boolean localOnly) throws CacheException {
    try {
      // Same inversion as invalidate(boolean): localOnly true is passed as false.
      CacheInternal.globalDestroy(!localOnly);
    } catch (Exception ex) {
      throw exceptionHandler("Cache.destroy", ex);
    }
  }

  /**
   * Returns the version number of the product.
   * @return Cache version string. 
   */
  public static String getVersion() {
    return CacheInternal.getVersion();
  }

  /**
   * Dumps the cache information for debugging.
   */
  public static void dump() {
    // A null target is passed; what dump writes to in that case is decided by CacheInternal.
    CacheInternal.dump(null);
  }

  /**
   * Checks if the cache is ready to receive requests.
   * @return <code>true</code> if the cache is ready, <code>false</code> otherwise.
   */
  public static boolean isReady() {
    return CacheInternal.isReady();
  }
  
  /**
   * Returns whether the cache is distributed or not.
   * @return the cache type. <code>true</code> if the cache is distributed, <code>false</code> otherwise.
   */
  public static boolean isDistributed() {
    return CacheInternal.isDistributed();
  }
  
  /**
   * Returns a list of all cache object handles in the cache.
   * @return the list of all cached object handles. 
   */
  public static Enumeration listCacheObjects() {
    return CacheInternal.listCacheObjects();
  }
  
  /**
   * Returns a list of cache object handles which are in the given cache region.
   * @param regionName the cache region name such as <code>"/abc/def"</code>.
   * @return the list of cached object handles. 
   */
  public static Enumeration listCacheObjects(String regionName) {
    return CacheInternal.listCacheObjects(regionName);
  }
  
  /**
   * Sets the verbosity level for the cache logger.
   * @param level the logging verbosity level.
   * @see java.util.logging.Logger 
   */
  public static void setLogSeverity(int level) {
    // The int level is translated to a java.util.logging Level before it is applied. Loggers named
    // below "oracle.ias.cache" that have no level of their own inherit it.
    s_logger.setLevel(CacheLogger.getMappedLogLevel(level));
  }

  /**
   * Returns the unique ID of the cache. 
   * @return Cache Id associated with the cache.
   */
  public static int getCacheId() {
    // This reads the field directly with no availability check, so it does not throw when the
    // cache is not open.
    return CacheInternal.cacheId;
  }

  /**
   * Updates stats for the cache.
   */
  public static void updateStats() {
    CacheInternal.updateStats();
  }

  /**
   * Returns the unique address representation of the cache.
   * @return the cache address associated with the cache.
   */
  public static String getCacheAddress() {
    // This is a plain field read with no availability check, unlike getCacheAddressObject.
    return CacheInternal.cacheAddress;
  }

  /**
   * Returns the unique address representation of the cache.
   * @return the cache address associated with the cache object.
   * @throws CacheException if the address cannot be obtained.
   */
  public static CacheAddress getCacheAddressObject() throws CacheException {
    try {
      // Any failure while resolving the local address is wrapped as a CacheException naming this
      // method.
      return CacheInternal.getLocalAddressObject(null);
    } catch (Exception ex) {
      throw Cache.exceptionHandler("Cache.getCacheAddressObject", ex);
    }
  }

  /**
   * Returns the host information of live caches which are participating
   * in the same distributed system with this cache.
   * @throws CacheException if invalid argument is given.
   * @return the host information array.
   */
  public static CacheHostInfo[] getActiveHostInfo() throws CacheException {
    return CacheInternal.getActiveHostInfo(null);
  }

  /**
   * Returns an array of named caches which have been created during this session. 
   * @throws CacheException if the caller is not authorized. 
   * @return the array of <code>NamedCache</code> objects.
   * @see #createNamedCache(String, NamedCacheAttributes, Attributes, boolean)
   * @see #getNamedCache(String)
   */
  public static NamedCache[] getNamedCaches() throws CacheException {
    return CacheInternal.getNamedCaches();
  }

  /**
   * Returns a single named cache which was created during this session. 
   * @param regionName can be a cache region name or a named cache region name.
   * @throws CacheException if invalid argument is given.
   * @return the <code>NamedCache</code> object.
   * @see #createNamedCache(String, NamedCacheAttributes, Attributes, boolean)
   * @see #getNamedCaches()
   */
  public static NamedCache getNamedCache(String regionName)
    throws CacheException {
    return CacheInternal.getNamedCache(regionName);
  }

  /**
   * Creates a namespace for the named cache.
   * <p>Use the <code>getNamedCache</code> method to obtain the reference
   * and then use the <code>NamedCache</code> to operate on that namespace.
   * @param regionName Unique name for the named cache region.
   * @param attr  The configuration for this named cache.
   * @param userattr one attribute for this named cache.
   * @param reset If it is true, the attribute change is allowed. 
   * @return <code>true</code> if the named cache can be created with the given
   *         arguments properly.
   * @throws CacheException if invalid argument is given.
   * @see #getNamedCaches()
   * @see oracle.ias.cache.NamedCacheAttributes
   */
  public static boolean createNamedCache(String regionName, 
                                         NamedCacheAttributes attr, 
                                         Attributes userattr, boolean reset)
    throws CacheException {
    return CacheInternal.createNamedCache(regionName, attr, userattr, reset);
  }

  /**
   * Returns the disk root path from the Cache manager.
   * @throws CacheException if invalid argument is given.
   * @return the disk cache path.
   * @see #getDiskCacheRootPath(String)
   */
  public static String getDiskCacheRootPath() throws CacheException {
    return CacheInternal.getDiskCacheRootPath();
  }

  /**
   * Returns the disk root path of a specific named cache from the Cache manager.
   * @param regionName name of the named cache.
   * @throws CacheException if invalid argument is given.
   * @return the disk cache path.
   * @see #getDiskCacheRootPath() 
   */
  public static String getDiskCacheRootPath(String regionName) 
    throws CacheException {
    return CacheInternal.getDiskCacheRootPath(regionName);
  }

  /**
   * Returns a new DefaultCacheLogger, or null if it cannot be created. 
   */
  public static CacheLogger getCacheLogger() {
    DefaultCacheLogger logger = null;
    try {
      // A CacheException from the logger's constructor is swallowed, so callers must handle a null
      // return.
      logger = new DefaultCacheLogger(4);
    } catch (CacheException ce) {
    }
    return logger;
  }

  /**
   * This returns the exception rather than throwing it. Callers write "throw
   * exceptionHandler(...)" so the compiler sees that the method ends there.
   */
  private static CacheException exceptionHandler(String mname, Exception exp) {
    // The message is EXP_EXCEPTIONIN followed by a space and the public method name, e.g.
    // "<EXP_EXCEPTIONIN> Cache.destroy".
    return CacheInternal.exceptionHandler(
        CacheInternal.EXP_EXCEPTIONIN + " " + mname, exp);
  }
  
  /**
   * Returns the unique ID of the group leader. 
   * @return the cache ID of the current group leader.
   * @throws CacheException if the ID cannot be obtained.
   */
  public static int getGroupLeaderID() throws CacheException {
    return CacheInternal.getGroupLeaderID();
  }
}
