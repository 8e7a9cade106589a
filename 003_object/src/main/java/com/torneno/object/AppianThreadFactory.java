package com.torneno.object;

import java.util.concurrent.ThreadFactory;

/**
 * <p>
 *  A class to create {@link Thread Threads} with a descriptive
 *  name. For example:
 *
 *  <PRE>
 *
 *  ThreadFactory tf = new AppianThreadFactory(&quot;foo&quot;);
 *  Thread t = tf.newThread(new Runnable(){...});
 *
 *  </PRE>
 * Creates a thread named something like &quot;Appian foo 12&quot;,
 * where the number is a counter shared by all instances of this factory.
 * </p>
 */
public class AppianThreadFactory implements ThreadFactory {

  private final String annotatedBasename;
  private final boolean daemon;
  /**
   * Static, so numbering continues across all factory instances; pre-increment makes the first
   * thread "Appian <basename> 1".
   */
  private static int counter = 0;

  public AppianThreadFactory(String basename) {
    // Threads default to daemon, so they do not keep the JVM running on their own.
    this(basename, true);
  }

  public AppianThreadFactory(String basename, boolean daemon) {
    this.annotatedBasename = "Appian " + basename + " ";
    this.daemon = daemon;
  }

  @Override
  public Thread newThread(Runnable r) {
    int number;
    synchronized (AppianThreadFactory.class) {
      number = ++counter;
    }
    Thread t = new Thread(r, annotatedBasename + number);
    t.setDaemon(daemon);
    return t;
  }

}
