/*
 * Keeps one Transfer per remote host and moves Sensation records between devices over TCP sockets.
 * A SocketServer thread binds the first free port from a list and passes each accepted socket to
 * forSocket. A Transfer created with the server flag instead dials out to its address through the
 * same port list and reconnects on a two-minute cycle. Each live connection runs a TransferTask,
 * which starts a SocketReader and SocketWriter pair: the writer turns the per-transfer queue into
 * length-prefixed frames ending in '|', and the reader parses those frames, forwards them to the
 * shared Handler and ties the transfer to a DevicePeer session. setService, setHandler and
 * startServer fill the static fields that the other methods read, and every state change is pushed
 * to the service's registered clients.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import shared.android.bundle.util.BundleHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Although it extends Thread, the connection work runs on the inner TransferTask that
 * startTransfer creates; each instance holds the per-peer data: address, socket, outgoing queue
 * and session.
 */
public class Transfer extends Thread {

    /**
     * Order matters: Closed(0) < Error(1) < StartingTransfer(2) < Transferring(3). setState keeps
     * highestState by ordinal, and the reader and writer loops run only while the ordinal is at
     * least StartingTransfer.
     */
    public static enum TransferState {
        Closed,
        Error,
        StartingTransfer,
        Transferring
    };

    /**
     * Read by the reader, writer and task threads as part of their loop conditions; it is written
     * through setState.
     */
    TransferState state = TransferState.Closed;
    /**
     * Remote host that a server-flagged transfer dials, and the key that forAddress matches on by
     * host address string.
     */
    InetAddress mAddress = null;
    /**
     * When true, TransferTask dials out to mAddress and reconnects after each session; when false
     * it uses the existing socket for one session and then closes.
     */
    private boolean mServer = false;
    private Socket mSocket = null;
    private TransferTask mTransferTask = null;
    private SocketReader mSocketReader = null;
    private SocketWriter mSocketWriter = null;
    /**
     * The single listening thread; it is reset to null when its run ends, so startServer can
     * create a fresh one.
     */
    private static SocketServer serverThread = null;
    /**
     * Assigned only by the SocketServer constructor; TransferTask iterates it when dialling, so
     * startServer must have run before a server-flagged transfer starts.
     */
    private static int[] mPorts = null;
    private static SensationHost sensationSink = new SensationManager();
    /**
     * One counter shared by all outgoing Sensations of every transfer; the post-increment gives
     * each Sensation the next number.
     */
    private static int sendSequence = 0;
    private static Handler handler = null;
    private static GuardianAngelService service = null;
    private static Location location = null;
    /**
     * Outgoing Sensations for this peer; broadcastLocation and the send helpers fill it, and
     * SocketWriter drains it with a blocking take.
     */
    private LinkedBlockingQueue<Sensation> queue = new LinkedBlockingQueue<Sensation>();
    /**
     * Holds the transfers created through forAddress and forSocket; the static synchronized
     * methods guard it, and entries are reused by host address rather than removed.
     */
    private static List<Transfer> transfers = new ArrayList<>();
    /**
     * The DevicePeer this connection belongs to; its address is the session name in client
     * messages, and setState reports nothing while it is null.
     */
    private DevicePeer mSession = null;

    /**
     * Only sockets that report connected are closed, and each such transfer is marked Closed, or
     * Error if close throws; the reader and writer loops then end at their socket or state checks.
     */
    public static synchronized void closeAllSockets() {
        for (Transfer t : transfers) {
            if (t.mSocket != null) {
                if (t.mSocket.isConnected()) {
                    try {
                        t.mSocket.close();
                        t.setState(Transfer.TransferState.Closed);
                    } catch (IOException io) {
                        Log.e("Transfer", WifiDirectManager.deviceName + ": closeTransfer mSocket.close", io);
                        t.setState(Transfer.TransferState.Error);
                    }
                }
            }
        }
    }

    /**
     * Compares host address strings, so two InetAddress objects for the same host match. On a hit
     * the server flag and address are overwritten; on a miss a new transfer is created and
     * registered. addr is dereferenced whenever a registered transfer has an address.
     */
    public static synchronized Transfer forAddress(boolean server, InetAddress addr) {
        Transfer returnVal = null;
        for (Transfer t : transfers) {
            if (t.mAddress != null)  {
                if (addr.getHostAddress().equals(t.mAddress.getHostAddress())) {
                    returnVal = t;
                    break;
                }
            }
        }
        if (returnVal != null ) {
            returnVal.mServer = server;
            returnVal.mAddress = addr;
        } else {
            returnVal = new Transfer(server, addr);
            transfers.add(returnVal);
        }
        return returnVal;
    }

    /**
     * Same lookup, keyed on the remote address of each transfer's existing socket; transfers
     * without a socket are skipped. A match takes over the new socket, so a returning peer keeps
     * its Transfer, queue and session.
     */
    public static synchronized Transfer forSocket(boolean server, Socket sock) {
        Transfer returnVal = null;
        InetAddress addr = sock.getInetAddress();
        for (Transfer t : transfers) {
            if (t.mSocket != null) {
                InetAddress a = t.mSocket.getInetAddress();
                if (a != null) {
                    if (addr.getHostAddress().equals(a.getHostAddress())) {
                        returnVal = t;
                        break;
                    }
                }
            }
        }
        if (returnVal != null ) {
            returnVal.mServer = server;
            returnVal.mSocket = sock;
        } else {
            returnVal = new Transfer(server, sock);
            transfers.add(returnVal);
        }
        return returnVal;
    }

    /**
     * Stores loc so that sendLocation can send it to later sessions. It then builds one Sensation,
     * records it with the sink and enqueues that same object on every transfer that is
     * Transferring. With no transfers registered nothing is built and sendSequence does not
     * advance.
     */
    public static synchronized void broadcastLocation(String id, Location loc) {
        location = loc;
        if (transfers.size() > 0) {
            Sensation s = new Sensation(id, sendSequence++, System.currentTimeMillis(), Sensation.SensationType.Location, location);
            sensationSink.trackSensation(id, s);
            for (Transfer t : transfers) {
                if (t.queue != null) {
                    if (t.state == TransferState.Transferring) {
                        t.queue.add(s);
                    }
                }
            }
        }
    }

    /**
     * highestState rises only when the new ordinal is greater, so Error after Transferring leaves
     * it at Transferring. Only when a session is attached, two messages go to the service clients:
     * what 63 with the state ordinal in arg1, then what 64 with arg1 set to 1 for Transferring and
     * 0 otherwise, each carrying the session name. setService must have been called first.
     */
    public void setState(Transfer.TransferState val) {
        state = val;
        if (state.ordinal() > highestState.ordinal()) {
            highestState = state;
        }
        if (getSessionName() != null) {
            // report the new state to every registered client, dropping clients that are gone
            Message stateMsg = Message.obtain(null, 63, val.ordinal(), 0);
            BundleHelper.putParcelableString(getSessionName(), stateMsg.getData(), "PARCELABLESTRING");
            // Walking backwards lets a client that threw be removed by index without skipping the
            // next one; it is dropped from the registered set as well.
            for (int i = service.mClients.size() - 1; i >= 0; i--) {
                try {
                    service.mClients.get(i).send(stateMsg);
                } catch (RemoteException re) {
                    service.mRegisteredClients.remove(service.mClients.get(i));
                    service.mClients.remove(i);
                }
            }
            // 1 only for Transferring; the sink receives the same flag as a boolean.
            int tOrNotT = val == TransferState.Transferring ? 1 : 0;
            sensationSink.trackFlag(getSessionName(), tOrNotT == 1);
            // report whether this transfer is transferring
            Message transferringMsg = Message.obtain(null, 64, tOrNotT, 0);
            BundleHelper.putParcelableString(getSessionName(), transferringMsg.getData(), "PARCELABLESTRING");
            for (int i = service.mClients.size() - 1; i >= 0; i--) {
                try {
                    service.mClients.get(i).send(transferringMsg);
                } catch (RemoteException re) {
                    service.mRegisteredClients.remove(service.mClients.get(i));
                    service.mClients.remove(i);
                }
            }
        }
    }

    /**
     * Field initialisers run in textual order, so this starts as Closed, copied from state above,
     * and afterwards only rises through setState.
     */
    TransferState highestState = state;

    public String getSessionName() {
        String ret = null;
        if (mSession != null) {
            ret = mSession.getAddress();
        }
        return ret;
    }

    /**
     * Runs on the reader thread when a frame arrives. It binds the peer found for the frame's
     * source id, points that peer's inetAddress at the socket's remote end and links the peer back
     * to this transfer. It then sets the reader's stopped flag so that later frames skip the
     * lookup. If no peer matches, the next frame tries again.
     */
    public void attachSession(String value) {
        if (mSession == null) {
            mSession = DevicePeer.findByAddress(value);
            if (mSession != null) {
                mSession.inetAddress = mSocket.getInetAddress();
                mSession.setSession(this);
                mSocketReader.setStopped(true);
            }
        }
    }

    /**
     * Used for dialling transfers; TransferTask opens the socket later.
     */
    public Transfer(boolean server, InetAddress iadd) {
        mServer = server;
        mAddress = iadd;
    }

    /**
     * Used for accepted connections, whose socket already exists.
     */
    public Transfer(boolean server, Socket s) {

        mServer = server;

        mSocket = s;

    }

    public static void setHandler(Handler handler) {
        Transfer.handler = handler;
    }

    /**
     * A finished thread cannot be restarted, so a new SocketServer is built whenever none exists
     * or the previous one is no longer alive; its constructor also resets mPorts and the shared
     * handler.
     */
    public static void startServer() {
        if (serverThread == null) {
            serverThread = new SocketServer(GuardianAngelService.SERVER_PORTS, 100, handler);
            serverThread.start();
        } else {
            if (!serverThread.isAlive()) {
                try {
                    serverThread = new SocketServer(GuardianAngelService.SERVER_PORTS, 100, handler);
                    serverThread.start();
                } catch (IllegalThreadStateException it) {
                }
            }
        }
    }

    /**
     * Interrupting alone would not free a thread blocked in accept, so the server socket is closed
     * too; accept then throws and the accept loop exits.
     */
    public static void stopServer() {
        if (serverThread != null) {
            serverThread.interrupt();
            serverThread.closeServerSocket();
        }
    }

    public static void setService(GuardianAngelService service) {
        Transfer.service = service;
    }

    /**
     * Each call starts a new TransferTask thread; mTransferTask keeps only the latest one.
     */
    public void startTransfer() {
        mTransferTask = new TransferTask();
        mTransferTask.start();
    }

    public boolean isServer() {
        return mServer;
    }

    /**
     * Enqueues this device's address as a DeviceAddress Sensation, but only when the address is
     * non-empty and the transfer is Transferring; otherwise nothing is queued and the sequence
     * counter is untouched.
     */
    static void sendDeviceAddress(Transfer t) {
        TransferState transferring = TransferState.Transferring;
        if (WifiDirectManager.deviceAddress.length() > 0) {
            if (t.queue != null) {
                if (t.state == transferring) {
                    Sensation s = new Sensation(
                            WifiDirectManager.deviceAddress, sendSequence++, System.currentTimeMillis(), Sensation.SensationType.DeviceAddress);
                    LinkedBlockingQueue<Sensation> q = t.queue;
                    if (q != null) {
                        if (t.state == transferring) {
                            q.add(s);
                        }
                    }
                }
            }
        }
    }
    /**
     * Same rule as sendDeviceAddress, keyed on a non-empty device name; the Sensation's id is
     * still the device address, and the name is the payload.
     */
    static void sendDeviceName(Transfer t) {
        TransferState transferring = TransferState.Transferring;
        if  (WifiDirectManager.deviceName.length() > 0) {
            if (t.queue != null) {
                if (t.state == transferring) {
                    Sensation s = new Sensation(
                            WifiDirectManager.deviceAddress, sendSequence++, System.currentTimeMillis(), Sensation.SensationType.DeviceName, WifiDirectManager.deviceName);
                    LinkedBlockingQueue<Sensation> q = t.queue;
                    if (q != null) {
                        if (t.state == transferring) {
                            q.add(s);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the last location given to broadcastLocation and does nothing until one has been
     * stored.
     */
    static void sendLocation(Transfer t) {
        TransferState transferring = TransferState.Transferring;
        if (location != null) {
            if (t.queue != null) {
                if (t.state == transferring) {
                    Sensation s = new Sensation(
                            WifiDirectManager.deviceAddress, sendSequence++, System.currentTimeMillis(), Sensation.SensationType.Location, location);
                    LinkedBlockingQueue<Sensation> q = t.queue;
                    if (q != null) {
                        if (t.state == transferring) {
                            q.add(s);
                        }
                    }
                }
            }
        }

    }

    /**
     * Static accessors let the nested static SocketServer set and test a transfer's session.
     */
    static void setSession(Transfer transfer, DevicePeer findByAddress) {
        transfer.mSession = findByAddress;
    }

    static boolean hasSession(Transfer transfer) {
        return transfer.mSession != null;
    }

    /**
     * Encodes each queued Sensation as a frame: the zero-padded byte count, the UTF-8 text, then
     * '|'. A 27-byte payload goes out as "0027", the 27 bytes, then "|".
     */
    private class SocketWriter extends Thread {
        private DataOutputStream out = null;

        SocketWriter() {
            try {
                out = new DataOutputStream(mSocket.getOutputStream());
            } catch (SocketException so) {
                Log.e("SocketWriter", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketWriter mSocket.getOutputStream SocketException", so);
            } catch (UnknownHostException u) {
                Log.e("SocketWriter", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketWriter mSocket.getOutputStream  UnknownHostException", u);
            } catch (IOException io) {
                Log.e("SocketWriter", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketWriter mSocket.getOutputStream IOException", io);
            }
        }

        @Override
        public void run() {
            // Runs while the state is StartingTransfer or Transferring and the socket can still
            // write; TransferTask's interrupt wakes take() so that this condition is checked again
            // after the reader ends.
            while (state.ordinal() >= TransferState.StartingTransfer.ordinal() && mSocket.isConnected() && !mSocket.isOutputShutdown()) {
                try {
                    // Blocks until something is queued.
                    Sensation s = queue.take();
                    try {
                        byte[] data = s.toString().getBytes("UTF-8");
                        // The length counts encoded bytes, not characters, so it matches what the
                        // reader has to consume.
                        byte[] length = String.format("%04d", data.length).getBytes("UTF-8");
                        byte[] end = "|".getBytes("UTF-8");

                        out.write(length);
                        out.flush();

                        out.write(data);
                        out.flush();

                        out.write(end);
                        out.flush();
                    } catch (IOException io) {
                        Log.e("SocketWriter", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketWriter.run write", io);
                        // A failed write sets Error, which ends this loop and the reader's at
                        // their next check, and the socket is closed so that a blocked read also
                        // fails.
                        setState(TransferState.Error);
                        try {
                            mSocket.close();
                        } catch (IOException ob) {
                            Log.e("SocketWriter", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketWriter.run mSocket.close()", ob);
                        }
                    }
                } catch (InterruptedException i) {
                    // An interrupt is only logged; the loop condition decides whether to go on.
                    Log.e("SocketWriter", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketWriter.run InterruptedException", i);
                }
            }
        }
    }

    /**
     * Parses the frames written by SocketWriter and forwards each decoded Sensation to the shared
     * handler. Failure paths set Closed at end of stream or Error on an exception and raise
     * closing, which ends the loop.
     */
    private class SocketReader extends Thread {

        private DataInputStream in = null;
        /**
         * Set by attachSession once a session is bound; after that, frames no longer trigger a
         * peer lookup.
         */
        private boolean stopped = false;
        SocketReader ()
        {
            try {
                in  = new DataInputStream(mSocket.getInputStream());
            } catch (SocketException so) {
                Log.e("SocketReader", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketReader.run SocketException", so);
            } catch (UnknownHostException u) {
                Log.e("SocketReader", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketReader.run  UnknownHostException", u);
            } catch (IOException io) {
                Log.e("SocketReader", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketReader.run IOException", io);
            }
        }

        @Override
        public void run() {
            boolean closing = false;
            //MessageFrame <length><data><|>
            byte[] inSizeBuffer = new byte[4];
            int sizeBufferLength = 4;
            int bytesRead = 0;
            // closing is the local exit flag; a state below StartingTransfer also stops the loop
            // at the next check.
            while (state.ordinal() >= TransferState.StartingTransfer.ordinal() && mSocket.isConnected() && !mSocket.isInputShutdown() && !closing) {
                try {
                    //read length
                    try {
                        bytesRead = in.read(inSizeBuffer);
                        if (bytesRead < 0) {
                            // the peer closed the connection
                            setState(TransferState.Closed);
                            closing = true;
                        }
                    } catch (IOException io) {
                        setState(TransferState.Error);
                        Log.e("SocketReader", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketReader.run mSocket.read()", io);
                        try {
                            mSocket.close();
                        } catch (IOException ob) {
                            Log.e("SocketReader", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketReader.run mSocket.close()", ob);
                        }
                        closing = true;
                    }
                    // the length buffer is parsed once for each header read that filled it
                    if (bytesRead == sizeBufferLength && !closing) {
                        boolean okLength = false;
                        int frameBufferLength = 0;
                        try {
                            // The header must be ASCII digits: "0027" parses to 27. Anything else
                            // throws and is logged, and the code falls through to the scan for
                            // '|'.
                            String dataLength = new String(inSizeBuffer);
                            frameBufferLength = Integer.parseInt(dataLength);
                            okLength = true;
                        } catch (Exception e) {
                            Log.e("SocketReader", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketReader Client protocol read error, no valid length, resyncing", e);
                            frameBufferLength = 0;
                        }

                        if (okLength) {
                            try {
                                // A header of "0000" gives an empty buffer, skips the read loop
                                // and still builds a Sensation from the empty string.
                                byte[] frameBuffer = new byte[frameBufferLength];
                                int framePos = 0;
                                // One read may return only part of the frame, so this loops until
                                // the declared length is consumed. For example, 27 bytes arriving
                                // as 20 and then 7 leave framePos 20 and 7 remaining, then 0.
                                while (frameBufferLength > 0 && !closing) {
                                    try {
                                        bytesRead = in.read(frameBuffer, framePos, frameBufferLength);
                                        if (bytesRead < 0) {
                                            setState(TransferState.Closed);
                                            closing = true;
                                        }
                                    } catch (IOException io) {
                                        setState(TransferState.Error);
                                        Log.e("SocketReader", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketReader.run mSocket.read()", io);
                                        try {
                                            mSocket.close();
                                        } catch (IOException g) {
                                            Log.e("SocketReader", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketReader.run mSocket.close()", g);
                                        }
                                        closing = true;
                                    }
                                    if (!closing) {
                                        framePos += bytesRead;
                                        frameBufferLength -= bytesRead; //in case of short read
                                    }
                                }
                                if (frameBufferLength == 0 && !closing) {
                                    // The frame text is decoded with the platform default charset
                                    // and re-serialised with toString before it goes to the
                                    // handler as message what 66.
                                    Sensation s = new Sensation(new String(frameBuffer));
                                    Message msg = Message.obtain(null, 66, 0, 0);
                                    Bundle bundle = msg.getData();
                                    bundle.putParcelable("PARCELABLESTRING", new ParcelableString(s.toString()));
                                    if (handler != null) {
                                        // The frame counts only when the handler accepts the
                                        // message: the session may be attached, the sensation is
                                        // tracked under its source id and the state becomes
                                        // Transferring. A refused message or a missing handler
                                        // ends the reader with Error.
                                        if (handler.sendMessage(msg)) {
                                            if (!stopped) {
                                                attachSession(s.getSourceId());
                                            }
                                            sensationSink.trackSensation(s.getSourceId(), s);
                                            setState(TransferState.Transferring);
                                        } else {
                                            setState(TransferState.Error);
                                            closing = true;
                                        }
                                    } else {
                                        setState(TransferState.Error);
                                        closing = true;
                                    }
                                }
                            } catch (Exception e) {
                                // A failure while building the frame or the Sensation is logged,
                                // and the stream is resynced rather than closed.
                                Log.e("SocketReader", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketReader.run Sensation read error resyncing", e);
                            }
                        }
                        // After a good frame this consumes its trailing '|'. After a bad header it
                        // discards bytes up to the next '|', so "00x7abc|0005hello|" loses the
                        // first frame and reads "hello" next.
                        if (!closing) {
                            char separator = "|".charAt(0);
                            byte[] inDataBuffer = new byte[1];

                            //deal with lost sync
                            do {
                                try {
                                    // A single-byte read; end of stream here also ends the reader
                                    // with Closed.
                                    if (in.read(inDataBuffer) < 0) {
                                        setState(TransferState.Closed);
                                        closing = true;
                                    }
                                } catch (IOException io) {
                                    setState(TransferState.Error);
                                    Log.e("SocketReader", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketReader.run mSocket.read()", io);
                                    try {
                                        mSocket.close();
                                    } catch (IOException g) {
                                        Log.e("SocketReader", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketReader.run mSocket.close()", g);
                                    }
                                    closing = true;
                                }
                            } while (!closing && inDataBuffer[0] != separator);
                        }
                    }
                } catch (Exception e) {
                    // Any other exception ends the connection: the state becomes Error and the
                    // socket is closed, so the loop stops.
                    Log.e("SocketReader", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketServer Client Sensation lenght read error, closing socket", e);
                    setState(TransferState.Error);
                    if (mSocket != null) {
                        try {
                            mSocket.close();
                        } catch (IOException g) {
                            Log.e("SocketReader", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketReader closing socket", g);
                        }
                    }
                }
            }
        }

        public void setStopped(boolean value) {
            stopped = value;

        }
    }

    /**
     * Owns one connection lifecycle: it dials out when the server flag is set, or uses the
     * accepted socket otherwise. It runs the reader and writer until the reader ends, then either
     * waits and redials or closes and finishes.
     */
    private class TransferTask extends Thread {


        TransferTask() {
            super();
        }
        @Override
        public void run() {
            boolean failure = false;
            TransferState startingTransfer = TransferState.StartingTransfer;
            // Loops until interrupted; the non-server path leaves earlier through break after one
            // session.
            while (!Thread.currentThread().isInterrupted()) {

                //restart failed client
                if (isServer()) {

                    // Any previous socket is discarded before dialling, so each cycle starts on a
                    // fresh connection.
                    if (mSocket != null) {
                        if (!mSocket.isClosed()) {
                            try {
                                mSocket.close();
                            } catch (IOException io) {
                                Log.d("Transfer", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": mSocket close", io);
                            }
                        }
                        mSocket = null;
                    }
                    mSocket = null;
                    //try again
                    failure = true;
                    // failure starts true so that the port loop runs, and the loop breaks as soon
                    // as one connect succeeds; if every port fails, failure stays true.
                    for (int port : mPorts) {
                        if (!failure) {
                            break;
                        }
                        // Up to five attempts per port, one second apart, but only a
                        // SocketException retries; an UnknownHostException or any other
                        // IOException moves straight to the next port.
                        for (int i = 0; i < 5; i++) {
                            if (failure) {
                                try {
                                    mSocket = new Socket(mAddress, port);
                                    failure = false;
                                } catch (SocketException s) {
                                    failure = true;
                                    Log.e("Transfer", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": TransferTask SocketException", s);
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException internal) {
                                        Log.e("Transfer", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": TransferTask wait", internal);
                                    }
                                } catch (UnknownHostException host) {
                                    failure = true;
                                    Log.e("Transfer", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": TransferTask  UnknownHostException", host);
                                    break;
                                } catch (IOException io) {
                                    failure = true;
                                    Log.e("Transfer", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": TransferTask IOException", io);
                                    break;
                                }
                            }
                        }
                    }
                }
                // A failed dial marks Error, and the while loop then tries the whole port list
                // again.
                if (failure) {
                    setState(TransferState.Error);
                } else {
                    long start = System.currentTimeMillis();
                    // StartingTransfer must be set before the threads start, because both loops
                    // exit at once while the ordinal is below it.
                    setState(startingTransfer);
                    mSocketReader = new SocketReader();
                    mSocketWriter = new SocketWriter();
                    mSocketReader.start();
                    mSocketWriter.start();
                    // Transferring is set before the send calls because each one enqueues only in
                    // that state; the first queued items are this device's address, name and last
                    // location.
                    setState(TransferState.Transferring);
                    sendDeviceAddress(Transfer.this);
                    sendDeviceName(Transfer.this);
                    sendLocation(Transfer.this);
                    try  {
                        // Waits for the reader to end, which happens at end of stream, on an error
                        // or when the handler refuses a message.
                        mSocketReader.join();
                        // the reader has ended: wake the writer if it waits on an empty queue
                        mSocketWriter.interrupt();
                        mSocketWriter.join();
                    } catch (InterruptedException in) {
                        Log.e("Transfer", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": TransferTask.run to port " + mSocket.getLocalPort() + " join mSocketReader mSocketWriter", in);
                    }
                    if (isServer()) {
                        // Sessions repeat on a two-minute cycle. With delay at 120000 ms, a
                        // session that lasted 30000 ms sleeps 90000 ms, and one that lasted over
                        // 115 s still sleeps the 5000 ms minimum.
                        long delay = 1000 * 60 * 2;
                        long now = System.currentTimeMillis();
                        long needed = delay - (now - start);
                        try {
                            //sleep for remaining time
                            setState(startingTransfer);
                            // The thrown InterruptedException clears the interrupted flag, so an
                            // interrupt here only cuts the wait short and the loop redials.
                            sleep(Math.max(5000, needed));
                        } catch (InterruptedException ie) {

                        }
                    } else {
                        //close
                        setState(TransferState.Closed);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Binds the first usable port and registers a Transfer for its own listening address. It then
     * accepts connections until accept fails or the thread is interrupted, starting a non-server
     * Transfer for each socket.
     */
    private static class SocketServer extends Thread
    {
        private ServerSocket mServerSocket = null;
        private int mBacklog = -1;

        /**
         * Also overwrites the static mPorts and handler, which TransferTask and SocketReader read.
         */
        public SocketServer(int[] ports, int backlog, Handler handler) {
            mPorts = ports;
            mBacklog = backlog;
            Transfer.handler = handler;
        }

        @Override
        public void run () {
            Transfer t = null;
            boolean failure = true;
            // Ports are tried in order, and a port that cannot be bound is skipped.
            for (int port : mPorts) {
                try {
                    mServerSocket = new ServerSocket(port, mBacklog);
                    mServerSocket.setReuseAddress(true);
                } catch (IOException io) {
                    //try next port
                    continue;
                }
                //store server address for open of new clients
                t = Transfer.forAddress(true, mServerSocket.getInetAddress());
                // The local transfer gets this device's peer as its session when the device
                // address is known, so its state changes are reported to clients.
                if (WifiDirectManager.deviceAddress.length() > 0) {
                    setSession(t, DevicePeer.findByAddress(WifiDirectManager.deviceAddress));
                }
                t.setState(TransferState.Transferring);
                failure = false;
                break;
            }

            if (failure) {
                if (t != null) {
                    t.setState(TransferState.Error);
                }
            } else {
                //loop waiting on accept
                String address = new String(mServerSocket.getInetAddress().getHostAddress());
                // Ends when accept throws, including when stopServer closes the socket from
                // another thread.
                while (!failure && !Thread.currentThread().isInterrupted()) {
                    try {
                        // will block until a connection is received
                        if (!hasSession(t)) {
                            // Retried on every pass, since the device address may become known
                            // only after the server has started.
                            if  (WifiDirectManager.deviceAddress.length() > 0) {
                                setSession(t, DevicePeer.findByAddress(WifiDirectManager.deviceAddress));
                            }
                        }
                        Socket socket = mServerSocket.accept();
                        // Reusing the transfer by remote host keeps a returning peer's queue and
                        // session; false makes its TransferTask run one session and then close.
                        Transfer transfer = forSocket(false, socket);
                        transfer.startTransfer();
                    } catch (IOException io) {
                        Log.e("SocketServer", WifiDirectManager.deviceName + ":" + WifiDirectManager.deviceAddress + ": SocketServer accept", io);
                        failure = true;
                    }
                }
                // Closes the listening socket and marks the local transfer Closed.
                if (mServerSocket != null && !mServerSocket.isClosed()) {
                    try {
                        mServerSocket.close();
                    } catch (IOException io) {
                    }
                }
                mServerSocket = null;

                t.setState(TransferState.Closed);
            }
            mServerSocket = null;
            // Clearing the static lets startServer build a new server after this one finishes.
            serverThread = null;
        }
        /**
         * Called by stopServer from another thread to unblock accept.
         */
        public void closeServerSocket() {
            if (mServerSocket != null && !mServerSocket.isClosed()) {
                try {
                    mServerSocket.close();
                } catch (IOException io) {
                }
            }
        }
    }
}
