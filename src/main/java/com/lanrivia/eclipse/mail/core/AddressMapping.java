package com.lanrivia.eclipse.mail.core;

/**
 * Maps an author name to an e-mail address.
 */
public class AddressMapping
{
  /**
   * Both fields are final and set once in the constructor, so a mapping never changes; a null
   * argument is kept as given.
   */
  private final String authorName;
  private final String address;

  /**
   * Construct a mapping from the specified author name to the specified address.
   */
  public AddressMapping(String authorName, String address)
  {
    this.authorName = authorName;
    this.address = address;
  }

  /**
   * Answer the author name.
   */
  public String getAuthorName()
  {
    return authorName;
  }

  /**
   * Answer the e-mail address.
   */
  public String getAddress()
  {
    return address;
  }
}
