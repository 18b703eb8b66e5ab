package com.lanrivia.eclipse.mail;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the bundle; its plug-in preferences hold the mail settings.
 */
public class MailCorePlugin extends Plugin
{
  private static MailCorePlugin plugin;

  public void start(BundleContext context) throws Exception
  {
    super.start(context);
    // Set only after super.start returns, so getDefault answers null until the bundle is started.
    plugin = this;
  }

  public void stop(BundleContext context) throws Exception
  {
    // Cleared before super.stop, so callers during shutdown already get null.
    plugin = null;
    super.stop(context);
  }

  /**
   * Answer the running plug-in, or <code>null</code> when the bundle is not started.
   */
  public static MailCorePlugin getDefault()
  {
    return plugin;
  }
}
