/*
 * Keeps a context's free handles: getHandle pops the one released last, or makes a new one when
 * none is free.
 */
package oracle.ias.cache;

import java.util.Vector;

/**
 * The handles of a context that are free for reuse.
 */
class CacheHandleQ {
  private CacheCtx ctx_;
  private Vector free_ = new Vector();

  CacheHandleQ(CacheCtx ctx) {
    ctx_ = ctx;
  }

  synchronized CacheHandle getHandle() {
    if (free_.isEmpty()) return new CacheHandle(ctx_);
    return (CacheHandle) free_.remove(free_.size() - 1);
  }

  synchronized void releaseHandle(CacheHandle h) throws CacheException {
    if (h == null) throw new InvalidArgumentException(CacheInternal.EXP_INVALARG + ": handle");
    // Skipping duplicates keeps a handle released twice from going to two callers.
    if (!free_.contains(h)) free_.addElement(h);
  }
}
