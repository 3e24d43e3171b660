/* Stand-in for PacketEvents' player info update packet wrapper (the tab list entry of a player); the host
 * only looks at its type. */
package com.github.retrooper.packetevents.wrapper.play.server;

import java.util.EnumSet;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper {

    public enum Action { ADD_PLAYER, UPDATE_LISTED }

    /** One entry; display name and chat session stay as the caller gives them. */
    public record PlayerInfo(UserProfile profile, boolean listed, int latency, GameMode gameMode,
                             Object displayName, Object chatSession) { }

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, PlayerInfo... entries) {
        super(PacketType.Play.Server.PLAYER_INFO_UPDATE);
    }
}
