/*
 * Builds every text menu shown outside play: the main menu, the save and load slot lists, the help
 * topics, the credits and the game-over text. All of them are drawn into one TextMenu, whose
 * selections come back through onEvent. Each show method resets the menu, adds labels and records
 * in state which screen is up. onEvent then dispatches on that state plus the exact label text, so
 * a label changed in a show method must also be changed in onEvent. Chosen save or load slots are
 * passed to Main.instance.handleCommand together with the slot index.
 */
import javax.microedition.rms.RecordStore;

public class MainMenu implements Callback{

    /**
     * Each entry is both the label shown and the RecordStore name of a slot. Its index is the slot
     * number passed to handleCommand, so index 0 is the autosave.
     */
    public static final String[] slotNames = {
        "Автосохранение",
        "Слот 1",
        "Слот 2",
        "Слот 3",
        "Слот 4"
    };
    private TextMenu form;
    // 0 main menu, 1 save slots, 2 load slots, 3 help, 4 authors, 5 game over, 6 help topic
    private byte state = 0;

    /**
     * resume picks the first screen: true opens the main menu, false shows the game-over text.
     */
    public MainMenu(boolean resume) {
        form = new TextMenu(this);
        if (resume)
            showMainMenu();
        else
            showGameOver();
    }

    private void showMainMenu() {
        form.reset();
        // Resume, save, inventory and character info are offered only while
        // Main.instance.suspended is set. Saving is also hidden while restartPending is set.
        if (Main.instance.suspended){
            form.addWrapped("Продолжить", -1);
            if (!Main.instance.restartPending)
                form.addWrapped("Сохранить игру", -1);
        }
        // This label opens the load list, while "Продолжить" above sends command 0 instead.
        form.addWrapped("Продолжить игру", -1);
        if (Main.instance.suspended){
            form.addWrapped("Инвентарь", -1);
            form.addWrapped("Инфо о персонаже", -1);
        }
        form.addWrapped("Новая игра", -1);
        form.addWrapped("Помощь", -1);
        form.addWrapped("Авторы", -1);
        form.addWrapped("Выход", -1);
        state = 0;
        form.show();
    }


    /**
     * States 4 and 5 ignore the label, so any selection on the credits or game-over screen returns
     * to the main menu. Any selection in a help topic (state 6) returns to the help list.
     */
    public void onEvent(String label, long arg) {
        if (state == 0){
            if (label.equals("Новая игра")) {
                // The new-game label sends command 1 and resume sends 0. The slot screens below
                // send 3 from the save list and 2 from the load list, each with the slot index.
                Main.instance.handleCommand((byte) 1, (byte)0);
            } else if (label.equals("Продолжить")) {
                Main.instance.handleCommand((byte) 0, (byte)0);
            } else if (label.equals("Продолжить игру")) {
                showLoadSlots();
            } else if (label.equals("Сохранить игру")) {
                showSaveSlots();
            } else if (label.equals("Выход")) {
                Main.instance.notifyDestroyed();
            } else if (label.equals("Инфо о персонаже")) {
                new ShopScreen((byte) 0).step();
            } else if (label.equals("Инвентарь")) {
                new ShopScreen((byte) 1).step();
            } else if (label.equals("Помощь")) {
                showHelp();
            } else if (label.equals("Авторы")) {
                showAuthors();
            }
        } else if (state == 1) {
            if (label.equals("Назад")) {
                showMainMenu();
            } else {
                // startsWith is used rather than equals because a free slot is listed with a "
                // (Свободно)" suffix. No slot name is a prefix of another, so at most one index
                // matches.
                for (byte i = 0; i < slotNames.length; ++i) {
                    if (label.startsWith(slotNames[i])) {
                        Main.instance.handleCommand((byte) 3, i);
                    }
                }
            }
        } else if (state == 2) {
            if (label.equals("Назад")) {
                showMainMenu();
            } else {
                for (byte i = 0; i < slotNames.length; ++i) {
                    if (label.startsWith(slotNames[i])) {
                        Main.instance.handleCommand((byte) 2, i);
                    }
                }
            }
        } else if (state == 3) {
            if (label.equals("Назад")){
                showMainMenu();
            } else {
                showHelpTopic(label);
            }
        } else if (state == 4) {
            showMainMenu();
        } else if (state == 5) {
            showMainMenu();
        } else if (state == 6) {
            showHelp();
        }
    }

    /**
     * RecordStore.listRecordStores returns null when the suite has no record stores at all, so
     * null means no slot exists.
     */
    public static boolean recordStoreExists(String name) {
        String[] names = RecordStore.listRecordStores();

        if (names == null) return false;

        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }

        return false;
    }

    private void showSaveSlots() {
        form.reset();
        form.addWrapped("Назад", -1);

        // All five slots are listed for saving, the autosave included, and a slot without a store
        // is marked free.
        for (byte i = 0; i < slotNames.length; ++i) {
            if (recordStoreExists(slotNames[i])) {
                form.addWrapped(slotNames[i], -1);
            } else {
                form.addWrapped(slotNames[i] + " (Свободно)", -1);
            }
        }

        form.show();
        state = 1;
    }

    private void showLoadSlots() {
        form.reset();
        form.addWrapped("Назад", -1);

        for (byte i = 0; i < slotNames.length; ++i) {
            try {
                // Opening with createIfNecessary false throws when the store is missing. The empty
                // catch leaves a slot that fails to open out of the list, so the list may hold
                // nothing but "Назад".
                RecordStore rs = RecordStore.openRecordStore(slotNames[i], false);
                form.addWrapped(slotNames[i], -1);
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }

        form.show();
        state = 2;
    }

    private void showHelp() {
        form.reset();
        form.addWrapped("Назад", -1);

        form.addWrapped("Главная часть игры", -1);
        form.addWrapped("Бой", -1);
        form.addWrapped("Общие", -1);

        state = 3;
        form.show();
    }

    /**
     * The topic is chosen by label. Any label other than the first two falls into the last branch,
     * which is the only one that sets a title.
     */
    private void showHelpTopic(String label) {
        form.reset();
        form.setMode(true, true);
        if (label.equals("Главная часть игры")) {
            // game help
            form.addWrapped("Движение:", -1);
            form.addWrapped("Указатели/Номер клавиш", -1);
            form.addWrapped("", -1);
            form.addWrapped("Взаимодействовать: ", -1);
            form.addWrapped("Идти по руководству oбьекта/личности", -1);
            form.addWrapped("", -1);
            form.addWrapped("Меню:", -1);
            form.addWrapped("Софт / Клавиши меню", -1);
        } else if (label.equals("Бой")) {
            // battle help
            form.addWrapped("Руководство по бою:", -1);
            form.addWrapped("Движение:", -1);
            form.addWrapped("Указатели/Номер клавиш", -1);
            form.addWrapped("", -1);
            form.addWrapped("Атака:", -1);
            form.addWrapped("Идите в направление к обьекту", -1);
            form.addWrapped("", -1);
            form.addWrapped("Боевое меню:", -1);
            form.addWrapped("Главн кнопка", -1);
            form.addWrapped("", -1);
            form.addWrapped("Удар:", -1);
            form.addWrapped("Выберите ударить из меню боя", -1);
            form.addWrapped("", -1);
            form.addWrapped("Колдовать:", -1);
            form.addWrapped("Выберите заклинание из меню боя\nИ исп.", -1);
            form.addWrapped("", -1);
            form.addWrapped("Исп:", -1);
            form.addWrapped("Выбор исп.из меню бою и цель", -1);
            form.addWrapped("", -1);
            form.addWrapped("Пропуск хода:", -1);
            form.addWrapped("Выберите пропуск из меню боя", -1);
            form.addWrapped("", -1);
            form.addWrapped("Меню:", -1);
            form.addWrapped("Софт / Клавиши меню", -1);
        } else {
            form.setTitle("Главн варианты", -1);
            form.addWrapped("Вам необходимо одеть оружия и доспехи чтобы пройти игру.  Выберите инвентарь в главном меню.  Выберите тип предмета и выб.себе предмет.  Выберите что над одеть из следущ.меню.  Предмет одет если над ним висит '*'.\n", -1);
            form.addWrapped("", -1);
            form.addWrapped("Попробуйте поговорить с людьми через секунду.  Они могут помочь и дать квесты.", -1);
        }

        form.show();
        state = 6;
    }

    /**
     * Credits screen; state 4 makes any selection return to the main menu.
     */
    private void showAuthors() {
        form.reset();
        form.setMode(true, true);
        form.addWrapped("Камни Айрона", -1);
        form.addWrapped("Version 1.2,перевод Nomad", -1);
        form.addWrapped("24/06/2004", -1);
        form.addWrapped("", -1);
        form.addWrapped("Developed by Nomad", -1);
        form.addWrapped("Example Games", -1);
        form.addWrapped("Web:", -1);
        form.addWrapped("GAMES.EXAMPLE-САМЫЕ ЛУЧШ.ИГРЫ ТОЛЬКО ЗДЕСЬ!", -1);
        form.addWrapped("Email:", -1);
        form.addWrapped("mail@", -1);
        form.addWrapped("GAMES.EXAMPLE-САМЫЕ ЛУЧШ.ИГРЫ ТОЛЬКО ЗДЕСЬ!", -1);

        form.show();
        state = 4;
    }

    /**
     * Called only from the constructor when resume is false; state 5 sends any selection to the
     * main menu.
     */
    private void showGameOver() {
        form.reset();
        form.setMode(true, false);
        form.addWrapped("Конец Игры", -1);
        form.addWrapped("", -1);
        form.addWrapped("Вы", -1);
        form.addWrapped("проиграли.", -1);
        form.addWrapped("", -1);
        form.addWrapped("Не давайте им выйграть", -1);
        form.addWrapped("МИР АЙРОНА...\n", -1);
        form.show();
        state = 5;
    }

}
