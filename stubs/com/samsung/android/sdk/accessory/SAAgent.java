// Stand-in for the Samsung Accessory SDK's SAAgent (vendor jar, not on Maven Central; the real one
// talks to a Gear watch through Samsung's accessory framework). Here a connection request from a
// peer is delivered with requestServiceConnection(peer); accepting it builds the agent's socket
// class and reports it to onServiceConnectionResponse. The agent has one service channel.
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public abstract class SAAgent extends Service {

    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_ALREADY_EXIST = 1;

    private static final int[] SERVICE_CHANNEL_IDS = {104};

    private final Class<? extends SASocket> socketClass;
    private final Map<SAPeerAgent, SASocket> sockets = new HashMap<>();

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        SASocket existing = sockets.get(peerAgent);
        if (existing != null && existing.isConnected()) {
            onServiceConnectionResponse(peerAgent, null, CONNECTION_ALREADY_EXIST);
            return;
        }
        SASocket socket;
        try {
            Class<?> outer = socketClass.getEnclosingClass();
            if (outer != null && !Modifier.isStatic(socketClass.getModifiers())) {
                // inner socket class: its constructor takes the enclosing agent
                Constructor<? extends SASocket> constructor = socketClass.getDeclaredConstructor(outer);
                constructor.setAccessible(true);
                socket = constructor.newInstance(this);
            } else {
                Constructor<? extends SASocket> constructor = socketClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                socket = constructor.newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + socketClass.getName(), e);
        }
        socket.connected = true;
        sockets.put(peerAgent, socket);
        onServiceConnectionResponse(peerAgent, socket, CONNECTION_SUCCESS);
    }

    public int getServiceChannelId(int index) {
        return SERVICE_CHANNEL_IDS[index];
    }

    /**
     * Test hook: a watch peer asks this agent for a service connection; returns the socket the
     * agent accepted it on (null if it did not).
     */
    public SASocket requestServiceConnection(SAPeerAgent peerAgent) {
        onServiceConnectionRequested(peerAgent);
        return sockets.get(peerAgent);
    }
}
