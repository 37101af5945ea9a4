/*
 * One part of a unit config answer: the request id, the part's index, the number of parts and a
 * piece of the answer's JSON text. split cuts an answer into parts that each fit a client-bound
 * payload. The client's Assembler follows one request at a time: begin starts it, accept collects
 * the parts of that request and returns the parsed answer once all have arrived, expire ends a
 * request that is still waiting (and says whether it was), clear forgets it.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.FriendlyByteBuf;

public record UnitConfigResponsePacket(int requestId, int part, int parts, String chunk) {
    /**
     * Characters per part; at most three bytes each, far below the client-bound payload limit.
     */
    private static final int CHUNK_CHARS = 100000;
    private static final int MAX_PARTS = 256;

    public static Iterable<UnitConfigResponsePacket> split(int requestId, JsonObject json) {
        String text = json.toString();
        int parts = Math.max(1, (text.length() + CHUNK_CHARS - 1) / CHUNK_CHARS);
        List<UnitConfigResponsePacket> packets = new ArrayList<>(parts);
        for (int i = 0; i < parts; i++) {
            packets.add(new UnitConfigResponsePacket(requestId, i, parts,
                    text.substring(i * CHUNK_CHARS, Math.min(text.length(), (i + 1) * CHUNK_CHARS))));
        }
        return packets;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(requestId);
        buf.writeVarInt(part);
        buf.writeVarInt(parts);
        buf.writeUtf(chunk, CHUNK_CHARS);
    }

    public static UnitConfigResponsePacket decode(FriendlyByteBuf buf) {
        return new UnitConfigResponsePacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readUtf(CHUNK_CHARS));
    }

    /**
     * Passes on only a part whose index lies within a plausible part count.
     */
    public void handle(Consumer<UnitConfigResponsePacket> receiver) {
        if (parts > 0 && parts <= MAX_PARTS && part >= 0 && part < parts) {
            receiver.accept(this);
        }
    }

    public static final class Assembler {
        private boolean active;
        private int requestId;
        private String[] received;
        private int receivedCount;

        public synchronized void clear() {
            active = false;
            received = null;
            receivedCount = 0;
        }

        public synchronized void begin(int requestId) {
            clear();
            this.active = true;
            this.requestId = requestId;
        }

        public synchronized boolean expire(int requestId) {
            if (active && this.requestId == requestId) {
                clear();
                return true;
            }
            return false;
        }

        /**
         * The whole answer once its last part arrives, null before that and for parts of any other
         * request. An answer whose text is not a JSON object becomes an "internal" error.
         */
        public synchronized JsonObject accept(UnitConfigResponsePacket packet) {
            if (!active || packet.requestId() != requestId) {
                return null;
            }
            if (received == null) {
                received = new String[packet.parts()];
            }
            if (packet.parts() != received.length) {
                return null;
            }
            if (received[packet.part()] == null) {
                received[packet.part()] = packet.chunk();
                receivedCount++;
            }
            if (receivedCount < received.length) {
                return null;
            }
            String text = String.join("", received);
            clear();
            try {
                JsonElement parsed = JsonParser.parseString(text);
                return parsed.isJsonObject() ? parsed.getAsJsonObject() : UnitConfigRequestPacket.error("internal");
            } catch (RuntimeException e) {
                return UnitConfigRequestPacket.error("internal");
            }
        }
    }
}
