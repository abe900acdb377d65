package com.torrazo.entity.gen;

import com.torrazo.librarianinterfaces.IVersion;

import java.util.Map;

/**
 * An IQuartusLink that also accepts requests for child entities.
 */
public interface IQuartusLinkPlus extends IQuartusLink {
  /**
   * Make a request for elaboration information about a child of this entity.
   */
  public void notifyChildRequest(String entityName, IVersion version, Map<String, String> generics,
      boolean recurseIntoChild);

  /**
   * Return the results of the elaboration.
   */
  public void returnResult(String... results);
}
