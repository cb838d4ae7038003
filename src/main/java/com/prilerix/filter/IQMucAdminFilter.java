package com.prilerix.filter;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;

/**
 * Matches IQ results that carry a MUC admin item list (a muc#admin query).
 */
public final class IQMucAdminFilter {
  public static final StanzaFilter RESULT = new AndFilter(IQTypeFilter.RESULT, new StanzaTypeFilter(MUCAdmin.class));

  private IQMucAdminFilter() {
  }
}
