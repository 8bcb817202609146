package com.tallarix.licensing.common;

import com.tallarix.common.util.AbstractNameFilter;

/**
 * Filter for validating hostnames that cannot be constructed into a URI.
 */
public class HostNameFilter extends AbstractNameFilter {
  
  /**
   * HostNameFilter Constructor.
   */
  public HostNameFilter() {
    this.regex          = "^[a-zA-Z0-9\\-\\.]*$";
    this.filteredTokens = "[^a-zA-Z0-9\\-\\.]|(https://)|(http://)";
  }
}
