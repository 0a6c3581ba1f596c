package app.clan;

import app.GameController;
import app.anim.Config;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.core.GameUtils;

public final class MenuEntryG extends MenuScreen {
    public MenuEntryG(int screen, int parent, String title) {
        // The screen and parent arguments are ignored; this is always screen 1 with no parent.
        super(1, -1, title);
        this.labels = GameUtils.splitPipes("Выбери и начни новую игру|Продолжи игру с места последнего выхода|Выбери для получения пароля на почту|Выйти из игры");
    }

    @Override
    protected final void onPointerDragged(int screen, int index) {
        switch (index) {
            case 0: {
                Config.session.entryMode = 1;
                Config.Session.raceChangeMode = false;
                MenuController.instance.openMenu(2);
                break;
            }
            case 1: {
                // Items 1 and 2 open the same login prompt. entryMode is what tells them apart.
                Config.session.entryMode = 0;
                GameController.login(null);
                break;
            }
            case 2: {
                Config.session.entryMode = 2;
                GameController.login(null);
                break;
            }
            case 3: {
                showList(169, "Выйти из игры?");
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Ввод для входа: имя героя, затем пароль.
     */
    @Override
    protected final void onItemText(int id, boolean accepted, String text) {
        // 170 — имя героя (или почта для «Забыл пароль»), 171 — пароль.
        if (!accepted) {
            return;
        }
        if (id == 170) {
            if (Config.session.entryMode == 2) {
                GameController.forgotPassword(text);
            } else {
                GameController.savedLogin = text;
                // This runs on the name form's SendTask; TextInputForm.open waits until that task
                // has ended, so the password form is opened from a thread of its own.
                new Thread(new Runnable() {
                    public void run() {
                        GameController.textForm.open(0, "Пароль", "", 1, 171, false, 32);
                    }
                }).start();
            }
        } else if (id == 171) {
            GameController.sessionToken = text;
            GameController.login(GameController.savedLogin);
        }
    }

    /** Ответ на «Выйти из игры?» (169): «да» завершает программу, «нет» возвращает в меню. */
    @Override
    protected final void onItemToggle(int id, boolean accepted) {
        if (id == 169 && accepted) {
            GameController.exitGame();
        } else if (id == 169) {
            MenuController.instance.openMenu(1);
        }
    }
}
