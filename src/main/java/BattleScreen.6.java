/*
 * Shop menu: buying and selling items.
 */
final public class BattleScreen extends GameScreen3 {
	
	private SpriteTables menu = new SpriteTables();

    private static int action;
    public static int cursorIndex;
    
    private int delayFrames;
    private int columnCount;
    private int categoryIndex;
    private int titleId;
    private int bestIndex;
    private int transitionTimer;
    private int animFrame;
    private int barWidth;
    private int barHeight;

    private short iconId;

    public final void enter(int key) {
        GameScreen3.setLabel(0, 80);
        GameScreen3.setLabel(1, 240);

        GameScreen3.shopMenu.select(0);

        this.state = 28;
        this.prevState = this.state;

        GameScreen3.redraw = true;
        this.columnCount = GameScreen3.player.progress;
        this.categoryIndex = key;

        // the shop title depends on the shop type of the current location
        switch (GameScreen3.locationTable[GameScreen3.player.location * 10 + 2]) {
            case 4:
            case 91:
            	this.titleId = 234;
            	break;
            case 5:
            	this.titleId = 235;
                break;
            case 6:
            	this.titleId = 236;
                break;
            case 7:
            case 125:
            case 146:
            	this.titleId = 237;
                break;
            default:
            	this.titleId = 148;
                break;
        }

        this.animFrame = 241;
        this.delayFrames = 1;
    }

    public final int update2() {
        int selected = 0;

        if (this.delayFrames-- > 0) {
            return 0;
        }

        switch (this.prevState) {

            // top menu: buy, sell or leave
            case 28:
                if ((selected = GameScreen3.shopMenu.update()) == -2) {
                    GameScreen3.playSound(1, 2);
                    GameScreen3.shopMenu.select(0);

                    this.state = 31;
                    animFrame = 242;

                } else if (selected >= 0) {

                    GameScreen3.playSound(1, 1);
                    this.state = selected + 29;
                    GameScreen3.setLabel(1, 81);

                    if (selected == 0) {
                        animFrame = 242;
                        refreshSlots();
                        GameScreen3.shopMenu.subMenuOpen = true;
                        GameScreen3.buyMenu.select(0);
                        if (!GameScreen3.buyMenu.touchMode) {
                            GameScreen3.buyMenu.focusRow = -1;
                        }

                    } else if (selected == 1) {
                        animFrame = 245;
                        GameScreen3.fillItemMenu(GameScreen3.sellMenu, true, false);
                        GameScreen3.sellMenu.layout(true, false);
                        GameScreen3.sellMenu.select(0);
                        if (!GameScreen3.sellMenu.touchMode) {
                            GameScreen3.sellMenu.focusRow = -1;
                        }
                        GameScreen3.shopMenu.subMenuOpen = true;
                    }
                }
                if (Screen.isKeyPressed(32784L, 32772L)
                || Screen.isKeyPressed(65600L, 65792L)) {
                    GameScreen3.playSound(1, 0);
                }
                break;


            // list of items to buy
            case 29:

                if (Screen.width < Screen.height) {
                    GameScreen3.shopMenu.highlight = GameScreen3.shopMenu.cursor;
                    if ((selected = GameScreen3.shopMenu.update()) >= 0) {
                        switch (selected) {
                            case 1:
                                animFrame = 245;
                                GameScreen3.fillItemMenu(GameScreen3.sellMenu, true, false);
                                GameScreen3.sellMenu.layout(true, false);
                                this.state = 30;

                                GameScreen3.sellMenu.select(0);
                                if (!GameScreen3.sellMenu.touchMode) {
                                    GameScreen3.sellMenu.focusRow = -1;
                                }
                                break;

                            case 2:

                                GameScreen3.shopMenu.highlight = -1;
                                GameScreen3.shopMenu.subMenuOpen = false;
                                GameScreen3.playSound(1, 2);
                                GameScreen3.shopMenu.select(0);
                                this.state = 31;
                                break;

                            default:
                                break;
                        }
                    }
                    if (GameScreen3.shopMenu.highlight != 0) {
                        if (selected == -1 && GameScreen3.shopMenu.isTouching() == false) {
                            GameScreen3.shopMenu.highlight = 0;
                        }
                    }
                }

                if ((selected = GameScreen3.buyMenu.update()) == -2) {
                    if (GameScreen3.screenIndex == GameScreen3.screenCount - 1 && Screen.width >= Screen.height) {
                        GameScreen3.playSound(1, 2);

                        GameScreen3.shopMenu.resetState(true);
                        GameScreen3.shopMenu.select(0);
                        this.state = 31;

                        if (GameScreen3.shopMenu.subMenuOpen) {
                            GameScreen3.shopMenu.subMenuOpen = false;
                        }
                    } else {
                        GameScreen3.shopMenu.highlight = -1;
                        GameScreen3.playSound(1, 2);
                        GameScreen3.shopMenu.resetState(true);
                        this.state = 28;
                        GameScreen3.setLabel(1, 240);
                        animFrame = 241;

                        if (GameScreen3.shopMenu.subMenuOpen) {
                            GameScreen3.shopMenu.subMenuOpen = false;
                        }
                    }
                } else if (selected >= 0) {
                    iconId = GameScreen3.shopItems[(this.categoryIndex << 2) + selected];

                    if (getStatValue(iconId) <= GameScreen3.player.money) {
                        // at most 99 of one item can be carried
                        if (GameScreen3.getItemCount(iconId) + GameScreen3.getEquippedCount(iconId) != 99) {
                            GameScreen3.playSound(1, 1);
                            this.state = 32;

                            this.barWidth = 1;
                            this.barHeight =
                                    99 - (GameScreen3.getItemCount(iconId) + GameScreen3.getEquippedCount(iconId)) < GameScreen3.player.money / getStatValue(iconId)
                                            ? 99 - (GameScreen3.getItemCount(iconId) + GameScreen3.getEquippedCount(iconId)) : GameScreen3.player.money / getStatValue(iconId);
                        } else {
                            GameScreen3.playSound(1, 3);
                            this.state = 35;
                        }
                    } else {
                        this.state = 34;
                        GameScreen3.playSound(1, 3);
                        animFrame = 243;
                        this.transitionTimer = 5;
                        this.bestIndex = 1;
                    }
                }
                break;


            // list of items to sell
            case 30:

                if (Screen.width < Screen.height) {
                    GameScreen3.shopMenu.highlight = GameScreen3.shopMenu.cursor;

                    if ((selected = GameScreen3.shopMenu.update()) >= 0) {
                        switch (selected) {
                            case 0:
                                animFrame = 242;
                                refreshSlots();
                                this.state = 29;
                                GameScreen3.buyMenu.select(0);
                                if (!GameScreen3.buyMenu.touchMode) {
                                    GameScreen3.buyMenu.focusRow = -1;
                                }
                                break;
                            case 2:
                                GameScreen3.shopMenu.highlight = -1;
                                GameScreen3.shopMenu.subMenuOpen = false;
                                GameScreen3.playSound(1, 2);
                                GameScreen3.shopMenu.select(0);
                                this.state = 31;
                                break;
                            default:
                                break;
                        }
                    }
                    if (GameScreen3.shopMenu.highlight != 1) {
                        if (selected == -1 && GameScreen3.shopMenu.isTouching() == false) {
                            GameScreen3.shopMenu.highlight = 1;
                        }
                    }
                }

                selected = GameScreen3.sellMenu.update();
                if (GameScreen3.sellMenu.dirty) {
                    GameScreen3.redraw = true;
                }
                if (selected == -2) {
                    if (GameScreen3.screenIndex == GameScreen3.screenCount - 1 && Screen.width >= Screen.height) {
                        GameScreen3.playSound(1, 2);

                        GameScreen3.shopMenu.resetState(true);
                        GameScreen3.shopMenu.select(0);
                        this.state = 31;

                        if (GameScreen3.shopMenu.subMenuOpen) {
                            GameScreen3.shopMenu.subMenuOpen = false;
                        }
                    } else {
                        if (GameScreen3.shopMenu.subMenuOpen) {
                            GameScreen3.shopMenu.subMenuOpen = false;
                        }

                        GameScreen3.playSound(1, 2);
                        GameScreen3.shopMenu.resetState(true);
                        this.state = 28;
                        GameScreen3.setLabel(1, 240);
                        animFrame = 241;
                    }
                } else if (selected >= 0) {
                    // items with a sell price of 0 cannot be sold
                    if (GameScreen3.itemTable[(GameScreen3.player.items[selected][0] << 3) + 5] != 0) {
                        GameScreen3.playSound(1, 1);
                        this.barWidth = 1;
                        this.state = 33;
                        animFrame = 245;

                    } else {
                        GameScreen3.playSound(1, 3);
                        this.state = 34;
                        this.transitionTimer = 5;
                        this.bestIndex = 2;
                        animFrame = 246;
                    }
                }
                break;


            case 31:
                return 1;


            // choosing how many to buy
            case 32:
                if (Screen.width < Screen.height) {
                    GameScreen3.shopMenu.highlight = GameScreen3.shopMenu.cursor;
                    if ((selected = GameScreen3.shopMenu.update()) >= 0) {
                        switch (selected) {
                            case 1:
                                this.animFrame = 245;
                                GameScreen3.fillItemMenu(GameScreen3.sellMenu, true, false);
                                GameScreen3.sellMenu.layout(true, false);
                                this.state = 30;
                                GameScreen3.sellMenu.select(0);
                                if (!GameScreen3.sellMenu.touchMode) {
                                    GameScreen3.sellMenu.focusRow = -1;
                                }
                                break;

                            case 2:
                                GameScreen3.shopMenu.highlight = -1;
                                GameScreen3.shopMenu.subMenuOpen = false;
                                GameScreen3.playSound(1, 2);
                                GameScreen3.shopMenu.select(0);
                                this.state = 31;
                                break;

                            default:
                                break;
                        }
                    }
                    if (GameScreen3.shopMenu.highlight != 0) {
                        if (selected == -1 && GameScreen3.shopMenu.isTouching() == false) {
                            GameScreen3.shopMenu.highlight = 0;
                        }
                    }
                }

                if (this.barWidth < this.barHeight) {
                    GameScreen3.showArrow(GameScreen3.arrowFor(65600L, 65792L));
                } else {
                    GameScreen3.hideArrow(GameScreen3.arrowFor(65600L, 65792L));
                }

                if (this.barWidth == 1) {
                    GameScreen3.hideArrow(GameScreen3.arrowFor(32784L, 32772L));
                } else {
                    GameScreen3.showArrow(GameScreen3.arrowFor(32784L, 32772L));
                }

                if (Screen.isKeyPressed(8192L, 8192L)) {
                    if (GameScreen3.screenIndex == GameScreen3.screenCount - 1 && Screen.width >= Screen.height) {
                        GameScreen3.playSound(1, 2);

                        GameScreen3.shopMenu.resetState(true);
                        GameScreen3.shopMenu.select(0);
                        this.state = 31;

                        if (GameScreen3.shopMenu.subMenuOpen) {
                            GameScreen3.shopMenu.subMenuOpen = false;
                        }
                    } else {
                        GameScreen3.playSound(1, 2);
                        this.state = 29;
                    }

                } else if (Screen.isKeyPressed(20512L, 20512L)) {

                    GameScreen3.playSound(1, 4);
                    GameScreen3.addItem(this.iconId, this.barWidth);

                    GameScreen3.player.money -= getStatValue(this.iconId) * this.barWidth;
                    this.animFrame = 244;
                    this.bestIndex = 3;
                    this.transitionTimer = 5;
                    this.state = 34;

                } else if (Screen.isKeyRepeated(0x00020004L, 0x00020040L)) {
                    this.moveCursor(10, this.barHeight);

                } else if (Screen.isKeyRepeated(0x00040100L, 0x00040010L)) {
                    this.moveCursor(-10, this.barHeight);

                } else if (Screen.isKeyRepeated(0x00010040L, 0x00010100L)) {
                    this.moveCursor(1, this.barHeight);

                } else if (Screen.isKeyRepeated(0x00008010L, 0x00008004L)) {
                    this.moveCursor(-1, this.barHeight);

                }
                break;


            // choosing how many to sell
            case 33:

                int rowIndex = GameScreen3.sellMenu.cursor;

                if (Screen.width < Screen.height) {
                    GameScreen3.shopMenu.highlight = GameScreen3.shopMenu.cursor;

                    if ((selected = GameScreen3.shopMenu.update()) >= 0) {
                        switch (selected) {
                            case 0:
                                animFrame = 242;
                                refreshSlots();
                                this.state = 29;
                                GameScreen3.buyMenu.select(0);
                                if (!GameScreen3.buyMenu.touchMode) {
                                    GameScreen3.buyMenu.focusRow = -1;
                                }
                                break;

                            case 2:
                                GameScreen3.shopMenu.highlight = -1;
                                GameScreen3.shopMenu.subMenuOpen = false;
                                GameScreen3.playSound(1, 2);
                                GameScreen3.shopMenu.select(0);
                                this.state = 31;
                                break;

                            default:
                                break;
                        }
                    }

                    if (GameScreen3.shopMenu.highlight != 1) {
                        if (selected == -1 && GameScreen3.shopMenu.isTouching() == false) {
                            GameScreen3.shopMenu.highlight = 1;
                        }
                    }
                }

                if (this.barWidth < GameScreen3.player.items[rowIndex][1]) {
                    GameScreen3.showArrow(GameScreen3.arrowFor(65600L, 65792L));
                } else {
                    GameScreen3.hideArrow(GameScreen3.arrowFor(65600L, 65792L));
                }

                if (this.barWidth == 1) {
                    GameScreen3.hideArrow(GameScreen3.arrowFor(32784L, 32772L));
                } else {
                    GameScreen3.showArrow(GameScreen3.arrowFor(32784L, 32772L));
                }

                if (Screen.isKeyPressed(8192L, 8192L)) {

                    if (GameScreen3.screenIndex == GameScreen3.screenCount - 1 && Screen.width >= Screen.height) {
                        GameScreen3.playSound(1, 2);

                        GameScreen3.shopMenu.resetState(true);
                        GameScreen3.shopMenu.select(0);
                        this.state = 31;

                        if (GameScreen3.shopMenu.subMenuOpen) {
                            GameScreen3.shopMenu.subMenuOpen = false;
                        }
                    } else {
                        GameScreen3.playSound(1, 2);
                        this.state = 30;

                    }

                } else if (Screen.isKeyPressed(20512L, 20512L)) {
                    GameScreen3.playSound(1, 4);
                    // the sell price is stored unsigned
                    int incVal = this.barWidth * (char) GameScreen3.itemTable[(GameScreen3.player.items[rowIndex][0] << 3) + 5];

                    GameScreen3.player.money += incVal;
                    if (GameScreen3.player.money > 99999999) {
                        GameScreen3.player.money = 99999999;
                    }

                    GameScreen3.removeItem(GameScreen3.player.items[rowIndex][0], this.barWidth);
                    this.state = 34;
                    this.animFrame = 244;
                    this.bestIndex = 4;
                    this.transitionTimer = 5;

                } else if (Screen.isKeyRepeated(0x00020004L, 0x00020040L)) {
                    this.moveCursor(10, GameScreen3.player.items[rowIndex][1]);

                } else if (Screen.isKeyRepeated(0x00040100L, 0x00040010L)) {
                    this.moveCursor(-10, GameScreen3.player.items[rowIndex][1]);


                } else if (Screen.isKeyRepeated(0x00010040L, 0x00010100L)) {
                    this.moveCursor(1, GameScreen3.player.items[rowIndex][1]);

                } else if (Screen.isKeyRepeated(0x00008010L, 0x00008004L)) {
                    this.moveCursor(-1, GameScreen3.player.items[rowIndex][1]);

                }
                break;


            // message shown for a few frames, then back to a list
            case 34:
                this.transitionTimer--;
                if (this.transitionTimer <= 0) {
                    if (this.bestIndex == 1) {
                        this.animFrame = 247;
                        this.state = 29;

                    } else if (this.bestIndex == 2) {
                        this.animFrame = 247;
                        this.state = 30;

                    } else if (this.bestIndex == 3) {
                        this.animFrame = 242;
                        this.state = 29;

                    } else {
                        this.animFrame = 245;
                        this.state = 30;
                        GameScreen3.fillItemMenu(GameScreen3.sellMenu, true, false);
                        GameScreen3.sellMenu.layout(true, false);
                    }
                }
                break;

            // the item cannot be carried any more
            case 35:
                if (Screen.width < Screen.height) {
                    GameScreen3.shopMenu.highlight = GameScreen3.shopMenu.cursor;
                    if ((selected = GameScreen3.shopMenu.update()) >= 0) {
                        switch (selected) {
                            case 1:

                                this.animFrame = 245;
                                GameScreen3.fillItemMenu(GameScreen3.sellMenu, true, false);
                                GameScreen3.sellMenu.layout(true, false);
                                this.state = 30;
                                break;

                            case 2:

                                GameScreen3.shopMenu.highlight = -1;
                                GameScreen3.shopMenu.subMenuOpen = false;
                                GameScreen3.playSound(1, 2);
                                GameScreen3.shopMenu.select(0);
                                this.state = 31;
                                break;

                            default:
                                break;
                        }
                    }
                    if (GameScreen3.shopMenu.highlight != 0) {
                        if (selected == -1 && GameScreen3.shopMenu.isTouching() == false) {
                            GameScreen3.shopMenu.highlight = 0;
                        }
                    }

                }

                if (Screen.isKeyPressed(8192L, 8192L)) {

                    if (GameScreen3.screenIndex == GameScreen3.screenCount - 1 && Screen.width >= Screen.height) {
                        GameScreen3.playSound(1, 2);

                        GameScreen3.shopMenu.resetState(true);
                        GameScreen3.shopMenu.select(0);
                        this.state = 31;

                        if (GameScreen3.shopMenu.subMenuOpen) {
                            GameScreen3.shopMenu.subMenuOpen = false;
                        }
                    } else {
                        GameScreen3.playSound(1, 2);
                        this.state = 29;
                        GameScreen3.redraw = true;
                    }

                } else if (Screen.isKeyPressed(20512L, 20512L)) {
                    GameScreen3.playSound(1, 1);

                    this.state = 29;
                    GameScreen3.redraw = true;
                }
                break;

            default:
                break;
        }

        if (this.prevState != this.state) {
            GameScreen3.redraw = true;
        }

        return 0;
    }            
}
