/*
 * Runs the app's instant-messaging module end to end against a local XMPP server. A second user,
 * bob, on a plain Smack connection sends, receives and joins rooms opposite alice, who is logged
 * in through the module. Every test builds a fresh activity, looks up the registered module and
 * logs bob in, and both users are disconnected afterwards. Tests run in name order, and the a_
 * prefix puts the login test first. Outcomes are read through JsCalls: promise values with
 * resolved, and events sent to JS with event and a predicate on their payload maps.
 */
package com.prilerix.NativeManager;

import static com.prilerix.JsCalls.event;
import static com.prilerix.JsCalls.field;
import static com.prilerix.JsCalls.resolved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.facebook.react.bridge.ReactContext;
import com.prilerix.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The chat jobs, through the module that the app registered, against the prosody that
 * scripts/test.sh starts on localhost; bob is the other user, on a plain Smack connection.
 * The login test runs first: XMPPManager is one per process and keeps what it was given.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstantMessagingManagerTest {
  /**
   * Room JID on the server's conference domain; its local part, lobby, is what getUserList,
   * getOccupiedRooms and LQ-RoomMembers report as the room name.
   */
  private static final String ROOM = "lobby@conference.localhost";
  private InstantMessagingManager im;
  private ReactContext js;
  private XMPPTCPConnection bob;

  @Before
  public void startApp() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    im = (InstantMessagingManager) activity.getNativeModule("InstantMessagingManager");
    js = activity.getReactContext();
    // bob uses the same localhost server and domain as alice, and his resource is test, which
    // gives him the full JID bob@localhost/test.
    bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
      .setHost("localhost").setUsernameAndPassword("bob", "secret").setResource("test").build());
    bob.connect().login();
  }

  @After
  public void stop() {
    // Runs even after a failed test, so the next test starts with both users offline.
    im.disconnect();
    bob.disconnect();
  }

  /**
   * Logs alice in to domain and host localhost with display name Alice and avatar alice.png. The
   * flag, false here, is true only in the anonymous guest login of the first test.
   */
  private Object login(String password) throws Exception {
    return resolved(p -> im.connect("localhost", "localhost", "alice", "Alice", "alice.png", password,
      "conference.localhost", false, p));
  }

  /**
   * Joins through bob's own MultiUserChatManager; the nick becomes his occupant name, and the
   * image test needs it to be chatroom.
   */
  private MultiUserChat bobJoins(String nick) throws Exception {
    MultiUserChat room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(ROOM));
    room.join(Resourcepart.from(nick));
    return room;
  }

  @Test
  public void a_logsInChecksAndReconnects() throws Exception {
    // Before any login there is nothing to reconnect, so reconnect resolves false instead of
    // rejecting.
    assertEquals(false, resolved(p -> im.reconnect(p)));
    // A wrong password also resolves false rather than rejecting.
    assertEquals(false, login("wrong"));
    assertEquals(false, resolved(p -> im.checkIsConnection(p)));
    // Standard output is swapped only around the successful login and restored in finally, so a
    // failing assert still leaves System.out intact.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      assertEquals(true, login("secret"));
    } finally {
      System.setOut(out);
    }
    // This build isn't debuggable, so the XMPP traffic, the login among it, isn't logged.
    assertFalse(printed.toString().contains("<auth"));
    assertEquals(true, resolved(p -> im.checkIsConnection(p)));

    // reconnect takes no credentials of its own, so succeeding after this disconnect shows it
    // reuses the details from the last connect.
    im.disconnect();
    assertEquals(false, resolved(p -> im.checkIsConnection(p)));
    assertEquals(true, resolved(p -> im.reconnect(p)));
    assertEquals(true, resolved(p -> im.checkIsConnection(p)));

    // Anonymous guest login: domain anon.localhost, a null user and password, and the flag set to
    // true.
    assertEquals(true, resolved(p -> im.connect("anon.localhost", "localhost", null, "Guest", "guest.png", null,
      "conference.localhost", true, p)));
    assertEquals(true, resolved(p -> im.checkIsConnection(p)));
  }

  @Test
  public void roomMessagesEventsAndMembersReachJs() throws Exception {
    login("secret");
    // joinRoom resolves with the string "true", not a boolean.
    assertEquals("true", resolved(p -> im.joinRoom(ROOM, p)));
    MultiUserChat bobsRoom = bobJoins("bob");
    // Waits until the module reports bob online in the room; the user, roomName and status fields
    // sit nested under memberStatus.
    event(js, "LQ-MemberStatus", e -> "bob".equals(field(e, "memberStatus", "user"))
      && ROOM.equals(field(e, "memberStatus", "roomName")) && "online".equals(field(e, "memberStatus", "status")));

    CompletableFuture<Message> bobGot = new CompletableFuture<>();
    // Only messages with a body complete the future, which skips bodyless stanzas such as the room
    // subject sent on join.
    bobsRoom.addMessageListener(message -> {
      if (message.getBody() != null) bobGot.complete(message);
    });
    // sendMsg takes the body, the sender id and a recipient label, and it resolves with a map
    // whose success field is the string "true".
    Map<String, Object> sent = (Map<String, Object>) resolved(p -> im.sendMsg("hi all", "alice", "everyone", p));
    assertEquals("true", sent.get("success"));
    // Bob's copy must carry alice's id in a user element in the sst:xmpp:user namespace.
    StandardExtensionElement user = (StandardExtensionElement) bobGot.get(10, TimeUnit.SECONDS)
      .getExtensionElement("user", "sst:xmpp:user");
    assertEquals("alice", user.getAttributeValue("imId"));
    // alice's own message also reaches JS, echoed by the room, with her display name Alice and the
    // chat type groupchat.
    Map<String, Object> chat = event(js, "LQ-ChatMessage", e -> "hi all".equals(field(e, "message", "message")));
    assertEquals("Alice", field(chat, "message", "name"));
    assertEquals("groupchat", field(chat, "message", "chatType"));

    // A message from another occupant must reach JS as LQ-ChatMessage too.
    bobsRoom.sendMessage("hello alice");
    event(js, "LQ-ChatMessage", e -> "hello alice".equals(field(e, "message", "message")));

    // sendSstEvent takes the detail, the room and the type; the event comes back to JS as
    // LQ-EventMessage, with detail and type under matchEvent.
    sent = (Map<String, Object>) resolved(p -> im.sendSstEvent("goal", ROOM, "score", p));
    assertEquals("true", sent.get("success"));
    Map<String, Object> matchEvent = event(js, "LQ-EventMessage", e -> true);
    assertEquals("goal", field(matchEvent, "matchEvent", "detail"));
    assertEquals("score", field(matchEvent, "matchEvent", "type"));
  }

  @Test
  public void roomQueriesAndLeaving() throws Exception {
    login("secret");
    assertEquals("true", resolved(p -> im.joinRoom(ROOM, p)));
    bobJoins("bob");
    event(js, "LQ-MemberStatus", e -> "bob".equals(field(e, "memberStatus", "user")));
    resolved(p -> im.sendMsg("last words", "alice", "everyone", p));

    // The user list maps each occupant's nick to the room's local name, so a size of 2 means alice
    // and bob.
    Map<String, Object> users = (Map<String, Object>) resolved(p -> im.getUserList(p));
    assertEquals("lobby", users.get("bob"));
    assertEquals(2, users.size());
    // Occupied rooms are keyed and valued by the room's local name.
    assertEquals(Map.of("lobby", "lobby"), resolved(p -> im.getOccupiedRooms(p)));
    // Expected to return the room's newest message, here alice's "last words", together with her
    // imId.
    Map<String, Object> last = (Map<String, Object>) resolved(p -> im.getLastMessage(ROOM, p));
    assertEquals("last words", field(last, "message", "message"));
    assertEquals("alice", field(last, "message", "imId"));

    // Any MUC admin item list that the app's connection gets back goes on to JS.
    Field connection = XMPPManager.class.getDeclaredField("connection");
    // The module's connection is a private field of XMPPManager, so the test reads it by
    // reflection to send an owner query that the module did not start itself.
    connection.setAccessible(true);
    MultiUserChatManager.getInstanceFor((AbstractXMPPConnection) connection.get(XMPPManager.getInstance()))
      .getMultiUserChat(JidCreate.entityBareFrom(ROOM)).getOwners();
    // The answer, alice as the room's only owner, must reach JS as LQ-RoomMembers, with room and
    // members under data.
    Map<String, Object> members = event(js, "LQ-RoomMembers", e -> true);
    assertEquals("lobby", field(members, "data", "room"));
    assertEquals(List.of("alice"), field(members, "data", "members"));

    // After leaving, the occupied-room map is empty and the call still resolves.
    im.leaveRoom(ROOM);
    assertEquals(Map.of(), resolved(p -> im.getOccupiedRooms(p)));
  }

  @Test
  public void roomCallsWithoutARoomOrConnectionStillAnswer() throws Exception {
    login("secret");
    // Logged in but in no room, sendMsg and sendSstEvent still resolve, with success set to
    // "false".
    assertEquals("false", ((Map<String, Object>) resolved(p -> im.sendMsg("hi", "alice", "everyone", p))).get("success"));
    assertEquals("false", ((Map<String, Object>) resolved(p -> im.sendSstEvent("goal", ROOM, "score", p))).get("success"));
    // getUserList rejects instead; resolved surfaces the rejection as an ExecutionException.
    assertThrows(ExecutionException.class, () -> resolved(p -> im.getUserList(p)));
    // A bare name without the conference domain does not let joinRoom answer "true".
    assertNotEquals("true", resolved(p -> im.joinRoom("lobby", p)));

    im.disconnect();
    // Without a connection, getOccupiedRooms rejects, while joinRoom resolves with an error text.
    assertThrows(ExecutionException.class, () -> resolved(p -> im.getOccupiedRooms(p)));
    assertEquals("Cannot connect to server.", resolved(p -> im.joinRoom(ROOM, p)));
  }

  @Test
  public void vCardOfAnotherUserReachesJs() throws Exception {
    // bob stores his own vCard with the four fields that are compared on arrival.
    VCard card = new VCard();
    card.setField("imId", "bob-im");
    card.setField("displayName", "Bob");
    card.setField("userType", "vip");
    card.setField("avatar", "bob.png");
    VCardManager.getInstanceFor(bob).saveVCard(card);
    login("secret");

    // getVcard returns nothing; the card arrives only as an LQ-vCard event, with those fields as a
    // flat map under vCard.
    im.getVcard("bob@localhost");
    Map<String, Object> vCard = event(js, "LQ-vCard", e -> true);
    assertEquals(Map.of("imId", "bob-im", "displayName", "Bob", "userType", "vip", "avatar", "bob.png"),
      vCard.get("vCard"));
  }

  @Test
  public void privateChatHistoryLiveMessagesAndEnd() throws Exception {
    login("secret");
    // Both messages reach alice before the chat opens; the bodyless one, which the store hint
    // keeps, comes ahead of "before the chat".
    Message bodyless = new Message(JidCreate.from("alice@localhost"), Message.Type.chat);
    bodyless.addExtension(StandardExtensionElement.builder("store", "urn:xmpp:hints").build());
    bob.sendStanza(bodyless);
    Message earlier = new Message(JidCreate.from("alice@localhost"), "before the chat");
    earlier.setType(Message.Type.chat);
    bob.sendStanza(earlier);
    CompletableFuture<Message> bobGot = new CompletableFuture<>();
    // Listens only for bob's incoming messages that have a body, which alice's private message
    // will be.
    bob.addAsyncStanzaListener(stanza -> bobGot.complete((Message) stanza),
      stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
    // Gives the server time to handle both messages before alice opens the chat.
    Thread.sleep(500);

    // Opening the chat must deliver the earlier message to JS, not just the live ones that follow.
    im.startPrivateChat("bob");
    event(js, "LQ-ChatMessage", e -> "before the chat".equals(field(e, "message", "message")));
    Message reply = new Message(JidCreate.from("alice@localhost"), "live reply");
    reply.setType(Message.Type.chat);
    bob.sendStanza(reply);
    // A live reply reaches JS with the chat type chat.
    assertEquals("chat", field(event(js, "LQ-ChatMessage", e -> "live reply".equals(field(e, "message", "message"))),
      "message", "chatType"));

    // This call passes the flag as true together with the owner and room fields, which bob's copy
    // shows as roomOwner and room elements.
    Map<String, Object> sent = (Map<String, Object>) resolved(p -> im.sendPrivateMsg("hello bob", "bob", "alice", true,
      "Owner", "owner.png", ROOM, "Lobby", p));
    assertEquals("true", sent.get("success"));
    Message got = bobGot.get(10, TimeUnit.SECONDS);
    assertEquals("hello bob", got.getBody());
    assertEquals("alice", ((StandardExtensionElement) got.getExtensionElement("user", "sst:xmpp:user")).getAttributeValue("imId"));
    assertEquals("Owner", ((StandardExtensionElement) got.getExtensionElement("roomOwner", "sst:xmpp:roomOwner"))
      .getAttributeValue("displayName"));
    assertEquals(ROOM, ((StandardExtensionElement) got.getExtensionElement("room", "sst:xmpp:room")).getAttributeValue("roomId"));

    // After endPrivateChat, sending to bob resolves with success set to "false".
    im.endPrivateChat();
    sent = (Map<String, Object>) resolved(p -> im.sendPrivateMsg("after the end", "bob", "alice", false, null, null,
      null, null, p));
    assertEquals("false", sent.get("success"));
  }

  @Test
  public void imageGoesToTheChatroomOccupant() throws Exception {
    // Nine bytes go into a temporary .jpg file and are compared byte for byte on arrival. The IBB
    // flag set below is static, so it stays set for any later test in the same JVM.
    File image = File.createTempFile("image", ".jpg");
    Files.write(image.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5, (byte) 0xff, (byte) 0xd9});
    // Through the room only in-band bytestreams reach the occupant: SOCKS5 hashes the real JIDs.
    FileTransferNegotiator.IBB_ONLY = true;
    login("secret");
    assertEquals("true", resolved(p -> im.joinRoom(ROOM, p)));
    // A file that can't be sent ends the sending thread instead of leaving it waiting forever.
    im.sendImage(image.getPath() + ".missing");
    // Waits 2 s, then fails if any thread is still running code of a nested or anonymous class of
    // XMPPManager.
    Thread.sleep(2000);
    assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
      .anyMatch(frame -> frame.getClassName().startsWith(XMPPManager.class.getName() + "$")));
    // bob joins under the nick chatroom, the occupant the image is sent to.
    bobJoins("chatroom");
    CompletableFuture<byte[]> received = new CompletableFuture<>();
    FileTransferManager.getInstanceFor(bob).addFileTransferListener(request -> {
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Accepts each offer and copies the whole stream; a failure completes the future
        // exceptionally, so the test fails at once instead of timing out.
        request.accept().receiveFile().transferTo(bytes);
        received.complete(bytes.toByteArray());
      } catch (Exception e) {
        received.completeExceptionally(e);
      }
    });

    im.sendImage(image.getPath());
    // The bytes bob receives must equal the file's bytes within 30 s.
    assertArrayEquals(Files.readAllBytes(image.toPath()), received.get(30, TimeUnit.SECONDS));
  }

  @Test
  public void lastMessageOfAnEmptyArchiveIsNull() throws Exception {
    login("secret");
    // For a room with no archived messages, getLastMessage resolves to null instead of rejecting.
    assertNull(resolved(p -> im.getLastMessage("empty@conference.localhost", p)));
  }
}
