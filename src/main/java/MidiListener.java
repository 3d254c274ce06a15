/*
 * Tracks audio device loss. DEVICE_UNAVAILABLE sets deviceLost only while MusicCanvas.looping is
 * set; a later DEVICE_AVAILABLE clears it and sets GameCanvas2.repaintPending. Events are compared
 * by reference with the PlayerListener constants.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MidiListener implements PlayerListener, Constants {

    public boolean deviceLost = false;

    public final void playerUpdate(Player player, String event, Object data) {
        if (event == PlayerListener.DEVICE_UNAVAILABLE) {
            if (MusicCanvas.looping) {
                deviceLost = true;
            }
        } else if (event == PlayerListener.DEVICE_AVAILABLE && deviceLost) {
            deviceLost = false;
            GameCanvas2.repaintPending = true;
        }
    }
}
