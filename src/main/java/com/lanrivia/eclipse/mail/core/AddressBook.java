package com.lanrivia.eclipse.mail.core;

import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/**
 * Represents a collection of mappings from author names to email addresses.
 */
public class AddressBook
{
  private AddressMapping[] addressMappings;

  /**
   * Construct an address book with the specified mappings.
   */
  public AddressBook(AddressMapping[] mappings)
  {
    addressMappings = mappings;
  }

  /**
   * Answer the address mappings.
   */
  public AddressMapping[] getAddressMappings()
  {
    return addressMappings;
  }
  
  /**
   * Answer the email address associated with the specified peson name.
   * 
   * @return <code>null</code> if unknown.
   */
  public String getAddressForAuthor(String authorName)
  {
    return getAddressForAuthor(authorName, null, null);
  }
  
  /**
   * Answer the email address associated with the specified author name.
   * If <code>authorName</code> is <code>null</code> then answer 
   * <code>defaultAddress</code>. If the specified author cannot be found in 
   * the address book then construct an address using <code>defaultDomain</code>
   * or <code>defaultAddress</code> if <code>defaultDomain</code> is 
   * <code>null</code>.
   */
  public String getAddressForAuthor(String authorName, String defaultDomain, String defaultAddress)
  {
    if (authorName == null)
      return defaultAddress;
    // Exact, case-sensitive match on the author name; the first matching mapping wins, so a later
    // duplicate name is never returned.
    for (int i = 0; i < addressMappings.length; i++)
      if (addressMappings[i].getAuthorName().equals(authorName))
        return addressMappings[i].getAddress();
    // A name containing '@' is taken as an address in itself and is returned only if it parses;
    // otherwise the default address is returned, never a domain-built one.
    if (authorName.indexOf('@') >= 0)
      try {
        // Non-strict parse: the call is used only to reject malformed text and its result is
        // discarded.
        InternetAddress.parse(authorName, false);
        return authorName;
      } catch (MessagingException e) {
        return defaultAddress;
      }
    // An empty domain counts as none, so "name@" is never produced.
    if (defaultDomain == null || defaultDomain.length() == 0)
      return defaultAddress;
    String address = new StringBuffer(authorName).append('@').append(defaultDomain).toString();
    try {
      InternetAddress.parse(address, false);
      return address;
    } catch (MessagingException e) {
      return defaultAddress;
    }
  }
  
  /**
   * Add the specified addresses to the address book.
   */
  public void addAddresses(String[] addresses)
  {
    int mapCount = addressMappings.length;
    int addressCount = addresses.length;
    // Sized for the worst case where every address is new; trimmed to the real count afterwards.
    AddressMapping[] extendedMappings = new AddressMapping[mapCount + addressCount];
    System.arraycopy(addressMappings, 0, extendedMappings, 0, mapCount);

    for (int i = 0; i < addresses.length; i++) {
      String address = addresses[i];
      // Duplicates are checked against entries added earlier in this same call too, since mapCount
      // grows as entries are added.
      if (hasAddress(extendedMappings, mapCount, address))
        continue;
      String baseAuthorName = guessAuthorName(address);
      String authorName = baseAuthorName;
      int index = 1;
      // Clashing names get a numeric suffix: "John Smith", then "John Smith1", "John Smith2" and
      // so on.
      while (hasAuthorName(extendedMappings, mapCount, authorName))
        authorName = new StringBuffer(baseAuthorName).append(index++).toString();
      extendedMappings[mapCount] = new AddressMapping(authorName, address);
      mapCount += 1;
    }

    AddressMapping[] newMappings = new AddressMapping[mapCount];
    System.arraycopy(extendedMappings, 0, newMappings, 0, mapCount);
    // The stored array is replaced, never modified in place, so arrays handed out earlier keep
    // their old contents.
    addressMappings = newMappings;
  }
  
  /**
   * Answer whether the specified address already occurrs in the specified set 
   * of addresses.

   */
  private boolean hasAddress(AddressMapping[] mappings, int mapCount, String address)
  {
    for (int i = 0; i < mapCount; i++) {
      String mappedAddress = mappings[i].getAddress();
      for (int first = mappedAddress.indexOf(address); first >= 0; first = mappedAddress.indexOf(address, first + 1)) {
        int last = first + address.length();
        if ((first == 0 || isSeparator(mappedAddress.charAt(first -1))) &&
            (last == mappedAddress.length() || isSeparator(mappedAddress.charAt(last))))
          return true;
      }
    }
    return false;
  }
  
  private boolean isSeparator(char character)
  {
    return character == ',' || character == ';';
  }
  
  /**
   * Answer whether the specified name has already been used.
   */
  private boolean hasAuthorName(AddressMapping[] mappings, int mapCount, String authorName)
  {
    for (int i = 0; i < mapCount; i++)
      if (mappings[i].getAuthorName().equals(authorName))
        return true;
    return false;
  }
  
  /**
   * Answer a author name for the specified address.
   */
  private String guessAuthorName(String address)
  {
    // Only the part before '@' is used, or the whole string when there is no '@'.
    int length = address.indexOf('@');
    if (length < 0)
      length = address.length();
    ArrayList nameParts = new ArrayList();
    int startIndex = 0;
    int index;
    for (index = 0; index < length; index++) {
      char currentChar = address.charAt(index);
      // Any non-letter, digit included, splits the name and is dropped: "john.smith2@x" gives
      // parts "john" and "smith".
      if (!Character.isLetter(currentChar)) {
        if (index > startIndex)
          nameParts.add(address.substring(startIndex, index));
        startIndex = index + 1;
      }
    }
    if (index > startIndex)
      nameParts.add(address.substring(startIndex, index));
    int partCount = nameParts.size();
    // An address with no letters before '@' yields an empty author name.
    if (partCount == 0)
      return "";
    // A single part keeps its case; several parts are capitalised and joined with spaces,
    // "john.smith" giving "John Smith".
    if (partCount == 1)
      return (String) nameParts.get(0);
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < partCount; i++) {
      String  part = (String) nameParts.get(i);
      if (i > 0)
        buffer.append(' ');
      buffer.append(Character.toUpperCase(part.charAt(0)));
      buffer.append(part.substring(1));
    }
    return buffer.toString();
  }
}
