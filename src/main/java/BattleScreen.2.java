public final class BattleScreen extends GameScreen3 {
    public static int cursorIndex;
    private static int flashTotal = 0;

    // Lays out the on-screen buttons for the given screen state; portrait and landscape differ.
    static void buildScreen(int param) {
        clearSelectionFlags();
        hoverIndex = pressIndex = 0;
        switch (param) {
            case 0, 8, 9, 15, 20, 26, 27 -> {
                setLayoutRows(1);
                addButton(0, MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + ((MainCanvas.screenHeight <= 300 ? 37 : 40))) : MainCanvas.screenWidth - 50, MainCanvas.screenHeight - 52,
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + ((MainCanvas.screenHeight <= 300 ? 37 : 40)) : 50, 52, 8192L, 8192L, 0);
            }
            case 1, 13 -> {
                setLayoutRows(1);
                addButton(0, MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (MainCanvas.screenHeight <= 300 ? 37 : 40)) : MainCanvas.screenWidth - 50,
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + 1 * (MainCanvas.screenHeight <= 300 ? 37 : 40) + (MainCanvas.screenHeight - (10 + 1 * (MainCanvas.screenHeight <= 300 ? 37 : 40)) - 66)
                        : 50 + (MainCanvas.screenHeight - 50 - 52),
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (MainCanvas.screenHeight <= 300 ? 37 : 40) : 50, MainCanvas.screenWidth < MainCanvas.screenHeight ? 66 : 52,
                        8192L, 8192L, 0);
            }
            case 3, 19 -> {
                setLayoutRows(5);
                addButton(0, MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50, MainCanvas.screenHeight - 52,
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50, 52, 8192L, 8192L, 0);
                addButton(1, 5, MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (1 * ((MainCanvas.screenHeight <= 300 ? 37 : 40))) - 1 + 5 : 54,
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 25 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 25 : 40),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 2L, 2L, 0);
                addButton(2, MainCanvas.screenWidth - 5 - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (1 * ((MainCanvas.screenHeight <= 300 ? 37 : 40))) - 1 + 5 : 54,
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 25 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 25 : 40),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 8L, 8L, 0);
                addButton(3, 5, 5, (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 32784L, 32772L, 0);
                addButton(4, MainCanvas.screenWidth - 5 - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40), 5,
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 65600L, 65792L, 0);
                registerPart(partMask(0x8010L, 0x8004L));
                return;
            }
            case 12, 16, 21 -> {
                setLayoutRows(cards.count + 1);
                for (int i = 0; i < cards.count; i++) {
                    addButton(i, 5, 5 + i * (42 + ((MainCanvas.screenHeight - 52 - 5 - 168) / 5)) + ((MainCanvas.screenHeight - 52 - 5 - 168) / 5),
                            MainCanvas.screenWidth - ((MainCanvas.screenWidth < MainCanvas.screenHeight) ? 80 : 150) - 5, 42, 20512L, 20512L, 0);
                }
                addButton(cards.count, MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + ((MainCanvas.screenHeight <= 300 ? 37 : 40))) : MainCanvas.screenWidth - 50, MainCanvas.screenHeight - 52,
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + ((MainCanvas.screenHeight <= 300 ? 37 : 40)) : 50, 52, 8192L, 8192L, 0);
            }
            case 32 -> {
                if ((MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : 1) == 1) {
                    setLayoutRows(5);
                    addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 : MainCanvas.screenHeight - 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 66 : 50), 8192L, 8192L, 0);
                    addButton(1, 5 + (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 130),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 - 38 - 24 - (10 + (1 * ((MainCanvas.screenHeight <= 300 ? 37 : 40)))
                            + (((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35)) - 24 : 48) + 5,
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 25 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 25 : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 32784L, 32772L, 0);
                    addButton(2, (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 130) + (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth : 130) - 5
                            - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 - 38 - 24 - (10 + 1 * (MainCanvas.screenHeight <= 300 ? 37 : 40) + (MainCanvas.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5,
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 65600L, 65792L, 0);
                    addButton(3, (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 130) + (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth : 130) / 2
                            - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 - 38 - 24 - (10 + 1 * (MainCanvas.screenHeight <= 300 ? 37 : 40) + (MainCanvas.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5
                            + (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            2 * (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40), 20512L, 20512L, -2147483410);
                    addButton(4, (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 50), (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenHeight - 50 - 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : 50), (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : 50), 8192L, 8192L, 240);
                } else {
                    setLayoutRows(4);
                    addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 : MainCanvas.screenHeight - 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 66 : 50), 8192L, 8192L, 0);
                    addButton(1, 5 + (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 130),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 - 38 - 24 - (10 + (1 * ((MainCanvas.screenHeight <= 300 ? 37 : 40)))
                            + (((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35)) - 24 : 48) + 5,
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 25 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 25 : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 32784L, 32772L, 0);
                    addButton(2, (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 130) + (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth : 130) - 5
                            - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 - 38 - 24 - (10 + 1 * (MainCanvas.screenHeight <= 300 ? 37 : 40) + (MainCanvas.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5,
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 65600L, 65792L, 0);
                    addButton(3, (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 130) + (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth : 130) / 2
                            - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 - 38 - 24 - (10 + 1 * (MainCanvas.screenHeight <= 300 ? 37 : 40) + (MainCanvas.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5
                            + (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            2 * (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40), 20512L, 20512L, -2147483410);
                }

                registerPart(partMask(0x8010L, 0x8004L));
                registerPart(partMask(65600L, 65792L));
            }
            case 35, 29 -> {
                if ((MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : 1) == 1) {
                    setLayoutRows(2);
                    addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 : MainCanvas.screenHeight - 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 66 : 50), 8192L, 8192L, 0);
                    addButton(1, (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 50), (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenHeight - 50 - 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : 50), (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : 50), 8192L, 8192L, 240);
                } else {
                    setLayoutRows(1);
                    addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 : MainCanvas.screenHeight - 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 66 : 50), 8192L, 8192L, 0);
                }
            }
            case 30 -> {
                    if ((MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : 1) == 1) {
                        setLayoutRows(2);
                        addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50),
                                (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 : MainCanvas.screenHeight - 52),
                                (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50),
                                (MainCanvas.screenWidth < MainCanvas.screenHeight ? 66 : 52), 8192L, 8192L, 0);
                        addButton(1, (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - (50 + 50)), (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenHeight - 52),
                                (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : 50), (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : 52), 8192L, 8192L, 240);
                    } else {
                        setLayoutRows(1);
                        addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50),
                                (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 : MainCanvas.screenHeight - 52),
                                (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50),
                                (MainCanvas.screenWidth < MainCanvas.screenHeight ? 66 : 52), 8192L, 8192L, 0);
                    }
            }
            case 33 -> {
                if ((MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : 1) == 1) {
                    setLayoutRows(5);
                    addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 : MainCanvas.screenHeight - 52),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 66 : 52), 8192L, 8192L, 0);
                    addButton(1, 5 + (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 130),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 - 38 - 24 - (10 + (1 * ((MainCanvas.screenHeight <= 300 ? 37 : 40)))
                            + (((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35)) - 24 : 48) + 5,
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 25 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 25 : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 32784L, 32772L, 0);
                    addButton(2, (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 130) + (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth : 130) - 5
                            - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 - 38 - 24 - (10 + 1 * (MainCanvas.screenHeight <= 300 ? 37 : 40) + (MainCanvas.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5,
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 65600L, 65792L, 0);
                    addButton(3, (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 130) + (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth : 130) / 2
                            - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 - 38 - 24 - (10 + 1 * (MainCanvas.screenHeight <= 300 ? 37 : 40) + (MainCanvas.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5
                            + (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            2 * (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40), 20512L, 20512L, -2147483409);
                    addButton(4, (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 50 - 50), (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenHeight - 52),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : 50), (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : 52), 8192L, 8192L, 240);
                } else {
                    setLayoutRows(4);
                    addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 : MainCanvas.screenHeight - 52),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? 66 : 52), 8192L, 8192L, 0);
                    addButton(1, 5 + (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 130),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 - 38 - 24 - (10 + (1 * ((MainCanvas.screenHeight <= 300 ? 37 : 40)))
                            + (((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35)) - 24 : 48) + 5,
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 25 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 25 : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 32784L, 32772L, 0);
                    addButton(2, (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 130) + (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth : 130) - 5
                            - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 - 38 - 24 - (10 + 1 * (MainCanvas.screenHeight <= 300 ? 37 : 40) + (MainCanvas.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5,
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 65600L, 65792L, 0);
                    addButton(3, (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 : MainCanvas.screenWidth - 130) + (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth : 130) / 2
                            - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenHeight - 66 - 38 - 24 - (10 + 1 * (MainCanvas.screenHeight <= 300 ? 37 : 40) + (MainCanvas.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5
                            + (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            2 * (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                            (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40), 20512L, 20512L, -2147483409);
                }

                registerPart(partMask(0x8010L, 0x8004L));
                registerPart(partMask(65600L, 65792L));
            }
            case 6 -> {
                setLayoutRows(1);
                addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? 24 + (MainCanvas.screenHeight - 24 - 80) : MainCanvas.screenHeight - 52),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? 80 : 52), 8192L, 8192L, 0);
            }
            case 2 -> {
                setLayoutRows(3);
                addButton(0, MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (MainCanvas.screenHeight <= 300 ? 37 : 40)) : MainCanvas.screenWidth - 50,
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + 1 * (MainCanvas.screenHeight <= 300 ? 37 : 40) + (MainCanvas.screenHeight - (10 + 1 * (MainCanvas.screenHeight <= 300 ? 37 : 40)) - 66)
                        : 50 + (MainCanvas.screenHeight - 50 - 52),
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (MainCanvas.screenHeight <= 300 ? 37 : 40) : 50, MainCanvas.screenWidth < MainCanvas.screenHeight ? 66 : 52,
                        8192L, 8192L, 0);
                addButton(1, 5, 24, (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 2L, 2L, 0);
                addButton(2, MainCanvas.screenWidth - 5 - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40), 24,
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 8L, 8L, 0);
            }
            case 4, 37 -> {
                setLayoutRows(4);
                addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50), MainCanvas.screenHeight - 52,
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50), 52, 8192L, 8192L, 0);
                addButton(1, 0, MainCanvas.screenHeight - 52, MainCanvas.screenWidth < MainCanvas.screenHeight ? (((MainCanvas.screenHeight <= 300 ? 37 : 40)) + 10) : 50, 52, 4096L, 4096L, 'S');
                addButton(2, 5, 5, (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 2L, 2L, 0);
                addButton(3, MainCanvas.screenWidth - 5 - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40), 5,
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 8L, 8L, 0);
            }
            case 10 -> {
                setLayoutRows(1);
                addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50), MainCanvas.screenHeight - 52,
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50), 52, 8192L, 8192L, 0);
            }
            case 7 -> {
                layoutGrid();
            }
            case 36 -> {
                setLayoutRows(3);
                addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 + ((MainCanvas.screenWidth - (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) / 2) : 0 + ((MainCanvas.screenWidth - 40) / 2)), 29,
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) : 40,
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 25 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 25 : 40, 0x20004L, 0x20040L, 0);
                addButton(1, MainCanvas.screenWidth < MainCanvas.screenHeight ? 0 + ((MainCanvas.screenWidth - (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) / 2) : 0 + ((MainCanvas.screenWidth - 40) / 2),
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? 24 + ((MainCanvas.screenHeight - 24)) - (5 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : 24 + ((MainCanvas.screenHeight - 24)) - 45,
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40,
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40, 0x40100L, 0x40010L, 0);
                addButton(2, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50), MainCanvas.screenHeight - 52,
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50), 52, 8192L, 8192L, 0);
                updateScrollPanels();
            }
            case 23 -> {
                setLayoutRows(3);
                addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50), MainCanvas.screenHeight - 52,
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50), 52, 8192L, 8192L, 0);
                addButton(1, (MainCanvas.screenWidth - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40)) / 2, 66,
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40,
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 25 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 25 : 40, 0x20004L, 0x20040L, 0);
                addButton(2, (MainCanvas.screenWidth - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40)) / 2,
                        MainCanvas.screenHeight - 5 - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40,
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 25 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 25 : 40, 0x40100L, 0x40010L, 0);
                registerPart(partMask(0x20004L, 0x20040L));
            }
            case 24 -> {
                setLayoutRows(6);
                addButton(0, (MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40)))) : MainCanvas.screenWidth - 50), MainCanvas.screenHeight - 52,
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? 10 + (((MainCanvas.screenHeight <= 300 ? 37 : 40))) : 50), 52, 8192L, 8192L, 0);
                addButton(1, 0, MainCanvas.screenHeight - 52, MainCanvas.screenWidth < MainCanvas.screenHeight ? (((MainCanvas.screenHeight <= 300 ? 37 : 40)) + 10) : 50, 52, 4096L, 4096L, 'S');
                addButton(2, 5, 5, (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 2L, 2L, 0);
                addButton(3, MainCanvas.screenWidth - 5 - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40), 5,
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40), 8L, 8L, 0);
                addButton(4, (MainCanvas.screenWidth - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40)) / 2,
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? 45 + 2 : 45) + (MainCanvas.screenWidth < MainCanvas.screenHeight ? 24 + 28 : 38),
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 35 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 35 : 40,
                        MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 25 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 25 : 40, 0x20004L, 0x20040L, 0);
                addButton(5, (MainCanvas.screenWidth - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40)) / 2,
                        MainCanvas.screenHeight - 5 - (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 40),
                        (MainCanvas.screenWidth < MainCanvas.screenHeight ? ((MainCanvas.screenHeight <= 300 ? 37 : 40)) >= 25 ? (MainCanvas.screenHeight <= 300 ? 37 : 40) : 25 : 40), 0x40100L, 0x40010L, 0);
                registerPart(partMask(0x20004L, 0x20040L));
            }
            default -> {
            }
        }
    }

    // Keeps the remembered card row in range and moves it past either end on a long drag.
    final void updateSelection() {
        switch (state) {
            case 16 -> {
                if (MainCanvas.pointerDown == 0) {
                    return;
                }
                if (MainCanvas.pointerDown != 0 && (MainCanvas.pointerX < rects[0][0] || MainCanvas.pointerX > rects[0][0] + rects[0][2] || MainCanvas.pointerY < rects[0][1] || MainCanvas.pointerY > rects[cards.count - 1][1] + rects[cards.count - 1][3])) {
                    pickX = pickY = -1;
                }
                if (selectedIndex >= 0 && selectedIndex < cards.count) {
                    flashTotal = selectedIndex;
                }
                if (selectedIndex < 0 || selectedIndex >= cards.count) {
                    if (flashTotal == -1) {
                        flashTotal = 0;
                    }
                    if (flashTotal == cards.count) {
                        flashTotal = cards.count - 1;
                    }
                }
                if (pickX >= rects[0][0] && pickY >= rects[0][1] && pickX <= rects[0][0] + rects[0][2] && pickY <= rects[0][1] + rects[0][3]
                        && ( ( dragDelta > 0 ? dragDelta : -dragDelta) > ( rects[cards.count - 1][1] - pickY > 0 ? ( rects[cards.count - 1][1] - pickY) : -( rects[cards.count - 1][1] - pickY)) ) 
                        || (pickX >= rects[cards.count - 1][0] && pickY >= rects[cards.count - 1][1] && pickX <= rects[cards.count - 1][0] + rects[cards.count - 1][2] && pickY <= rects[cards.count - 1][1] + rects[cards.count - 1][3] && ((dragDelta > 0 ? dragDelta : -dragDelta) > ( rects[1][1] - pickY > 0 ? ( rects[1][1] - pickY) : -( rects[1][1] - pickY)) ) ) ) {
                     flashTotal = (dragDelta > 0? cards.count : -1);
                }
            }
            default -> {
            }
        }
    }
}
