/*
 * Keeps up to five numbered pools of resources, each a Hashtable filled by a loader thread that
 * reads a text description file. A caller asks for a pool through loadPoolInBackground or one of
 * the join variants; startLoadingThread takes a free id, creates the empty table, marks it as
 * loading and starts the thread. The thread parses each entry, builds it with createResource and
 * stores it with addResource, reporting progress and failure to the listener. Resources are read
 * with getResource or getResourceKeys, and releasePool hands the id back once loading has
 * finished.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

/** Loads and stores the application's resources. It can load resource pools in the background, keep them in numbered pools, and release them when they are no longer needed. */
public final class ResourceManager {
  /**
   * Indexed by pool id; set before the loader thread starts and cleared only after every entry
   * loads, so a failed load leaves it set and releasePool keeps refusing that id.
   */
  private boolean[] poolLoading = new boolean[5];
  /**
   * Queue of unused ids as Short objects; ids are taken from the front and released ids are
   * appended, so after 0..4 are used they come back in release order.
   */
  private Vector freeIds;
  private static ResourceManager instance;
  private Hashtable[] pools;
  /**
   * Created on first use; maps "poolId@name" keys to empty marker objects for entries whose type
   * ended with '@'.
   */
  private Hashtable resourcesInfo;

  /** Finds or creates the shared manager instance. */
  public static ResourceManager getInstance() {
    if (instance == null) {
      instance = new ResourceManager();
    }

    return instance;
  }

  /**
   * Seeds the free list with ids 0 to 4, one per pool slot.
   */
  private ResourceManager() {
    pools = new Hashtable[5];
    freeIds = new Vector(5);

    for (short id = 0; id < 5; ++id) {
      poolLoading[id] = false;
      freeIds.addElement(new Short(id));
    }

  }

  /**
   * Adds a resource to a selected pool with a unique key. @param resourceName Must be specific enough to identify the resource uniquely in given pool (if not sure, it's best to include pool id in it).
   */
  public final void addResource(short poolId, String resourceName, Object resource) {
    // Only a pool that exists now can take resources, which is why the table is created before the
    // loader thread starts.
    if (poolId >= 0 && poolId < pools.length && pools[poolId] != null) {
      if (resourceName == null) {
        throw new RuntimeException("ResourceName can't be null.");
      }

      // createResource returns null for some sound types and for an image that fails to read, so
      // those entries fail here and end the load. A missing image never gets here: createImage
      // throws a NullPointerException for the missing stream, which ends the load without naming
      // the resource.
      if (resource == null) {
        throw new RuntimeException(new StringBuffer().append("Can't add null object. Resource name: ").append(resourceName).toString());
      }

      // Hashtable.put returns the old value, so a duplicate key has already replaced the earlier
      // resource when this exception is thrown.
      if (pools[poolId].put(resourceName, resource) != null) {
        throw new RuntimeException(new StringBuffer().append("Key ").append(resourceName).append(" alredy exists in pool.").toString());
      }
    } else {
      throw new RuntimeException(new StringBuffer().append("Attempt to add resource ").append(resourceName).append(" to empty pool with id: ").append(poolId).append(".").toString());
    }
  }

  /**
   * Returns the started thread, or null after telling the listener that all five ids are taken.
   */
  private Thread startLoadingThread(final ResourceLoadListener resourcesRequester, final String fileName, final short loadPriority) {
    if (resourcesRequester == null) {
      throw new RuntimeException("You can't pass null as resourcesRequester! How would you know what's the id of created pool?");
    } else {
      try {
        // With no free id, elementAt(0) throws ArrayIndexOutOfBoundsException, which the catch
        // below turns into a listener report with pool id -1.
        final short newPoolId = (Short) freeIds.elementAt(0);
        Thread loaderThread = new Thread(new Runnable() {
          private ResourceLoadListener listener;
          private String path;
          private short poolId;
          private short priority;

          {
            priority = 5;
            poolId = newPoolId;
            path = fileName;
            listener = resourcesRequester;
            priority = loadPriority;
          }

          private Object createResource(String key, String type, String outerPath, String parameters) {
            return ResourceManager.createResource(poolId, key, type, outerPath, parameters, listener);
          }

          public final void run() {
            TextResourceReader reader = null;

            try {
              reader = new TextResourceReader(path);

              // empty lines and lines starting with '#' are skipped
              String line;
              // The first meaningful line must be the entry count; each entry then takes three
              // meaningful lines: name, type with optional parameters, and path.
              while ((line = reader.readLine()).equals("") || line.charAt(0) == '#') {
              }

              int index = 0;

              short count;
              try {
                // Short.parseShort rejects anything that is not a plain number, so a missing count
                // fails the load through the Exception handler below.
                count = Short.parseShort(line);
              } catch (NumberFormatException e) {
                throw new RuntimeException(new StringBuffer().append("Wrong file format: ").append(line).append(" is not a number.").toString());
              }

              while (index < count) {
                String name;
                while ((name = reader.readLine()).equals("") || name.charAt(0) == '#') {
                }

                String type;
                while ((type = reader.readLine()).equals("") || type.charAt(0) == '#') {
                }

                String parameters = "";
                int separator;
                // Splits at the first space: "SIMPLE_SPRITE 4" gives type "SIMPLE_SPRITE" and
                // parameters "4"; a type ending in a bare space is left whole.
                if ((separator = type.indexOf(" ")) != -1 && separator + 1 < type.length()) {
                  parameters = type.substring(separator + 1);
                  type = type.substring(0, separator);
                }

                String resourcePath;
                while ((resourcePath = reader.readLine()).equals("") || resourcePath.charAt(0) == '#') {
                }

                int length;
                // The '@' is checked after the split, so it must come before the space, as in
                // "IMG@ 3".
                if ((length = type.length()) > 0 && type.charAt(length - 1) == '@') {
                  type = type.substring(0, length - 1);
                  if (ResourceManager.getResourcesInfo(ResourceManager.this) == null) {
                    ResourceManager.setResourcesInfo(ResourceManager.this, new Hashtable());
                  }

                  // For pool 2 and name "hero" the key is "2@hero"; a repeat of that key throws
                  // and ends the load.
                  if (ResourceManager.getResourcesInfo(ResourceManager.this).put(new StringBuffer().append(poolId).append("@").append(name).toString(), new Object() {
                  }) != null) {
                    throw new RuntimeException(new StringBuffer().append("Key ").append(poolId).append("@").append(name).append(" alredy exists in resourcesInfo.").toString());
                  }
                }

                ResourceManager.getInstance().addResource(poolId, name, createResource(name, type, resourcePath, parameters));
                // Progress is sent every priority-th entry, and -1 turns it off: with count 12 and
                // priority 5, reports go out at 0, 41 and 83 percent, then 100 after the loop.
                if (priority != -1 && index % priority == 0) {
                  listener.onResourcesLoadingProgress(poolId, (short) (100 * index / count), null);
                }

                ++index;
              }

              // The flag is cleared before the final 100 report, so a listener may release the
              // pool as soon as it hears 100.
              ResourceManager.clearLoadingFlagOf(ResourceManager.this, poolId);
              listener.onResourcesLoadingProgress(poolId, (short) 100, null);
            } catch (IOException e) {
              // Any failure reports progress -1 with a message, leaving the entries already added
              // in the pool.
              listener.onResourcesLoadingProgress(poolId, (short) -1, new StringBuffer().append("IOException has been thrown while reading from ").append(path).append(": ").append(e.getMessage()).toString());
            } catch (Error e) {
              listener.onResourcesLoadingProgress(poolId, (short) -1, new StringBuffer().append(e.toString()).append(": ").append(e.getMessage() != null ? e.getMessage() : "no message").toString());
            } catch (Exception e) {
              listener.onResourcesLoadingProgress(poolId, (short) -1, new StringBuffer().append(e.toString()).append(": ").append(e.getMessage() != null ? e.getMessage() : "no message").toString());
            } finally {
              if (reader != null) {
                reader.close();
              }

            }

          }
        });
        // The id, table and flag are all set before start, so the new thread never finds its pool
        // missing.
        freeIds.removeElementAt(0);
        pools[newPoolId] = new Hashtable();
        poolLoading[newPoolId] = true;
        loaderThread.start();
        return loaderThread;
      } catch (ArrayIndexOutOfBoundsException e) {
        resourcesRequester.onResourcesLoadingProgress((short) -1, (short) -1, "Maximum number of resources pools exceeded.");
        return null;
      }
    }
  }

  /**
   * Blocks the caller until the loader thread ends; listener callbacks still run on that thread.
   */
  public final void loadPoolAndJoinWithPriority(ResourceLoadListener resourcesRequester, String fileName, short loadPriority) {
    Thread loaderThread = startLoadingThread(resourcesRequester, fileName, loadPriority);

    try {
      loaderThread.join();
    } catch (InterruptedException e) {
      throw new RuntimeException("Resources loading thread has been interrupted!");
    }
  }

  /**
   * Returns at once with the running thread, using a progress step of 5.
   */
  public final Thread loadPoolInBackground(ResourceLoadListener resourcesRequester, String fileName) {
    return startLoadingThread(resourcesRequester, fileName, (short) 5);
  }

  public final void loadPoolAndJoin(ResourceLoadListener resourcesRequester, String fileName) {
    loadPoolAndJoinWithPriority(resourcesRequester, fileName, (short) 5);
  }

  /**
   * Returns null for a key not in the pool, but throws for a pool id that is out of range or not
   * allocated.
   */
  public final Object getResource(String key, short poolId) {
    if (poolId >= 0 && poolId < pools.length && pools[poolId] != null) {
      try {
        // Hashtable.get throws NullPointerException for a null key, which is rethrown with a
        // clearer message.
        return pools[poolId].get(key);
      } catch (NullPointerException e) {
        throw new RuntimeException("Specified key can't be null.");
      }
    } else {
      throw new RuntimeException(new StringBuffer().append("Attempt to get resource '").append(key).append("' from non-existing pool (").append(poolId).append(").").toString());
    }
  }

  /**
   * The Enumeration reads the live table, so it can see entries a running loader adds after this
   * call.
   */
  public final Enumeration getResourceKeys(short poolId) {
    if (isPoolMissing(poolId)) {
      throw new RuntimeException(new StringBuffer().append("Attempt to access an empty pool with id: ").append(poolId).append(".").toString());
    } else {
      return pools[poolId].keys();
    }
  }

  private boolean isPoolMissing(short poolId) {
    return poolId < 0 || poolId >= pools.length || pools[poolId] == null;
  }

  /** Removes and clears a loaded resource pool. */
  public final void releasePool(short poolId) {
    // Only a pool whose loader has finished successfully can be released; clearing the table lets
    // its resources be collected.
    if (!poolLoading[poolId]) {
      pools[poolId].clear();
      pools[poolId] = null;
      // Appended at the end, so this id is handed out only after the ids already free.
      freeIds.addElement(new Short(poolId));
      System.gc();
    } else {
      throw new RuntimeException("Couldn't remove the pool: it hasn't loaded yet!");
    }
  }

  private void clearLoadingFlag(short poolId) {
    poolLoading[poolId] = false;
  }

  /**
   * Creates the resource described by resourceType ("IMG", "SIMPLE_SPRITE", "FONT", "WAV", "AMR", "MIDI" or "SP_MIDI"); other types are passed to resourcesRequester.
   */
  public static Object createResource(short poolId, String resourceName, String resourceType, String externalPath, String externalParams, ResourceLoadListener resourcesRequester) {
    // IMG - An image. Images are read from a stream: MicroEmulator resolves an image path only
    // after startApp, and the start-up pool loads before it.
    if (resourceType.equals("IMG")) {
      try {
        return Image.createImage(ResourceManager.class.getResourceAsStream(externalPath));
      } catch (IOException e) {
        return null;
      }
    }// SIMPLE_SPRITE - A sprite made from an image and a numeric parameter
    else if (resourceType.equals("SIMPLE_SPRITE")) {
      try {
        // The parameter text is the frame count; a non-number throws NumberFormatException, which
        // the loader reports as a failure.
        int frameCount = Integer.parseInt(externalParams);
        Image image = Image.createImage(ResourceManager.class.getResourceAsStream(externalPath));
        return new AnimatedSprite2(image, frameCount);
      } catch (IOException e) {
        return null;
      }
    } else if (resourceType.equals("FONT")) {
      try {
        int frameCount = Integer.parseInt(externalParams);
        Image image = Image.createImage(ResourceManager.class.getResourceAsStream(externalPath));
        return new AnimatedSprite2(image, frameCount);
      } catch (IOException e) {
        return null;
      }
    } else if (resourceType.equals("WAV") || resourceType.equals("AMR") || resourceType.equals("MIDI") || resourceType.equals("SP_MIDI")) {
      try {
        // For WAV the parameters must parse as an integer, but the returned object comes from
        // SoundPlayer alone, with the path not used.
        if (resourceType.equals("WAV")) {
          SoundPlayer soundPlayer = SoundPlayer.getInstance();
          Integer.parseInt(externalParams);
          return soundPlayer.getSound();
        } else if (resourceType.equals("AMR")) {
          // AMR and SP_MIDI yield null, which addResource rejects, so such an entry ends its
          // pool's load.
          return null;
        } else if (resourceType.equals("MIDI")) {
          return MusicPlayer.loadMusic(externalPath);
        } else {
          return null;
        }
      } catch (IOException e) {
        throw new RuntimeException(new StringBuffer().append("IO Exception: ").append(e.getMessage()).toString());
      } catch (MediaException e) {
        throw new RuntimeException(new StringBuffer().append("Media Exception: ").append(e.getMessage()).toString());
      }
    } else {
      // From the loader the listener is never null, since startLoadingThread rejects a null one,
      // so unknown types always reach it there.
      if (resourcesRequester != null) {
        return resourcesRequester.loadUnknownResource(poolId, resourceName, resourceType, externalPath, externalParams);
      }
      return null;
    }
  }

  /**
   * These static accessors let the loader's inner Runnable read and change the manager's private
   * state; setResourcesInfo returns the table it stored.
   */
  public static Hashtable getResourcesInfo(ResourceManager resourceManager) {
    return resourceManager.resourcesInfo;
  }

  public static Hashtable setResourcesInfo(ResourceManager resourceManager, Hashtable resourcesInfo) {
    resourceManager.resourcesInfo = resourcesInfo;
    return resourcesInfo;
  }

  public static void clearLoadingFlagOf(ResourceManager manager, short poolId) {
    manager.clearLoadingFlag(poolId);
  }
}
