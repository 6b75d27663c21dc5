/*
 * Drives a stack of in-game menu screens: a tab strip, a character panel, a two-list inventory
 * with equip and decompose actions, equipment forging, skill upgrades, an order viewer, a slot
 * picker and a shop or exchange counter. pushMode records which screen is active and runs that
 * screen's setup, update runs the active screen's input handler each frame, and render draws the
 * world behind a dimmed layer before drawing the screen on the stack top. The screens share the
 * two ItemList fields, one Animation reused to draw every icon, and a set of message flags; while
 * a message flag is set, the screen's next key only dismisses the message. pushMode must run at
 * least once before render, because render reads the stack top, which starts at -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is one menu per run. Each mode reads and writes the same
 * fields, which is why each enterMode branch reloads or resets what its screen needs instead of
 * relying on what the previous mode left behind.
 */
public final class CraftMenu
{
    /**
     * Shared by every mode and reloaded by each mode's setup with a different load code: 1 for the
     * inventory, 7 for skills, and 1 or 2 for the shop. The inventory and the tab preview draw
     * item i on tile size - i, so the last index sits on tile 1.
     */
    public static ItemList leftTab = ItemList.first;
    /**
     * Second shared list: load code 2 for the inventory, and 4, 5 or 6 for the shop depending on
     * shopType. The shop uses its cursor as the highlighted row.
     */
    public static ItemList rightTab = ItemList.second;
    /**
     * The mode that update dispatches on. pushMode keeps it equal to the entry at modeStackTop,
     * which is what render uses.
     */
    private static int currentMode;
    /**
     * Entries are distinct, because pushMode rewinds to an existing entry instead of pushing it
     * twice. Depth is therefore bounded by the number of distinct modes pushed, and 15 is the hard
     * limit before the array index overflows.
     */
    private static int[] modeStack = new int[15];
    /**
     * -1 means nothing has been pushed. render indexes modeStack with it directly.
     */
    private static int modeStackTop = -1;
    /**
     * Assigned from GameWorld.player only in clampTab, which runs when mode 14 is entered. The
     * skill panel and the shop read stats and items through this field.
     */
    public static PlayerScene player;
    /**
     * One Animation shared by every icon on every screen. Callers reposition it with showPopupAt
     * or showPopupOnTile and then draw it immediately, because the next icon overwrites its
     * position and action.
     */
    public static Animation popup;
    /**
     * Tab cursor in 0..4. It also picks the header frame in renderMenuTabs and renderOptionsPanel,
     * and tabs 0 to 3 are pushed as modes of the same number.
     */
    public static int selectedTab = 0;
    /**
     * Row cursor for mode 6, kept in 0..3 by wrap-around in updateMenuSelection.
     */
    public static int menuIndex;
    /**
     * When set, a back press in mode 6 clears this flag and the input buffer instead of reaching
     * the back handler below it.
     */
    private static boolean awaitingRelease;
    /**
     * Slot cursor in 0..2. Slot n is available when Sound.vars[56 + n] is at least 1.
     */
    private static int selectedSlot;
    /**
     * Cursor over the four character options in mode 0. It indexes itemChecked and
     * skillDescriptions, so it must stay in 0..3.
     */
    private static int selectedOption;
    /**
     * Four flags, one per option row. A set flag draws a check mark and allows that option's
     * description to show.
     */
    public static boolean[] itemChecked;
    private static final String[] skillDescriptions;
    /**
     * One row per active order whose kind is not 0, holding [title with status suffix,
     * description]. Rows beyond the filled count stay null.
     */
    public static String[][] listEntries;
    /**
     * Title and description of the kind-0 order: index 0 is the title with a status suffix, index
     * 1 the description. If several kind-0 orders are active, the last one in the list wins.
     */
    public static String[] detailLines;
    /**
     * Set by buildLists. renderStart draws nothing until it is true, because detailLines is not
     * built before then.
     */
    private static boolean listsBuilt;
    /**
     * May be null when nothing is equipped. Every reader checks for null before indexing with
     * listIndex.
     */
    public static GameItem[] equipList;
    public static int listIndex;
    /**
     * itemTitle, itemStatus, itemInfo and attackLine are rebuilt by refreshDetails for
     * equipList[listIndex] and only displayed by renderEquipList.
     */
    public static String itemTitle;
    public static String itemStatus;
    public static String itemInfo;
    public static String attackLine;
    /**
     * Set by refreshDetails for a max-level item. The forge action checks it before cannotAfford,
     * so on that path cannotAfford is never consulted.
     */
    public static boolean maxedOut;
    /**
     * True when the materials the player holds are fewer than the next level needs. Blocks the
     * forge roll with the no-material message.
     */
    public static boolean cannotAfford;
    public static boolean showingUpgradeResult;
    public static String upgradeSuccessMsg;
    public static boolean showingFullMsg;
    public static String fullMsg;
    public static boolean showingNoMaterial;
    public static String noMaterialMsg;
    public static boolean showingUpgradeFailure;
    public static String upgradeFailureMsg;
    /**
     * Focus in the inventory: 1 for leftTab, 2 for rightTab. updateInventory flips it when the
     * cursor moves past a list edge or when a list is empty.
     */
    private static int subMode;
    /**
     * Action popup open for the current leftTab item. While open, left and right move actionIndex
     * instead of the item cursor.
     */
    private static boolean firstListActive;
    private static boolean secondListActive;
    /**
     * Action cursor shared by both popups: range 0..2 for an unequipped left item, 0..1 for an
     * equipped one and for the right list.
     */
    private static int actionIndex;
    private static boolean showingDecomposeResult;
    private static boolean showingDecomposeFail;
    private static String decomposeSuccessPrefix;
    private static String decomposeFailMsg;
    private static String noDecomposeMsg;
    private static String noUseMsg;
    private static String decomposeResultText;
    private static boolean showingNoDecompose;
    private static boolean showingNoUse;
    private static boolean showingLevelUp;
    private static String levelUpMsg;
    private static boolean showingNoSkillPoint;
    private static String noSkillPointMsg;
    private static boolean showingMaxSkill;
    private static String maxSkillMsg;
    /**
     * Only stored and returned through setPhase and getPhase; nothing else in this class reads it.
     */
    private static byte phase;
    /**
     * True while the quantity dialog is open in the shop. It changes what left, right, confirm and
     * back do in updateForge.
     */
    private static boolean tradeActive;
    /**
     * Quantity in the shop dialog. It is reset to 1 whenever the dialog opens or openForge runs,
     * and left never lowers it below 1.
     */
    private static int batchCount;
    /**
     * Set when the dialog opens and cleared when back closes it. The shop can be left with back
     * only while this and tradeActive are both false.
     */
    private static boolean batchPending;
    private static boolean showingBuySuccess;
    private static boolean showingExchangeSuccess;
    private static boolean showingNotEnoughGold;
    private static boolean showingNotEnoughItem;
    private static String buySuccessMsg;
    private static String exchangeSuccessMsg;
    private static String notEnoughGoldMsg;
    private static String bagFullMsg;
    private static String notEnoughItemMsg;
    private static boolean showingBagFull;
    /**
     * 0 and 1 are buy counters that differ in which lists are loaded and where purchases go. 2 is
     * the exchange counter, which trades held items for gold.
     */
    public static int shopType;
    /**
     * price × batchCount for the current shop row, recomputed on every confirm inside the dialog.
     */
    private static int totalCost;
    /**
     * Twelve [x, y] pairs, each set to -1 by the static initializer.
     */
    public static int[][] slotPositions;
    /**
     * Read right after each UiLayout.loadPanelRect call; the code uses the entries as x, y, width
     * and height, for example in the fillRect calls.
     */
    public static int[] panelRect;
    public static boolean ready;

    /**
     * Centers the shared icon on layout tile (row, col). Example: a rect of {40, 100, 20, 30} with
     * zero offsets gives x = 40 + 10 = 50 and y = 100 + 15 = 115. A typeId of -1 returns before
     * anything changes, so a following drawSprite redraws whatever icon the popup held last.
     */
    public static final void showPopupOnTile(final int row, final int col, final int typeId) {
        if (typeId == -1) {
            return;
        }
        final short[] rect = UiLayout.getRect(row, col);
        final int x = rect[0] + rect[2] / 2 - UiLayout.offsetX;
        final int y = rect[1] + rect[3] / 2 - UiLayout.offsetY;
        final short index = ActionScript.iconAnim;
        // The Animation is built lazily on first use, and the image set is selected only then.
        // Later calls just move it and switch its action.
        if (CraftMenu.popup == null) {
            CraftMenu.popup = new Animation(ActionScript.animations[index], x, y, typeId);
            ResourceLoader.useImages(ActionScript.images);
        }
        CraftMenu.popup.x = x;
        CraftMenu.popup.y = y;
        CraftMenu.popup.setAction(typeId);
    }

    /**
     * Same as showPopupOnTile, but the caller passes screen coordinates that are already centered
     * and offset-adjusted.
     */
    public static final void showPopupAt(final int group, final int x, final int y, final int typeId) {
        if (typeId == -1) {
            return;
        }
        final short index = ActionScript.iconAnim;
        if (CraftMenu.popup == null) {
            CraftMenu.popup = new Animation(ActionScript.animations[index], x, y, typeId);
            ResourceLoader.useImages(ActionScript.images);
        }
        CraftMenu.popup.x = x;
        CraftMenu.popup.y = y;
        CraftMenu.popup.setAction(typeId);
    }

    /**
     * Input for the mode at the stack top. updateMode also resets the idle timer when any key is
     * down.
     */
    public static final void update() {
        updateMode(currentMode);
    }

    /**
     * Layers in order: a cleared screen, the game world, a full-screen translucent fill over the
     * 240×320 area, then the active mode's panel. The OK and back button images go last, anchored
     * to the bottom-left and bottom-right corners (MIDP anchors 36 and 40), and are drawn only
     * when both images are loaded.
     */
    public static final void render(final Graphics graphics) {
        GameWorld.fillScreen(graphics, 0);
        ResourceLoader.useImages(ActionScript.images);
        GameWorld.drawGameWorld(graphics);
        graphics.setClip(0, 0, 240, 320);
        MathUtil.fillTranslucent(graphics, 0, 0, 240, 320, 805306368);
        graphics.setFont(Fonts.defaultFont);
        // Uses the stack top rather than currentMode. pushMode keeps the two equal, so the screen
        // drawn always matches the one receiving input.
        renderMode(graphics, CraftMenu.modeStack[CraftMenu.modeStackTop]);
        if (GameWorld.okButtonImage != null && GameWorld.noButtonImage != null) {
            graphics.drawImage(GameWorld.okButtonImage, 0, 320, 36);
            graphics.drawImage(GameWorld.noButtonImage, 240, 320, 40);
        }
    }

    /**
     * If the mode is already on the stack, the stack is cut back to it, dropping every mode above
     * it. Otherwise the mode is pushed. Either way enterMode runs, so returning to a mode
     * reinitializes it. Example: with stack [14, 1], pushMode(14) leaves [14] and reloads mode
     * 14's data, while pushMode(2) gives [14, 1, 2].
     */
    public static final void pushMode(final int mode) {
        boolean duplicate = false;
        for (int i = 0; i <= CraftMenu.modeStackTop; ++i) {
            if (CraftMenu.modeStack[i] == mode) {
                duplicate = true;
                CraftMenu.modeStackTop = i;
                CraftMenu.currentMode = CraftMenu.modeStack[CraftMenu.modeStackTop];
                if (CraftMenu.modeStackTop > 0) {}
                break;
            }
        }
        if (!duplicate) {
            CraftMenu.currentMode = mode;
            CraftMenu.modeStack[++CraftMenu.modeStackTop] = CraftMenu.currentMode;
        }
        // Runs on both the push and the rewind paths, so a screen reached by going back gets the
        // same fresh setup as one opened for the first time.
        enterMode(CraftMenu.currentMode);
    }

    /**
     * Per-mode setup run once per pushMode. Modes with no case, such as 4's sibling screens
     * outside 0..6, 13 and 14, keep whatever state they had.
     */
    private static void enterMode(final int mode) {
        switch (mode) {
            case 0: {
                resetOption();
                break;
            }
            case 1: {
                resetState();
                break;
            }
            case 2: {
                loadEquipList();
                break;
            }
            case 3: {
                resetLists();
                break;
            }
            case 4: {
                buildLists();
                break;
            }
            case 5: {
                openForge();
                break;
            }
            case 6: {
                resetMenuIndex();
                break;
            }
            case 13: {
                initSelectedSlot();
                break;
            }
            // Mode 14 also resets the inventory lists and loads the equipment list, because its
            // tab preview draws leftTab, rightTab and equipList without entering those modes.
            case 14: {
                clampTab();
                resetState();
                loadEquipList();
                break;
            }
            default: {}
        }
    }

    /**
     * Mode numbers are not matched one to one with render method names: mode 4 updates through
     * updateHelp but renders through renderStart, and mode 6 updates through updateMenuSelection
     * but renders through renderHelp.
     */
    private static void updateMode(final int mode) {
        switch (mode) {
            case 0: {
                updateOptions();
                break;
            }
            case 1: {
                updateInventory();
                break;
            }
            case 2: {
                updateEquipList();
                break;
            }
            case 3: {
                updateSkillUpgrade();
                break;
            }
            case 4: {
                updateHelp();
                break;
            }
            case 5: {
                updateForge();
                break;
            }
            case 6: {
                updateMenuSelection();
                break;
            }
            case 13: {
                updateSlotSelection();
                break;
            }
            case 14: {
                updateTabSelection();
                break;
            }
            default: {}
        }
        // Checked after the mode handler, so any key on any menu screen keeps UiLayout.idleTime at
        // 0.
        if (Input.anyPressed()) {
            UiLayout.idleTime = 0;
        }
    }

    private static void renderMode(final Graphics graphics, final int mode) {
        switch (mode) {
            case 0: {
                renderOptionsPanel(graphics);
                break;
            }
            case 1: {
                renderInventory(graphics);
                break;
            }
            case 2: {
                renderEquipList(graphics);
                break;
            }
            case 3: {
                renderSkillUpgrade(graphics);
                break;
            }
            case 4: {
                renderStart(graphics);
                break;
            }
            case 5: {
                renderForge(graphics);
                break;
            }
            case 6: {
                renderHelp(graphics);
                break;
            }
            case 13: {
                renderSlots(graphics);
                break;
            }
            case 14: {
                renderMenuTabs(graphics);
                break;
            }
            default: {}
        }
    }

    /**
     * Refreshes the player reference and forces selectedTab back to 0 if it holds anything outside
     * 0..4, so the tab sprite frame and the pushMode(selectedTab) call stay in range.
     */
    private static void clampTab() {
        CraftMenu.player = GameWorld.player;
        if (CraftMenu.selectedTab != 1 && CraftMenu.selectedTab != 2 && CraftMenu.selectedTab != 3 && CraftMenu.selectedTab != 4 && CraftMenu.selectedTab != 0) {
            CraftMenu.selectedTab = 0;
        }
    }

    /**
     * Tab cursor over 0..4 with wrap-around; left and right visit every tab.
     */
    private static void updateTabSelection() {
        if (Input.isPressed(4)) {
            if (CraftMenu.selectedTab > 0) {
                --CraftMenu.selectedTab;
            }
            else {
                CraftMenu.selectedTab = 4;
            }
        }
        else if (Input.isPressed(8)) {
            if (CraftMenu.selectedTab < 4) {
                ++CraftMenu.selectedTab;
            }
            else {
                CraftMenu.selectedTab = 0;
            }
        }
        // Tabs 0 to 3 open the mode with the same number. Tab 4 has no mode of its own here; its
        // order text is drawn inline by renderMenuTabs.
        if (Input.isPressed(20480) && CraftMenu.selectedTab != 4) {
            pushMode(CraftMenu.selectedTab);
        }
        // Back leaves the menu for game state 4.
        if (Input.isPressed(8192)) {
            GameWorld.changeState(4);
        }
    }

    /**
     * Draws a preview of the highlighted tab under the tab strip, reusing the drawing code of the
     * screen that confirm would open. Tab 1 needs leftTab and rightTab loaded and tab 2 needs
     * equipList, which is why entering mode 14 loads both.
     */
    private static void renderMenuTabs(final Graphics graphics) {
        MathUtil.fillTranslucent(graphics, 0, 0, 240, 320, 1610612736);
        UiLayout.drawSprite(UiLayout.menuSprites, graphics, 8, CraftMenu.selectedTab, 0, 0);
        UiLayout.drawSprite(UiLayout.menuSprites, graphics, 20, 1, 0, 17);
        if (CraftMenu.selectedTab == 0) {
            final Image clusterImage = GameWorld.numberImages[2];
            final int clusterW = clusterImage.getWidth();
            final int padSingle = 0;
            final int padPair = 0;
            UiLayout.loadPanelRect(0, 4);
            // Each stat is drawn into its own panel entry: stats[5] into entry 4, stats[4] into 3
            // and stats[6] into 5. Entries 7, 6 and 2 are shifted 13 pixels left for the wider
            // values.
            MathUtil.drawNumber(graphics, clusterImage, GameWorld.player.stats[5] + "", CraftMenu.panelRect[0] + 4, CraftMenu.panelRect[1] + 1, 20, 11);
            UiLayout.loadPanelRect(0, 3);
            MathUtil.drawNumber(graphics, clusterImage, GameWorld.player.stats[4] + "", CraftMenu.panelRect[0] + 4, CraftMenu.panelRect[1] + 1, 20, 11);
            UiLayout.loadPanelRect(0, 5);
            MathUtil.drawNumber(graphics, clusterImage, GameWorld.player.stats[6] + "", CraftMenu.panelRect[0] + 4, CraftMenu.panelRect[1] + 1, 20, 11);
            UiLayout.loadPanelRect(0, 7);
            MathUtil.drawNumber(graphics, clusterImage, GameWorld.player.stats[0] + "", CraftMenu.panelRect[0] + 4 - 13, CraftMenu.panelRect[1] + 1, 20, 11);
            UiLayout.loadPanelRect(0, 6);
            // Drawn as two numbers joined by a colon, stats[35] before and stats[11] after.
            MathUtil.drawNumber(graphics, clusterImage, GameWorld.player.stats[35] + ":" + GameWorld.player.stats[11], CraftMenu.panelRect[0] + 4 - 13, CraftMenu.panelRect[1] + 1, 20, 11);
            UiLayout.loadPanelRect(0, 2);
            MathUtil.drawNumber(graphics, clusterImage, GameWorld.player.displayName, CraftMenu.panelRect[0] + 4 - 13, CraftMenu.panelRect[1] + 1, 20, 11);
            // A check mark appears on entries 13 to 16 for every option whose itemChecked flag is
            // set.
            for (int checkIdx = 0; checkIdx < 4; ++checkIdx) {
                if (CraftMenu.itemChecked[checkIdx]) {
                    UiLayout.drawSprite(UiLayout.menuSprites, graphics, 11, checkIdx, 0, 13 + checkIdx);
                }
            }
        }
        else if (CraftMenu.selectedTab == 1) {
            // Each equipment item's icon on its tile, as renderInventory lays them out.
            for (int leftIdx = CraftMenu.leftTab.size() - 1; leftIdx >= 0; --leftIdx) {
                final GameItem gear = CraftMenu.leftTab.get(leftIdx);
                final short[] gearRect = UiLayout.getRect(1, CraftMenu.leftTab.size() - leftIdx);
                showPopupAt(5, gearRect[0] + (gearRect[2] >> 1) - UiLayout.offsetX, gearRect[1] + (gearRect[3] >> 1) - UiLayout.offsetY, gear.getIconId());
                GameWorld.drawSprite(graphics, CraftMenu.popup);
            }
            final Image rightImg = GameWorld.numberImages[3];
            // Walks from the end and stops at the first item whose category is not 4, so only the
            // trailing run of category-4 items is drawn. Icons go on tiles size - i + 15 and their
            // count labels on size - i + 25; with size 3, items 2, 1, 0 land on tiles 16, 17, 18
            // with labels on 26, 27, 28.
            for (int rightIdx = CraftMenu.rightTab.size() - 1; rightIdx >= 0; --rightIdx) {
                final GameItem item = CraftMenu.rightTab.get(rightIdx);
                if (item.getCategory() != 4) {
                    break;
                }
                final short[] popupRect = UiLayout.getRect(1, CraftMenu.rightTab.size() - rightIdx + 15);
                showPopupAt(5, popupRect[0] + (popupRect[2] >> 1) - UiLayout.offsetX, popupRect[1] + (popupRect[3] >> 1) - UiLayout.offsetY, item.getIconId());
                GameWorld.drawSprite(graphics, CraftMenu.popup);
                final short[] labelRect = UiLayout.getRect(1, CraftMenu.rightTab.size() - rightIdx + 25);
                final int labelX = labelRect[0] + (labelRect[2] >> 1) - UiLayout.offsetX - 10;
                final int labelY = labelRect[1] + (labelRect[3] >> 1) - UiLayout.offsetY - 6;
                MathUtil.drawNumber(graphics, rightImg, item.getSubtype() + "", labelX + 10, labelY + 2, 17, 11);
            }
        }
        else if (CraftMenu.selectedTab == 2 && CraftMenu.equipList != null) {
            UiLayout.loadPanelRect(2, 2);
            showPopupAt(5, CraftMenu.panelRect[0] + 12, CraftMenu.panelRect[1] + 12, CraftMenu.equipList[CraftMenu.listIndex].getIconId());
            GameWorld.drawSprite(graphics, CraftMenu.popup);
        }
        else if (CraftMenu.selectedTab == 3) {
            UiLayout.loadPanelRect(3, 2);
            MathUtil.drawNumber(graphics, GameWorld.numberImages[3], CraftMenu.player.stats[36] + "", CraftMenu.panelRect[0] + 4, CraftMenu.panelRect[1] + 1, 20, 10);
            UiLayout.loadPanelRect(3, 3);
            graphics.fillRect(CraftMenu.panelRect[0], CraftMenu.panelRect[1], CraftMenu.panelRect[2], CraftMenu.panelRect[3]);
            UiLayout.loadPanelRect(3, 4);
            graphics.fillRect(CraftMenu.panelRect[0], CraftMenu.panelRect[1], CraftMenu.panelRect[2], CraftMenu.panelRect[3]);
        }
        else if (CraftMenu.selectedTab == 4) {
            // The order text is rebuilt from the active orders every frame. Only kind-0 orders are
            // shown, and if several are active, the last one wins.
            final int[] orderIndices = Sound.getActiveOrders();
            CraftMenu.detailLines = new String[2];
            for (int i = 0; i < orderIndices.length; ++i) {
                if (Quest.all[orderIndices[i]].kind == 0) {
                    CraftMenu.detailLines[0] = Quest.all[orderIndices[i]].title;
                    // Status 99 selects the first suffix and any other status selects the second.
                    if (Quest.all[orderIndices[i]].status == 99) {
                        CraftMenu.detailLines[0] += "(未提交)";
                    }
                    else {
                        CraftMenu.detailLines[0] += "(未完成)";
                    }
                    CraftMenu.detailLines[1] = Quest.all[orderIndices[i]].description;
                }
            }
            final short[] titleRect = UiLayout.getRect(4, 3);
            final Rect bounds = new Rect(titleRect[0], titleRect[1], titleRect[2], titleRect[3]);
            UiLayout.drawText(graphics, CraftMenu.detailLines[0], bounds, 15984538, -1, 0);
            final short[] blockRect = UiLayout.getRect(4, 4);
            UiLayout.drawTextBlock(graphics, CraftMenu.detailLines[1], blockRect, UiLayout.getAnchor(4, 4), 15984538, -1, 0, 1);
        }
    }

    private static void resetMenuIndex() {
        CraftMenu.menuIndex = 0;
    }

    /**
     * Key 2 moves down and key 1 moves up through four rows, wrapping at both ends. The confirm
     * and back branches below switch the game state rather than push a mode.
     */
    private static void updateMenuSelection() {
        if (Input.isPressed(2)) {
            ++CraftMenu.menuIndex;
            if (CraftMenu.menuIndex > 3) {
                CraftMenu.menuIndex = 0;
            }
        }
        else if (Input.isPressed(1)) {
            --CraftMenu.menuIndex;
            if (CraftMenu.menuIndex < 0) {
                CraftMenu.menuIndex = 3;
            }
        }
        if (CraftMenu.awaitingRelease && Input.isPressed(8192)) {
            CraftMenu.awaitingRelease = false;
            Input.clear();
        }
        if (Input.isPressed(20480)) {
            switch (CraftMenu.menuIndex) {
                case 0: {
                    // Row 0 resumes the state the menu came from if that was state 4 or 16, and
                    // otherwise goes to state 4. Rows 1, 2 and 3 go to states 9, 21 and 5.
                    if (GameWorld.prevState == 4 || GameWorld.prevState == 16) {
                        GameWorld.changeState(GameWorld.prevState);
                        break;
                    }
                    GameWorld.changeState(4);
                    break;
                }
                case 1: {
                    GameWorld.changeState(9);
                    break;
                }
                case 2: {
                    GameWorld.changeState(21);
                    break;
                }
                case 3: {
                    GameWorld.changeState(5);
                    break;
                }
            }
            // Input is cleared after the state change, so this press is not read again on the next
            // frame.
            Input.clear();
        }
        else if (Input.isPressed(8192)) {
            GameWorld.changeState(4);
            Input.clear();
        }
    }

    /**
     * Mode 6 is drawn entirely by the layout's screen 6.
     */
    private static void renderHelp(final Graphics graphics) {
        UiLayout.drawScreen(graphics, 6, 1);
    }

    /**
     * Picks the starting slot. A non-zero Sound.vars[54] holds the last chosen slot plus one.
     * Otherwise the first available slot among vars[56..58] is used. If all four are 0, the
     * previous selectedSlot is kept.
     */
    private static void initSelectedSlot() {
        if (Sound.vars[54] != 0) {
            CraftMenu.selectedSlot = Sound.vars[54] - 1;
        }
        else if (Sound.vars[56] != 0) {
            CraftMenu.selectedSlot = 0;
        }
        else if (Sound.vars[57] != 0) {
            CraftMenu.selectedSlot = 1;
        }
        else if (Sound.vars[58] != 0) {
            CraftMenu.selectedSlot = 2;
        }
    }

    /**
     * Left (4 or 32) and right (8 or 64) step the slot with wrap-around and keep stepping past any
     * slot whose vars[56 + slot] is below 1. The loop ends only when such a slot exists, so this
     * mode relies on at least one being available. Example: from slot 0 with vars 56=1, 57=0,
     * 58=1, left goes to 2 and stops; from 2, right wraps to 0.
     */
    private static void updateSlotSelection() {
        if (Input.isPressed(4) || Input.isPressed(32)) {
            do {
                if (CraftMenu.selectedSlot > 0) {
                    --CraftMenu.selectedSlot;
                }
                else {
                    CraftMenu.selectedSlot = 2;
                }
            } while (Sound.vars[56 + CraftMenu.selectedSlot] < 1);
        }
        if (Input.isPressed(8) || Input.isPressed(64)) {
            do {
                if (CraftMenu.selectedSlot < 2) {
                    ++CraftMenu.selectedSlot;
                }
                else {
                    CraftMenu.selectedSlot = 0;
                }
            } while (Sound.vars[56 + CraftMenu.selectedSlot] < 1);
        }
        // Confirm stores slot + 1 in Sound.vars[54], the value initSelectedSlot reads back, and
        // copies it into player stat 41 before returning to the previous state.
        if (Input.isPressed(20480)) {
            Sound.vars[54] = 0;
            Sound.vars[54] = (short)(CraftMenu.selectedSlot + 1);
            GameWorld.player.stats[41] = Sound.vars[54];
            GameWorld.changeState(GameWorld.prevState);
        }
        // Back returns to the previous state without changing the stored slot.
        if (Input.isPressed(8192)) {
            GameWorld.changeState(GameWorld.prevState);
        }
    }

    /**
     * Draws a panel with one highlighted row per slot, an animated figure for each available slot,
     * a bar per available slot and a marker per slot.
     */
    private static void renderSlots(final Graphics graphics) {
        short[] rect = UiLayout.getRect(13, 1);
        graphics.setColor(16769222);
        graphics.fillRect(rect[0] - UiLayout.offsetX, rect[1] - UiLayout.offsetY, rect[2], rect[3]);
        if (CraftMenu.selectedSlot == 0) {
            rect = UiLayout.getRect(13, 2);
        }
        else if (CraftMenu.selectedSlot == 1) {
            rect = UiLayout.getRect(13, 3);
        }
        else if (CraftMenu.selectedSlot == 2) {
            rect = UiLayout.getRect(13, 4);
        }
        graphics.setColor(16775153);
        graphics.fillRect(rect[0] - UiLayout.offsetX, rect[1] - UiLayout.offsetY, rect[2], rect[3]);
        UiLayout.drawSprite(UiLayout.slotSprites, graphics, 2, CraftMenu.selectedSlot, 13, 1);
        // Only the iteration where n equals selectedSlot does any drawing, so each frame runs one
        // branch. In it, each available figure uses its raised frame when its own slot is
        // selected: first figure 6 instead of 3, second 7 instead of 4, third 8 instead of 5.
        for (int n = 0; n < 3; ++n) {
            if (CraftMenu.selectedSlot == 0 && n == 0) {
                if (Sound.vars[56] >= 1) {
                    UiLayout.drawAnimation(UiLayout.firstSlotSprites, graphics, 6, 13, 5);
                }
                if (Sound.vars[57] >= 1) {
                    UiLayout.drawAnimation(UiLayout.secondSlotSprites, graphics, 4, 13, 7);
                }
                if (Sound.vars[58] >= 1) {
                    UiLayout.drawAnimation(UiLayout.thirdSlotSprites, graphics, 5, 13, 9);
                }
            }
            else if (CraftMenu.selectedSlot == 1 && n == 1) {
                if (Sound.vars[56] >= 1) {
                    UiLayout.drawAnimation(UiLayout.firstSlotSprites, graphics, 3, 13, 5);
                }
                if (Sound.vars[57] >= 1) {
                    UiLayout.drawAnimation(UiLayout.secondSlotSprites, graphics, 7, 13, 7);
                }
                if (Sound.vars[58] >= 1) {
                    UiLayout.drawAnimation(UiLayout.thirdSlotSprites, graphics, 5, 13, 9);
                }
            }
            else if (CraftMenu.selectedSlot == 2 && n == 2) {
                if (Sound.vars[56] >= 1) {
                    UiLayout.drawAnimation(UiLayout.firstSlotSprites, graphics, 3, 13, 5);
                }
                if (Sound.vars[57] >= 1) {
                    UiLayout.drawAnimation(UiLayout.secondSlotSprites, graphics, 4, 13, 7);
                }
                if (Sound.vars[58] >= 1) {
                    UiLayout.drawAnimation(UiLayout.thirdSlotSprites, graphics, 8, 13, 9);
                }
            }
        }
        // Each available slot gets its bar and an icon of its own index.
        if (Sound.vars[56] >= 1) {
            rect = UiLayout.getRect(13, 11);
            graphics.setColor(12426666);
            graphics.fillRect(rect[0] - UiLayout.offsetX, rect[1] - UiLayout.offsetY, rect[2], rect[3]);
            UiLayout.drawSprite(UiLayout.slotSprites, graphics, 0, 0, 13, 14);
        }
        if (Sound.vars[57] >= 1) {
            rect = UiLayout.getRect(13, 12);
            graphics.setColor(12426666);
            graphics.fillRect(rect[0] - UiLayout.offsetX, rect[1] - UiLayout.offsetY, rect[2], rect[3]);
            UiLayout.drawSprite(UiLayout.slotSprites, graphics, 0, 1, 13, 15);
        }
        if (Sound.vars[58] >= 1) {
            rect = UiLayout.getRect(13, 13);
            graphics.setColor(12426666);
            graphics.fillRect(rect[0] - UiLayout.offsetX, rect[1] - UiLayout.offsetY, rect[2], rect[3]);
            UiLayout.drawSprite(UiLayout.slotSprites, graphics, 0, 2, 13, 16);
        }
        // Marker frame 0 goes on the selected slot and frame 1 on the others, and only for slots
        // that are available.
        if (CraftMenu.selectedSlot == 0) {
            if (Sound.vars[56] >= 1) {
                UiLayout.drawSprite(UiLayout.slotSprites, graphics, 1, 0, 13, 17);
            }
            if (Sound.vars[57] >= 1) {
                UiLayout.drawSprite(UiLayout.slotSprites, graphics, 1, 1, 13, 18);
            }
            if (Sound.vars[58] >= 1) {
                UiLayout.drawSprite(UiLayout.slotSprites, graphics, 1, 1, 13, 19);
            }
        }
        else if (CraftMenu.selectedSlot == 1) {
            if (Sound.vars[56] >= 1) {
                UiLayout.drawSprite(UiLayout.slotSprites, graphics, 1, 1, 13, 17);
            }
            if (Sound.vars[57] >= 1) {
                UiLayout.drawSprite(UiLayout.slotSprites, graphics, 1, 0, 13, 18);
            }
            if (Sound.vars[58] >= 1) {
                UiLayout.drawSprite(UiLayout.slotSprites, graphics, 1, 1, 13, 19);
            }
        }
        else if (CraftMenu.selectedSlot == 2) {
            if (Sound.vars[56] >= 1) {
                UiLayout.drawSprite(UiLayout.slotSprites, graphics, 1, 1, 13, 17);
            }
            if (Sound.vars[57] >= 1) {
                UiLayout.drawSprite(UiLayout.slotSprites, graphics, 1, 1, 13, 18);
            }
            if (Sound.vars[58] >= 1) {
                UiLayout.drawSprite(UiLayout.slotSprites, graphics, 1, 0, 13, 19);
            }
        }
    }

    private static void resetOption() {
        CraftMenu.selectedOption = 0;
    }

    /**
     * Left and right cycle the option cursor through 0..3. Back pushes mode 14, which rewinds the
     * stack to the tab strip if it is already there.
     */
    private static void updateOptions() {
        if (Input.isPressed(4)) {
            if (--CraftMenu.selectedOption < 0) {
                CraftMenu.selectedOption = 3;
            }
        }
        if (Input.isPressed(8)) {
            ++CraftMenu.selectedOption;
            if (CraftMenu.selectedOption > 3) {
                CraftMenu.selectedOption = 0;
            }
        }
        if (Input.isPressed(8192)) {
            pushMode(14);
            Input.clear();
        }
    }

    /**
     * Same character stats as the tab-0 preview, with a cursor on the selected option and, if that
     * option is checked, its description from skillDescriptions.
     */
    private static void renderOptionsPanel(final Graphics graphics) {
        MathUtil.fillTranslucent(graphics, 0, 0, 240, 320, 1610612736);
        UiLayout.drawSprite(UiLayout.menuSprites, graphics, 8, CraftMenu.selectedTab, 0, 0);
        UiLayout.drawElement(graphics, 0, 0);
        final Image clusterImage = GameWorld.numberImages[2];
        final int clusterW = clusterImage.getWidth();
        final int padSingle = 0;
        final int padPair = 0;
        UiLayout.loadPanelRect(0, 4);
        MathUtil.drawNumber(graphics, clusterImage, GameWorld.player.stats[5] + "", CraftMenu.panelRect[0] + 4, CraftMenu.panelRect[1] + 1, 20, 11);
        UiLayout.loadPanelRect(0, 3);
        MathUtil.drawNumber(graphics, clusterImage, GameWorld.player.stats[4] + "", CraftMenu.panelRect[0] + 4, CraftMenu.panelRect[1] + 1, 20, 11);
        UiLayout.loadPanelRect(0, 5);
        MathUtil.drawNumber(graphics, clusterImage, GameWorld.player.stats[6] + "", CraftMenu.panelRect[0] + 4, CraftMenu.panelRect[1] + 1, 20, 11);
        UiLayout.loadPanelRect(0, 7);
        MathUtil.drawNumber(graphics, clusterImage, GameWorld.player.stats[0] + "", CraftMenu.panelRect[0] + 4 - 13, CraftMenu.panelRect[1] + 1, 20, 11);
        UiLayout.loadPanelRect(0, 6);
        MathUtil.drawNumber(graphics, clusterImage, GameWorld.player.stats[35] + ":" + GameWorld.player.stats[11], CraftMenu.panelRect[0] + 4 - 13, CraftMenu.panelRect[1] + 1, 20, 11);
        UiLayout.loadPanelRect(0, 2);
        MathUtil.drawNumber(graphics, clusterImage, GameWorld.player.displayName, CraftMenu.panelRect[0] + 4 - 13, CraftMenu.panelRect[1] + 1, 20, 11);
        for (int checkIdx = 0; checkIdx < 4; ++checkIdx) {
            if (CraftMenu.itemChecked[checkIdx]) {
                UiLayout.drawSprite(UiLayout.menuSprites, graphics, 11, checkIdx, 0, 13 + checkIdx);
            }
        }
        if (CraftMenu.itemChecked[CraftMenu.selectedOption]) {
            UiLayout.drawSprite(UiLayout.menuSprites, graphics, 10, 0, 0, 13 + CraftMenu.selectedOption);
            UiLayout.drawWrappedText(graphics, CraftMenu.skillDescriptions[CraftMenu.selectedOption], 0, 8, 17, 65280, -1, 0, 1);
        }
        // The cursor is drawn here whether or not the option is checked, so it is drawn twice when
        // it is.
        UiLayout.drawSprite(UiLayout.menuSprites, graphics, 10, 0, 0, 13 + CraftMenu.selectedOption);
    }

    /**
     * Splits the active orders into two tables: a kind-0 order goes into detailLines, where a
     * later one overwrites an earlier one, and every other kind fills the next listEntries row.
     * The table is sized for all orders, so its last rows stay null when kind-0 orders take some
     * of them. It then resets the layout's selected row and page, and sets the flag that lets
     * renderStart draw.
     */
    private static void buildLists() {
        final int[] orderIndices = Sound.getActiveOrders();
        CraftMenu.listEntries = new String[orderIndices.length][2];
        CraftMenu.detailLines = new String[2];
        int row = 0;
        for (int i = 0; i < orderIndices.length; ++i) {
            if (Quest.all[orderIndices[i]].kind == 0) {
                CraftMenu.detailLines[0] = Quest.all[orderIndices[i]].title;
                if (Quest.all[orderIndices[i]].status == 99) {
                    CraftMenu.detailLines[0] += "(未提交)";
                }
                else {
                    CraftMenu.detailLines[0] += "(未完成)";
                }
                CraftMenu.detailLines[1] = Quest.all[orderIndices[i]].description;
            }
            else {
                CraftMenu.listEntries[row][0] = Quest.all[orderIndices[i]].title;
                if (Quest.all[orderIndices[i]].status == 99) {
                    CraftMenu.listEntries[row][0] += "(未提交)";
                }
                else {
                    CraftMenu.listEntries[row][0] += "(未完成)";
                }
                CraftMenu.listEntries[row][1] = Quest.all[orderIndices[i]].description;
                ++row;
            }
        }
        UiLayout.selectedRow = -1;
        UiLayout.setPage(0);
        CraftMenu.listsBuilt = true;
    }

    /**
     * Mode 4 only responds to back, which leaves for game state 4.
     */
    private static void updateHelp() {
        if (Input.isPressed(8192)) {
            GameWorld.changeState(4);
            Input.clear();
        }
    }

    /**
     * Draws the kind-0 order's title and description with the tab-4 header. Nothing is drawn until
     * buildLists has run.
     */
    private static void renderStart(final Graphics graphics) {
        if (CraftMenu.listsBuilt) {
            graphics.setClip(0, 0, 240, 320);
            UiLayout.drawSprite(UiLayout.menuSprites, graphics, 8, 4, 0, 0);
            final short[] titleRect = UiLayout.getRect(4, 3);
            final Rect bounds = new Rect(titleRect[0], titleRect[1], titleRect[2], titleRect[3]);
            UiLayout.drawText(graphics, CraftMenu.detailLines[0], bounds, 15984538, -1, 0);
            final short[] blockRect = UiLayout.getRect(4, 4);
            UiLayout.drawTextBlock(graphics, CraftMenu.detailLines[1], blockRect, UiLayout.getAnchor(4, 4), 15984538, -1, 0, 1);
        }
    }

    /**
     * Loads the player's equipped items and resets the cursor and affordability flags. A null list
     * returns early and leaves the previous listIndex and detail strings in place. renderEquipList
     * and updateEquipList check for null.
     */
    private static void loadEquipList() {
        // May return null; the early return below keeps the rest of the method from indexing it.
        CraftMenu.equipList = GameWorld.player.getEquippedItems();
        if (CraftMenu.equipList == null) {
            return;
        }
        CraftMenu.listIndex = 0;
        CraftMenu.cannotAfford = false;
        CraftMenu.maxedOut = false;
        refreshDetails();
    }

    /**
     * Upgrade screen. A pending message takes the first key and returns, so one press either
     * dismisses a message or acts, never both.
     */
    private static void updateEquipList() {
        if (CraftMenu.showingUpgradeResult) {
            if (Input.anyPressed()) {
                CraftMenu.showingUpgradeResult = false;
            }
            return;
        }
        if (CraftMenu.showingNoMaterial) {
            if (Input.anyPressed()) {
                CraftMenu.showingNoMaterial = false;
            }
            return;
        }
        if (CraftMenu.showingFullMsg) {
            if (Input.anyPressed()) {
                CraftMenu.showingFullMsg = false;
            }
            return;
        }
        if (CraftMenu.showingUpgradeFailure) {
            if (Input.anyPressed()) {
                CraftMenu.showingUpgradeFailure = false;
            }
            return;
        }
        // listIndex wraps over equipList. An empty array would make the left wrap produce -1. With
        // nothing equipped (a null list) only the back key is read.
        if (CraftMenu.equipList != null && Input.isPressed(4)) {
            --CraftMenu.listIndex;
            if (CraftMenu.listIndex < 0) {
                CraftMenu.listIndex = CraftMenu.equipList.length - 1;
            }
        }
        else if (CraftMenu.equipList != null && Input.isPressed(8)) {
            ++CraftMenu.listIndex;
            if (CraftMenu.listIndex >= CraftMenu.equipList.length) {
                CraftMenu.listIndex = 0;
            }
        }
        // Back from states 15, 16 or 18 goes to state 16. Otherwise both lists are cleared and
        // mode 14 is pushed, and entering mode 14 reloads them through resetState.
        if (Input.isPressed(8192)) {
            if (GameWorld.prevState == 15 || GameWorld.prevState == 16 || GameWorld.prevState == 18) {
                GameWorld.changeState(16);
            }
            else {
                CraftMenu.rightTab.clear();
                CraftMenu.leftTab.clear();
                pushMode(14);
            }
        }
        if (CraftMenu.equipList == null) {
            return;
        }
        // Rebuilt every frame, so maxedOut and cannotAfford match the material count when confirm
        // is read just below.
        refreshDetails();
        if (Input.isPressed(20480)) {
            if (CraftMenu.maxedOut) {
                CraftMenu.showingFullMsg = true;
                return;
            }
            if (CraftMenu.cannotAfford) {
                CraftMenu.showingNoMaterial = true;
                return;
            }
            final GameItem item = CraftMenu.equipList[CraftMenu.listIndex];
            // The roll succeeds when it is at or below getExpNeeded, so that value is the success
            // chance in percent. Example: 40 means rolls 1 to 40 succeed, a 40% chance.
            final int chance = MathUtil.randRange(1, 100);
            // Taken before levelUp, so both branches charge the material cost of the same target
            // level.
            final int nextLevel = item.getLevel() + 1;
            if (chance <= item.getExpNeeded()) {
                // The item is taken off, leveled and put back on through its slot, then the
                // material count for the new level is discarded.
                GameWorld.player.unequip(item);
                item.levelUp();
                GameWorld.player.equipItem(item.getSlot());
                GameWorld.player.discardItem(0x1000 | GameWorld.player.getItemSlotType(item), item.getCount(nextLevel));
                CraftMenu.showingUpgradeResult = true;
            }
            else {
                // A failed roll still spends the same material count, and the item keeps its
                // level.
                GameWorld.player.discardItem(0x1000 | GameWorld.player.getItemSlotType(item), item.getCount(nextLevel));
                CraftMenu.showingUpgradeFailure = true;
            }
        }
    }

    /**
     * Setup for the inventory: focus on the left list with no popups or messages, left list loaded
     * with code 1 and right with code 2. Each cursor is placed on its last index, which is tile 1
     * in renderInventory's reversed layout, or -1 if the list is empty.
     */
    private static void resetState() {
        CraftMenu.firstListActive = false;
        CraftMenu.secondListActive = false;
        CraftMenu.showingNoDecompose = false;
        CraftMenu.showingNoUse = false;
        CraftMenu.subMode = 1;
        CraftMenu.leftTab.load(1);
        CraftMenu.rightTab.load(2);
        final ItemList leftTab = CraftMenu.leftTab;
        leftTab.cursor = leftTab.size() - 1;
        final ItemList rightTab = CraftMenu.rightTab;
        rightTab.cursor = rightTab.size() - 1;
        CraftMenu.actionIndex = 0;
    }

    /**
     * Two-list inventory. subMode 1 drives leftTab (equipment, with equip/decompose/close actions)
     * and subMode 2 drives rightTab (consumables, with use/close). Each list's popup flag makes
     * the arrow keys move the action cursor instead of the item cursor. Moving past a list's edge
     * hands focus to the other list. If both lists are empty, only the back key responds.
     */
    private static void updateInventory() {
        // With both lists empty, only back is read.
        if (CraftMenu.leftTab.size() <= 0 && CraftMenu.rightTab.size() <= 0) {
            if (Input.isPressed(8192)) {
                pushMode(14);
            }
            return;
        }
        if (CraftMenu.subMode == 1) {
            // An empty left list hands focus to the right list and ends the frame there.
            if (CraftMenu.leftTab.size() <= 0) {
                CraftMenu.subMode = 2;
                return;
            }
            if (CraftMenu.showingNoDecompose) {
                if (Input.anyPressed()) {
                    CraftMenu.showingNoDecompose = false;
                }
                return;
            }
            if (CraftMenu.showingDecomposeResult) {
                if (Input.anyPressed()) {
                    CraftMenu.showingDecomposeResult = false;
                }
                return;
            }
            if (CraftMenu.showingDecomposeFail) {
                if (Input.anyPressed()) {
                    CraftMenu.showingDecomposeFail = false;
                }
                return;
            }
            // The first confirm opens the action popup and resets its cursor. A confirm while the
            // popup is open performs the action under actionIndex.
            if (Input.isPressed(20480)) {
                if (!CraftMenu.firstListActive) {
                    CraftMenu.firstListActive = true;
                    CraftMenu.actionIndex = 0;
                    return;
                }
                // For an equipped item the popup has two actions: 0 calls equipItem with the
                // item's slot and refreshes the list, and 1 just closes.
                if (GameWorld.player.isEquipped(CraftMenu.leftTab.current())) {
                    switch (CraftMenu.actionIndex) {
                        case 0: {
                            GameWorld.player.equipItem(CraftMenu.leftTab.current().getSlot());
                            CraftMenu.leftTab.refresh();
                            CraftMenu.firstListActive = false;
                            break;
                        }
                        case 1: {
                            CraftMenu.firstListActive = false;
                            break;
                        }
                    }
                }
                else {
                    // For an unequipped item: 0 equips, 1 decomposes, 2 closes.
                    System.out.println("curList.curItem().getKey():" + CraftMenu.leftTab.current().getSlot());
                    switch (CraftMenu.actionIndex) {
                        case 0: {
                            CraftMenu.leftTab.current();
                            if (GameWorld.player.isEquipped(CraftMenu.leftTab.current())) {
                                CraftMenu.firstListActive = false;
                                return;
                            }
                            GameWorld.player.equipItem(CraftMenu.leftTab.current().getSlot());
                            CraftMenu.leftTab.refresh();
                            CraftMenu.firstListActive = false;
                            break;
                        }
                        // Decomposing removes the item first, then rolls twice. Roll one at 1 to
                        // 30 gives item (1, 5). Otherwise roll two at 31 to 59 gives item (1, 6).
                        // Otherwise nothing is given. Overall that is 30% for the first result,
                        // 70% × 29% ≈ 20.3% for the second and about 49.7% for nothing, and the
                        // item is gone in all three cases.
                        case 1: {
                            CraftMenu.leftTab.current();
                            GameWorld.player.removeFromInventory(CraftMenu.leftTab.current().getSlot());
                            CraftMenu.leftTab.refresh();
                            final int decomposeRoll1 = MathUtil.randRange(1, 100);
                            final int decomposeRoll2 = MathUtil.randRange(1, 100);
                            if (decomposeRoll1 > 0 && decomposeRoll1 <= 30) {
                                final GameItem shard = GameItem.create(1, 5);
                                GameWorld.player.addToBackpack(shard);
                                CraftMenu.decomposeResultText = CraftMenu.decomposeSuccessPrefix + shard.getName() + "!";
                                System.out.println("分解出" + shard.getName());
                                CraftMenu.showingDecomposeResult = true;
                            }
                            else if (decomposeRoll2 > 30 && decomposeRoll2 < 60) {
                                final GameItem shard = GameItem.create(1, 6);
                                GameWorld.player.addToBackpack(shard);
                                CraftMenu.decomposeResultText = CraftMenu.decomposeSuccessPrefix + shard.getName() + "!";
                                System.out.println("分解出" + shard.getName());
                                CraftMenu.showingDecomposeResult = true;
                            }
                            else {
                                CraftMenu.showingDecomposeFail = true;
                            }
                            CraftMenu.firstListActive = false;
                            break;
                        }
                        case 2: {
                            CraftMenu.firstListActive = false;
                            break;
                        }
                    }
                }
            }
            if (CraftMenu.firstListActive) {
                // Two actions for an equipped item and three for an unequipped one. An index out
                // of range, for example 2 left over after the item became equipped, is reset to 0
                // before it is moved.
                int maxAction = GameWorld.player.isEquipped(CraftMenu.leftTab.current()) ? 1 : 2;
                if (CraftMenu.actionIndex > maxAction || CraftMenu.actionIndex < 0) {
                    CraftMenu.actionIndex = 0;
                }
                if (Input.isPressed(4)) {
                    --CraftMenu.actionIndex;
                    if (CraftMenu.actionIndex < 0) {
                        CraftMenu.actionIndex = maxAction;
                    }
                }
                else if (Input.isPressed(8)) {
                    ++CraftMenu.actionIndex;
                    if (CraftMenu.actionIndex > maxAction) {
                        CraftMenu.actionIndex = 0;
                    }
                }
            }
            // Left raises the index because items are drawn in reverse. At the last index, tile 1,
            // left moves focus to the right list's first entry. Right at index 0 moves focus to
            // the right list's last entry. Key 2 steps back four entries and key 1 forward four,
            // each only when get returns an item there; key 2 with no item four back also hands
            // focus to the right list.
            if (!CraftMenu.firstListActive) {
                if (Input.isPressed(4)) {
                    System.out.println(CraftMenu.leftTab.cursor);
                    if (CraftMenu.leftTab.cursor >= CraftMenu.leftTab.size() - 1) {
                        CraftMenu.subMode = 2;
                        final ItemList rightTab = CraftMenu.rightTab;
                        rightTab.cursor = 0;
                        return;
                    }
                    final ItemList leftTab = CraftMenu.leftTab;
                    ++leftTab.cursor;
                }
                if (Input.isPressed(8)) {
                    if (CraftMenu.leftTab.cursor <= 0) {
                        CraftMenu.actionIndex = 0;
                        CraftMenu.subMode = 2;
                        final ItemList rightTab2 = CraftMenu.rightTab;
                        rightTab2.cursor = rightTab2.size() - 1;
                        return;
                    }
                    final ItemList leftTab2 = CraftMenu.leftTab;
                    --leftTab2.cursor;
                }
                if (Input.isPressed(2)) {
                    if (CraftMenu.leftTab.get(CraftMenu.leftTab.cursor - 4) != null) {
                        final ItemList leftTab3 = CraftMenu.leftTab;
                        leftTab3.cursor -= 4;
                    }
                    else {
                        CraftMenu.actionIndex = 0;
                        CraftMenu.subMode = 2;
                        final ItemList rightTab3 = CraftMenu.rightTab;
                        rightTab3.cursor = rightTab3.size() - 1;
                        return;
                    }
                }
                if (Input.isPressed(1) && CraftMenu.leftTab.get(CraftMenu.leftTab.cursor + 4) != null) {
                    final ItemList leftTab4 = CraftMenu.leftTab;
                    leftTab4.cursor += 4;
                }
            }
            // Back closes an open popup first; with no popup, it returns to the tab strip.
            if (Input.isPressed(8192)) {
                if (CraftMenu.firstListActive) {
                    CraftMenu.firstListActive = false;
                }
                else {
                    pushMode(14);
                }
            }
        }
        // Reached in the same frame after the left-list handler only if subMode was already 2,
        // because every switch made by that handler returns first.
        if (CraftMenu.subMode == 2) {
            if (CraftMenu.showingNoUse) {
                if (Input.anyPressed()) {
                    CraftMenu.showingNoUse = false;
                }
                return;
            }
            if (CraftMenu.rightTab.size() <= 0) {
                CraftMenu.subMode = 1;
                return;
            }
            // The first confirm opens the popup. In it, action 0 uses the item only if its id is
            // below 4; any other id shows the cannot-use message, and the popup stays open.
            if (Input.isPressed(20480)) {
                if (CraftMenu.rightTab.current() == null) {
                    return;
                }
                if (!CraftMenu.secondListActive) {
                    CraftMenu.actionIndex = 0;
                    CraftMenu.secondListActive = true;
                    return;
                }
                switch (CraftMenu.actionIndex) {
                    case 0: {
                        if (CraftMenu.rightTab.current().getId() < 4) {
                            GameWorld.player.useItem(CraftMenu.rightTab.current());
                            CraftMenu.rightTab.refresh();
                            CraftMenu.secondListActive = false;
                            break;
                        }
                        CraftMenu.showingNoUse = true;
                        return;
                    }
                    case 1: {
                        CraftMenu.secondListActive = false;
                        break;
                    }
                }
            }
            // The right popup has two actions, so the cursor wraps in 0..1.
            if (CraftMenu.secondListActive) {
                if (Input.isPressed(4)) {
                    --CraftMenu.actionIndex;
                    if (CraftMenu.actionIndex < 0) {
                        CraftMenu.actionIndex = 1;
                    }
                }
                else if (Input.isPressed(8)) {
                    ++CraftMenu.actionIndex;
                    if (CraftMenu.actionIndex > 1) {
                        CraftMenu.actionIndex = 0;
                    }
                }
            }
            // Mirrors the left list: left at the last index moves focus to the left list's index
            // 0, right at 0 moves it to the left list's last index, and key 1 moves focus to the
            // left list without moving either cursor.
            if (!CraftMenu.secondListActive) {
                if (Input.isPressed(4)) {
                    if (CraftMenu.rightTab.cursor >= CraftMenu.rightTab.size() - 1) {
                        final ItemList leftTab5 = CraftMenu.leftTab;
                        leftTab5.cursor = 0;
                        CraftMenu.subMode = 1;
                        return;
                    }
                    final ItemList rightTab4 = CraftMenu.rightTab;
                    ++rightTab4.cursor;
                }
                if (Input.isPressed(8)) {
                    if (CraftMenu.rightTab.cursor <= 0) {
                        final ItemList leftTab6 = CraftMenu.leftTab;
                        leftTab6.cursor = CraftMenu.leftTab.size() - 1;
                        CraftMenu.subMode = 1;
                        return;
                    }
                    final ItemList rightTab5 = CraftMenu.rightTab;
                    --rightTab5.cursor;
                }
                if (Input.isPressed(1)) {
                    CraftMenu.subMode = 1;
                }
            }
            // Back closes the popup first, then returns to the tab strip.
            if (Input.isPressed(8192)) {
                if (CraftMenu.secondListActive) {
                    CraftMenu.secondListActive = false;
                }
                else {
                    pushMode(14);
                }
            }
        }
    }

    /**
     * Left items are drawn on tiles 1 to size in reverse index order. The highlight goes under the
     * icon of the cursor item, but only while the left list has focus.
     */
    private static void renderInventory(final Graphics graphics) {
        UiLayout.drawElement(graphics, 1, 0);
        for (int leftRowIdx = CraftMenu.leftTab.size() - 1; leftRowIdx >= 0; --leftRowIdx) {
            final GameItem item = CraftMenu.leftTab.get(leftRowIdx);
            final short[] rect = UiLayout.getRect(1, CraftMenu.leftTab.size() - leftRowIdx);
            showPopupAt(5, rect[0] + (rect[2] >> 1) - UiLayout.offsetX, rect[1] + (rect[3] >> 1) - UiLayout.offsetY, item.getIconId());
            if (leftRowIdx == CraftMenu.leftTab.cursor && CraftMenu.subMode == 1) {
                UiLayout.drawElement(graphics, 1, CraftMenu.leftTab.size() - leftRowIdx);
            }
            GameWorld.drawSprite(graphics, CraftMenu.popup);
        }
        // The popup uses layout group 8 with three actions for an unequipped item and group 9 with
        // two for an equipped one. The level suffix is added unless the category is 4, or, for an
        // equipped item, 1.
        if (CraftMenu.firstListActive) {
            UiLayout.getRect(8, 1);
            boolean equipped = false;
            String levelSuffix = "";
            if (CraftMenu.leftTab.size() > 0 && GameWorld.player.isEquipped(CraftMenu.leftTab.current())) {
                equipped = true;
            }
            if (!equipped) {
                UiLayout.drawSprite(UiLayout.menuSprites, graphics, UiLayout.getAnimationId(8, 1), CraftMenu.actionIndex, 8, 1);
                if (CraftMenu.leftTab.current().getCategory() != 4) {
                    levelSuffix = "等级" + CraftMenu.leftTab.current().getLevel();
                }
                UiLayout.drawLabel(graphics, CraftMenu.leftTab.current().getName() + levelSuffix, 8, 2, 16777215, 0, 20);
                final short[] descRect = UiLayout.getRect(8, 2);
                MathUtil.drawString(graphics, CraftMenu.leftTab.current().getDescription(), descRect[0], descRect[1] + 35, 20, 16777215, 0);
            }
            else {
                UiLayout.drawSprite(UiLayout.menuSprites, graphics, UiLayout.getAnimationId(9, 1), CraftMenu.actionIndex, 9, 1);
                if (CraftMenu.leftTab.current().getCategory() != 4 && CraftMenu.leftTab.current().getCategory() != 1) {
                    levelSuffix = "等级" + CraftMenu.leftTab.current().getLevel();
                }
                UiLayout.drawLabel(graphics, CraftMenu.leftTab.current().getName() + levelSuffix, 9, 2, 16777215, 0, 20);
                final short[] descRect = UiLayout.getRect(9, 2);
                MathUtil.drawString(graphics, CraftMenu.leftTab.current().getDescription(), descRect[0], descRect[1] + 35, 20, 16777215, 0);
                final short[] markRect = UiLayout.getRect(8, 2);
                // The equipped mark goes 80 pixels right of and 35 pixels below group 8's label
                // rect.
                TextRenderer.drawString(graphics, "(已装备)", markRect[0] - UiLayout.offsetX + 80, markRect[1] - UiLayout.offsetY + 35, 20, 65280, 0);
            }
        }
        final Image rightImg = GameWorld.numberImages[3];
        // Only the trailing run of category-4 items is drawn, on tiles size - i + 15 with count
        // labels on size - i + 25, as in the tab-1 preview.
        for (int rightRowIdx = CraftMenu.rightTab.size() - 1; rightRowIdx >= 0; --rightRowIdx) {
            final GameItem item = CraftMenu.rightTab.get(rightRowIdx);
            if (item.getCategory() != 4) {
                break;
            }
            final short[] popupRect = UiLayout.getRect(1, CraftMenu.rightTab.size() - rightRowIdx + 15);
            showPopupAt(5, popupRect[0] + (popupRect[2] >> 1) - UiLayout.offsetX, popupRect[1] + (popupRect[3] >> 1) - UiLayout.offsetY, item.getIconId());
            if (rightRowIdx == CraftMenu.rightTab.cursor && CraftMenu.subMode == 2) {
                UiLayout.drawElement(graphics, 1, CraftMenu.rightTab.size() - rightRowIdx + 15);
            }
            GameWorld.drawSprite(graphics, CraftMenu.popup);
            final short[] labelRect = UiLayout.getRect(1, CraftMenu.rightTab.size() - rightRowIdx + 25);
            final int labelX = labelRect[0] + (labelRect[2] >> 1) - UiLayout.offsetX - 10;
            final int labelY = labelRect[1] + (labelRect[3] >> 1) - UiLayout.offsetY - 6;
            MathUtil.drawNumber(graphics, rightImg, item.getSubtype() + "", labelX + 10, labelY + 2, 17, 11);
        }
        if (CraftMenu.secondListActive) {
            UiLayout.getRect(9, 1);
            UiLayout.drawSprite(UiLayout.menuSprites, graphics, UiLayout.getAnimationId(9, 1), CraftMenu.actionIndex, 9, 1);
            UiLayout.drawWrappedText(graphics, CraftMenu.rightTab.current().getDescription(), 9, 2, 20, 16777215, 0, 0, 0);
        }
        // One message at a time, in this priority order, matching the order updateInventory
        // dismisses them.
        if (CraftMenu.showingDecomposeResult) {
            MathUtil.showMessage(graphics, CraftMenu.decomposeResultText, null, null, 65280, 0);
        }
        else if (CraftMenu.showingDecomposeFail) {
            MathUtil.showMessage(graphics, CraftMenu.decomposeFailMsg, null, null, 65280, 0);
        }
        else if (CraftMenu.showingNoDecompose) {
            MathUtil.showMessage(graphics, CraftMenu.noDecomposeMsg, null, null, 65280, 0);
        }
        else if (CraftMenu.showingNoUse) {
            MathUtil.showMessage(graphics, CraftMenu.noUseMsg, null, null, 65280, 0);
        }
    }

    /**
     * Setup for the skill screen: list code 7 and cursor 1. Input is cleared so the confirm that
     * opened the mode does not also spend a point.
     */
    private static void resetLists() {
        CraftMenu.leftTab.load(7);
        Input.clear();
        CraftMenu.leftTab.cursor = 1;
    }

    /**
     * Skill screen with two entries and a cursor of 0 or 1: key 1 moves from 0 to 1 and key 2 from
     * 1 to 0.
     */
    private static void updateSkillUpgrade() {
        final PlayerScene p = GameWorld.player;
        // These two messages take the first key and stop the frame. The level-up message does not
        // return: it is dismissed and the list refreshed, and the rest of this frame still runs.
        if (CraftMenu.showingNoSkillPoint || CraftMenu.showingMaxSkill) {
            if (Input.anyPressed()) {
                CraftMenu.showingMaxSkill = false;
                CraftMenu.showingNoSkillPoint = false;
                Input.clear();
            }
            return;
        }
        if (CraftMenu.showingLevelUp && Input.anyPressed()) {
            CraftMenu.showingMaxSkill = false;
            CraftMenu.showingNoSkillPoint = false;
            CraftMenu.showingLevelUp = false;
            Input.clear();
            CraftMenu.leftTab.refresh();
        }
        if (Input.isPressed(1)) {
            if (CraftMenu.leftTab.cursor == 0) {
                CraftMenu.leftTab.cursor = 1;
            }
        }
        else if (Input.isPressed(2) && CraftMenu.leftTab.cursor == 1) {
            CraftMenu.leftTab.cursor = 0;
        }
        if (Input.isPressed(8192)) {
            if (GameWorld.prevState == 15 || GameWorld.prevState == 16 || GameWorld.prevState == 18) {
                GameWorld.changeState(16);
            }
            else {
                pushMode(14);
            }
            Input.clear();
        }
        else if (Input.isPressed(20480) || Input.isHeld(20480)) {
            if (p.stats[36] <= 0) {
                CraftMenu.showingNoSkillPoint = true;
                return;
            }
            // A required class below 0 marks the skill as maxed.
            if (CraftMenu.leftTab.current().getRequiredClass() < 0) {
                CraftMenu.showingMaxSkill = true;
                return;
            }
            // Each point raises the skill's progress counter, data[4], by one. When it reaches the
            // cost in column 6 of potionInfo, a new item is created from column 2 and replaces the
            // old one in every quick slot that holds it by reference. The list entry is refreshed
            // only when the level-up message is dismissed. Example: cost 5, progress 4, one press
            // gives 5 ≥ 5 and the swap happens.
            final short proficiencyCost = GameData.potionInfo[CraftMenu.leftTab.current().getId()][6];
            --p.stats[36];
            ++CraftMenu.leftTab.current().data[4];
            if (CraftMenu.leftTab.current().data[4] >= proficiencyCost) {
                final GameItem newItem = GameItem.create(2, GameData.potionInfo[CraftMenu.leftTab.current().getId()][2]);
                for (int i = 0; i < p.quickSlots.length; ++i) {
                    if (p.quickSlots[i] == CraftMenu.leftTab.current()) {
                        p.quickSlots[i] = newItem;
                    }
                }
                CraftMenu.showingLevelUp = true;
                Input.clear();
            }
        }
    }

    /**
     * Draws the skill points, each skill's level value, its progress as text and as a bar, and a
     * description chosen by the cursor.
     */
    private static void renderSkillUpgrade(final Graphics graphics) {
        UiLayout.drawSprite(UiLayout.menuSprites, graphics, 8, 3, 0, 0);
        final short[] rect = UiLayout.getRect(3, 10);
        // The highlight frame is drawn only when the cursor is on 0.
        if (CraftMenu.leftTab.cursor != 1) {
            UiLayout.drawImageFrame(graphics, 3, 1, rect[0] + (rect[2] >> 1) + 1, rect[1] + (rect[3] >> 1), false);
        }
        UiLayout.loadPanelRect(3, 2);
        MathUtil.drawNumber(graphics, GameWorld.numberImages[3], CraftMenu.player.stats[36] + "", CraftMenu.panelRect[0] + 4, CraftMenu.panelRect[1] + 1, 20, 10);
        UiLayout.loadPanelRect(3, 5);
        int labelX = 0;
        // A required value of -1 is shown as 10 × (idx + 1), and each shown value is required - 10
        // × idx. Example: idx 1 with -1 shows 20 - 10 = 10; idx 0 with 7 shows 7.
        for (int idx = 0; idx < 2; ++idx) {
            final GameItem item = CraftMenu.leftTab.get(idx);
            int required = item.getRequiredClass();
            if (required == -1) {
                required = 10 * (idx + 1);
            }
            final int val = required - 10 * idx;
            UiLayout.loadPanelRect(3, 6 - idx);
            MathUtil.drawNumber(graphics, GameWorld.numberImages[3], val + "", CraftMenu.panelRect[0], CraftMenu.panelRect[1], 20, 11);
        }
        for (int idx = 0; idx < 2; ++idx) {
            final int skillId = CraftMenu.leftTab.get(idx + CraftMenu.leftTab.scrollOffset()).getId();
            final short req = GameData.potionInfo[skillId][6];
            final int cur = CraftMenu.leftTab.get(idx + CraftMenu.leftTab.scrollOffset()).data[4];
            if (CraftMenu.leftTab.get(idx).getRequiredClass() != -1) {
                UiLayout.loadPanelRect(3, 9 - idx);
                final int digitW = GameWorld.numberImages[3].getWidth() / 10;
                MathUtil.drawNumber(graphics, GameWorld.numberImages[3], cur + "", CraftMenu.panelRect[0], CraftMenu.panelRect[1], 20, 10);
                // After the current count, a 5-pixel-wide glyph is cut from the right edge of the
                // digit strip as a separator, and the cost is drawn 10 pixels past the digits.
                // With a digit width of 8 and cur = 12, the glyph sits at x + 19 and the cost at x
                // + 26.
                graphics.drawRegion(GameWorld.numberImages[3], GameWorld.numberImages[3].getWidth() - 5, 0, 5, GameWorld.numberImages[3].getHeight(), 0, CraftMenu.panelRect[0] + MathUtil.digitCount(cur) * digitW + 3, CraftMenu.panelRect[1], 0);
                labelX = CraftMenu.panelRect[0] + MathUtil.digitCount(cur) * digitW + 10;
                MathUtil.drawNumber(graphics, GameWorld.numberImages[3], req + "", labelX, CraftMenu.panelRect[1], 20, 10);
                UiLayout.loadPanelRect(3, 4 - idx);
                // The fill covers the unearned part of the bar. Example: width 60, cur 2, req 5
                // gives a fill starting 24 pixels in and 36 pixels wide. A cost of 0 covers the
                // whole bar, which also avoids dividing by zero.
                if (req != 0) {
                    graphics.fillRect(CraftMenu.panelRect[0] + CraftMenu.panelRect[2] * cur / req, CraftMenu.panelRect[1], CraftMenu.panelRect[2] - CraftMenu.panelRect[2] * cur / req, CraftMenu.panelRect[3]);
                }
                else {
                    graphics.fillRect(CraftMenu.panelRect[0], CraftMenu.panelRect[1], CraftMenu.panelRect[2], CraftMenu.panelRect[3]);
                }
            }
        }
        String msg1 = "从暗黑空间获得能量，攻击敌人";
        String msg2 = "召唤死亡之锥攻击敌人";
        String msg = null;
        // Cursor 1 shows the first description and cursor 0 the second.
        if (CraftMenu.leftTab.cursor == 1) {
            msg = msg1;
        }
        else {
            msg = msg2;
        }
        UiLayout.drawWrappedText(graphics, msg, 3, 7, UiLayout.getAnchor(3, 7), 15984538, -1, CraftMenu.leftTab.cursor, 1);
        if (CraftMenu.showingLevelUp) {
            MathUtil.showMessage(graphics, CraftMenu.levelUpMsg, null, null, 65280, 0);
        }
        else if (CraftMenu.showingNoSkillPoint) {
            MathUtil.showMessage(graphics, CraftMenu.noSkillPointMsg, null, null, 65280, 0);
        }
        else if (CraftMenu.showingMaxSkill) {
            MathUtil.showMessage(graphics, CraftMenu.maxSkillMsg, null, null, 65280, 0);
        }
    }

    public static final void setPhase(final byte phase) {
        CraftMenu.phase = phase;
    }

    public static final byte getPhase() {
        return CraftMenu.phase;
    }

    /**
     * Shop setup. Lists depend on shopType: 0 loads 1 and 4, 1 loads 2 and 5, 2 loads 2 and 6. Any
     * other shopType keeps whatever the lists held. Dialog, quantity, cost and all messages are
     * reset.
     */
    public static final void openForge() {
        CraftMenu.showingNotEnoughGold = false;
        CraftMenu.showingNotEnoughItem = false;
        CraftMenu.showingBuySuccess = false;
        CraftMenu.showingExchangeSuccess = false;
        CraftMenu.batchCount = 1;
        CraftMenu.tradeActive = false;
        if (CraftMenu.shopType == 0) {
            CraftMenu.leftTab.load(1);
            CraftMenu.rightTab.load(4);
        }
        else if (CraftMenu.shopType == 1) {
            CraftMenu.leftTab.load(2);
            CraftMenu.rightTab.load(5);
        }
        else if (CraftMenu.shopType == 2) {
            CraftMenu.leftTab.load(2);
            CraftMenu.rightTab.load(6);
        }
        CraftMenu.leftTab.refresh();
        CraftMenu.rightTab.refresh();
        CraftMenu.batchPending = false;
        CraftMenu.totalCost = 0;
        CraftMenu.showingBagFull = false;
    }

    /**
     * Empties both shared lists, which every screen relies on setup to reload.
     */
    public static final void clearLists() {
        CraftMenu.rightTab.clear();
        CraftMenu.leftTab.clear();
    }

    /**
     * The first four messages are dismissed only in a frame with a key pressed, and then the frame
     * ends. The bag-full message swallows every frame until a key dismisses it.
     */
    public static final void updateForge() {
        if (Input.anyPressed() && CraftMenu.showingNotEnoughGold) {
            CraftMenu.showingNotEnoughGold = false;
            return;
        }
        if (Input.anyPressed() && CraftMenu.showingBuySuccess) {
            CraftMenu.showingBuySuccess = false;
            return;
        }
        if (Input.anyPressed() && CraftMenu.showingExchangeSuccess) {
            CraftMenu.showingExchangeSuccess = false;
            return;
        }
        if (Input.anyPressed() && CraftMenu.showingNotEnoughItem) {
            CraftMenu.showingNotEnoughItem = false;
            return;
        }
        if (CraftMenu.showingBagFull) {
            if (Input.anyPressed()) {
                CraftMenu.showingBagFull = false;
            }
            return;
        }
        // The first confirm opens the quantity dialog at 1. A confirm while it is open trades, and
        // the dialog stays open after a trade.
        if (Input.isPressed(20480)) {
            if (!CraftMenu.tradeActive) {
                CraftMenu.tradeActive = true;
                CraftMenu.batchCount = 1;
                CraftMenu.batchPending = true;
                return;
            }
            if (CraftMenu.tradeActive) {
                // Exchange: needs 10 × batchCount of the item counted under id + 20. It pays price
                // × batchCount gold into stats[14] and discards that many units from the current
                // row's slot. Example: batch 3 at price 50 needs 30 units and pays 150.
                if (CraftMenu.shopType == 2) {
                    CraftMenu.totalCost = CraftMenu.rightTab.current().getPrice() * CraftMenu.batchCount;
                    if (CraftMenu.player.countItems(CraftMenu.rightTab.current().getId() + 20) < 10 * CraftMenu.batchCount) {
                        CraftMenu.showingNotEnoughItem = true;
                        return;
                    }
                    if (CraftMenu.player.countItems(CraftMenu.rightTab.current().getId() + 20) >= 10 * CraftMenu.batchCount) {
                        CraftMenu.showingExchangeSuccess = true;
                        CraftMenu.player.stats[14] += CraftMenu.totalCost;
                        CraftMenu.player.discardItem(CraftMenu.rightTab.current().getSlot(), 10 * CraftMenu.batchCount);
                        CraftMenu.leftTab.refresh();
                        CraftMenu.leftTab.load(2);
                        return;
                    }
                }
                else {
                    // Buying: gold is checked first, then room. Counter 1 allows at most 10
                    // entries in leftTab and counter 0 at most 15, counting the batch. Example: 13
                    // held plus a batch of 3 at counter 0 gives 16 > 15, so the bag-full message
                    // shows.
                    CraftMenu.totalCost = CraftMenu.rightTab.current().getPrice() * CraftMenu.batchCount;
                    if (CraftMenu.totalCost > CraftMenu.player.stats[14]) {
                        CraftMenu.showingNotEnoughGold = true;
                        return;
                    }
                    if ((CraftMenu.shopType == 1 && CraftMenu.leftTab.size() + CraftMenu.batchCount > 10) || (CraftMenu.shopType == 0 && CraftMenu.leftTab.size() + CraftMenu.batchCount > 15)) {
                        CraftMenu.showingBagFull = true;
                        return;
                    }
                    if (CraftMenu.totalCost <= CraftMenu.player.stats[14]) {
                        CraftMenu.showingBuySuccess = true;
                        CraftMenu.player.stats[14] -= CraftMenu.totalCost;
                        // One item per unit, built from the row's data[0] and data[1]. Counter 0
                        // adds to the inventory and counter 1 to the backpack, and the left list
                        // is reloaded after each item so its size stays current.
                        for (int i = 0; i < CraftMenu.batchCount; ++i) {
                            final GameItem purchasedItem = GameItem.create(CraftMenu.rightTab.current().data[0], CraftMenu.rightTab.current().data[1]);
                            if (CraftMenu.shopType == 0) {
                                CraftMenu.player.addToInventory(purchasedItem);
                                CraftMenu.leftTab.refresh();
                                CraftMenu.leftTab.load(1);
                            }
                            else if (CraftMenu.shopType == 1) {
                                CraftMenu.player.addToBackpack(purchasedItem);
                                CraftMenu.leftTab.refresh();
                                CraftMenu.leftTab.load(2);
                            }
                        }
                        return;
                    }
                }
            }
        }
        // With the dialog open, left and right change the quantity. With it closed, they switch
        // between counters 0 and 1 and rerun openForge, which counter 2 does not allow.
        if (Input.isPressed(4) && CraftMenu.tradeActive) {
            if (CraftMenu.batchCount > 1) {
                --CraftMenu.batchCount;
            }
        }
        else if (Input.isPressed(8) && CraftMenu.tradeActive) {
            ++CraftMenu.batchCount;
        }
        else if (Input.isPressed(4) && CraftMenu.shopType < 2) {
            CraftMenu.shopType = 0;
            openForge();
        }
        else if (Input.isPressed(8) && CraftMenu.shopType < 2) {
            CraftMenu.shopType = 1;
            openForge();
        }
        // Keys 1 and 2 move the row cursor with wrap-around, but only while the dialog is closed.
        if (Input.isPressed(1) && !CraftMenu.tradeActive) {
            final ItemList rightTab = CraftMenu.rightTab;
            --rightTab.cursor;
            if (CraftMenu.rightTab.cursor < 0) {
                CraftMenu.rightTab.cursor = CraftMenu.rightTab.size() - 1;
            }
        }
        else if (Input.isPressed(2) && !CraftMenu.tradeActive) {
            final ItemList rightTab2 = CraftMenu.rightTab;
            ++rightTab2.cursor;
            if (CraftMenu.rightTab.cursor > CraftMenu.rightTab.size() - 1) {
                CraftMenu.rightTab.cursor = 0;
            }
        }
        // Back closes an open dialog. With the dialog closed and nothing pending, back clears both
        // lists and leaves to state 16 if the shop was opened from there, otherwise to state 4.
        if (Input.isPressed(8192) && CraftMenu.tradeActive) {
            CraftMenu.tradeActive = false;
            CraftMenu.batchPending = false;
        }
        else {
            if (Input.isPressed(8192) && !CraftMenu.tradeActive && !CraftMenu.batchPending) {
                if (GameWorld.prevState == 16) {
                    clearLists();
                    GameWorld.changeState(GameWorld.prevState);
                }
                else {
                    clearLists();
                    GameWorld.changeState(4);
                }
                return;
            }
        }
    }

    /**
     * Background depends on shopType, then gold, a scroll thumb, the current row's description,
     * three visible rows, the dialog if open, and one message.
     */
    public static final void renderForge(final Graphics graphics) {
        if (CraftMenu.shopType == 0) {
            UiLayout.drawElement(graphics, 5, 0);
        }
        else if (CraftMenu.shopType == 1) {
            UiLayout.drawImageFrame(graphics, 5, 1, 120, 160, false);
        }
        else if (CraftMenu.shopType == 2) {
            UiLayout.drawImageFrame(graphics, 5, 3, 120, 160, false);
        }
        if (GameWorld.numberImages[1] != null) {
            UiLayout.loadPanelRect(5, 13);
            MathUtil.drawNumber(graphics, GameWorld.numberImages[1], GameWorld.player.stats[14] + "", CraftMenu.panelRect[0], CraftMenu.panelRect[1] + 2, 20, 12);
        }
        // The arrow frame shows the cursor's position: 6 at the first row, 8 at the last row, 7 in
        // between.
        int arrowFrame = 0;
        if (CraftMenu.rightTab.cursor < 1) {
            arrowFrame = 6;
        }
        else if (CraftMenu.rightTab.cursor >= CraftMenu.rightTab.size() - 1) {
            arrowFrame = 8;
        }
        else {
            arrowFrame = 7;
        }
        UiLayout.drawSprite(UiLayout.menuSprites, graphics, 1, 1, 5, arrowFrame);
        UiLayout.loadPanelRect(5, 12);
        final int scrollTop = CraftMenu.panelRect[1] + 6;
        final int scrollBottom = CraftMenu.panelRect[1] + CraftMenu.panelRect[3] - 17;
        int scrollY = 0;
        // Example: a panel at y 100 with height 120 gives a track from 106 to 203. With 10 rows
        // and cursor 4, the thumb sits at 106 + 4 × 97 / 10 = 144.
        if (CraftMenu.rightTab.cursor < 1) {
            scrollY = scrollTop;
        }
        else if (CraftMenu.rightTab.cursor >= CraftMenu.rightTab.size() - 1) {
            scrollY = scrollBottom;
        }
        else {
            scrollY = scrollTop + CraftMenu.rightTab.cursor * (scrollBottom - scrollTop) / CraftMenu.rightTab.size();
        }
        UiLayout.drawImageFrame(graphics, 4, 2, CraftMenu.panelRect[0] + 3, scrollY, false);
        TextRenderer.drawBox(graphics, CraftMenu.rightTab.current().getDescription(), 0, 45, 215, 200, 40, 20, 16777215, 0);
        int drawIdx = 0;
        // Cursor 0 shows rows 0 to 2. A cursor up to size - 3 shows cursor - 1 to cursor + 1.
        // Later cursors show the last three rows. Example with 6 rows: cursor 3 shows 2, 3, 4 and
        // cursor 5 shows 3, 4, 5.
        for (int row = 0; row < 3; ++row) {
            if (CraftMenu.rightTab.cursor < 1) {
                drawIdx = CraftMenu.rightTab.cursor + row;
            }
            else if (CraftMenu.rightTab.cursor >= 1 && CraftMenu.rightTab.cursor <= CraftMenu.rightTab.size() - 3) {
                drawIdx = CraftMenu.rightTab.cursor + row - 1;
            }
            else if (CraftMenu.rightTab.cursor > CraftMenu.rightTab.size() - 3) {
                drawIdx = CraftMenu.rightTab.size() - 3 + row;
            }
            final GameItem item = CraftMenu.rightTab.get(drawIdx);
            UiLayout.drawLabel(graphics, item.getName(), 5, 2 + row, 16777215, 0, 20);
            showPopupOnTile(5, 6 + row, item.getIconId());
            GameWorld.drawSprite(graphics, CraftMenu.popup);
            UiLayout.drawLabel(graphics, item.getPrice() + "", 5, 9 + row, 16777215, 0, 20);
        }
        // The exchange dialog adds a unit suffix to the quantity. Both dialogs show the total as
        // price × quantity, the same value updateForge charges or pays.
        if (CraftMenu.tradeActive) {
            MathUtil.fillFrame(graphics, 42, 88, 154, 84, 870484);
            UiLayout.drawImageFrame(graphics, 19, 0, 120, 130, false);
            if (CraftMenu.shopType == 2) {
                MathUtil.drawString(graphics, "兑换", 117, 95, 17, 16777215, 0);
                MathUtil.drawString(graphics, "确定", 66, 146, 17, 16777215, 0);
                MathUtil.drawString(graphics, "返回", 178, 146, 17, 16777215, 0);
                MathUtil.drawString(graphics, CraftMenu.rightTab.current().getPrice() * CraftMenu.batchCount + "", 114, 142, 17, 16777215, 0);
                MathUtil.drawString(graphics, CraftMenu.batchCount + "组", 114, 120, 17, 16777215, 0);
            }
            else {
                MathUtil.drawString(graphics, "购买", 117, 95, 17, 16777215, 0);
                MathUtil.drawString(graphics, "确定", 66, 146, 17, 16777215, 0);
                MathUtil.drawString(graphics, "返回", 178, 146, 17, 16777215, 0);
                MathUtil.drawString(graphics, CraftMenu.rightTab.current().getPrice() * CraftMenu.batchCount + "", 114, 142, 17, 16777215, 0);
                MathUtil.drawString(graphics, CraftMenu.batchCount + "", 114, 120, 17, 16777215, 0);
            }
        }
        // One message at a time, in this priority order.
        if (CraftMenu.showingBuySuccess) {
            MathUtil.showMessage(graphics, CraftMenu.buySuccessMsg, null, null, 65280, 0);
        }
        else if (CraftMenu.showingExchangeSuccess) {
            MathUtil.showMessage(graphics, CraftMenu.exchangeSuccessMsg, null, null, 65280, 0);
        }
        else if (CraftMenu.showingNotEnoughGold) {
            MathUtil.showMessage(graphics, CraftMenu.notEnoughGoldMsg, null, null, 65280, 0);
        }
        else if (CraftMenu.showingBagFull) {
            MathUtil.showMessage(graphics, CraftMenu.bagFullMsg, null, null, 65280, 0);
        }
        else if (CraftMenu.showingNotEnoughItem) {
            MathUtil.showMessage(graphics, CraftMenu.notEnoughItemMsg, null, null, 65280, 0);
        }
    }

    /**
     * Mode 0 uses hint 2 of group 7, mode 1 hint 1; any other mode draws none.
     */
    public static final void renderHint(final Graphics graphics, final int mode) {
        switch (mode) {
            case 0: {
                UiLayout.drawHint(graphics, 7, 2);
                break;
            }
            case 1: {
                UiLayout.drawHint(graphics, 7, 1);
                break;
            }
            default: {}
        }
    }

    public static final void resetHelpCursor() {
        UiLayout.helpView.scroll = 0;
    }

    public static final void renderFrame(final Graphics graphics, final int frame, final int x, final boolean mirror) {
        UiLayout.drawFrame(graphics, frame, x, mirror);
    }

    /**
     * Draws stat 19 centered over its rect (anchor 17, top and horizontal center) and two sprites
     * chosen by stat 34. Black covers the empty part of each bar: width × current / max, so
     * stats[1] and stats[3] must be non-zero. Example: a 50-pixel bar at 30 of 100 gives w = 15,
     * so 35 pixels are covered from x + 15.
     */
    public static final void renderStatusPanel(final Graphics graphics) {
        final short[] rect = UiLayout.getRect(11, 2);
        MathUtil.drawNumber(graphics, GameWorld.numberImages[1], GameWorld.player.stats[19] + "", rect[0] + (rect[2] >> 1), rect[1], 17, 10);
        UiLayout.drawSprite(UiLayout.statusSprites, graphics, 0, GameWorld.player.stats[34], 11, 1);
        UiLayout.drawSprite(UiLayout.statusSprites, graphics, 1, GameWorld.player.stats[34], 11, 4);
        graphics.setColor(0);
        final short[] hpBar = UiLayout.getRect(11, 5);
        final int w = hpBar[2] * GameWorld.player.stats[0] / GameWorld.player.stats[1];
        graphics.fillRect(hpBar[0] + w, hpBar[1], hpBar[2] - w, hpBar[3] + 1);
        final short[] staminaBar = UiLayout.getRect(11, 3);
        final int staminaW = staminaBar[2] * GameWorld.player.stats[2] / GameWorld.player.stats[3];
        graphics.fillRect(staminaBar[0] + staminaW, staminaBar[1], staminaBar[2] - staminaW, staminaBar[3] + 1);
    }

    /**
     * The background and frame are drawn even with nothing equipped. The item details and messages
     * need equipList.
     */
    private static void renderEquipList(final Graphics graphics) {
        MathUtil.fillFrame(graphics, 38, 62, 164, 196, 14408662);
        final short[] frameRect = UiLayout.getRect(2, 3);
        MathUtil.fillFrame(graphics, frameRect[0] - UiLayout.offsetX, frameRect[1] - UiLayout.offsetY, frameRect[2], frameRect[3], 13463096);
        UiLayout.drawElement(graphics, 2, 0);
        if (CraftMenu.equipList == null) {
            return;
        }
        UiLayout.loadPanelRect(2, 2);
        showPopupAt(5, CraftMenu.panelRect[0] + 12, CraftMenu.panelRect[1] + 12, CraftMenu.equipList[CraftMenu.listIndex].getIconId());
        GameWorld.drawSprite(graphics, CraftMenu.popup);
        MathUtil.drawString(graphics, CraftMenu.itemTitle, CraftMenu.panelRect[0] + 12, CraftMenu.panelRect[1] - 22, 17, 16777215, 0);
        final short[] textRect = UiLayout.getRect(2, 5);
        // The three detail strings are joined with '&', the same separator refreshDetails puts
        // inside itemInfo.
        TextRenderer.drawBox(graphics, CraftMenu.attackLine + "&" + CraftMenu.itemStatus + "&" + CraftMenu.itemInfo, 0, textRect[0] - UiLayout.offsetX, textRect[1] - UiLayout.offsetY + 5, textRect[2], textRect[3] + 10, 17, 15984538, -1);
        // Shown after a successful forge, when levelUp has already run, so the name line carries
        // the new level.
        if (CraftMenu.showingUpgradeResult) {
            final short[] resultRect = UiLayout.getRect(10, 1);
            final int resultX = resultRect[0] - UiLayout.offsetX;
            final int resultY = resultRect[1] - UiLayout.offsetY;
            MathUtil.fillTranslucent(graphics, resultX, resultY, resultRect[2], resultRect[3], -268435456);
            UiLayout.drawSprite(UiLayout.menuSprites, graphics, UiLayout.getAnimationId(10, 1), 0, 10, 1);
            MathUtil.drawString(graphics, CraftMenu.upgradeSuccessMsg, resultX + 20, resultY + 10, 0, 65280, 0);
            final GameItem item = CraftMenu.equipList[CraftMenu.listIndex];
            MathUtil.drawString(graphics, item.getName() + "等级" + item.getLevel(), resultX + 20, resultY + 32, 0, 16777215, 0);
            MathUtil.drawString(graphics, item.getDescription(), resultX + 20, resultY + 60, 0, 16777215, 0);
        }
        if (CraftMenu.showingNoMaterial) {
            MathUtil.showMessage(graphics, CraftMenu.noMaterialMsg, null, null, 65280, 0);
        }
        if (CraftMenu.showingFullMsg) {
            MathUtil.showMessage(graphics, CraftMenu.fullMsg, null, null, 65280, 0);
        }
        if (CraftMenu.showingUpgradeFailure) {
            final short[] failRect = UiLayout.getRect(10, 1);
            final int resultX = failRect[0] - UiLayout.offsetX;
            final int resultY = failRect[1] - UiLayout.offsetY;
            MathUtil.fillTranslucent(graphics, resultX, resultY, failRect[2], failRect[3], -268435456);
            UiLayout.drawSprite(UiLayout.menuSprites, graphics, UiLayout.getAnimationId(10, 1), 0, 10, 1);
            MathUtil.drawString(graphics, CraftMenu.upgradeFailureMsg, resultX + 20, resultY + 10, 0, 65280, 0);
            final GameItem item = CraftMenu.equipList[CraftMenu.listIndex];
            MathUtil.drawString(graphics, item.getName() + "等级" + item.getLevel(), resultX + 20, resultY + 30, 0, 16777215, 0);
            MathUtil.drawString(graphics, item.getDescription(), resultX + 20, resultY + 60, 0, 16777215, 0);
        }
    }

    /**
     * Fills the detail strings for equipList[listIndex] and sets the two flags the forge action
     * checks. Needs a non-null equipList and an index in range. Returns early for a max-level
     * item, leaving cannotAfford as it was, which does not matter because updateEquipList tests
     * maxedOut first.
     */
    public static final void refreshDetails() {
        final GameItem item = CraftMenu.equipList[CraftMenu.listIndex];
        CraftMenu.itemTitle = item.getName() + "等级" + item.data[4];
        CraftMenu.attackLine = "攻击:" + item.stats[4];
        if (item.isMaxLevel()) {
            CraftMenu.itemStatus = "装备等级已满！";
            CraftMenu.itemInfo = " ";
            CraftMenu.maxedOut = true;
            return;
        }
        final int nextLevel = item.getLevel() + 1;
        String materialName = " ";
        // Ids below 10 use the first material name and the attack growth, delta[4]. Ids of 10 and
        // above use the second material name and the defense growth, delta[5].
        if (item.getId() < 10) {
            materialName = "攻击之石 ";
        }
        else if (item.getId() >= 10) {
            materialName = "防御之石 ";
        }
        final int needed = item.getCount(nextLevel);
        final int have = GameWorld.player.countPotions(item);
        // Example: needing 3 while holding 2 sets cannotAfford, and holding 3 or more clears it.
        if (needed > have) {
            CraftMenu.cannotAfford = true;
        }
        else {
            CraftMenu.cannotAfford = false;
        }
        CraftMenu.itemStatus = "现有" + materialName + have;
        // The growth is taken for the next level, level + 1.
        final int[] delta = item.getGrowth(item.getLevel() + 1);
        if (item.getId() < 10) {
            final int dmgBoost = delta[4];
            CraftMenu.itemInfo = "打造后攻击 + " + dmgBoost + "&需消耗" + materialName + needed;
        }
        else if (item.getId() >= 10) {
            final int defBoost = delta[5];
            CraftMenu.itemInfo = "打造后防御 + " + defBoost + "&需消耗" + materialName + needed;
        }
        CraftMenu.maxedOut = false;
    }

    static {
        String[] pauseMenuItems = { "继续游戏", "游戏帮助", "返回主菜单" };
        CraftMenu.firstListActive = false;
        CraftMenu.secondListActive = false;
        CraftMenu.showingDecomposeResult = false;
        CraftMenu.showingDecomposeFail = false;
        CraftMenu.decomposeSuccessPrefix = "恭喜，成功分解出一块";
        CraftMenu.decomposeFailMsg = "很遗憾，分解失败！";
        CraftMenu.noDecomposeMsg = "该装备不允许分解！";
        CraftMenu.noUseMsg = "该物品不可在此界面使用！";
        CraftMenu.decomposeResultText = "";
        CraftMenu.showingNoDecompose = false;
        CraftMenu.showingNoUse = false;
        CraftMenu.levelUpMsg = "恭喜，技能已升级！";
        CraftMenu.noSkillPointMsg = "没有技能点了";
        CraftMenu.maxSkillMsg = "技能已达最高等级";
        CraftMenu.phase = 0;
        CraftMenu.tradeActive = false;
        CraftMenu.batchCount = 0;
        CraftMenu.batchPending = false;
        CraftMenu.showingBuySuccess = false;
        CraftMenu.showingExchangeSuccess = false;
        CraftMenu.showingNotEnoughGold = false;
        CraftMenu.showingNotEnoughItem = false;
        CraftMenu.buySuccessMsg = "购买成功";
        CraftMenu.exchangeSuccessMsg = "兑换成功";
        CraftMenu.notEnoughGoldMsg = "金钱不足";
        CraftMenu.bagFullMsg = "背包空间不足";
        CraftMenu.notEnoughItemMsg = "物品不足";
        CraftMenu.showingBagFull = false;
        // All four options start unchecked, so the options panel shows no check marks or
        // descriptions until something else sets these flags.
        CraftMenu.itemChecked = new boolean[] { false, false, false, false };
        skillDescriptions = new String[] { "灵魂之刃，可剥夺死者灵魂，用来提升自身的技能", "艾瓦娜忠诚的伙伴，可以发动星月之光攻击敌人", "被恶魔保存下来的天使翅膀，按“#”键可以飞行", "传说中王者之戒，可以提升20%暴击率" };
        CraftMenu.upgradeSuccessMsg = "恭喜，打造成功！";
        CraftMenu.fullMsg = "装备等级已满";
        CraftMenu.noMaterialMsg = "材料不够";
        CraftMenu.upgradeFailureMsg = "很遗憾，打造失败！";
        // All twelve position pairs start at -1 in both coordinates.
        CraftMenu.slotPositions = new int[12][2];
        for (int row = 0; row < CraftMenu.slotPositions.length; ++row) {
            CraftMenu.slotPositions[row][0] = -1;
            CraftMenu.slotPositions[row][1] = -1;
        }
        CraftMenu.panelRect = new int[] { 0, 0, 0, 0 };
        CraftMenu.ready = false;
        String[] numberStrings = { "1", "10", "13", "10", "6", "8", "2" };
    }
}
