/*
 * Exposes chat operations to JavaScript, each forwarding straight to the shared XMPPManager
 * singleton. Most methods hand their Promise to XMPPManager, which settles it. checkIsConnection
 * and getLastMessage instead resolve the promise here with the value XMPPManager returns. Methods
 * without a Promise give JavaScript no result.
 */
package com.prilerix.NativeManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class InstantMessagingManager extends ReactContextBaseJavaModule {
    public InstantMessagingManager(ReactApplicationContext reactContext){
        super(reactContext);
    }
    @Override
    public String getName() {
        // JavaScript looks this module up by this exact string, so renaming it breaks those
        // callers.
        return "InstantMessagingManager";
    }

    @ReactMethod
    public void connect(String domain, String host_dns, String username,String nickname,String avatar,String password, String room_server, Boolean anonymous, Promise promise){
        // The application context is inserted between password and room_server, so the argument
        // order differs from the JavaScript call.
        XMPPManager.getInstance().connect(domain,host_dns,username,nickname,avatar,password, getReactApplicationContext(), room_server,anonymous, promise);
    }

    @ReactMethod
    public void reconnect(Promise promise){
        XMPPManager.getInstance().reconnect(promise);
    }

    @ReactMethod
    public void checkIsConnection(Promise promise){
        // Resolved here, not inside XMPPManager, with whatever value checkIsConnection returns.
        promise.resolve(XMPPManager.getInstance().checkIsConnection());
    }

    @ReactMethod
    public void joinRoom(String roomId, Promise promise){
        XMPPManager.getInstance().joinRoom(roomId, promise);
    }

    @ReactMethod
    public void getVcard(String userId){
        XMPPManager.getInstance().getVcard(userId);
    }

    @ReactMethod
    public void getLastMessage(String roomId, Promise promise){
        // The last message is returned synchronously and resolved here rather than passed on as a
        // promise.
        promise.resolve(XMPPManager.getInstance().getLastMessage(roomId));
    }

    @ReactMethod
    public void startPrivateChat(String partnerJid){
        XMPPManager.getInstance().startPrivateChat(partnerJid);
    }


    @ReactMethod
    public void sendPrivateMsg(String message, String userName, String displayName, Boolean isRoomOwner, String ownerName, String ownerAvatar, String roomId, String roomName, Promise promise){
        // JavaScript calls this sendPrivateMsg, but it forwards to XMPPManager.sendPrivateMessage
        // with every argument in the same order.
        XMPPManager.getInstance().sendPrivateMessage(message,userName, displayName, isRoomOwner, ownerName, ownerAvatar, roomId, roomName,promise);
    }

    @ReactMethod
    public void endPrivateChat(){
        XMPPManager.getInstance().endPrivateChat();
    }

    @ReactMethod
    public void leaveRoom(String roomId){
        XMPPManager.getInstance().leaveRoom(roomId);
    }

    @ReactMethod
    public void getUserList(Promise promise){
        XMPPManager.getInstance().getUserList(promise);
    }

    @ReactMethod
    public void getOccupiedRooms(Promise promise){
        XMPPManager.getInstance().getOccupiedRooms(promise);
    }

    @ReactMethod
    public void sendSstEvent(String msg, String toDomain, String eventType, Promise promise){
        XMPPManager.getInstance().sendSstEvent(msg, toDomain, eventType, promise);
    }

    @ReactMethod
    public void sendMsg(String msg, String displayName, String target,Promise promise){
        XMPPManager.getInstance().sendMsg(msg, displayName, target, promise);
    }

    @ReactMethod
    public void sendImage(String imagePath){
        // Only the image path is sent; JavaScript gets no promise and so no confirmation or error.
        XMPPManager.getInstance().sendImage(imagePath);
    }

    @ReactMethod
    public void disconnect(){
        // Fire-and-forget: JavaScript cannot await the disconnect.
        XMPPManager.getInstance().disconnect();
    }
}
