/*
 * Drives NetworkServer end to end over Android local sockets, using a test Client that speaks its
 * length-prefixed protobuf framing. Behind the server is an AllPcscReaderManagerImpl that the SPI
 * reader manager reports to. The constructor wires the SPI transport into that aggregate manager,
 * adds one reader holding a card and records the server's connect and last-disconnect callbacks in
 * a queue the tests poll. One test covers protocol 2: numbered calls, results matched by call id,
 * pending GetStatusChange waits and their cancellation. The other covers protocol 1's bare replies
 * and a closed connection releasing its handles. After each test the server is closed and the
 * coroutine scope cancelled.
 */
package ru.ralvitor.rtcore.network;

import static org.junit.Assert.assertEquals;
import static ru.ralvitor.proto.PcscCall.Call.CallType.*;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.ralvitor.proto.PcscCall.*;
import ru.ralvitor.proto.PcscMessage.Message;
import ru.ralvitor.proto.PcscResult.*;
import ru.ralvitor.proto.PcscVersion.Version;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.network.api.Parameters;
import ru.ralvitor.rtcore.reader.AllPcscReaderManagerImpl;
import ru.ralvitor.rtcore.spi.SpiPcscReaderManager;
import ru.ralvitor.rtcore.spi.device.SpiDeviceManagerImpl;
import ru.ralvitor.stubs.SpiCardService;
import ru.ralvitor.stubs.TinyCard;

@RunWith(RobolectricTestRunner.class)
public class NetworkServerTest {
    /** A PC/SC client of protocol 1 or 2. */
    static class Client {
        final DataInputStream mIn;
        final DataOutputStream mOut;
        final int mVersion;
        /**
         * Id of the last Message sent under protocol 2; it is incremented before each call, so the
         * first call carries id 1, and it stays 0 under protocol 1.
         */
        long mId;

        /**
         * The constructor blocks until the server echoes the requested version, so a Client is
         * usable only after this handshake succeeds.
         */
        Client(LocalSocket socket, int version) throws IOException {
            mIn = new DataInputStream(socket.getInputStream());
            mOut = new DataOutputStream(socket.getOutputStream());
            mVersion = version;
            // The handshake opens with a four-byte zero written before the first framed message.
            mOut.writeInt(0);
            send(Version.newBuilder().setVersion(version).build());
            assertEquals(version, Version.parseFrom(receive()).getVersion());
        }

        /**
         * Each frame is a big-endian int length from DataOutputStream followed by exactly that
         * many serialized bytes.
         */
        void send(MessageLite message) throws IOException {
            mOut.writeInt(message.getSerializedSize());
            message.writeTo(mOut);
        }

        /**
         * readFully blocks until the whole frame has arrived and throws EOFException if the stream
         * ends first.
         */
        byte[] receive() throws IOException {
            final byte[] data = new byte[mIn.readInt()];
            mIn.readFully(data);
            return data;
        }

        /**
         * Under protocol 1 the Call goes out bare; under protocol 2 it is wrapped in a Message of
         * type Call with a fresh id. The returned id is only meaningful under protocol 2, since
         * protocol 1 never changes it.
         */
        long call(Call.CallType type, MessageLite request) throws IOException {
            final Call call = Call.newBuilder().setType(type).setBody(request.toByteString()).build();
            send(mVersion == 1 ? call : Message.newBuilder().setId(++mId)
                    .setType(Message.MessageType.Call).setBody(call.toByteString()).build());
            return mId;
        }

        /**
         * Protocol 2 only: parses the frame as a Message and its body as a Result, without
         * checking the message type.
         */
        Result next() throws IOException {
            return Result.parseFrom(Message.parseFrom(receive()).getBody());
        }

        <T> T ask(Call.CallType type, MessageLite request, Parser<T> parser) throws IOException {
            final long id = call(type, request);
            // Protocol 1 answers each call with the bare result message, so the very next frame is
            // the reply.
            if (mVersion == 1) {
                return parser.parseFrom(receive());
            }
            Result result;
            // Under protocol 2 results of other calls, such as a pending wait, may arrive first
            // and are dropped: asking with id 4 while id 3 is still pending discards 3's result if
            // it comes back first.
            while ((result = next()).getCallId() != id) {
            }
            return parser.parseFrom(result.getBody());
        }
    }

    /**
     * A wait on the PnP notification pseudo-reader with a 60000 ms timeout; in the first test it
     * ends when a reader is added or when the call is cancelled.
     */
    private static final GetStatusChangeRequest PNP_CHANGE = GetStatusChangeRequest.newBuilder()
            .setTimeout(60000).addReaderStates(ReaderState.newBuilder().setReader("\\\\?PnP?\\Notification")).build();
    private final AllPcscReaderManagerImpl mAll = new AllPcscReaderManagerImpl();
    /**
     * The server works over the same aggregate manager that the SPI transport reports to, so
     * readers added through mTransport become visible to clients.
     */
    private final NetworkServer mServer = new NetworkServer(new Parameters(mAll));
    /**
     * Listener events are queued in order; tests take them with a timeout instead of reading them
     * at once.
     */
    private final BlockingQueue<String> mHeard = new LinkedBlockingQueue<>();
    private final SpiPcscReaderManager mTransport = new SpiPcscReaderManager();
    /**
     * Each SpiDeviceManagerImpl runs in this scope, which closeServer cancels after each test.
     */
    private final CoroutineScope mScope = CoroutineScopeKt.MainScope();

    public NetworkServerTest() throws InterruptedException {
        // Registered before addReader so the reader it creates reaches mAll, whose reader count
        // addReader waits on.
        mTransport.addListener(mAll);
        addReader();
        mServer.addListener(new NetworkServer.Listener() {
            @Override
            public void onClientConnected() {
                mHeard.add("connected");
            }

            @Override
            public void onLastClientDisconnected() {
                mHeard.add("last disconnected");
            }
        });
    }

    @After
    public void closeServer() {
        mServer.close(null);
        CoroutineScopeKt.cancel(mScope, null);
    }

    /** A real SPI reader whose device stand-in holds a card. */
    private void addReader() throws InterruptedException {
        // The reader count is taken before the device is created, so the loop below can detect
        // exactly one new reader.
        final int count = mAll.getReadersNames().size();
        final SpiCardService service = new SpiCardService();
        // The card's single byte 0x5E shows up again in the Transmit reply 5E 90 00.
        service.card = new TinyCard(new byte[]{0x5E});
        // The device manager is not kept; constructing it is what brings the new reader into
        // mTransport.
        new SpiDeviceManagerImpl(service, mTransport, mScope);
        // Polls every 50 ms, up to 100 times (about 5 s), until mAll lists one more reader; on
        // timeout it returns quietly and the later assertions fail instead.
        for (int i = 0; i < 100 && mAll.getReadersNames().size() == count; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Offers protocol mask 3; the first test expects the connection to settle on active protocol
     * 2.
     */
    private static ConnectRequest connect(String reader, int shareMode) {
        return ConnectRequest.newBuilder().setReader(reader).setShareMode(shareMode)
                .setPreferredProtocols(3).build();
    }

    /**
     * Connects by the socket name built from the process id, as a client outside the test would,
     * instead of using makeNewConnectedSocketFd as the first test does.
     */
    private Client connectByName(int version) throws IOException {
        final LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress("ru.ralvitor.rtcore.socket." + android.os.Process.myPid()));
        return new Client(socket, version);
    }

    @Test
    public void protocolTwoServesTheCallsAndWaitsOfAConnection() throws Exception {
        // makeNewConnectedSocketFd hands back one end of an already connected socket, so no
        // listening name is involved.
        final Client client = new Client(new LocalSocket(mServer.makeNewConnectedSocketFd().getFileDescriptor()), 2);
        assertEquals("connected", mHeard.poll(5, TimeUnit.SECONDS));

        assertEquals(Arrays.asList("SpiPcscReader 1"), client.ask(ListReaders,
                ListReadersRequest.getDefaultInstance(), ListReadersResult.parser()).getReadersList());
        final ConnectResult connected = client.ask(Connect, connect("SpiPcscReader 1", 2), ConnectResult.parser());
        assertEquals(2, connected.getActiveProtocol());
        // The StatusRequest is built once and its handle is reused for Transmit, Status and
        // Disconnect, and once more after Disconnect to show that the handle is gone.
        final StatusRequest status = StatusRequest.newBuilder().setHandle(connected.getHandle()).build();
        assertEquals(ByteString.copyFrom(new byte[]{0x5E, (byte) 0x90, 0}), client.ask(Transmit,
                TransmitRequest.newBuilder().setHandle(status.getHandle()).setProtocol(2)
                        .setApdu(ByteString.copyFrom(new byte[]{0, (byte) 0xCA, 0, 0, 0})).build(),
                TransmitResult.parser()).getResponse());
        final StatusResult statusResult = client.ask(Status, status, StatusResult.parser());
        assertEquals("SpiPcscReader 1", statusResult.getReader());
        assertEquals(0, client.ask(Disconnect, DisconnectRequest.newBuilder().setHandle(status.getHandle())
                .build(), DisconnectResult.parser()).getErrorCode());
        // SCARD_E_INVALID_HANDLE once disconnected, SCARD_E_UNKNOWN_READER for a name never listed
        assertEquals(0x80100003, client.ask(Status, status, StatusResult.parser()).getErrorCode());
        assertEquals(0x80100009, client.ask(Connect, connect("SpiPcscReader 9", 2), ConnectResult.parser())
                .getErrorCode());

        // The wait is sent without reading its reply; the pause gives the server time to take it
        // up before the new reader appears.
        final long added = client.call(GetStatusChange, PNP_CHANGE);
        Thread.sleep(300);
        addReader();
        Result result;
        // Frames for other calls that arrive before the wait's result fail the id check and are
        // skipped.
        while ((result = client.next()).getCallId() != added) {
        }
        assertEquals(2, GetStatusChangeResult.parseFrom(result.getBody()).getReaderStates(0).getEventState());

        final long cancelled = client.call(GetStatusChange, PNP_CHANGE);
        // Each pass sends one Cancel and reads one frame, every 100 ms, until the frame answering
        // the wait arrives; frames answering the Cancel calls themselves fail the id check and the
        // loop goes on.
        do {
            Thread.sleep(100);
            client.call(Cancel, CancelRequest.getDefaultInstance());
        } while ((result = client.next()).getCallId() != cancelled);
        assertEquals(PcscException.SCARD_E_CANCELLED, GetStatusChangeResult.parseFrom(result.getBody()).getErrorCode());
    }

    @Test
    public void protocolOneAnswersAndAClosedConnectionFreesItsHandles() throws Exception {
        // first speaks protocol 2 and second protocol 1; both connect by name, so each should fire
        // onClientConnected.
        final Client first = connectByName(2), second = connectByName(1);
        assertEquals(0, first.ask(Connect, connect("SpiPcscReader 1", 1), ConnectResult.parser()).getErrorCode());
        // While first holds the reader under share mode 1, the same request from second is refused
        // with a sharing violation.
        assertEquals(PcscException.SCARD_E_SHARING_VIOLATION, second.ask(Connect, connect("SpiPcscReader 1", 1), ConnectResult.parser()).getErrorCode());

        // A Message of type Close makes the server end this connection: the next read returns -1
        // at end of stream, and the handle first held is freed, so second's retry then succeeds.
        first.send(Message.newBuilder().setType(Message.MessageType.Close).build());
        assertEquals(-1, first.mIn.read());
        assertEquals(0, second.ask(Connect, connect("SpiPcscReader 1", 1), ConnectResult.parser()).getErrorCode());
        // Closing second's output ends the last connection, which should produce the
        // last-disconnected event after the two connects.
        second.mOut.close();
        for (String heard : Arrays.asList("connected", "connected", "last disconnected")) {
            assertEquals(heard, mHeard.poll(5, TimeUnit.SECONDS));
        }
    }
}
