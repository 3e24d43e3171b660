/* Stand-in for PacketEvents' player info remove packet wrapper. */
package com.github.retrooper.packetevents.wrapper.play.server;

import java.util.UUID;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPlayerInfoRemove extends PacketWrapper {

    private final UUID[] profileIds;

    public WrapperPlayServerPlayerInfoRemove(UUID... profileIds) {
        super(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        this.profileIds = profileIds;
    }

    public UUID[] getProfileIds() {
        return profileIds;
    }
}
