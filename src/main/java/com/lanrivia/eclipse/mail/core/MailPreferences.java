package com.lanrivia.eclipse.mail.core;

import com.lanrivia.common.core.License;
import com.lanrivia.eclipse.analysis.utilities.StringUtilities;
import com.lanrivia.eclipse.mail.MailCorePlugin;

import org.eclipse.core.runtime.Preferences;

/**
 * Store the mail server and authentication preferences.
 */
public class MailPreferences
{
  private AddressBook addressBook;

  public static final String SMTP_HOST_KEY = "mail.smtp.host";
  public static final String SMTP_PORT_KEY = "mail.smtp.port";
  public static final String USERNAME_KEY = "mail.username";
  /**
   * Under this key the stored value is the encoded password, not the plain one.
   */
  public static final String PASSWORD_KEY = "mail.licenseKey";
  public static final String FROM_ADDRESS_KEY = "mail.from";
  public static final String DEFAULT_DOMAIN_KEY = "mail.defaultDomain";
  public static final String DEFAULT_ADDRESS_KEY = "mail.defaultAddress";
  public static final String ADDRESS_MAPPINGS_KEY = "mail.addressMap";
  public static final String ADD_TO_ADDRESS_MAP_KEY = "mail.addToAddressMap";

  /**
   * Also the port MailMessage leaves out of the session properties.
   */
  public static final int SMTP_PORT_DEFAULT = 25;

  /**
   * Entries are stored as name=address joined by ",,", so a name containing '=' or either
   * separator will not read back correctly.
   */
  private static final String MAP_SEPARATOR = ",,";
  private static final String PAIR_SEPARATOR = "=";

  /* Singleton Pattern: The Unique Instance */
  private static final MailPreferences UniqueInstance = new MailPreferences();

  /*
   * Singleton Pattern: The following ensures only 1 instance is ever created.
   * There is no public constructor.
   */
  private MailPreferences()
  {
    // Defaults are registered at class load, so the plugin has to be running before this class is
    // first used.
    initializeDefaults();
  }

  /**
   * Singleton Pattern: Answer the Unique Instance of the class
   */
  public static MailPreferences getInstance()
  {
    return UniqueInstance;
  }

  public String getSMTPHost()
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    return preferences.getString(SMTP_HOST_KEY);
  }

  public void setSMTPHost(String host)
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    preferences.setValue(SMTP_HOST_KEY, host);
  }
  
  public int getSMTPPort()
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    return preferences.getInt(SMTP_PORT_KEY);
  }

  public void setSMTPPort(int port)
  {
    // Negative ports are silently ignored and the stored value is kept.
    if (port >= 0) {
      Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
      preferences.setValue(SMTP_PORT_KEY, port);
    }
  }

  public String getUsername()
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    return preferences.getString(USERNAME_KEY);
  }
  
  public void setUsername(String username)
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    preferences.setValue(USERNAME_KEY, username);
  }
  
  public String getPassword()
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    // Stored encoded with License; this getter and setPassword have to stay symmetric.
    return License.decode(preferences.getString(PASSWORD_KEY));
  }
  
  public void setPassword(String password)
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    preferences.setValue(PASSWORD_KEY, License.encode(password));
  }

  /**
   * Answer the from user name, this is often the same as the username, but not always.
   */
  public String getFromAddress()
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    return preferences.getString(FROM_ADDRESS_KEY);
  }
  
  public void setFromAddress(String address)
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    preferences.setValue(FROM_ADDRESS_KEY, address);
  }

  /**
   * Answer a message if there is an error in the mail preferences.
   * Answer <code>null</code> if there is a valid mail configuration.
   */
  public String getConfigurationError()
  {
    // Checks run in order and only the first missing value is reported.
    if (getSMTPHost().length() == 0)
      return "No SMTP host";
    
    if (getUsername().length() == 0)
      return "No user name";
    
    if (getPassword().length() == 0)
      return "No password";
    
    if (getFromAddress().length() == 0)
      return "No from address";
      
    return null;
  }
  
  public String getDefaultDomain()
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    return preferences.getString(DEFAULT_DOMAIN_KEY);
  }
  
  public void setDefaultDomain(String domain)
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    preferences.setValue(DEFAULT_DOMAIN_KEY, domain);
  }
  
  public String getDefaultAddress()
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    return preferences.getString(DEFAULT_ADDRESS_KEY);
  }
  
  public void setDefaultAddress(String address)
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    preferences.setValue(DEFAULT_ADDRESS_KEY, address);
  }

  public AddressBook getAddressBook()
  {
    // Parsed lazily once and cached; later direct changes to the preference string are not seen.
    if(addressBook == null) {
      Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
      String mapEncoding = preferences.getString(ADDRESS_MAPPINGS_KEY);
      String mapEncodings[] = StringUtilities.splitString(mapEncoding, MAP_SEPARATOR, false);
      int count = mapEncodings.length;
      AddressMapping[] addressMappings = new AddressMapping[count];
      for (int i = 0; i < count; i++) {
        String pair[] = StringUtilities.splitString(mapEncodings[i], PAIR_SEPARATOR, false);
        // An entry without '=' leaves the pair with fewer than two parts and fails here.
        addressMappings[i] = new AddressMapping(pair[0], pair[1]);
      }
      addressBook = new AddressBook(addressMappings);
    }
    return addressBook;
  }
  
  /**
   * Answer the mappings from author name to e-mail address.
   */
  public AddressMapping[] getAddressMappings()
  {
    return getAddressBook().getAddressMappings();
  }
  
  /**
   * Answer an address for the specified author name
   * 
   * @see AddressBook#getAddressForAuthor(String, String, String)
   */
  public String getAddressForAuthor(String authorName)
  {
    return getAddressForAuthor(authorName, getDefaultAddress());
  }
  
  /**
   * Answer an address for the specified author name
   * 
   * @see AddressBook#getAddressForAuthor(String, String, String)
   */
  public String getAddressForAuthor(String authorName, String defaultAddress)
  {
    return getAddressBook().getAddressForAuthor(authorName, getDefaultDomain(), defaultAddress);
  }
  
  /**
   * Set the mappings from author name to e-mail address.
   */
  public void setAddressMappings(AddressMapping[] mappings)
  {
    storeAddressMappings(mappings);
    // Writes to storage before replacing the cached book so both hold the same mappings.
    addressBook = new AddressBook(mappings);
  }

  /**
   * Add the specified email addresses to the address book.
   */
  public void addToAddressMap(String[] addresses)
  {
    AddressBook book = getAddressBook();
    // The cached book is changed in place, then written back so the stored string matches it.
    book.addAddresses(addresses);
    storeAddressMappings(book.getAddressMappings());
  }

  /**
   * Answer whether new email addresses should be automatically added to the
   * e-mail address book.
   * 
   * @return <code>true</code> if unknown e-mail addresses should be 
   * automatically added.
   */
  public boolean getAddToAddressMap()
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    return preferences.getBoolean(ADD_TO_ADDRESS_MAP_KEY);
  }
  
  /**
   * Set whether new email addresses should be automatically added to the e-mail
   * address book.
   * 
   * @param addToAddress
   *            - true if unknown e-mail addresses should be automatically added
   */
  public void setAddToAddressMap(boolean addToAddress)
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    preferences.setValue(ADD_TO_ADDRESS_MAP_KEY, addToAddress);
  }

  private void initializeDefaults()
  {
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    preferences.setDefault(SMTP_PORT_KEY, SMTP_PORT_DEFAULT);
    preferences.setDefault(ADD_TO_ADDRESS_MAP_KEY, true);
  }
  
  private void storeAddressMappings(AddressMapping[] mappings)
  {
    StringBuffer buffer = new StringBuffer();
    int count = mappings.length;
    for (int i = 0; i < count; i++) {
      if (i > 0)
        buffer.append(MAP_SEPARATOR);
      buffer.append(mappings[i].getAuthorName());
      buffer.append(PAIR_SEPARATOR);
      buffer.append(mappings[i].getAddress());
    }
    Preferences preferences = MailCorePlugin.getDefault().getPluginPreferences();
    preferences.setValue(ADDRESS_MAPPINGS_KEY, buffer.toString());
  }
}
