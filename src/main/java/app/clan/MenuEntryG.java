package app.clan;

import ui.ListScreen;
import ui.ScreenManager;
import ui.State;

import util.Text;

public final class MenuEntryG extends ListScreen {
    public MenuEntryG(int screen, int parent, String title) {
        // The screen and parent arguments are ignored; this is always screen 1 with no parent.
        super(1, -1, title);
        this.hints = Text.split("Выбери и начни новую игру|Продолжи игру с места последнего выхода|Выбери для получения пароля на почту|Выйти из игры");
    }

    @Override
    protected final void onSelect(int screen, int index) {
        switch (index) {
            case 0: {
                State.current.entryMode = 1;
                State.current.resumeGame = false;
                ScreenManager.instance.open(2);
                break;
            }
            case 1: {
                // Items 1 and 2 open the same login prompt. entryMode is what tells them apart.
                State.current.entryMode = 0;
                new Prompt().openLogin();
                break;
            }
            case 2: {
                State.current.entryMode = 2;
                new Prompt().openLogin();
                break;
            }
            case 3: {
                new Prompt().askConfirm(169, "Выйти из игры?");
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * This screen takes no text input, so entered text is ignored.
     */
    @Override
    protected final void onTextEntered(int id, boolean accepted, String text) {
    }
}
