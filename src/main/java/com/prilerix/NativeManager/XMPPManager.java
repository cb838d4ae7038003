/*
 * A single process-wide object links a Smack XMPP connection to a React Native JavaScript layer.
 * connect builds a TCP configuration (anonymous SASL or username and password, with or without an
 * explicit host, TLS required), logs in, registers async listeners for MUC admin and vCard IQ
 * results, and turns on automatic reconnection. The object holds one MultiUserChat and one private
 * Chat at a time, and outgoing messages carry custom "sst" extension elements for sender, room
 * owner and room data. Live and archived (MAM) messages pass through handleMessage, which flattens
 * those elements into maps and emits "LQ-" device events through sendEvent. connect must run
 * first, because the other methods read the connection, DOMAIN and mContext it stores.
 */
package com.prilerix.NativeManager;

import android.content.pm.ApplicationInfo;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.prilerix.filter.IQMucAdminFilter;
import com.prilerix.filter.IQvCardFilter;
import com.prilerix.vcard.SstVCardManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.mam.element.MamElements;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public class XMPPManager {
  /**
   * Created lazily by getInstance; the private constructor leaves this as the only instance.
   */
  private static XMPPManager instance;
  private String DOMAIN;
  private String HOST_DNS;
  private String PASSWORD;
  /**
   * 5222 is the standard XMPP client port and is used for every configuration built in connect.
   */
  private int PORT = 5222;
  /**
   * Milliseconds passed to setConnectTimeout, so a TCP connect attempt waits up to 15 seconds.
   */
  private int CONNECTION_TIMEOUT = 15000;

  private String USERNAME;
  private String NICKNAME;
  private String AVATAR;
  private Chat privateChat;
  private ChatManager privateChatManager;
  private MultiUserChatManager multiUserChatManager;
  private MultiUserChat multiUserChat;
  private ChatManagerListener privateMessageListener;
  private MessageListener messageListener;
  private AbstractXMPPConnection connection;
  /**
   * Shared formatter that fills the "date" attributes of room messages and events, using
   * DATE_FORMAT.
   */
  SimpleDateFormat simpleDate;
  /**
   * Date, 24-hour time and milliseconds, so two messages sent in the same second still get
   * different stamps.
   */
  private String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
  private String ROOM_SERVER;
  /**
   * Stays null until the first connect; reconnect treats null as "never connected" and resolves
   * false.
   */
  private Boolean anonymousUser;
  private ReactApplicationContext mContext;
  /**
   * Full bare JID string of the current room, such as "lobby@muc". joinRoom leaves it before
   * replacing it, and sendImage builds the occupant JID from it.
   */
  private String ROOM_ID;
  /**
   * The last event message emitted, compared by reference. sendSstEventNoti and handleMessage both
   * check it, so a Message object reaching both room listeners produces one "LQ-EventMessage".
   * leaveRoom clears it.
   */
  private Message lastMatchEvent;
  private SstVCardManager vCardManager;

  private XMPPManager() {
    simpleDate = new SimpleDateFormat(DATE_FORMAT);
  }

  /**
   * Double-checked lazy creation: the lock is taken only while no instance exists yet.
   */
  public static XMPPManager getInstance() {
    if (instance == null) {
      synchronized (XMPPManager.class) {
        if (instance == null) {
          instance = new XMPPManager();
        }
      }
    }
    return instance;
  }

  /**
   * Runs on the caller's thread and blocks during network connect and login. The arguments are
   * stored in fields so reconnect can replay them. The promise resolves true only after connect,
   * login, listener setup and reconnection setup have all succeeded. Any exception, including a
   * null anonymous flag, resolves false instead of rejecting.
   */
  protected void connect(
    String domain,
    String host_dns,
    String username,
    String nickname,
    String avatar,
    String password,
    ReactApplicationContext context,
    String room_server,
    Boolean anonymous,
    Promise promise
  ) {
    try {
      // Sets up Smack's Android support before any connection is built.
      AndroidSmackInitializer.initialize(context);

      // The traffic, the login among it, is logged only by a debuggable build.
      boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
      // Console output is the chosen debugger; whether it is active depends on the flag on the
      // next lines.
      System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
      System.setProperty("smack.debugEnabled", String.valueOf(debuggable));
      SmackConfiguration.DEBUG = debuggable;
      // Runs before the fields are overwritten, so the old room is left and the old connection
      // closed while the fields still refer to them.
      disconnect();

      DOMAIN = domain;
      HOST_DNS = host_dns;
      USERNAME = username;
      NICKNAME = nickname;
      AVATAR = avatar;
      PASSWORD = password;
      ROOM_SERVER = room_server;
      mContext = context;
      anonymousUser = anonymous;

      // Picks one of four configurations: anonymous or named login, each with or without an
      // explicit host. Without setHost, the host is resolved from DOMAIN.
      XMPPTCPConnectionConfiguration config = null;
      // Unboxing the Boolean throws when anonymous is null; the NullPointerException branch below
      // then resolves false.
      if (anonymousUser) {
        if (HOST_DNS != null) {
          // allowEmptyOrNullUsernames together with performSaslAnonymousAuthentication lets the
          // credential-less login() below use SASL ANONYMOUS. The required security mode makes
          // connect fail when TLS cannot be set up.
          config =
            XMPPTCPConnectionConfiguration
              .builder()
              .setXmppDomain(DOMAIN)
              .setPort(PORT)
              .setHost(HOST_DNS)
              .allowEmptyOrNullUsernames()
              .performSaslAnonymousAuthentication()
              .setSendPresence(true)
              .setKeystoreType(null)
              .setConnectTimeout(CONNECTION_TIMEOUT)
              .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
              .build();
        } else {
          config =
            XMPPTCPConnectionConfiguration
              .builder()
              .setXmppDomain(DOMAIN)
              .setPort(PORT)
              .allowEmptyOrNullUsernames()
              .performSaslAnonymousAuthentication()
              .setSendPresence(true)
              .setKeystoreType(null)
              .setConnectTimeout(CONNECTION_TIMEOUT)
              .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
              .build();
        }
      } else {
        if (HOST_DNS != null) {
          config =
            XMPPTCPConnectionConfiguration
              .builder()
              .setXmppDomain(DOMAIN)
              .setPort(PORT)
              .setHost(HOST_DNS)
              .setSendPresence(true)
              .setKeystoreType(null)
              .setConnectTimeout(CONNECTION_TIMEOUT)
              .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
              .build();
        } else {
          config =
            XMPPTCPConnectionConfiguration.builder().setXmppDomain(DOMAIN).setPort(PORT).setSendPresence(true).setKeystoreType(null).setConnectTimeout(CONNECTION_TIMEOUT).setSecurityMode(ConnectionConfiguration.SecurityMode.required).build();
        }
      }

      // A fresh connection on every call; the listeners, vCard manager and reconnection manager
      // below all bind to this instance.
      connection = new XMPPTCPConnection(config);

      System.out.println("connecting");
      connection.connect();
      System.out.println("connected");

      System.out.println("logging in");
      if (!anonymousUser) {
        // Named login with the stored credentials; a rejected login throws and resolves the
        // promise false.
        connection.login(USERNAME, PASSWORD);
      } else {
        if (connection != null) connection.login();
      }

      System.out.println("logged in");

      // Registered after login and asynchronous, so the handlers run off Smack's reader thread.
      // Each packet the filter accepts is cast to MUCAdmin by sendRoomMembersToRn.
      connection.addAsyncStanzaListener(
        packet -> {
          sendRoomMembersToRn(packet);
        },
        IQMucAdminFilter.RESULT
      );

      // Each packet the vCard filter accepts is cast to VCard and forwarded to JavaScript as an
      // "LQ-vCard" event.
      connection.addAsyncStanzaListener(
        packet -> {
          sendvCardToRN(packet);
        },
        IQvCardFilter.RESULT
      );

      // getVcard sends its requests through this manager and discards any return value.
      vCardManager = SstVCardManager.getInstanceFor(connection);

      // After a dropped connection, Smack retries every 5 seconds rather than with growing delays.
      ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
      reconnectionManager.setFixedDelay(5);
      reconnectionManager.enableAutomaticReconnection();

      promise.resolve(true);
    } catch (IOException | SmackException | XMPPException | InterruptedException ie) {
      promise.resolve(false);
      ie.printStackTrace();
    } catch (NullPointerException ne) {
      promise.resolve(false);
      ne.printStackTrace();
    } catch (Exception e) {
      promise.resolve(false);
      e.printStackTrace();
    }
  }

  /**
   * Emits {data: {room, members}}, keeping only JID localparts. For example, a result from
   * "lobby@muc" listing "ann@host" and "bob@host" gives room "lobby" and members ["ann", "bob"].
   */
  private void sendRoomMembersToRn(Stanza packet) {
    MUCAdmin response = (MUCAdmin) packet;
    WritableArray memberList = new WritableNativeArray();
    WritableMap roomMembers = new WritableNativeMap();
    String roomName = response.getFrom().getLocalpartOrNull().toString();

    for (Iterator<MUCItem> i = response.getItems().iterator(); i.hasNext();) {
      MUCItem item = i.next();
      memberList.pushString(item.getJid().getLocalpartOrNull().toString());
    }

    roomMembers.putString("room", roomName);
    roomMembers.putArray("members", memberList);

    WritableMap params = Arguments.createMap();
    params.putMap("data", roomMembers);

    sendEvent(mContext, "LQ-RoomMembers", params);
  }

  /**
   * Reads four custom vCard fields and emits them under "vCard" as an "LQ-vCard" event.
   */
  private void sendvCardToRN(Stanza packet) {
    VCard vcard = (VCard) packet;
    String imId = vcard.getField("imId");
    String displayName = vcard.getField("displayName");
    String userType = vcard.getField("userType");
    String avatar = vcard.getField("avatar");

    WritableMap payload = new WritableNativeMap();
    payload.putString("imId", imId);
    payload.putString("displayName", displayName);
    payload.putString("userType", userType);
    payload.putString("avatar", avatar);

    WritableMap params = new WritableNativeMap();
    params.putMap("vCard", payload);

    sendEvent(mContext, "LQ-vCard", params);
  }

  /**
   * Reports only available presences, each with status "online"; every other presence type is
   * dropped without an event. The room comes from the sender's bare JID, the user from the
   * localpart of the real JID in the MUCUser item.
   */
  private void sendMemberStateToRN(Presence participant) {
    if (participant.getType().equals(Presence.Type.available)) {
      String roomName = participant.getFrom().asBareJid().asUnescapedString();
      String user = ((MUCUser) participant.getExtension(MUCUser.NAMESPACE)).getItem().getJid().getLocalpartOrNull().asUnescapedString();
      WritableMap payload = new WritableNativeMap();
      payload.putString("roomName", roomName);
      payload.putString("user", user);
      payload.putString("status", "online");

      WritableMap params = new WritableNativeMap();
      params.putMap("memberStatus", payload);

      sendEvent(mContext, "LQ-MemberStatus", params);
    }
  }

  /**
   * Emits "LQ-EventMessage" only for a message that has both the "x" wrapper in jabber:x:event and
   * an "sst-event" element in sst:event:hints. The event carries the element's type, date and text
   * under "matchEvent".
   */
  private void sendSstEventNoti(Message message) {
    if (message.getExtensionElement("x", "jabber:x:event") != null) {
      StandardExtensionElement sstEventElement = (StandardExtensionElement) message.getExtensionElement("sst-event", "sst:event:hints");
      if (sstEventElement != null) {
        String eventType = sstEventElement.getAttributeValue("type");
        String eventDate = sstEventElement.getAttributeValue("date");
        String eventDetail = sstEventElement.getText();

        WritableMap payload = Arguments.createMap();
        WritableMap payloadMatchEvent = Arguments.createMap();
        payload.putString("detail", eventDetail);
        payload.putString("type", eventType);
        payload.putString("date", eventDate);
        payloadMatchEvent.putMap("matchEvent", payload);

        System.out.println("Received match event - " + payloadMatchEvent);

        // Reference check against the last emitted event, so the same Message object is not sent
        // to JavaScript twice.
        if (this.lastMatchEvent != message) {
          sendEvent(mContext, "LQ-EventMessage", payloadMatchEvent);
          this.lastMatchEvent = message;
        }
      }
    }
  }

  /**
   * Replays connect with the stored values. It resolves false when connect has never run or when a
   * named login lacks a stored username or password.
   */
  protected void reconnect(Promise promise) {
    try {
      if (DOMAIN != null && mContext != null && anonymousUser != null && (anonymousUser || (USERNAME != null && PASSWORD != null))) {
        connect(DOMAIN, HOST_DNS, USERNAME, NICKNAME, AVATAR, PASSWORD, mContext, ROOM_SERVER, anonymousUser, promise);
      } else {
        promise.resolve(false);
      }
    } catch (Exception e) {
      e.printStackTrace();
      promise.resolve(false);
    }
  }

  protected boolean checkIsConnection() {
    // A connected but not yet authenticated session counts as not connected.
    return connection != null && connection.isConnected() && connection.isAuthenticated();
  }

  /**
   * Works on a new thread and rejects with the exception when no room is joined. Occupant JIDs
   * have the form room@service/nick, so each key is a nickname and each value is the room's
   * localpart. Duplicate nicknames overwrite one another.
   */
  protected void getUserList(Promise promise) {
    new Thread(
      new Runnable() {
        public void run() {
          try {
            List<EntityFullJid> occupants = multiUserChat.getOccupants();
            WritableMap groupMembers = Arguments.createMap();
            for (EntityFullJid occupant : occupants) {
              String user = occupant.getResourceOrEmpty().toString();
              String userName = occupant.getLocalpartOrNull().toString();
              groupMembers.putString(user, userName);
            }

            System.out.println("## User: " + groupMembers);

            promise.resolve(groupMembers);
          } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
          }
        }
      }
    )
      .start();
  }

  /**
   * Creates the manager on demand when joinRoom or disconnect has cleared it. The map uses each
   * room's localpart as both key and value, so rooms with the same localpart on different services
   * collapse into one entry.
   */
  protected void getOccupiedRooms(Promise promise) {
    new Thread(
      new Runnable() {
        public void run() {
          try {
            if (multiUserChatManager == null) {
              multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
            }
            Set<EntityBareJid> joinedRooms = multiUserChatManager.getJoinedRooms();
            WritableMap rooms = Arguments.createMap();
            for (Jid room : joinedRooms) {
              String roomName = room.getLocalpartOrNull().toString();
              rooms.putString(roomName, roomName);
            }

            System.out.println("## Rooms: " + rooms);

            promise.resolve(rooms);
          } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
          }
        }
      }
    )
      .start();
  }

  /**
   * Asks the room's own archive (MAM bound to the room JID) for the last page with page size 1. It
   * returns the handleMessage map without emitting it, and returns null when the archive is empty,
   * the message has no body and no event text, or any step throws.
   */
  protected WritableMap getLastMessage(String roomId) {
    try {
      EntityBareJid jid = JidCreate.entityBareFrom(roomId);
      MamManager.MamQuery mamQuery = MamManager
        .getInstanceFor(connection, jid)
        .queryArchive(
          MamManager.MamQueryArgs
            .builder()
            .setResultPageSize(1)
            .limitResultsToJid(jid)
            .queryLastPage()
            .build()
        );

      mamQuery.getMessages();
      // Returns on the first extension; with a page size of 1 there is at most one.
      for (MamElements.MamResultExtension forwarded : mamQuery.getMamResultExtensions()) {
        WritableMap message = handleMessage(null, forwarded.getForwarded(), false);
        System.out.println("## forward: " + forwarded);

        return message;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Queries the user's own archive for the last page of up to 50 messages exchanged with
   * userName@DOMAIN. Each message is emitted as an event through handleMessage, and nothing is
   * returned to the caller.
   */
  protected void listMessageHistory(String userName) {
    try {
      EntityBareJid jid = JidCreate.entityBareFrom(userName + "@" + DOMAIN);
      MamManager.MamQuery mamQuery = MamManager
        .getInstanceFor(connection)
        .queryArchive(
          MamManager.MamQueryArgs
            .builder()
            .setResultPageSize(50)
            .limitResultsToJid(jid)
            .queryLastPage()
            .build()
        );

      mamQuery.getMessages();
      for (MamElements.MamResultExtension forwarded : mamQuery.getMamResultExtensions()) {
        handleMessage(null, forwarded.getForwarded(), true);
        System.out.println("## forward: " + forwarded);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Resolves "true" on success, otherwise a text describing the failure; it never rejects. The
   * steps run in order: leave the old room, get the new MultiUserChat, attach the message
   * listener, then join. Attaching before joining means history the room sends upon join also
   * reaches handleMessage.
   */
  protected void joinRoom(String roomId, Promise promise) {
    try {
      leaveRoom(ROOM_ID);

      ROOM_ID = roomId;

      // Cleared before the connection check, so an early return does not leave a manager tied to
      // an old connection.
      multiUserChatManager = null;

      if (connection == null) {
        promise.resolve("Cannot connect to server.");
        return;
      }

      multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
      EntityBareJid jid = JidCreate.entityBareFrom(ROOM_ID);
      multiUserChat = multiUserChatManager.getMultiUserChat(jid);
      getChatHistory();

      // The anonymous nickname is seconds since the epoch, "_", and 5 random characters; 1000
      // seconds with suffix "a9k2z" gives "1000_a9k2z". The suffix keeps two joins in the same
      // second from clashing.
      long tsLong = System.currentTimeMillis() / 1000;
      String randomSuffix = getRandomString(5);
      String prilerixTSAndroidNick = tsLong + "_" + randomSuffix;

      if (anonymousUser) {
        multiUserChat.join(Resourcepart.fromOrNull(prilerixTSAndroidNick));
      } else {
        // A named user with a null NICKNAME skips the join, while the presence and listener steps
        // below still run.
        if (NICKNAME != null) {
          multiUserChat.join(Resourcepart.fromOrNull(NICKNAME + "_" + randomSuffix));
        }
      }

      // Sends an explicit available presence to the bare room JID, separate from the one the join
      // itself sends.
      Presence presence = new Presence(Presence.Type.available);
      presence.setTo(jid);
      connection.sendStanza(presence);

      // Together with the listener added in getChatHistory, each room message reaches two
      // handlers; lastMatchEvent keeps an event from being emitted twice.
      multiUserChat.addMessageListener(
        message -> {
          sendSstEventNoti(message);
        }
      );

      multiUserChat.addParticipantListener(
        participant -> {
          sendMemberStateToRN(participant);
        }
      );

      promise.resolve("true");
    } catch (XMPPException.XMPPErrorException e) {
      e.printStackTrace();
      promise.resolve(e.getStanzaError().toString());
    } catch (SmackException.NotConnectedException e) {
      e.printStackTrace();
      promise.resolve("Cannot connect to server.");
    } catch (XmppStringprepException ex) {
      ex.printStackTrace();
      promise.resolve(ex.getLocalizedMessage());
    } catch (SmackException.NoResponseException e) {
      promise.resolve("Server has no response.");
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
      promise.resolve("InterruptedException");
    } catch (MultiUserChatException.NotAMucServiceException e) {
      e.printStackTrace();
      promise.resolve("NotAMucServiceException");
    } catch (Exception e) {
      e.printStackTrace();
      promise.resolve(e.getLocalizedMessage());
    }
  }

  /**
   * Builds a bare JID from the given string and asks the vCard manager for it; errors are only
   * printed.
   */
  protected void getVcard(String userId) {
    try {
      Jid j = JidCreate.from(userId);
      vCardManager.getvCard(j.asEntityBareJidIfPossible());
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  /**
   * Loads and emits the archived history first, then closes any previous Chat. It then opens a
   * Chat with userTo@DOMAIN whose incoming messages go to handleMessage and are emitted.
   */
  protected void startPrivateChat(String userTo) {
    try {
      listMessageHistory(userTo);

      privateChatManager = null;

      if (privateChat != null) {
        privateChat.close();
        privateChat = null;
      }

      privateChatManager = ChatManager.getInstanceFor(connection);

      // to server
      Jid jid = JidCreate.from(userTo + "@" + DOMAIN);
      if (jid != null) {
        privateChat =
          privateChatManager.createChat(
            jid.asEntityBareJidIfPossible(),
            new ChatMessageListener() {
              public void processMessage(Chat chat, Message message) {
                    try {
                        handleMessage(message, null, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
          );
      }
    } catch (XmppStringprepException ex) {
      ex.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Needs an open privateChat from startPrivateChat; without one, the resulting exception resolves
   * success "false". The "user" element carries this client's NICKNAME and AVATAR, with imId taken
   * from the displayName argument. When isRoomOwner is set, the roomOwner and room elements are
   * added, and handleMessage reads them back into ownerName, ownerAvatar, ownerImId, roomId and
   * roomName.
   */
  protected void sendPrivateMessage(
    String message,
    String userName,
    String displayName,
    Boolean isRoomOwner,
    String ownerName,
    String ownerAvatar,
    String roomId,
    String roomName,
    Promise promise
  ) {
    try {
      Jid toJid = JidCreate.from(userName + "@" + DOMAIN);
      final Message jMessage = new Message(toJid, Message.Type.chat);
      // A local formatter with the same pattern as simpleDate.
      SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
      Date date = new Date();

      StandardExtensionElement userStanza = StandardExtensionElement
        .builder("user", "sst:xmpp:user")
        .addAttribute("displayName", NICKNAME)
        .addAttribute("avatar", AVATAR)
        .addAttribute("date", format.format(date))
        .addAttribute("imId", displayName)
        .addAttribute("target", userName)
        .addAttribute("os", "android")
        .build();
      jMessage.addExtension(userStanza);

      if (isRoomOwner) {
        StandardExtensionElement roomOwnerStanza = StandardExtensionElement
          .builder("roomOwner", "sst:xmpp:roomOwner")
          .addAttribute("displayName", ownerName)
          .addAttribute("avatar", ownerAvatar)
          .addAttribute("imId", userName)
          .build();

        StandardExtensionElement roomStanza = StandardExtensionElement
          .builder("room", "sst:xmpp:room")
          .addAttribute("roomName", roomName)
          .addAttribute("roomId", roomId)
          .build();
        jMessage.addExtension(roomOwnerStanza);
        jMessage.addExtension(roomStanza);
      }

      jMessage.setBody(message);
      privateChat.sendMessage(jMessage);

      // The result map echoes the sent text, so the caller can match it to its request.
      WritableMap params = Arguments.createMap();
      params.putString("success", "true");
      params.putString("message", message);

      promise.resolve(params);
    } catch (Exception e) {
      e.printStackTrace();
      WritableMap params = Arguments.createMap();
      params.putString("success", "false");
      params.putString("message", message);
      promise.resolve(params);
    }
  }

  /**
   * Each step is skipped when its field is already null, so calling this with no chat open does
   * nothing.
   */
  protected void endPrivateChat() {
    try {
      if (privateChatManager != null) {
        if (privateMessageListener != null) {
          privateChatManager.removeChatListener(privateMessageListener);

          privateMessageListener = null;
        }

        privateChatManager = null;
      }

      if (privateChat != null) {
        privateChat.close();
        privateChat = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds a listener that passes every message in the current room to handleMessage with emitting
   * on. It attaches only when multiUserChat is set, which is why joinRoom calls this after
   * getMultiUserChat.
   */
  protected void getChatHistory() {
    try {
      messageListener =
        new MessageListener() {
          public void processMessage(Message message) {
            try {
              handleMessage(message, null, true);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        };

      if (multiUserChat != null && messageListener != null) {
        multiUserChat.addMessageListener(messageListener);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Leaves only when joined, detaches the handleMessage listener and drops the room. Clearing
   * lastMatchEvent lets the first event in the next room be emitted.
   */
  protected void leaveRoom(String roomId) {
    try {
      if (multiUserChat != null) {
        if (multiUserChat.isJoined()) {
          multiUserChat.leave();
        }

        if (messageListener != null) {
          multiUserChat.removeMessageListener(messageListener);
          messageListener = null;
        }

        multiUserChat = null;
      }

      lastMatchEvent = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void sendStatusMsg(final Boolean status) {
    new Thread(
      new Runnable() {
        public void run() {
        }
      }
    )
      .start();
  }

  /**
   * Nests the "sst-event" element inside an "x" wrapper; handleMessage later reads that wrapper's
   * first child element as the event. With no room joined, the IllegalStateException resolves
   * success "false".
   */
  protected void sendSstEvent(String msg, String toDomain, String eventType, Promise promise) {
    try {
      if (multiUserChat != null) {
        Message message = new Message();
        StandardExtensionElement sstEvent = StandardExtensionElement
          .builder("sst-event", "sst:event:hints")
          .addAttribute("type", eventType)
          .addAttribute("date", simpleDate.format(new Date()))
          .setText(msg)
          .build();
        message.addExtension(StandardExtensionElement.builder("x", "jabber:x:event").addElement(sstEvent).build());

        message.setTo(JidCreate.bareFrom(toDomain));
        multiUserChat.sendMessage(message);

        WritableMap params = Arguments.createMap();
        params.putString("success", "true");
        params.putString("message", msg);

        promise.resolve(params);
      } else {
        throw new IllegalStateException("No room joined");
      }
    } catch (Exception e) {
      e.printStackTrace();
      WritableMap params = Arguments.createMap();
      params.putString("success", "false");
      params.putString("message", msg);
      promise.resolve(params);
    }
  }

  /**
   * Room counterpart of sendPrivateMessage. It adds only the "user" element, stamps the date with
   * simpleDate, and resolves success "false" when no room is joined or sending fails.
   */
  protected void sendMsg(String msg, String displayName, String target, Promise promise) {
    try {
      if (multiUserChat != null) {
        Message message = new Message();

        Date date = new Date();

        StandardExtensionElement userStanza = StandardExtensionElement
          .builder("user", "sst:xmpp:user")
          .addAttribute("displayName", NICKNAME)
          .addAttribute("avatar", AVATAR)
          .addAttribute("date", simpleDate.format(date))
          .addAttribute("imId", displayName)
          .addAttribute("target", target)
          .addAttribute("os", "android")
          .build();
        message.addExtension(userStanza);

        message.setBody(msg);
        multiUserChat.sendMessage(message);

        WritableMap params = Arguments.createMap();
        params.putString("success", "true");
        params.putString("message", msg);

        promise.resolve(params);
      } else {
        throw new IllegalStateException("No room joined");
      }
    } catch (Exception e) {
      e.printStackTrace();

      WritableMap params = Arguments.createMap();
      params.putString("success", "false");
      params.putString("message", msg);
      promise.resolve(params);
    }
  }

  /**
   * Sends the file to the occupant "chatroom" in the current room on its own thread, because the
   * wait loop below blocks. The outcome is only printed, not reported to JavaScript.
   */
  protected void sendImage(String imagePath) {
    new Thread(
      new Runnable() {
        public void run() {
          try {
            if (connection != null) {
              EntityFullJid occupantFullJid = JidCreate.entityFullFrom(ROOM_ID + "/" + "chatroom");

              FileTransferManager manager = FileTransferManager.getInstanceFor(connection);
              OutgoingFileTransfer transfer = manager.createOutgoingFileTransfer(occupantFullJid);
              File file = new File(imagePath);

              System.out.println("START SENDING IMAGE!!" + transfer.getError());

              try {
                transfer.sendFile(file, "test_image_android");
              } catch (Exception e) {
                e.printStackTrace();
                transfer.cancel();
              }

              // Checks the transfer once per second until it is done, logging error, cancelled or
              // refused states as they appear.
              while (!transfer.isDone()) {
                if (transfer.getStatus().equals(FileTransfer.Status.error)) {
                  System.out.println("ERROR!!! " + transfer.getError());
                } else if (
                  transfer.getStatus().equals(FileTransfer.Status.cancelled) || transfer.getStatus().equals(FileTransfer.Status.refused)
                ) {
                  System.out.println("Cancelled!!! " + transfer.getError());
                }
                try {
                  Thread.sleep(1000L);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }

              // The final status decides between printing the failure cause and printing success.
              if (
                transfer.getStatus().equals(FileTransfer.Status.refused) || transfer.getStatus().equals(FileTransfer.Status.error) || transfer.getStatus().equals(FileTransfer.Status.cancelled)
              ) {
                System.out.println("refused cancelled error: " + transfer.getError());
              } else {
                System.out.println("Success");
              }
            }
          } catch (XmppStringprepException ex) {
            ex.printStackTrace();
          }
        }
      }
    )
      .start();
  }

  /**
   * Leaves the room, ignoring every error, then detaches the listener and drops the room, the
   * manager and the connection. Each part is skipped when its field is already null, so repeated
   * calls do nothing more.
   */
  protected void disconnect() {
    if (multiUserChat != null) {
      try {
        multiUserChat.leave();
      } catch (SmackException.NotConnectedException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (SmackException.NoResponseException e) {
        e.printStackTrace();
      } catch (XMPPException.XMPPErrorException e) {
        e.printStackTrace();
      } catch (MultiUserChatException.MucNotJoinedException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (messageListener != null) {
        multiUserChat.removeMessageListener(messageListener);

        messageListener = null;
      }

      multiUserChat = null;
    }

    multiUserChatManager = null;

    if (connection != null) {
      connection.disconnect();
      connection = null;
    }
  }

  /**
   * Expects exactly one of message or forwarded: forwarded for archive results, message for live
   * ones. Extension elements that are absent become empty strings. It returns the event or chat
   * map, emitting it only when emit is true, or null when there is no non-empty body and no event
   * text.
   */
  private WritableMap handleMessage(Message message, Forwarded forwarded, boolean emit) throws XmppStringprepException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException, SmackException.NoResponseException {
    String userName;
    String displayName;
    String avatar;
    String role;
    String date;
    String target;
    String body;
    String type;
    String ownerName;
    String ownerAvatar;
    String ownerImId;
    String roomId;
    String roomName;

    if (forwarded != null) {
      System.out.println("## didReceive forwarded " + forwarded);
      // The archived stanza is cast to Message; only live messages go through the event branch
      // further down.
      body = ((Message) forwarded.getForwardedStanza()).getBody();
      type = ((Message) forwarded.getForwardedStanza()).getType().toString();
      if (forwarded.getForwardedStanza() != null && forwarded.getForwardedStanza().getExtensionElement("user", "sst:xmpp:user") != null) {
        StandardExtensionElement user = (StandardExtensionElement) forwarded.getForwardedStanza().getExtensionElement("user", "sst:xmpp:user");
        displayName = user.getAttributeValue("displayName");
        avatar = user.getAttributeValue("avatar");
        userName = user.getAttributeValue("imId");
        date = user.getAttributeValue("date");
        role = user.getAttributeValue("role");
        target = user.getAttributeValue("target");
      } else {
        target = "";
        date = "";
        displayName = "";
        avatar = "";
        userName = "";
        role = "";
      }

      if (forwarded.getForwardedStanza() != null && forwarded.getForwardedStanza().getExtensionElement("roomOwner", "sst:xmpp:roomOwner") != null) {
        StandardExtensionElement owner = (StandardExtensionElement) forwarded.getForwardedStanza().getExtensionElement("roomOwner", "sst:xmpp:roomOwner");
        ownerName = owner.getAttributeValue("displayName");
        ownerAvatar = owner.getAttributeValue("avatar");
        ownerImId = owner.getAttributeValue("imId");
      } else {
        ownerName = "";
        ownerAvatar = "";
        ownerImId = "";
      }

      if (forwarded.getForwardedStanza() != null && forwarded.getForwardedStanza().getExtensionElement("room", "sst:xmpp:room") != null) {
        StandardExtensionElement room = (StandardExtensionElement) forwarded.getForwardedStanza().getExtensionElement("room", "sst:xmpp:room");
        roomId = room.getAttributeValue("roomId");
        roomName = room.getAttributeValue("roomName");
      } else {
        roomId = "";
        roomName = "";
      }
    } else {
      System.out.println("## didReceive message " + message.getBody() + " - " + message.getFrom() + " - " + message.getStanzaId());

      body = message.getBody();
      type = message.getType().toString();

      // is event
      if (message.getExtensionElement("x", "jabber:x:event") != null) {
        // Extensions are keyed by "{namespace}element", so the wrapper is found as
        // "{jabber:x:event}x" and its first child element holds the event data.
        Iterator it = message.getExtensionsMap().entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry pair = (Map.Entry) it.next();

          if (pair.getKey().toString().equals("{jabber:x:event}x")) {
            StandardExtensionElement xEvent = (StandardExtensionElement) pair.getValue();
            List<StandardExtensionElement> sstEventHintList = xEvent.getElements();
            StandardExtensionElement eventData = sstEventHintList.get(0);

            String eventType = eventData.getAttributeValue("type");
            String eventDate = eventData.getAttributeValue("date");
            String eventDetail = eventData.getText();

            // An event with empty text is not returned here; the message continues to the
            // chat-message handling below.
            if (eventDetail != null && !eventDetail.isEmpty()) {
              WritableMap payload = Arguments.createMap();
              WritableMap payloadMatchEvent = Arguments.createMap();
              payload.putString("detail", eventDetail);
              payload.putString("type", eventType);
              payload.putString("date", eventDate);
              payloadMatchEvent.putMap("matchEvent", payload);

              System.out.println("Received match event - " + payloadMatchEvent);

              // lastMatchEvent is updated even when emit is false, so a later emitting pass over
              // the same object stays silent.
              if (this.lastMatchEvent != message) {
                if(emit){
                  sendEvent(mContext, "LQ-EventMessage", payloadMatchEvent);
                }
                this.lastMatchEvent = message;
              }

              return payloadMatchEvent;
            }
          }
        }
      }

      if (message.getExtensionElement("user", "sst:xmpp:user") != null) {
        StandardExtensionElement user = (StandardExtensionElement) message.getExtensionElement("user", "sst:xmpp:user");
        displayName = user.getAttributeValue("displayName");
        avatar = user.getAttributeValue("avatar");
        userName = user.getAttributeValue("imId");
        date = user.getAttributeValue("date");
        role = user.getAttributeValue("role");
        target = user.getAttributeValue("target");
      } else {
        target = "";
        date = "";
        displayName = "";
        avatar = "";
        userName = "";
        role = "";
      }

      if (message.getExtensionElement("roomOwner", "sst:xmpp:roomOwner") != null) {
        StandardExtensionElement owner = (StandardExtensionElement) message.getExtensionElement("roomOwner", "sst:xmpp:roomOwner");
        ownerName = owner.getAttributeValue("displayName");
        ownerAvatar = owner.getAttributeValue("avatar");
        ownerImId = owner.getAttributeValue("imId");
      } else {
        ownerName = "";
        ownerAvatar = "";
        ownerImId = "";
      }

      if (message.getExtensionElement("room", "sst:xmpp:room") != null) {
        StandardExtensionElement room = (StandardExtensionElement) message.getExtensionElement("room", "sst:xmpp:room");
        roomId = room.getAttributeValue("roomId");
        roomName = room.getAttributeValue("roomName");
      } else {
        roomId = "";
        roomName = "";
      }
    }

    // Used only in the log line. For example, date "d", name "Sam" and body "hi" print "(d) Sam:
    // hi".
    String from = "(" + date + ") " + displayName + ": ";
    String fullMessage = from + body;

    // Only messages with a non-empty body produce an "LQ-ChatMessage" map.
    if (body != null && !body.isEmpty()) {
      WritableMap payload = Arguments.createMap();
      WritableMap payloadMessage = Arguments.createMap();
      payload.putString("time", date);
      payload.putString("name", displayName);
      payload.putString("message", body);
      payload.putString("avatar", avatar);
      payload.putString("imId", userName);
      payload.putString("role", role);
      payload.putString("chatType", type);
      payload.putString("target", target);
      payload.putString("ownerName", ownerName);
      payload.putString("ownerAvatar", ownerAvatar);
      payload.putString("ownerImId", ownerImId);
      payload.putString("roomId", roomId);
      payload.putString("roomName", roomName);

      payloadMessage.putMap("message", payload);

      if(emit){
        sendEvent(mContext, "LQ-ChatMessage", payloadMessage);
      }
      System.out.println("Received message - " + fullMessage);

      return payloadMessage;
    }

    return null;
  }

  /**
   * Sends to JavaScript through the React Native device event emitter; reactContext comes from
   * mContext, which connect sets.
   */
  private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  /**
   * The alphabet holds 10 digits and 26 lowercase letters, 36 characters in all, so nextInt(36)
   * can reach every index from 0 to 35.
   */
  private static String getRandomString(int length) {
    String str = "0123456789qwertyuiopasdfghjklzxcvbnm";
    Random random = new Random();
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      int number = random.nextInt(36);
      sb.append(str.charAt(number));
    }
    return sb.toString();
  }
}
