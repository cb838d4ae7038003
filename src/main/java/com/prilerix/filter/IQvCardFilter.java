/*
 * Holds one shared stanza filter that accepts an IQ only when its type is result and its parsed
 * payload is a VCard; the private constructor keeps the class from being instantiated.
 */
package com.prilerix.filter;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Matches IQ results that carry a vCard-temp.
 */
public final class IQvCardFilter {
  public static final StanzaFilter RESULT = new AndFilter(IQTypeFilter.RESULT, new StanzaTypeFilter(VCard.class));

  private IQvCardFilter() {
  }
}
