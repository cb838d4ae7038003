package com.prilerix.NativeManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Bridge from JS to the shared XMPPManager singleton. Every module instance drives the same
 * connection state, so one JS reload does not open a second session.
 */
public class InstantMessagingManager extends ReactContextBaseJavaModule {
    public InstantMessagingManager(ReactApplicationContext reactContext){
        super(reactContext);
    }
    @Override
    public String getName() {
        // Must stay equal to the NativeModules key the JS code uses. Renaming it makes every call
        // below unreachable from JS.
        return "InstantMessagingManager";
    }

    @ReactMethod
    public void connect(String username, String password, String host,String port,String domain,String nickName, String lastRoomName, Boolean useSsl, Promise promise){
        // Hands the app context to the singleton, which outlives this module.
        XMPPManager.getInstance().connect(username,password,host,port,domain,nickName, getReactApplicationContext(), lastRoomName,useSsl, promise);
    }

    @ReactMethod
    public void reconnect(Promise promise){
        XMPPManager.getInstance().reconnect(promise);
    }

    @ReactMethod
    public void checkIsConnection(Promise promise){
        // Resolves at once with the current value, without waiting for any network round trip.
        promise.resolve(XMPPManager.getInstance().checkIsConnection());
    }

    @ReactMethod
    public void joinRoom(String roomId, Promise promise){
        XMPPManager.getInstance().joinRoom(roomId, promise);
    }

    /**
     * Nothing is returned to JS here, since there is no promise.
     */
    @ReactMethod
    public void getVcard(String userId){
        XMPPManager.getInstance().getVcard(userId);
    }

    @ReactMethod
    public void getLastMessage(String roomId, Promise promise){
        promise.resolve(XMPPManager.getInstance().getLastMessage(roomId));
    }

    @ReactMethod
    public void startPrivateChat(String partnerJid){
        XMPPManager.getInstance().startPrivateChat(partnerJid);
    }


    @ReactMethod
    public void sendPrivateMsg(String partnerJid, String body, String msgType, Boolean txtVoice, String recordUrl, String fileUrl, String itemKey, String receiveTime, Promise promise){
        XMPPManager.getInstance().sendPrivateMessage(partnerJid,body, msgType, txtVoice, recordUrl, fileUrl, itemKey, receiveTime,promise);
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
    public void sendSstEvent(String msgId, String body, String roomId, Promise promise){
        XMPPManager.getInstance().sendSstEvent(msgId, body, roomId, promise);
    }

    @ReactMethod
    public void sendMsg(String roomId, String body, String msgId,Promise promise){
        XMPPManager.getInstance().sendMsg(roomId, body, msgId, promise);
    }

    @ReactMethod
    public void sendImage(String encodedImage){
        XMPPManager.getInstance().sendImage(encodedImage);
    }

    @ReactMethod
    public void disconnect(){
        XMPPManager.getInstance().disconnect();
    }
}
