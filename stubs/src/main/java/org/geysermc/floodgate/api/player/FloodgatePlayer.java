/* Stand-in for Floodgate's FloodgatePlayer: what the Bedrock client told Geyser when it joined. */
package org.geysermc.floodgate.api.player;

public class FloodgatePlayer {

    private final String deviceOs;
    private final String inputMode;

    public FloodgatePlayer(String deviceOs, String inputMode) {
        this.deviceOs = deviceOs;
        this.inputMode = inputMode;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public String getInputMode() {
        return inputMode;
    }
}
