package oracle.ias.cache;

import java.io.File;

/**
 * The disk area of a cache context: a directory, and the bytes its files take, as last counted.
 */
class DiskManager {
  private String path;
  private long size = 0;

  DiskManager(String path) {
    this.path = path;
    update();
  }

  long getSize() { return size; }

  void update() {
    size = path == null ? 0 : sizeOf(new File(path));
  }

  private static long sizeOf(File f) {
    File[] files = f.listFiles();
    if (files == null) return f.length();
    long n = 0;
    for (int i = 0; i < files.length; i++) n += sizeOf(files[i]);
    return n;
  }

  public String toString() {
    return "path=" + path + " size=" + size;
  }
}
