/*
 * Reads an index and a value, writes the value into one of two controller globals, then stops the
 * chat notifier.
 */
package game.indirect;

import app.GameController;
import game.chat.ChatManager;
import java.io.DataInputStream;
import java.io.IOException;

public final class SetSettingEvent extends IndirectEvent {
    private int settingIndex;
    private int settingValue = 0;

    @Override
    public final void load(DataInputStream in) throws IOException {
        settingIndex = in.readInt();
        settingValue = in.readInt();
    }

    @Override
    public final void apply() {
        // Index 0 sets screenLevel and 1 sets gold; any other index changes nothing, but the
        // notifier is still stopped afterwards.
        switch (settingIndex) {
            case 0:
                GameController.screenLevel = settingValue;
                break;
            case 1:
                GameController.gold = settingValue;
                break;
        }

        ChatManager manager = ChatManager.INSTANCE;
        manager.stopNotifier();
    }

    @Override
    public final void finish() {
    }
}
