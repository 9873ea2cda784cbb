/*
 * Wraps a KMessage whose payload is a fixed array of 13 byte frames and gives typed access to each
 * slot: device id in frame 0, type in 1, cache path in 2, then key, UUID, term, previous term,
 * sequence, previous sequence, properties, body, sign and check. setMessage adopts the frames of a
 * received message and decodes its properties. getMessage and voteBuilder fill the slots, then
 * sign, checksum and build the header before sending. kProps mirrors the encoded properties frame,
 * and setProps keeps the two in step.
 */
package org.quateria.cache.lib;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.quateria.kalimamq.message.BytesArray;
import org.quateria.kalimamq.message.Header;
import org.quateria.kalimamq.message.KCrc;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.Logger;

/** KMsg class extends the KMessage class. It supply
 * useful functionalities to work with KMessage.
 */
public class KMsg extends KMessage implements Serializable
{
    private static final long serialVersionUID = -2548700841502639498L;

    /**
     * Upper bound in bytes on how much of the key frame getKey decodes; a 1000-byte key frame is
     * turned into a string from its first 800 bytes only.
     */
    private static final int KMSG_KEY_MAX = 800;

    /**
     * Slot indexes into the frames array; KMSG_FRAMES is the array length, so valid slots run from
     * 0 to 12.
     */
    public static final int FRAME_KEY = 3;
    public static final int FRAME_UUID = 4;
    public static final int FRAME_TERM = 5;
    public static final int FRAME_PTERM = 6;
    public static final int FRAME_SEQ = 7;
    public static final int FRAME_PREV = 8;
    public static final int FRAME_PROPS = 9;
    public static final int FRAME_BODY = 10;
    public static final int FRAME_SIGN = 11;
    public static final int FRAME_CHECK = 12;
    public static final int KMSG_FRAMES = 13;

    public static final Charset CHARSET = Charset.forName("UTF-8");
    public static final byte[] MESSAGE_SEPARATOR = new byte[] {};

    /**
     * Decoded key, filled lazily by getKey and cleared by setKey so the next read decodes the
     * frame again.
     */
    private String key;
    /**
     * Byte length of the encoded properties frame, kept in step with that frame by setProps and
     * decodeProps.
     */
    private int props_size;
    public KProps kProps;

    /**
     * Fills the UUID, the type slot and the four counters, each counter as eight big-endian bytes,
     * with -1 marking previous, term and previous term as unknown. Frames 0, 2, 3, 9, 10, 11 and
     * 12 stay null until set, and the getters that read them throw until then.
     */
    public KMsg(long sequence)
    {
        // Create an empty list of frames
        setFrames(new byte[KMSG_FRAMES][]);
        // frame 1 holds the message type
        frames[1] = new byte[1];
        props_size = 0;
        kProps     = new KProps();
        setSequence(sequence);
        setPrevious(-1);
        setTerm(-1);
        setPrevTerm(-1);
        setUUID();
    }

    /**
     * Takes over the frames array of a received message without copying it, rebuilds a header with
     * one size per frame, and decodes the properties; a null message gives null. The header size
     * is eight bytes plus four per frame: with 13 frames, 4 * (2 + 13) = 60.
     */
    public static KMsg setMessage(KMessage message) {
        if (message == null) {
            return null;
        }
        KMsg res = new KMsg(0);
        if (res.frames.length>0) {
            Header header = new Header();
            header.setNbFrames(message.frames.length);
            int[] sizes = new int[message.frames.length];
            for (int i=0; i<message.frames.length; i++)
                sizes[i] = message.frames[i].length;
            header.setSizes(sizes);
            header.setHeaderSize(4 * (2 + header.getNbFrames()));
            res.setHeader(header);
            res.frames = message.getFrames();
            res.setType(message.getType());
            // Must run after the frames assignment, because it reads the adopted properties frame.
            res.decodeProps();
        }
        return res;
    }

    /**
     * Fills path, key, type, a fresh UUID, device id, body and properties, then signs, checksums
     * and builds the header, returning this object ready to send. Because the sign input includes
     * ten random bytes, each call gives a new sign even for identical content.
     */
    public KMessage getMessage(String deviceName, byte msgType, String dest, String msgKey, byte[] msgData, KProps msgProps) {
        setProps(msgProps);
        setCachePath(dest);
        setKey(msgKey);
        setType(msgType);
        setUUID();
        setDeviceId(deviceName);
        setBody(msgData);
        byte[][] v = new byte[5][];
        v[0] = frames[2];
        v[1] = frames[FRAME_KEY];
        v[2] = frames[FRAME_BODY];
        v[3] = frames[FRAME_PROPS];
        // Random bytes added to the signed frames so the signed input differs between calls with
        // equal content.
        v[4] = new byte[10];
        new Random().nextBytes(v[4]);
        setSign( new KCrc(v).get() );
        // Computed after setSign, so the frames passed in already hold the new sign.
        setCheck( new KCrc(frames,FRAME_CHECK).get() );
        setFrames(frames);
        constructHeader();
        return this;
    }

    /**
     * Decodes only when the frames array reaches past the properties slot; a shorter adopted
     * message keeps empty properties and props_size 0.
     */
    private void decodeProps() {
        if (frames.length > FRAME_PROPS) {
            kProps.decodeProps(frames[FRAME_PROPS]);
            props_size = frames[FRAME_PROPS].length;
        }
    }

    /**
     * Copies all 13 frames byte by byte, so every frame must be non-null, but shares the kProps
     * object instead of copying it.
     */
    public KMsg dup() {
        KMsg res = new KMsg(0);
        for (int i=0; i<KMSG_FRAMES; i++) {
            res.frames[i] = new byte[frames[i].length];
            System.arraycopy(frames[i],0,res.frames[i],0,frames[i].length);
        }
        res.props_size = props_size;
        res.kProps = kProps;
        return res;
    }


    /**
     * Runs BytesArray's crc64 over all 13 frames in slot order; unlike the sign frame it has no
     * random input, so equal frames give equal values.
     */
    public long sign() {
        BytesArray msg = new BytesArray();
        for (int i=0; i<KMSG_FRAMES; i++) {
            msg.putBytes(frames[i]);
        }
        return msg.crc64();
    }

    /**
     * The decoded key is kept after the first call, until setKey writes the frame again.
     */
    public String getKey()
    {
        if (key==null) {
            int size = frames[FRAME_KEY].length;
            // Caps the decoded length at KMSG_KEY_MAX bytes.
            if (size>KMSG_KEY_MAX) size = KMSG_KEY_MAX;
            byte[] data = new byte[size];
            System.arraycopy(frames[FRAME_KEY],0,data,0,size);
            key = new String(data, CHARSET);
        }
        return key;
    }

    /**
     * Stores a copy of the UTF-8 bytes and drops the cached string so the next getKey decodes the
     * new frame.
     */
    public void setKey(String key) {
        byte[] buf = key.getBytes(CHARSET);
        byte[] data = new byte[buf.length];
        System.arraycopy(buf,0,data,0,buf.length);
        frames[FRAME_KEY] = data;
        this.key = null;
    }

    public void fmtKey(String fmt, Object... args) { setKey(String.format(fmt, args)); }

    public long getTerm() {
        // Read as a big-endian long; with assertions off, a frame shorter than eight bytes makes
        // getLong throw BufferUnderflowException.
        assert(frames[FRAME_TERM].length==8);
        return ByteBuffer.wrap(frames[FRAME_TERM]).getLong();
    }

    public void setTerm(long term) {
        frames[FRAME_TERM] = ByteBuffer.allocate(8).putLong(term).array();
    }

    /**
     * The UUID slot doubles as the public key: this returns it Base64-encoded, and setPublicKey
     * decodes Base64 back into the same slot, replacing the UUID.
     */
    @Override
    public String getBase64PublicKey()  {
        return  Base64.getEncoder().encodeToString(frames[FRAME_UUID]);
    }
    public void setPublicKey(String publicKey) {
        frames[FRAME_UUID] = Base64.getDecoder().decode(publicKey);
    }
    public void setDeviceId(String deviceName) {
        frames[0] = deviceName.getBytes();
    }

    public long getSequence()
    {
        assert(frames[FRAME_SEQ].length==8);
        return ByteBuffer.wrap(frames[FRAME_SEQ]).getLong();
    }

    public void setSequence(long sequence)
    {
        frames[FRAME_SEQ] = ByteBuffer.allocate(8).putLong(sequence).array();
    }

    public byte[] getBody()
    {
        return frames[FRAME_BODY];
    }

    public void setBody(byte[] body) {
        frames[FRAME_BODY] = body;
    }

    public void fmtBody(String fmt, Object...args) {
        setBody(String.format(fmt, args).getBytes(CHARSET));
    }

    /**
     * Reads the body frame directly, so it throws while the body is unset; store and dump both
     * depend on it.
     */
    public int size() { return frames[FRAME_BODY].length; }

    public byte[] getUUID()
    {
        return frames[FRAME_UUID];
    }

    /**
     * Stores the 36-character text form of a random UUID as 36 UTF-8 bytes, not its 16 raw bytes.
     */
    public void setUUID() {
        UUID uuid = UUID.randomUUID();
        final byte[] bytes = uuid.toString().getBytes(CHARSET);
        frames[FRAME_UUID] = bytes;
    }

    // frame 2 holds the cache path
    public String getCachePath()
    {
        return new String(frames[2],CHARSET);
    }

    public void setCachePath(String cachePath) {
        byte[] buf = cachePath.getBytes(CHARSET);
        byte[] data = new byte[buf.length];
        System.arraycopy(buf,0,data,0,buf.length);
        frames[2] = data;
    }


    /**
     * A null array only prints a notice and leaves kProps, the frame and props_size unchanged.
     * Otherwise the frame keeps the given array itself and kProps is rebuilt from it.
     */
    public void setProps(byte[] props) {
        if (props!=null) {
            kProps = new KProps();
            kProps.decodeProps(props);
            frames[FRAME_PROPS] = props;
            props_size = props.length;
        }else{
            System.out.printf("I: KMsg setProps present=false...\n");
        }
    }

    public void setProps(KProps props) {
        if (props != null) {
            setProps(props.encodeProps());
        }
    }

    public KProps getProps()
    {
        return kProps;
    }

    public String getProp(String prop) {
        return kProps.getProp(prop);
    }

    /**
     * Updates kProps, then re-encodes the whole set into the properties frame, which also replaces
     * kProps with a fresh decode of those bytes.
     */
    public void setProp(String key, String val, Object... args) {
        kProps.setProp(key,val,args);
        setProps(kProps);
    }

    public byte[] getCheck()
    {
        return frames[FRAME_CHECK];
    }

    public void setCheck(byte[] check) {
        frames[FRAME_CHECK] = check;
    }

    public byte[] getSign()
    {
        return frames[FRAME_SIGN];
    }

    public void setSign(byte[] sign) {
        frames[FRAME_SIGN] = sign;
    }

    public long getPrevious() {
        assert(frames[FRAME_PREV].length==8);
        return ByteBuffer.wrap(frames[FRAME_PREV]).getLong();
    }

    public void setPrevious(long sequence)
    {
        frames[FRAME_PREV] = ByteBuffer.allocate(8).putLong(sequence).array();
    }

    public long getPrevTerm()
    {
        assert(frames[FRAME_PTERM].length==8);
        return ByteBuffer.wrap(frames[FRAME_PTERM]).getLong();
    }

    public void setPrevTerm(long sequence)
    {
        frames[FRAME_PTERM] = ByteBuffer.allocate(8).putLong(sequence).array();
    }

    @Override
    public byte[] getPublicKey() {
        return frames[FRAME_UUID];
    }

    public int getBodySize() {
        // Gives -1 when the frames array is not 13 long, as with a message adopted by setMessage
        // that carries another frame count.
        if (frames.length == KMSG_FRAMES) {
            return frames[FRAME_BODY].length;
        }else{
            return -1;
        }
    }

    /**
     * Keeps the map as the latest state per key: a non-empty body stores or replaces the entry,
     * while an empty body removes the key, so an empty body acts as a deletion.
     */
    public void store(Map<String,KMsg> store) {
        if (size()>0) {
            store.put(getKey(), this);
        }else{
            store.remove(getKey());
        }
    }

    public void dump()
    {
        // The body is printed as hex pairs after the properties; a body of "body" appears as
        // 626F6479.
        int size = size();
        byte[] data = getBody();
        System.err.printf("[seq:%d]",getSequence());
        System.err.printf("[getKey:%s]",getKey());
        System.err.printf("[size:%d] ",size);
        System.err.printf("[");
        for (String key : kProps.getProps().stringPropertyNames())
        {
            System.err.printf("%s=%s;",key,kProps.getProp(key));
        }
        System.err.printf("]");
        for (int j=0; j<size;j++) {
            System.err.printf("%02X",data[j]);
        }
        System.err.printf("\n");
    }
    /**
     * Self-check that ignores its parameters and returns 0; a failure shows only as an
     * AssertionError when assertions are enabled.
     */
    public int test(Logger logger, String dbPath, boolean verbose)
    {
        HashMap<String,KMsg> map = new HashMap<>();
        KMsg msg = new KMsg(1);
        msg.setKey("key");
        msg.setUUID();
        msg.setBody("body".getBytes(CHARSET));
        if (verbose) msg.dump();
        msg.store(map);
        if (verbose) msg.dump();
        assert(msg.getKey().equals("key"));
        msg.store(map);

        // test props
        KMsg kmsg = new KMsg(2);
        KProps props = new KProps();
        props.setProp("prop1","value1");
        props.setProp("prop2","value1");
        // Second value for the same name, which the asserts below expect to replace value1.
        props.setProp("prop2","value2");
        kmsg.setProps(props);
        kmsg.setKey("key");
        kmsg.setUUID();
        kmsg.setBody("body".getBytes(CHARSET));
        assert(props.getProp("prop2").equals("value2"));
        if (verbose) kmsg.dump();
        assert(kmsg.getKey().equals("key"));
        assert(props.getProp("prop2").equals("value2"));
        return 0;
    }

    /**
     * These three getters each decode frame 2, the cache path slot, with the platform default
     * charset.
     */
    public String getSubSubPaths() {
        return new String(getFrame(2));
    }

    public String getPubSubPath() {
        return new String(getFrame(2));
    }
    public String getSnapshotSubPaths() {
        return new String(getFrame(2));
    }

    public boolean isSnapshotForAllCaches() {
        // Flags sit in the first byte of the key frame: bit value 1 marks a snapshot for all
        // caches and 2 one from a notary node, so a byte of 3 sets both. An empty key frame throws
        // ArrayIndexOutOfBoundsException.
        return ((getFrame(FRAME_KEY)[0] & 1) == 1);
    }

    public boolean isSnapshotFromNotaryNode() {
        return ((getFrame(FRAME_KEY)[0] & 2) == 2);
    }

    /**
     * Builds a vote the same way getMessage builds a message: leader name and both sequence sums
     * go into properties, the term into the term frame, the host name into device id and into the
     * key as "/" plus host, and the body becomes one byte, 1 when greatLeader is true and 0
     * otherwise.
     */
    public KMessage voteBuilder(byte msgType, String cachePath, String myHostName, String goodLeader, boolean greatLeader, long myTerm, long sumSequences, long totalSumSequences)
    {
        KProps props = new KProps();
        // An empty leader name is sent as a single space.
        if (goodLeader.contentEquals("")) {
            goodLeader = " ";
        }
        props.setProp("currentLeader",goodLeader);
        props.setProp("sumSequences", Long.toString(sumSequences));
        props.setProp("totalSumSequences",Long.toString(totalSumSequences));
        setTerm(myTerm);
        setProps(props);
        setCachePath(cachePath);
        setKey("/"+myHostName);
        setType(msgType);
        setUUID();
        setDeviceId(myHostName);
        setBody(new byte[] { (byte) (greatLeader ? 1 : 0) });
        byte[][] v = new byte[5][];
        v[0] = frames[2];
        v[1] = frames[FRAME_KEY];
        v[2] = frames[FRAME_BODY];
        v[3] = frames[FRAME_PROPS];
        v[4] = new byte[10];
        new Random().nextBytes(v[4]);
        setSign( new KCrc(v).get() );
        setCheck( new KCrc(frames,FRAME_CHECK).get() );
        setFrames(frames);
        constructHeader();
        return this;
    }
}
