/* Stand-in for Geyser's API: the Bedrock connections of a stand-in Server that started with Geyser. */
package org.geysermc.geyser.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.geyser.api.connection.GeyserConnection;

public class GeyserApi {

    private static GeyserApi api;

    private final Map<UUID, GeyserConnection> connections = new ConcurrentHashMap<>();

    public static GeyserApi api() {
        return api;
    }

    /** Host: Geyser starts with the server. */
    public static void start() {
        api = new GeyserApi();
    }

    public GeyserConnection connectionByUuid(UUID uuid) {
        return connections.get(uuid);
    }

    /** Host: a Bedrock connection opens or closes (null). */
    public void setConnection(UUID uuid, GeyserConnection connection) {
        if (connection == null) connections.remove(uuid); else connections.put(uuid, connection);
    }
}
