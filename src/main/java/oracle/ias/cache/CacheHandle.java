package oracle.ias.cache;

/**
 * What a caller holds while it waits for the answers to a task it sent: Net.send and
 * Net.broadcast set its response.
 */
class CacheHandle {
  private CacheCtx ctx_;
  Response resp;

  CacheHandle(CacheCtx ctx) {
    ctx_ = ctx;
  }

  /**
   * Stops waiting for the answers; those that come later are dropped.
   */
  void cancelResponse() {
    if (resp != null && ctx_.getResponseQ() != null) ctx_.getResponseQ().remove(resp);
  }

  void release() throws CacheException {
    cancelResponse();
    ctx_.releaseHandle(this);
  }
}
