package com.lanrivia.eclipse.mail.core;

import com.lanrivia.eclipse.debug.Logger;
import com.lanrivia.eclipse.mailservice.MailAttachment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Represents a simple e-mail message.
 */
public class MailMessage
{
  private final Session session;
  /**
   * Package-visible and read by the authenticator on every request, so changing it alters the
   * credentials used by later sends.
   */
  PasswordAuthentication authentication;
  private final Message message;
  /**
   * Recipient arrays stay null until the first add; the getters then answer no addresses.
   */
  private InternetAddress[] toAddresses;
  private InternetAddress[] ccAddresses;
  private InternetAddress[] bccAddresses;
  private ArrayList bodyParts = new ArrayList();

  public  static final String EOL = System.getProperty("line.separator");
  private static final String USE_SSL = "mail.smtp.starttls.enable";
  private static final String USE_AUTHENTICATION = "mail.smtp.auth";

  /**
   * Construct a new mail-message using the system mail preferences.
   */
  public MailMessage() throws MessagingException
  {
    this(
      MailPreferences.getInstance().getSMTPHost(),
      MailPreferences.getInstance().getSMTPPort(),
      MailPreferences.getInstance().getUsername(),
      MailPreferences.getInstance().getPassword()
    );
  }

  /**
   * Construct an mail-message for the specified email server and user.
   */
  public MailMessage(String smtpHost, int smtpPort, String username, String password)
    throws MessagingException
  {
    // This message's own properties, backed by the JVM-wide system properties.
    Properties props = new Properties(System.getProperties());
    props.put("mail.smtp.host", smtpHost);
    props.put(USE_AUTHENTICATION, "true");
    props.put(USE_SSL, "true");
    // Port 25 is the SMTP default, so it is left unset.
    if (smtpPort != MailPreferences.SMTP_PORT_DEFAULT) {
      props.put("mail.smtp.port", Integer.toString(smtpPort));
    }

    authentication = new PasswordAuthentication(username, password);
    // A session of its own, so its properties and authenticator are this message's.
    session = Session.getInstance(props, new Authenticator() {
      protected PasswordAuthentication getPasswordAuthentication() {
        return authentication;
      }
    });
    message = new MimeMessage(session);
    message.setHeader("X-Mailer", "GoogleEmailPlugin");
    message.setSentDate(new Date());
  }

  /**
   * Set the from user address.
   */
  public void setFrom(String address)  throws MessagingException
  {
    message.setFrom(new InternetAddress(address));
  }

  /**
   * Answer the names of the people to whom the message is sent.
   */
  public String[] getToAddresses() throws MessagingException
  {
    int count = toAddresses == null ? 0 : toAddresses.length;
    String[] addresses = new String[count];
    for (int i = 0; i < count; i++)
      addresses[i] = toAddresses[i].toString();
    return addresses;
  }

  /**
   * Add the specified name to the list of people to whom the message is sent.
   */
  public void addTo(String address) throws MessagingException
  {
    // A single call may add several addresses, as the string is parsed as a comma-separated list.
    toAddresses = append(toAddresses, address);
    message.setRecipients(Message.RecipientType.TO, toAddresses);
  }

  /**
   * Answer the names of the people who are carbon-copied the message.
   */
  public String[] getCcAddresses() throws MessagingException
  {
    int count = ccAddresses == null ? 0 : ccAddresses.length;
    String[] addresses = new String[count];
    for (int i = 0; i < count; i++)
      addresses[i] = ccAddresses[i].toString();
    return addresses;
  }

  /**
   * Add the specified name to the list of people who are carbon-copied the message.
   */
  public void addCc(String address)  throws MessagingException
  {
    ccAddresses = append(ccAddresses, address);
    message.setRecipients(Message.RecipientType.CC, ccAddresses);
  }

  /**
   * Answer the names of the people who are blind-carbon-copied the message.
   */
  public String[] getBccAddresses() throws MessagingException
  {
    int count = bccAddresses == null ? 0 : bccAddresses.length;
    String[] addresses = new String[count];
    for (int i = 0; i < count; i++)
      addresses[i] = bccAddresses[i].toString();
    return addresses;
  }

  /**
   * Add the specified name to the list of people who are blind-carbon-copied the message.
   */
  public void addBcc(String address)  throws MessagingException
  {
    bccAddresses = append(bccAddresses, address);
    message.setRecipients(Message.RecipientType.BCC, bccAddresses);
  }

  /**
   * Set the subject line for the mail message.
   */
  public void setSubject(String subject) throws MessagingException
  {
    message.setSubject(subject);
  }

  /**
   * Append the specified text to the message.
   */
  public void addText(String text) throws MessagingException
  {
    MimeBodyPart part = new MimeBodyPart();
    part.setText(text);
    
    // The first plain-text part always goes to the front of the body; later text parts are added
    // at the end.
    if (hasTextInBody())
      bodyParts.add(part); // Append additional text
    else
      bodyParts.add(0, part); // Insert initial text
  }

  /**
   * Append the specified HTML to the message
   */
  public void addHTML(String html) throws MessagingException
  {
    MimeBodyPart part = new MimeBodyPart();
    part.setContent(html, "text/html");
    bodyParts.add(part);
  }
  
  /**
   * Add the specified attachment to the message.
   */
  public void addAttachment(File file) throws MessagingException
  {
    if (!file.exists())
      throw new MessagingException("Attached file does not exist");
    MimeBodyPart part = new MimeBodyPart();
    FileDataSource source = new FileDataSource(file);
    part.setDataHandler(new DataHandler(source));
    part.setFileName(source.getName());
    bodyParts.add(part);
  }

  /**
   * Add the specified attachment to the message with the specific the file 
   * name.
   */
  public void addAttachment(File file, String fileName) throws MessagingException
  {
    if (!file.exists())
      throw new MessagingException("Attached file does not exist");
    MimeBodyPart part = new MimeBodyPart();
    FileDataSource source = new FileDataSource(file);
    part.setDataHandler(new DataHandler(source));
    part.setFileName(fileName);
    bodyParts.add(part);
  }

  /**
   * Add the specified attachment.
   */
  public void addAttachment(MailAttachment attachment) throws MessagingException
  {
    File file = attachment.getFile();
    if (!file.exists())
      throw new MessagingException("Attached file does not exist");
    MimeBodyPart part = new MimeBodyPart();
    FileDataSource source = new FileDataSource(attachment.getFile());
    part.setDataHandler(new DataHandler(source));
    part.setFileName(attachment.getName());
    bodyParts.add(part);
  }

  /**
   * Add the specified attachments
   */
  public void addAttachments(MailAttachment[] attachments) throws MessagingException
  {
    int attachmentCount = attachments.length;
    for (int i = 0; i < attachmentCount; i++)
      addAttachment(attachments[i]);
  }

  /**
   * Send the mail-message.
   */
  public void send()  throws MessagingException
  {
    // Protocol debug output is captured in memory and logged only when sending fails.
    ByteArrayOutputStream debugStream = new ByteArrayOutputStream(2000);
    BufferedOutputStream bufferedStream = new BufferedOutputStream(debugStream);
    try {
      send(new PrintStream(bufferedStream));
    } catch (MessagingException exception) {
      try {
        // The buffered stream must be flushed first, or the end of the transcript is missing from
        // the log.
        bufferedStream.flush();
      } catch (IOException e) {/*ignored*/}
      Logger.log(new StringBuffer("Failed to send e-mail:").append(EOL).append(debugStream.toString()).toString(), exception);
      throw exception;
    }
  }

  private void send(PrintStream debugOut)  throws MessagingException
  {
    // Debug state belongs to the session, so it is restored in finally even when sending
    // fails.
    boolean oldDebug = session.getDebug();
    PrintStream oldDebugOut = session.getDebugOut();
    try {
      session.setDebugOut(debugOut);
      session.setDebug(true);
      Address[] from = message.getFrom();
      // Without an explicit sender the configured from address is used.
      if (from == null || from.length == 0)
        setFrom(MailPreferences.getInstance().getFromAddress());
      message.setContent(getContent());
      Transport.send(message);
    } finally {
      session.setDebug(oldDebug);
      session.setDebugOut(oldDebugOut);
    }
  }
  
  private boolean hasTextInBody()
  {
    int count = bodyParts.size();
    for (int i = 0; i < count; i++) {
      try {
        // The part's own content type: an unsaved part's header reports text/plain for any part.
        if (((BodyPart) bodyParts.get(i)).getDataHandler().getContentType().startsWith("text/plain"))
          return true;
      } catch (MessagingException e) {/*ignored*/}
    }
    return false;
  }

  private Multipart getContent() throws MessagingException
  {    
    Multipart contents = new MimeMultipart();
    int partCount = bodyParts.size();
    // An empty multipart is replaced by one empty text part so the message still has a body.
    if (partCount == 0) {
      MimeBodyPart emptyBody = new MimeBodyPart();
      emptyBody.setText("");
      contents.addBodyPart(emptyBody);
      return contents;
    }
    for (int i = 0; i < partCount; i++)
      contents.addBodyPart((BodyPart) bodyParts.get(i));
    return contents;
  }
  
  private InternetAddress[] append(InternetAddress[] existingAddresses, String address)
    throws MessagingException
  {
    InternetAddress[] mergedAddresses;
    if (existingAddresses == null)
      mergedAddresses = InternetAddress.parse(address, false);
    else {
      InternetAddress[] newAddresses = InternetAddress.parse(address, false);
      int oldCount = existingAddresses.length;
      int newCount = newAddresses.length;
      mergedAddresses = new InternetAddress[oldCount + newCount];
      System.arraycopy(existingAddresses, 0, mergedAddresses, 0, oldCount);
      System.arraycopy(newAddresses, 0, mergedAddresses, oldCount, newCount);
    }
    return mergedAddresses;
  }
}
