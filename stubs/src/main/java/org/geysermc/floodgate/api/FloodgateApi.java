/* Stand-in for Floodgate's API: the Bedrock players that the stand-in Server let in through Floodgate. */
package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.floodgate.api.player.FloodgatePlayer;

public class FloodgateApi {

    private static FloodgateApi instance;

    private final Map<UUID, FloodgatePlayer> players = new ConcurrentHashMap<>();

    public static FloodgateApi getInstance() {
        return instance;
    }

    /** Host: Floodgate starts with the server. */
    public static void start() {
        instance = new FloodgateApi();
    }

    /** Null for a player who did not join as Bedrock. */
    public FloodgatePlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    /** Host: a Bedrock player joins or leaves (null). */
    public void setPlayer(UUID uuid, FloodgatePlayer player) {
        if (player == null) players.remove(uuid); else players.put(uuid, player);
    }
}
