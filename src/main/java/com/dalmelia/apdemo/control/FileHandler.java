package com.dalmelia.apdemo.control;

/**
 * Events of the file channel. When the channel comes up, the send that waited for it goes on.
 */
public class FileHandler {

    private static TCPConnectState tcpConnectState;

    public static void setTCPConnectState(TCPConnectState state) {
        tcpConnectState = state;
    }

    static void channelActive(int socket) {
        TCPConnectState state = tcpConnectState;
        if (state != null) {
            state.channelActiveTCP(socket);
        }
        SendFileAsyncTask.getAsyncTask().sendFileMessage();
    }

    static void channelInactive(int socket) {
        TCPConnectState state = tcpConnectState;
        if (state != null) {
            state.channelInactiveTCP(socket);
        }
    }

    public interface TCPConnectState {
        void channelInactiveTCP(int inactiveSocket);

        void channelActiveTCP(int activeSocket);

        void exceptionCaughtTCP(int curSocket);
    }
}
