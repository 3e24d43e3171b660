/* Stand-in for PacketEvents' player info remove packet wrapper; the host only looks at its type. */
package com.github.retrooper.packetevents.wrapper.play.server;

import java.util.UUID;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPlayerInfoRemove extends PacketWrapper {

    public WrapperPlayServerPlayerInfoRemove(UUID... profileIds) {
        super(PacketType.Play.Server.PLAYER_INFO_REMOVE);
    }
}
