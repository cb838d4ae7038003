/*
 * Sends a vCard-temp request for a bare JID and returns at once without waiting for the reply. The
 * reply reaches whatever listener the connection has registered for IQvCardFilter.RESULT. Each
 * connection gets exactly one manager.
 */
package com.prilerix.vcard;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;

/**
 * Asks for vCard-temp without waiting for it: the answer reaches the connection's
 * IQvCardFilter.RESULT listeners.
 */
public final class SstVCardManager extends Manager {
  /**
   * Weak keys let a dropped connection be collected together with its manager; all access goes
   * through the synchronized getInstanceFor.
   */
  private static final Map<XMPPConnection, SstVCardManager> INSTANCES = new WeakHashMap<>();

  public static synchronized SstVCardManager getInstanceFor(XMPPConnection connection) {
    return INSTANCES.computeIfAbsent(connection, SstVCardManager::new);
  }

  private SstVCardManager(XMPPConnection connection) {
    super(connection);
  }

  public void getvCard(EntityBareJid jid) throws SmackException.NotConnectedException, InterruptedException {
    VCard request = new VCard();
    request.setTo(jid);
    connection().sendStanza(request);
  }
}
