package oracle.ias.cache;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.NetworkAddress;

/**
 * The cache engine behind the Cache API. There is one cache in a JVM: init starts it (the
 * task queue and its worker threads, the default context and, when distributed, its network)
 * and close stops all of it.
 */
public class CacheInternal {
  static final String DEFAULT_CONTEXT = "000DEFAULT_CONTEXT$$";
  static final String VERSION = "1.0";
  static final String EXCEPTION_BUNDLE = "oracle.ias.cache.CacheExceptions";
  /** milliseconds to wait for the answers of other caches */
  static final int RESPONSE_TIMEOUT = 60000;

  static Logger logger = Logger.getLogger(Cache.LOGGER_NAME);
  static String EXP_EXCEPTIONIN;
  static String EXP_INVALARG;
  static {
    initExceptionLocale();
  }

  static CacheAttributes cAttr = null;
  static int cacheId = 0;
  static String cacheAddress = null;

  private static boolean ready = false;
  private static Hashtable contexts = new Hashtable();
  private static Hashtable namedCaches = new Hashtable();
  /** the CacheObjectInfo of the objects in the cache */
  private static Vector objects = new Vector();
  private static Handler logHandler = null;

  /**
   * Loads the exception messages; null when the bundle cannot be read.
   */
  public static ResourceBundle initExceptionLocale() {
    try {
      ResourceBundle rb = ResourceBundle.getBundle(EXCEPTION_BUNDLE);
      EXP_EXCEPTIONIN = rb.getString("EXP_EXCEPTIONIN");
      EXP_INVALARG = rb.getString("EXP_INVALARG");
      return rb;
    } catch (MissingResourceException e) {
      return null;
    }
  }

  /**
   * Reads the settings from a file, or from the class path when there is no such file, then
   * starts the cache.
   */
  static void open(String file) throws CacheException {
    CacheAttributes attrs = new CacheAttributes();
    attrs.readConfig(file, !new File(file).exists());
    init(attrs);
  }

  static synchronized void init(CacheAttributes attrs) throws CacheException {
    if (ready) return;
    if (attrs == null) throw new InvalidArgumentException(EXP_INVALARG + ": attributes");
    cAttr = attrs;
    startLogging();
    ThreadPool.init(ThreadPool.DEFAULT_MIN, ThreadPool.DEFAULT_MAX, TaskQ.getInstance());
    CacheCtx ctx = new CacheCtx(DEFAULT_CONTEXT, null, 0, false, attrs.distribute,
                                new DiskManager(attrs.diskPath));
    contexts.put(DEFAULT_CONTEXT, ctx);
    try {
      if (attrs.distribute) {
        Net net = new Net(attrs, ctx);
        ctx.setNet(net, net.chan.getGlobalPosition());
      }
      cacheId = ctx.getCacheId();
      cacheAddress = getLocalAddressObject(ctx).toString();
    } catch (CacheException e) {
      stop();
      throw e;
    }
    ready = true;
    logger.log(Level.INFO, "Cache " + cacheId + " at " + cacheAddress + " is started.");
  }

  static synchronized void close() {
    if (!ready) return;
    ready = false;
    logger.log(Level.INFO, "Cache " + cacheId + " at " + cacheAddress + " is closing.");
    stop();
  }

  private static void stop() {
    Net net = getDefaultContext().getNet();
    if (net != null) net.close();
    TaskQ.getInstance().rest();
    ThreadPool.term();
    contexts.clear();
    namedCaches.clear();
    objects.clear();
    if (logHandler != null) {
      logger.removeHandler(logHandler);
      logger.setUseParentHandlers(true);
      logHandler.close();
      logHandler = null;
    }
  }

  /**
   * The cache logger takes the severity of the settings; with a log file, its records go there.
   */
  private static void startLogging() throws CacheException {
    Cache.setLogSeverity(cAttr.logSeverity);
    if (cAttr.logFileName != null) {
      try {
        logHandler = new FileHandler(cAttr.logFileName, true);
      } catch (IOException e) {
        throw new InvalidArgumentException(EXP_INVALARG + ": logFileName " + e.getMessage(), e);
      }
      logHandler.setFormatter(new SimpleFormatter());
      logger.addHandler(logHandler);
      logger.setUseParentHandlers(false);
    }
  }

  private static CacheCtx getDefaultContext() {
    return (CacheCtx) contexts.get(DEFAULT_CONTEXT);
  }

  private static void checkReady() throws CacheNotAvailableException {
    if (!ready) throw new CacheNotAvailableException(EXP_EXCEPTIONIN + " CacheInternal");
  }

  static CacheAttributes getAttributes() throws CacheNotAvailableException {
    checkReady();
    return cAttr;
  }

  static void resetAttributes(CacheAttributes attrs) throws CacheNotAvailableException {
    checkReady();
    if (attrs == null) throw new CacheNotAvailableException(EXP_INVALARG + ": attributes");
    cAttr = attrs;
    Cache.setLogSeverity(attrs.logSeverity);
  }

  static int getObjectCount() throws CacheNotAvailableException {
    checkReady();
    return objects.size();
  }

  static long getCacheSize() throws CacheNotAvailableException {
    checkReady();
    long size = 0;
    for (Enumeration e = contexts.elements(); e.hasMoreElements(); ) {
      size += ((CacheCtx) e.nextElement()).getTotalSize();
    }
    return size;
  }

  static long getLocalDiskCacheSize() throws CacheNotAvailableException {
    checkReady();
    return getDefaultContext().getDiskManager().getSize();
  }

  /**
   * The disk cache sizes of all live caches, this one included.
   */
  static long getDistributedDiskCacheSize() throws CacheNotAvailableException {
    long size = getLocalDiskCacheSize();
    CacheCtx ctx = getDefaultContext();
    if (ctx.getNet() == null) return size;
    CacheHandle cb = ctx.getHandle();
    try {
      ctx.getNet().broadcast(new Task(Task.DISKSIZE, null, ctx), cb, Channel.NORMAL);
      cb.resp.waitFor(RESPONSE_TIMEOUT);
      for (int i = 0; cb.resp.retObj != null && i < cb.resp.retObj.size(); i++) {
        size += ((Long) cb.resp.retObj.elementAt(i)).longValue();
      }
    } catch (Exception e) {
      logger.log(Level.WARNING, "Unable to get the disk cache sizes", e);
    } finally {
      try { cb.release(); } catch (CacheException e) {}
    }
    return size;
  }

  static void updateStats() {
    for (Enumeration e = contexts.elements(); e.hasMoreElements(); ) {
      ((CacheCtx) e.nextElement()).getDiskManager().update();
    }
  }

  /**
   * Invalidates the objects of this cache, and with global those of all caches.
   */
  static void globalInvalidate(boolean global) throws CacheException {
    checkReady();
    for (int i = 0; i < objects.size(); i++) ((CacheObjectInfo) objects.elementAt(i)).valid = Boolean.FALSE;
    logger.log(Level.FINE, "Cache invalidated.");
    broadcast(global, Task.INVALIDATE);
  }

  /**
   * Removes the objects of this cache, and with global those of all caches.
   */
  static void globalDestroy(boolean global) throws CacheException {
    checkReady();
    objects.clear();
    for (Enumeration e = contexts.elements(); e.hasMoreElements(); ) {
      CacheCtx ctx = (CacheCtx) e.nextElement();
      ctx.updateSize(ctx.getTotalSize(), false);
    }
    logger.log(Level.FINE, "Cache destroyed.");
    broadcast(global, Task.DESTROY);
  }

  private static void broadcast(boolean global, int taskType) throws CacheException {
    CacheCtx ctx = getDefaultContext();
    if (global && ctx.getNet() != null) {
      ctx.getNet().broadcast(new Task(taskType, null, ctx), null, Channel.NORMAL);
    }
  }

  /**
   * Runs a task another cache sent; returns the answer, or null.
   */
  static Serializable execute(Task t) throws CacheException {
    switch (t.taskType) {
      case Task.INVALIDATE:
        globalInvalidate(false);
        return null;
      case Task.DESTROY:
        globalDestroy(false);
        return null;
      case Task.DISKSIZE:
        return new Long(getLocalDiskCacheSize());
      case Task.MANAGEMENT:
        return manage((Message) t.info);
      default:
        return null;
    }
  }

  /**
   * Answers a management message of CacheWatchUtil.
   */
  private static String manage(Message m) {
    String me = "Cache " + cacheId + " at " + cacheAddress;
    if (CacheWatchUtil.LISTOBJ_.equals(m.command)) {
      return dumpToString(m.region);
    } else if (CacheWatchUtil.LOGSEVERITY_.equals(m.command)) {
      Level old = logger.getLevel();
      Cache.setLogSeverity((int) m.value);
      return me + ", set logger severity, old=" + old + ", new=" + m.value;
    } else if ("getconfig".equals(m.command)) {
      return me + "\n" + cAttr;
    } else if ("netdump".equals(m.command)) {
      dump(null);
      return me + " dump completed.";
    } else if ("groupdump".equals(m.command)) {
      getDefaultContext().getNet().dumpGroup();
      return me + " group dump completed.";
    }
    return me + ": unknown command " + m.command;
  }

  static String getVersion() {
    return VERSION;
  }

  /**
   * Writes the state of the cache to out, or to the cache log when out is null.
   */
  static void dump(PrintStream out) {
    StringBuffer sb = new StringBuffer("--- Cache dump ---\n");
    sb.append("Cache ").append(cacheId).append(" at ").append(cacheAddress).append(ready ? "" : " (closed)");
    sb.append("\n").append(cAttr);
    for (Enumeration e = contexts.elements(); e.hasMoreElements(); ) sb.append(e.nextElement()).append("\n");
    sb.append("named caches: ").append(namedCaches.keySet());
    sb.append("\nobjects:\n").append(dumpToString(null));
    if (out != null) out.println(sb);
    else logger.log(Level.SEVERE, sb.toString());
  }

  /**
   * "cacheId@address", then a line an object of the region (all when null):
   * region|name|group|type|expire|valid|owner|refcount|accesses
   */
  static String dumpToString(String region) {
    StringBuffer sb = new StringBuffer();
    sb.append(cacheId).append('@').append(cacheAddress).append('\n');
    for (Enumeration e = listCacheObjects(region); e.hasMoreElements(); ) {
      CacheObjectInfo o = (CacheObjectInfo) e.nextElement();
      sb.append(o.region).append('|').append(o.name).append('|').append(o.group).append('|')
        .append(o.type).append('|').append(o.expire).append('|').append(o.valid).append('|')
        .append(o.ownerInfo).append('|').append(o.refcount).append('|').append(o.accesses).append('\n');
    }
    return sb.toString();
  }

  static boolean isReady() {
    return ready;
  }

  static boolean isDistributed() {
    return ready && cAttr.distribute;
  }

  static Enumeration listCacheObjects() {
    return listCacheObjects(null);
  }

  static Enumeration listCacheObjects(String region) {
    Vector v = new Vector();
    for (int i = 0; i < objects.size(); i++) {
      CacheObjectInfo o = (CacheObjectInfo) objects.elementAt(i);
      if (region == null || region.equals(o.region)) v.addElement(o);
    }
    return v.elements();
  }

  /**
   * The address of the cache of a context (the default one when null).
   */
  static CacheAddress getLocalAddressObject(CacheCtx ctx) throws CacheException {
    if (ctx == null) {
      checkReady();
      ctx = getDefaultContext();
    }
    if (ctx.getNet() != null) return ctx.getNet().getLocalAddressObject();
    return new CacheAddress(cAttr.localAddress == null ? "localhost" : cAttr.localAddress);
  }

  /**
   * The live caches: the members of the group, or this cache alone.
   */
  static CacheHostInfo[] getActiveHostInfo(CacheCtx ctx) throws CacheException {
    checkReady();
    if (ctx == null) ctx = getDefaultContext();
    if (ctx.getNet() == null) {
      return new CacheHostInfo[] {new CacheHostInfo(cacheId, getLocalAddressObject(ctx))};
    }
    try {
      Vector members = ctx.getNet().chan.getView().getMembers();
      CacheHostInfo[] info = new CacheHostInfo[members.size()];
      for (int i = 0; i < info.length; i++) {
        NetworkAddress a = (NetworkAddress) members.elementAt(i);
        info[i] = new CacheHostInfo(a.getPosition(), new CacheAddress(a.getString()));
      }
      return info;
    } catch (Exception e) {
      throw new NetworkException(e.toString(), e);
    }
  }

  static NamedCache[] getNamedCaches() throws CacheException {
    checkReady();
    return (NamedCache[]) namedCaches.values().toArray(new NamedCache[0]);
  }

  static NamedCache getNamedCache(String name) throws CacheException {
    checkReady();
    if (name == null) throw new InvalidArgumentException(EXP_INVALARG + ": name");
    return (NamedCache) namedCaches.get(name);
  }

  /**
   * Makes a named cache; one that exists keeps its attributes unless reset is true.
   * @return false when the named cache exists and reset is false
   */
  static synchronized boolean createNamedCache(String name, NamedCacheAttributes attr,
                                               Attributes userattr, boolean reset)
      throws CacheException {
    checkReady();
    if (name == null) throw new InvalidArgumentException(EXP_INVALARG + ": name");
    if (namedCaches.containsKey(name) && !reset) return false;
    namedCaches.put(name, new NamedCache(name, attr, userattr));
    return true;
  }

  static String getDiskCacheRootPath() throws CacheException {
    checkReady();
    return cAttr.diskPath;
  }

  /**
   * The disk path of a named cache: its own, or its name below the cache's root.
   */
  static String getDiskCacheRootPath(String name) throws CacheException {
    NamedCache nc = getNamedCache(name);
    if (nc == null) throw new InvalidArgumentException(EXP_INVALARG + ": " + name);
    if (nc.attr != null && nc.attr.diskPath != null) return nc.attr.diskPath;
    return cAttr.diskPath == null ? null : cAttr.diskPath + File.separator + name;
  }

  static int getGroupLeaderID() throws CacheException {
    checkReady();
    Net net = getDefaultContext().getNet();
    return net == null ? cacheId : net.getLeaderID();
  }

  static CacheCtx getCacheCtx(String name) {
    return (CacheCtx) contexts.get(name);
  }

  /**
   * The exception that the Cache API throws for an exception inside it.
   */
  static CacheException exceptionHandler(String msg, Exception e) {
    if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, msg, e);
    return new CacheException(msg + ": " + e.getMessage(), e);
  }
}
