/*
 * A request of the unit config editor: the client's request id and the request as JSON text. The
 * constructor refuses JSON that would not fit a server-bound payload, which the client reports as
 * "too_large". On the server the unit config service answers it, and the answer goes back, split
 * into parts, under the same request id; a request that is not a JSON object, or a service
 * failure, is answered with an error object. error builds the {"ok":false,"error":code} answers
 * both sides use.
 */
package minelio.hundred_years_war.main.network.packets;

import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.config.unit.UnitConfigService;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.HywLogger;

public record UnitConfigRequestPacket(int requestId, String json) {
    /**
     * Encoded JSON limit, below the 32767-byte limit of a server-bound custom payload.
     */
    public static final int MAX_JSON_BYTES = 30000;

    public UnitConfigRequestPacket {
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES) {
            throw new IllegalArgumentException("Unit config request too large");
        }
    }

    public static JsonObject error(String code) {
        JsonObject response = new JsonObject();
        response.addProperty("ok", false);
        response.addProperty("error", code);
        return response;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(requestId);
        buf.writeUtf(json, MAX_JSON_BYTES);
    }

    public static UnitConfigRequestPacket decode(FriendlyByteBuf buf) {
        return new UnitConfigRequestPacket(buf.readVarInt(), buf.readUtf(MAX_JSON_BYTES));
    }

    public static void handle(ServerPlayer player, UnitConfigRequestPacket packet) {
        if (player == null) {
            return;
        }
        JsonObject response;
        try {
            JsonElement request = JsonParser.parseString(packet.json());
            response = request.isJsonObject()
                    ? UnitConfigService.handleRequest(player, request.getAsJsonObject())
                    : error("invalid_request");
        } catch (RuntimeException e) {
            HywLogger.LOGGER.warn("Unit config request {} from {} failed", packet.requestId(),
                    player.getGameProfile().getName(), e);
            response = error(e instanceof com.google.gson.JsonParseException ? "invalid_request" : "internal");
        }
        ServerPacketHandler.sendUnitConfigResponse(player, packet.requestId(), response != null ? response : error("internal"));
    }
}
