// Stand-in for the delivery framework (almerix.lib.delivery): the one frame type of the stand-in TCP transport, and its codec.
package almerix.lib.delivery.core.transport;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Wire form (after a 4-byte length prefix): kind, group, cls, text, text2 (int length, -1 for null, UTF-8), body (the rest).
 * Use of the fields per kind:
 * HELLO (client): text scope, text2 username; answered by ADVERTISED.
 * ADVERTISED (server): text = advertised StreamId identifiers, one per line; sent again whenever they change.
 * SUBSCRIBE / UNSUBSCRIBE (client), STARTED / REFUSED (server): group, text stream.
 * MESSAGE (both): group, cls, text stream, body as the message class's outbound handlers produced it.
 * PING / PONG (both): text ping id.
 */
public final class Frame {
    public static final byte HELLO = 1, ADVERTISED = 2, SUBSCRIBE = 3, UNSUBSCRIBE = 4, STARTED = 5, REFUSED = 6,
            MESSAGE = 7, PING = 8, PONG = 9;
    private static final byte[] NO_BODY = new byte[0];

    public final byte kind;
    public final byte group;
    public final byte cls;
    public final String text;
    public final String text2;
    public final byte[] body;

    public Frame(byte kind, byte group, byte cls, String text, String text2, byte[] body) {
        this.kind = kind;
        this.group = group;
        this.cls = cls;
        this.text = text;
        this.text2 = text2;
        this.body = body;
    }

    public Frame(byte kind, byte group, String text) {
        this(kind, group, (byte) 0, text, null, NO_BODY);
    }

    static final class Codec extends MessageToMessageCodec<ByteBuf, Frame> {

        @Override
        protected void encode(ChannelHandlerContext ctx, Frame f, List<Object> out) {
            ByteBuf buf = ctx.alloc().buffer(16 + f.body.length);
            buf.writeByte(f.kind).writeByte(f.group).writeByte(f.cls);
            writeText(buf, f.text);
            writeText(buf, f.text2);
            out.add(buf.writeBytes(f.body));
        }

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
            byte kind = buf.readByte();
            byte group = buf.readByte();
            byte cls = buf.readByte();
            String text = readText(buf);
            String text2 = readText(buf);
            out.add(new Frame(kind, group, cls, text, text2, ByteBufUtil.getBytes(buf)));
        }

        private static void writeText(ByteBuf buf, String s) {
            if (s == null) {
                buf.writeInt(-1);
            } else {
                byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                buf.writeInt(bytes.length).writeBytes(bytes);
            }
        }

        private static String readText(ByteBuf buf) {
            int len = buf.readInt();
            if (len < 0) {
                return null;
            }
            String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
            buf.skipBytes(len);
            return s;
        }
    }
}
