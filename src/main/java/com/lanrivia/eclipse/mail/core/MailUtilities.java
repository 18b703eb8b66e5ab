/*
 * Sends one plain message to a single address, taking server, credentials and sender from the
 * stored mail preferences; subject and text are set only when non-null.
 */
package com.lanrivia.eclipse.mail.core;

import javax.mail.MessagingException;

public class MailUtilities
{
  private MailUtilities()
  {
    // private constructor
  }
  
  public static void sendMessage(String address, String subject, String text) throws MessagingException
  {
    MailMessage message = new MailMessage();
    message.setFrom(MailPreferences.getInstance().getFromAddress());
    message.addTo(address);
    if (subject != null)
      message.setSubject(subject);
    if (text != null)
      message.addText(text);
    // On failure the session's debug transcript is logged, then the exception is rethrown to the
    // caller.
    message.send();
  }
}
