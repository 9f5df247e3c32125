/*
 * Runs a five-tab in-game menu for party status, equipment, items, skills and system commands,
 * with its state held in static fields. paint and update each switch on tabIndex, and each tab
 * then switches on its own mode byte to pick a list, popup or sub-screen, so the painter and the
 * input handler for a mode read the same fields. Tabs change and the menu closes only through
 * updateTabNav, which each tab calls from its top-level mode alone, so no popup can be left open
 * behind another tab. In the item tab, setMode rebuilds allowedFlags before each popup that reads
 * it. open must run before the first paint, because drawTabIcons draws the icon strip that open
 * loads.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member except self is static, so one shared menu state carries over from one opening of
 * the screen to the next.
 */
public class StatusMenu {
    public StatusMenu self = this;

    /**
     * Vertical strip with one 11 px icon row per tab, loaded by open; releaseImages leaves it
     * loaded.
     */
    private static Image2 statusIcon;
    /**
     * Selected tab: 0 status, 1 equipment, 2 items, 3 skills, 4 system, in the order paint and
     * update dispatch on; updateTabNav wraps it within 0..4.
     */
    private static byte tabIndex = 0;
    /**
     * Mode of tab 0: 0 while picking a party row with charIndex, 1 while the character sheet is
     * shown and attrIndex moves over its attributes.
     */
    private static byte skillMode = 0;
    /**
     * Mode of tab 1: 0 while picking a member with equipCharIndex, 1 while equipSlot moves over
     * that member's three slots.
     */
    private static byte equipMode = 0;
    /**
     * Mode of tab 2: 0 item list, 1 action popup, 2 member popup, 3 confirmation that empties the
     * slot, 4 town list; paint and update both switch on it.
     */
    private static byte itemMode = 0;
    /**
     * Mode of tab 3: 0 while picking a member with skillCharIndex, 1 while skillSlot moves over
     * the 20-slot grid.
     */
    private static byte skillSubState = 0;
    /**
     * Mode of tab 4: 0 command list, 1 help screen, 2 options screen; both sub-screens return to 0
     * on code 1.
     */
    private static byte systemMode = 0;
    private static byte townIndex = 0;
    /**
     * Party row shared by the status rows and the character sheet, so changing member on the sheet
     * also moves the row cursor behind it.
     */
    private static byte charIndex = 0;
    /**
     * Cursor over the five editable attributes, wrapped within 0..4, and also the index into stats
     * that a spent point raises.
     */
    private static byte attrIndex = 0;
    private static byte skillCharIndex = 0;
    private static byte skillSlot = 0;
    private static byte equipCharIndex = 0;
    private static byte equipSlot = 0;
    private static byte systemIndex = 0;
    /**
     * Absolute inventory index of the selected entry; itemScroll is the row it occupies in the
     * visible window, so the window starts at itemIndex - itemScroll.
     */
    private static byte itemIndex = 0;
    private static byte itemScroll = 0;
    /**
     * Cursor in the action popup; updateItemAction reads it again to choose between swapping into
     * a slot (0) and using up the item (1).
     */
    private static byte itemDetailIndex = 0;
    /**
     * Cursor in the member popup and the party index that the chosen action is applied to.
     */
    private static byte swapIndex = 0;
    /**
     * Three enable flags shared by the action popup and the member popup; setMode builds a new
     * array on entering either, so the flags belong to whichever of the two is showing.
     */
    private static boolean[] allowedFlags;
    /**
     * Item list height in rows, recomputed by every paint and also read by updateItemSelect, so
     * list scrolling uses the value from the last frame drawn.
     */
    private static int visibleRows;
    /**
     * Map and position saved by open and handed to Game.openScene when the menu is closed from
     * updateTabNav or by the first system command.
     */
    private static int baseMap;
    private static int baseX;
    private static int baseY;
    /**
     * One skill icon strip per party row, indexed by skillCharIndex; open only allocates the array
     * and drawSkillSlot loads each strip on first use.
     */
    private static Image2[] talentImages = null;
    private static Image2 talentIcon;
    /**
     * Digit image for skill levels, loaded on first use by drawSkillSlot and not freed by
     * releaseImages.
     */
    private static Image2 numIcon;
    /**
     * Not changed in this class; when true each equipment slot gets a heading line and its height
     * grows by one font height.
     */
    private static boolean showEquipIcons = true;
    /**
     * Number of open towns among indices 0..3, set by initTownSelect together with townEnabled,
     * whose entries are all true.
     */
    private static int townCount = 0;
    private static boolean[] townEnabled;

    /**
     * Stores the map coordinates that Game.openScene receives when the menu closes, and loads shared
     * images once. Tab, cursor and mode fields are not reset here, so the menu reopens on the last
     * tab and selection.
     */
    public static void open(int map, int x, int y) {
        baseMap = map;
        baseX = x;
        baseY = y;
        Game.flush();
        if (statusIcon == null) {
            statusIcon = Image2.load("/statusIcon.png");
        }
        if (talentImages == null) {
            // Only the three slots are created here; drawSkillSlot loads each strip lazily for its
            // row.
            talentImages = new Image2[3];
        }
        if (talentIcon == null) {
            talentIcon = Image2.load("/talentN.png");
        }
        Game.flush();
    }

    /**
     * Prepares the town popup: counts which of towns 0..3 are open, enables that many entries and
     * switches the item tab to mode 4. Entry i means town i for both the name shown and the
     * destination in updateTabNav's sibling updateTownSelect, so only the count decides which
     * entries are listed. Example: with towns 0 and 2 open, townCount is 2 and entries 0 and 1 are
     * listed.
     */
    private static void initTownSelect() {
        // The cursor starts on the first entry each time the popup opens.
        townIndex = 0;
        townCount = 0;
        for (int i = 0; i < 4; i++) {
            if (GameCore.towns.isTownOpen(i)) {
                townCount++;
            }
        }
        townEnabled = new boolean[townCount];
        for (int i = 0; i < townCount; i++) {
            townEnabled[i] = true;
        }
        itemMode = 4;
    }

    /**
     * Frees the per-row skill strips and drops the array, so open allocates a new one; talentIcon
     * takes whatever Image2.release returns, and open reloads it only if that value is null.
     */
    public static void releaseImages() {
        if (talentImages != null) {
            for (int i = 0; i < talentImages.length; i++) {
                if (talentImages[i] != null) {
                    talentImages[i] = Image2.release(talentImages[i]);
                }
            }
            talentImages = null;
        }
        talentIcon = Image2.release(talentIcon);
    }

    /**
     * Draws the frame, then the current tab, then ends the frame; visibleRows is recomputed here
     * on every frame before any tab reads it.
     */
    public static void paint(Graphics g) {
        GameCore.drawFrame(g, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        int cy = ScreenConfig.offsetY;
        int ch = ScreenConfig.cursorY;
        int fh = ScreenConfig.fontHeight;
        // Height left for item rows after the header and the three-line detail area. Because cy
        // equals offsetY, this is (cursorY - 24 - fh - 3 * fh - 2) / fh; with cursorY 200 and fh
        // 16 it gives (200 - 26 - 64) / 16 = 6 rows.
        visibleRows = (ch - (cy + 24 + fh - ScreenConfig.offsetY) - (fh * 3 + 2)) / fh;
        switch (tabIndex) {
            case 0:
                drawStatusTab(g, cy);
                break;
            case 1:
                drawEquipTab(g, cy);
                break;
            case 2:
                drawItemTab(g, cy);
                break;
            case 3:
                drawSkillTab(g, cy);
                break;
            case 4:
                drawSystemTab(g, cy);
                break;
        }
        GameCore.endFrame(g);
    }

    /**
     * Draws the five tab boxes, each a fifth of cursorX wide (a 34 px pitch and 33 px boxes for
     * cursorX 170), with the cursor placed at tabIndex; tab and nameIndex only pass through to
     * drawCursor.
     */
    private static void drawTabIcons(Graphics g, int y, int tab, int nameIndex) {
        int iw = ScreenConfig.cursorX / 5;
        int ih = 13;
        GameCore.drawCursor(g, ScreenConfig.offsetX + tabIndex * iw, y, iw - 1, ih, tab, nameIndex, true, false);
        for (int i = 0; i <= 4; i++) {
            GameCore.drawBox(g, ScreenConfig.offsetX + i * iw, y, iw - 1, ih, "");
            // The clip keeps each icon inside the 11 px band of its box; it is not restored
            // afterwards, and drawItemTab resets it before drawing below the tabs.
            g.setClip(0, y + 1, ScreenConfig.screenWidth, 11);
            // icon strip: one 11 px row per tab
            g.drawImage(statusIcon.image, (ScreenConfig.offsetX + iw / 2 - 8) + i * iw, (y + ih / 2 - 5) - i * 11, 0);
        }
    }

    /**
     * Modes 1 and 2 hand the whole frame to the help or options painter, with no tab icons.
     */
    private static void drawSystemTab(Graphics g, int y) {
        switch (systemMode) {
            case 0:
                drawTabIcons(g, y, systemMode, 0);
                y += 20;
                drawSystemMenu(g, y);
                break;
            case 1:
                MenuScreen.paintHelp(g);
                break;
            case 2:
                MenuScreen.paintOptions(g);
                break;
        }
    }

    /**
     * Lists the system commands centred on screen. count comes from the string table and also
     * bounds systemIndex, while updateSystemMenu acts only on indices 0..3.
     */
    private static void drawSystemMenu(Graphics g, int y) {
        int count = GameCore.strings.getInt("status.systemSum");
        int itemW = ScreenConfig.chineseCharWidth * 7;
        int itemH = (ScreenConfig.fontHeight + 2) * count;
        // Vertical centring: with count 4 and fh 16, itemH is 72, so for y 60 and cursorY 200 the
        // block starts at 60 + (200 - 60 - 72) / 2 = 94. Rows step by fh + 1 while itemH counts fh
        // + 2, so the rows fill slightly less than itemH.
        y += (ScreenConfig.cursorY - y - itemH) / 2;
        GameCore.drawCursor(g, ScreenConfig.screenWidth / 2 - itemW / 2, y + systemIndex * (ScreenConfig.fontHeight + 1), itemW, ScreenConfig.fontHeight, systemMode, 0, false, true);
        for (int i = 0; i < count; i++) {
            String label = "";
            // Only the first box carries a title; the others get an empty label.
            if (i == 0)
                label = "System";

            GameCore.drawBox(g, ScreenConfig.screenWidth / 2 - itemW / 2, y + i * (ScreenConfig.fontHeight + 1), itemW, ScreenConfig.fontHeight, label);
            GameCore.drawText(g, GameCore.strings.get("status.system" + i), 99, 17, ScreenConfig.screenWidth / 2, y + i * (ScreenConfig.fontHeight + 1) + 1, 0, GameCore.INK, false, 0);
        }
    }

    /**
     * Equipment tab: member boxes on the left, and a panel on the right with the three slots
     * stacked, a divider and the details of the slot under the cursor. The details follow
     * equipSlot even in mode 0, so they show the slot last visited.
     */
    private static void drawEquipTab(Graphics g, int y) {
        drawTabIcons(g, y, equipMode, 0);
        y += 20;
        // Each member box gets a third of the height below the tab row.
        int listH = (ScreenConfig.cursorY - (y - ScreenConfig.offsetY)) / 3;
        int listX = ScreenConfig.offsetX;
        GameCore.drawCursor(g, listX, y + equipCharIndex * listH, ScreenConfig.chineseCharWidth + 1, listH - 1, equipMode, 0, false, true);
        for (int i = 0; i < 3; i++) {
            GameCore.drawBox(g, listX, y + i * listH, ScreenConfig.chineseCharWidth + 1, listH - 1, "");
            if (GameCore.party[i].active) {
                GameCore.drawText(g, GameCore.party[i].name, 1, 0, listX + 1, y + i * listH + listH / 2 - ScreenConfig.fontHeight, 0, GameCore.INK, false, 0);
            }
        }
        int dX = listX + (ScreenConfig.chineseCharWidth + 2);
        int dY = y;
        int dW = ScreenConfig.cursorX - (dX - ScreenConfig.offsetX);
        int dH = ScreenConfig.cursorY - (y - ScreenConfig.offsetY);
        GameCore.drawBox(g, dX, dY, dW, dH, "");
        int avail = dH - ScreenConfig.fontHeight * 3;
        int slotH = ScreenConfig.fontHeight + 6;
        if (showEquipIcons)
            slotH += ScreenConfig.fontHeight;

        // avail is the panel height minus the three font heights kept for the details, and spacing
        // splits what the slots leave into four equal gaps. With dH 150, fh 12 and headings on,
        // slotH is 30, avail 114 and spacing (114 - 90) / 4 = 6, so the slots start at dY + 6, +
        // 42 and + 78 and the divider lands at dY + 114.
        int spacing = (avail - slotH * 3) / 4;
        int slotY = dY + spacing;
        for (int i = 0; i < 3; i++) {
            drawEquipSlots(g, i, dX, slotY, ScreenConfig.cursorX - (dX - ScreenConfig.offsetX));
            slotY += slotH + spacing;
        }

        GameCore.drawLine(g, dX + 1, slotY, dX + ScreenConfig.cursorX - (dX - ScreenConfig.offsetX) - 2, slotY);
        slotY += 2;
        if (GameCore.party[equipCharIndex].active) {
            GameCore.party[equipCharIndex].equips[equipSlot].drawDetails(g, dX, slotY, ScreenConfig.cursorX - (dX - ScreenConfig.offsetX), ScreenConfig.fontHeight * 3, false, 0);
        }
    }

    /**
     * Draws one slot: an optional heading from status.equip, a boxed label of width 12 + six
     * character widths + 6 (96 for 13 px characters) centred in w, the cursor when this is
     * equipSlot, then the member's item one pixel inside the box.
     */
    private static void drawEquipSlots(Graphics g, int slot, int x, int y, int w) {
        int labelW = 12 + ScreenConfig.chineseCharWidth * 6 + 6;
        x += (w - labelW) / 2;
        if (showEquipIcons) {
            GameCore.drawText(g, GameCore.strings.getStringArray("status.equip")[slot], 99, 0, x, y, 0, GameCore.INK, false, 0);
            y += ScreenConfig.fontHeight;
        }

        // Box labels are fixed in code rather than read from the string table, and are indexed by
        // slot in the same way as equips[slot] below.
        String[] labels = new String[]{"Weapon", "Armor", "Accessory"};
        GameCore.drawBox(g, x, y, labelW, ScreenConfig.fontHeight, labels[slot]);
        // The slot cursor is drawn whenever the slot equals equipSlot, in either equipment mode.
        if (equipSlot == slot) {
            GameCore.drawCursor(g, x, y, labelW, ScreenConfig.fontHeight, equipMode, 1, false, true);
        }
        y++;
        x++;
        if (GameCore.party[equipCharIndex].active) {
            GameCore.party[equipCharIndex].equips[slot].paint(g, x, y, 0, true, 0, true);
        }
    }

    /**
     * Item tab: a header with gold and the 1-based position ("1/30" for itemIndex 0 of 30), a
     * scrolling list with a bar, and a detail box for the selected entry; the popups of modes 1 to
     * 4 are painted over it last.
     */
    private static void drawItemTab(Graphics g, int y) {
        drawTabIcons(g, y, itemMode, 0);
        y += 20;
        GameCore.drawBox(g, ScreenConfig.offsetX, y, ScreenConfig.cursorX, ScreenConfig.fontHeight, "");
        // drawTabIcons leaves the clip on its icon band and the coin lies below it, so the full
        // screen is restored first.
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        // Anchor 6 is Graphics.LEFT | Graphics.VCENTER, which centres the coin vertically on the
        // header row.
        g.drawImage(GameCore.icons.coin, ScreenConfig.offsetX + 1, y + ScreenConfig.fontHeight / 2, 6);
        GameCore.drawText(g, "" + GameCore.gold, 99, 0, ScreenConfig.offsetX + 1 + 13, y, 0, GameCore.INK, false, 0);
        GameCore.drawText(g, "" + (itemIndex + 1) + "/" + GameCore.inventorySize, 99, 24, ScreenConfig.offsetX + ScreenConfig.cursorX - 1, y, 0, GameCore.INK, false, 0);
        y += ScreenConfig.fontHeight + 1;
        GameCore.drawBox(g, ScreenConfig.offsetX, y, ScreenConfig.cursorX - 8, visibleRows * ScreenConfig.fontHeight, "");
        GameCore.drawBox(g, ScreenConfig.offsetX + (ScreenConfig.cursorX - 7), y, 7, visibleRows * ScreenConfig.fontHeight, "");
        GameCore.drawScrollBar(g, ScreenConfig.offsetX + (ScreenConfig.cursorX - 7) + 3, y + 2, visibleRows * ScreenConfig.fontHeight - 4);
        GameCore.drawCursor(g, ScreenConfig.offsetX, y + itemScroll * ScreenConfig.fontHeight, ScreenConfig.cursorX - 8, ScreenConfig.fontHeight, itemMode, 0, false, true);
        // Row i shows inventory[itemIndex - itemScroll + i]: with itemIndex 7 and itemScroll 2 the
        // rows start at entry 5. This needs itemScroll to stay at or below itemIndex, which
        // updateItemSelect keeps, and an inventory long enough for the last visible row. Null
        // entries leave their row blank.
        for (byte i = 0; i < visibleRows; i++) {
            if (GameCore.inventory[i + (itemIndex - itemScroll)] != null) {
                GameCore.inventory[i + (itemIndex - itemScroll)].paint(g, ScreenConfig.offsetX + 1, y + i * ScreenConfig.fontHeight, ScreenConfig.cursorX - 10, true, 2, false);
            }
        }
        y += visibleRows * ScreenConfig.fontHeight + 1;
        GameCore.drawBox(g, ScreenConfig.offsetX, y, ScreenConfig.cursorX, ScreenConfig.cursorY - (y - ScreenConfig.offsetY), "");
        y += 1;
        // The detail box fills whatever height remains down to cursorY.
        if (GameCore.inventory[itemIndex] != null) {
            GameCore.inventory[itemIndex].drawDetails(g, ScreenConfig.offsetX + 1, y, ScreenConfig.cursorX, ScreenConfig.cursorY - (y - ScreenConfig.offsetY), false, 0);
        }
        switch (itemMode) {
            case 1:
                drawItemDetail(g);
                break;
            case 2:
                drawPartyDetail(g);
                break;
            case 3:
                drawAbandonConfirm(g);
                break;
            case 4:
                drawTownList(g);
                break;
        }
    }

    /**
     * Shows the first townCount names of status.towns; arraycopy throws if that array is shorter
     * than townCount.
     */
    private static void drawTownList(Graphics g) {
        String[] towns = GameCore.strings.getStringArray("status.towns");
        String[] list = new String[townCount];
        System.arraycopy(towns, 0, list, 0, townCount);
        drawListPopup(g, list, townEnabled, townIndex, itemMode, 4);
    }

    /**
     * Centred box five character widths wide and one font height tall, with the prompt in a fixed
     * colour, then the soft keys.
     */
    private static void drawAbandonConfirm(Graphics g) {
        int pw = ScreenConfig.chineseCharWidth * 5;
        int ph = ScreenConfig.fontHeight;
        int px = ScreenConfig.screenWidth / 2 - pw / 2;
        int py = ScreenConfig.screenHeight / 2 - ph / 2;
        GameCore.paintFrame(g, px, py, pw, ph);
        GameCore.drawText(g, GameCore.strings.get("status.abandonConfirm"), 99, 0, px, py, 0, 12582912, false, 0);
        GameCore.paintSoftKeys(g);
    }

    /**
     * Centred popup: its width is the widest entry plus 4 and its height one font row per entry,
     * inside a frame with a 4 px margin. Example: entries 40 and 52 px wide give maxW 56 and a 64
     * px frame. enabledFlags needs at least as many entries as entries; disabled entries are drawn
     * in SHADE, and the cursor is drawn at selectedIndex whether or not that entry is enabled.
     */
    public static void drawListPopup(Graphics g, String[] entries, boolean[] enabledFlags, int selectedIndex, int mode, int idx) {
        int maxW = 0;
        for (int i = 0; i < entries.length; i++) {
            int w = GameCore.font.stringWidth(entries[i]) + 4;
            if (w > maxW) maxW = w;
        }

        int totalH = ScreenConfig.fontHeight * entries.length;
        int px = ScreenConfig.screenWidth / 2 - maxW / 2;
        int py = ScreenConfig.screenHeight / 2 - totalH / 2;
        GameCore.paintFrame(g, px - 4, py - 4, maxW + 8, totalH + 8);
        GameCore.drawBox(g, px, py, maxW, totalH, "");
        GameCore.drawCursor(g, px, py + selectedIndex * ScreenConfig.fontHeight, maxW, ScreenConfig.fontHeight, mode, idx, false, true);
        for (int i = 0; i < entries.length; i++) {
            int color = GameCore.INK;
            if (!enabledFlags[i]) color = GameCore.SHADE;

            GameCore.drawText(g, entries[i], 99, 17, px + maxW / 2, py + i * ScreenConfig.fontHeight, 0, color, false, 0);
        }
    }

    /**
     * Member popup: the three names, extended with HP for every member for type 10 (for example
     * "Name 30/50") and with MP only for member 2 for type 11, the one member setMode(2) enables
     * for that type.
     */
    private static void drawPartyDetail(Graphics g) {
        String[] names = new String[]{GameCore.party[0].name, GameCore.party[1].name, GameCore.party[2].name};
        switch (GameCore.inventory[itemIndex].type) {
            case 10:
                for (int i = 0; i < names.length; i++) {
                    names[i] = names[i] + " " + GameCore.party[i].hp + "/" + GameCore.party[i].maxHp;
                }
                break;
            case 11:
                names[2] = names[2] + " " + GameCore.party[2].mp + "/" + GameCore.party[2].maxMp;
                break;
        }
        drawListPopup(g, names, allowedFlags, swapIndex, itemMode, 2);
    }

    /**
     * Action popup over status.itemDetail with the flags set by setMode(1); the array holds three
     * flags, so the string list must not be longer.
     */
    private static void drawItemDetail(Graphics g) {
        String[] lines = GameCore.strings.getStringArray("status.itemDetail");
        drawListPopup(g, lines, allowedFlags, itemDetailIndex, itemMode, 1);
    }

    /**
     * Skill tab, laid out like the equipment tab: member boxes on the left, then in the panel the
     * skill points, the 96 by 77 grid, a divider and the text for skillSlot. For an inactive
     * member the panel holds only the divider.
     */
    private static void drawSkillTab(Graphics g, int y) {
        drawTabIcons(g, y, skillSubState, 0);
        y += 20;
        int rowH = (ScreenConfig.cursorY - (y - ScreenConfig.offsetY)) / 3;
        int listX = ScreenConfig.offsetX;
        GameCore.drawCursor(g, listX, y + skillCharIndex * rowH, ScreenConfig.chineseCharWidth + 1, rowH - 1, skillSubState, 0, false, true);
        for (int i = 0; i < 3; i++) {
            GameCore.drawBox(g, listX, y + i * rowH, ScreenConfig.chineseCharWidth + 1, rowH - 1, "");
            if (GameCore.party[i].active) {
                GameCore.drawText(g, GameCore.party[i].name, 1, 0, listX + 1, y + i * rowH + rowH / 2 - ScreenConfig.fontHeight, 0, GameCore.INK, false, 0);
            }
        }
        int dX = listX + (ScreenConfig.chineseCharWidth + 2);
        int dY = y;
        int dW = ScreenConfig.cursorX - (dX - ScreenConfig.offsetX);
        int dH = ScreenConfig.cursorY - (y - ScreenConfig.offsetY);
        GameCore.drawBox(g, dX, dY, dW, dH, "");
        dX++;
        dY++;
        if (GameCore.party[skillCharIndex].active) {
            GameCore.drawText(g, "" + GameCore.strings.get("status.skillPoint") + " " + GameCore.party[skillCharIndex].skillPoints, 99, 0, dX + 1, dY, 0, GameCore.INK, false, 0);
        }

        dY += ScreenConfig.fontHeight;
        if (GameCore.party[skillCharIndex].active) {
            // Subtracting 48, half the grid width, centres the grid in the panel.
            drawSkillGrid(g, dX + (ScreenConfig.cursorX - (dX - ScreenConfig.offsetX)) / 2 - 48, dY);
        }
        // 77 px of grid plus one pixel before the divider, whether or not the grid was drawn.
        dY += 78;
        GameCore.drawLine(g, dX, dY, ScreenConfig.offsetX + ScreenConfig.cursorX - 2, dY);
        dY += 2;
        if (GameCore.party[skillCharIndex].active) {
            // playerIndex, not the row, is passed as charIdx, and drawSkillInfo uses it both for
            // the class prefix and for GameCore.party, so it must be valid as a party index too.
            drawSkillInfo(g, GameCore.party[skillCharIndex].playerIndex, skillSlot, dX, dY, ScreenConfig.offsetX + ScreenConfig.cursorX - 2 - dX);
        }
    }

    public static void drawSkillInfo(Graphics g, int charIdx, int slot, int x, int y, int w) {
        // Table keys are the class prefix for charIdx followed by the slot number, plus ".name",
        // ".info", ".eff0", ".eff1" or ".cap".
        String path = "" + Strings.classPrefixes[charIdx] + slot;
        String name = GameCore.skillTable.get(path + ".name");
        // A missing name drops only that line; the info text and the requirement line are still
        // drawn when the info exists.
        if (name != null) {
            GameCore.drawText(g, name, w / ScreenConfig.chineseCharWidth, 0, x, y, 0, 37888, false, 0);
            y += ScreenConfig.fontHeight;
        }
        String info = buildSkillInfo(path, charIdx, slot);
        if (info != null) {
            // Text wraps at w / chineseCharWidth characters, and the line count returned by
            // drawText moves y past it. Example: slot 9 is in row 2, so a member below level 20
            // gets the requirement line with 20.
            int lines = GameCore.drawText(g, info, w / ScreenConfig.chineseCharWidth, 0, x, y, 0, GameCore.INK, false, 0);
            y += ScreenConfig.fontHeight * lines;
            // each row of four skills needs ten more levels
            int tier = slot / 4;
            if (GameCore.party[charIdx].level < tier * 10) {
                String[] prereqLabels = GameCore.strings.getStringArray("status.skillNeed");
                // The message is built from the two parts of status.skillNeed, with the member's
                // name and the required level placed between them.
                String prereq = prereqLabels[0] + GameCore.party[charIdx].name + prereqLabels[1] + tier * 10;
                GameCore.drawText(g, prereq, w / ScreenConfig.chineseCharWidth, 0, x, y, 0, 13172736, false, 0);
            }
        }
    }

    /**
     * Returns null when the skill has no info text; otherwise eff0 is filled in first and the
     * result then gets eff1.
     */
    private static String buildSkillInfo(String prefix, int charIdx, int slot) {
        String text = GameCore.skillTable.get(prefix + ".info");
        if (text != null) {
            text = replaceEffectValue(prefix, replaceEffectValue(prefix, text, "eff0", charIdx, slot), "eff1", charIdx, slot);
        }
        return text;
    }

    // replaces the placeholder key with base + perLevel * current skill level
    private static String replaceEffectValue(String prefix, String text, String key, int charIdx, int slot) {
        // Only the first occurrence of the key is replaced, and text without it comes back
        // unchanged without reading the table.
        int idx = text.indexOf(key);
        if (idx != -1) {
            String before = text.substring(0, idx);
            int[] arr = GameCore.skillTable.getInts(prefix + "." + key);
            // The level is that of the member and slot shown. For example, {5, 3} at level 2
            // gives 11. The array needs at least two entries.
            int effect = arr[0] + arr[1] * GameCore.party[charIdx].skillLevels[slot];
            // The text after the key is kept as is, so the result is the original with the key
            // swapped for the number.
            String after = text.substring(idx + key.length(), text.length());
            return before + effect + after;
        } else {
            return text;
        }
    }

    /**
     * Draws the grid lines, the cursor and arrows in grid mode, and all 20 slots. One horizontal
     * line at y + 37 splits the four rows into two pairs, and four vertical lines at 19 px steps
     * divide five columns.
     */
    private static void drawSkillGrid(Graphics g, int x, int y) {
        GameCore.drawLine(g, x, y + 38 - 1, x + 96 - 1, y + 38 - 1);
        for (int i = 0; i < 4; i++) {
            GameCore.drawLine(g, x + 19 + i * 19, y, x + 19 + i * 19, y + 77 - 1);
        }

        if (skillSubState == 1) {
            // Cursor cell: column skillSlot / 4, row skillSlot % 4, at the same 19 px pitch as the
            // icons; it is drawn before the icons and the arrows after them.
            GameCore.drawCursor(g, x + 1 + 19 * (skillSlot / 4), y + 19 * (skillSlot % 4), 18, 18, skillSubState, 1, false, false);
        }
        // 20 slots laid out in columns of four
        for (int i = 0; i < 20; i++) {
            // Example: slot 9 sits in column 2, row 1, so its icon goes to x + 41, y + 21.
            drawSkillSlot(g, i, x + 3 + 19 * (i / 4), y + 2 + 19 * (i % 4));
        }
        if (skillSubState == 1) {
            int cx = x + 1 + 19 * (skillSlot / 4);
            int cy = y + 19 * (skillSlot % 4);
            int iw = 18;
            int ih = 18;
            GameCore.drawArrow(g, cx - 6, cy + ih / 2, 2);
            GameCore.drawArrow(g, cx + iw + 5, cy + ih / 2, 3);
            GameCore.drawArrow(g, cx + iw / 2, cy - 5, 0);
            GameCore.drawArrow(g, cx + iw / 2, cy + ih + 6, 1);
        }
    }

    /**
     * Draws one 14 px icon with a one-pixel frame for each slot that has an ".info" entry; other
     * slots stay empty. The level number appears only once the member's level meets the slot's row
     * requirement.
     */
    private static void drawSkillSlot(Graphics g, int slot, int x, int y) {
        String path = "" + Strings.classPrefixes[GameCore.party[skillCharIndex].playerIndex] + slot;
        String name = GameCore.skillTable.get(path + ".info");
        if (name != null) {
            if (talentImages[skillCharIndex] == null) {
                talentImages[skillCharIndex] = Image2.load("talent" + skillCharIndex + ".png");
            }
            g.setClip(x, y, 14, 14);
            // Unlearned slots show talentIcon; learned ones show row slot of the member's strip,
            // shifted up by slot * 14 px under a 14 px clip, so slot 5 draws the strip 70 px
            // higher.
            if (GameCore.party[skillCharIndex].skillLevels[slot] == 0) {
                g.drawImage(talentIcon.image, x, y, 0);
            } else {
                g.drawImage(talentImages[skillCharIndex].image, x, y - slot * 14, 0);
            }
            // The full clip is restored before the frame lines, which lie just outside the 14 px
            // clip.
            g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            g.setColor(GameCore.INK);
            g.drawLine(x, y - 1, x + 13, y - 1);
            g.drawLine(x, y + 14, x + 13, y + 14);
            g.drawLine(x - 1, y, x - 1, y + 14 - 1);
            g.drawLine(x + 14, y, x + 14, y + 14 - 1);
            int tier = slot / 4;
            if (GameCore.party[skillCharIndex].level >= tier * 10) {
                if (numIcon == null) {
                    numIcon = Image2.load("/numSkillLevel.png");
                }
                byte lvl = GameCore.party[skillCharIndex].skillLevels[slot];
                int cap = GameCore.skillTable.getInt("" + Strings.classPrefixes[GameCore.party[skillCharIndex].playerIndex] + slot + ".cap");
                // A getInt result of -1 is treated as a cap of 10, the same rule updateSkillGrid
                // applies when spending points.
                if (cap == -1) cap = 10;

                int over = 0;
                // over becomes 1 once the level has reached the cap and is passed to drawNumber
                // with the level.
                if (lvl >= cap) over = 1;

                GameCore.drawNumber(g, numIcon.image, true, lvl, 24, x + 12, y + 9, 2, over);
            }
        }
    }

    /**
     * Status tab: three full-width party rows, each filled by drawStatusPanel, with the row cursor
     * at charIndex. Mode 1 lays the character sheet over them; mode 0 draws a fixed hint line at
     * the bottom edge instead.
     */
    private static void drawStatusTab(Graphics g, int y) {
        drawTabIcons(g, y, skillMode, 0);
        y += 20;
        int slotH = (ScreenConfig.cursorY - (y - ScreenConfig.offsetY)) / 3;
        GameCore.drawCursor(g, ScreenConfig.offsetX, y + charIndex * slotH, ScreenConfig.cursorX, slotH - 1, skillMode, 0, false, true);
        for (int i = 0; i < 3; i++) {
            GameCore.drawBox(g, ScreenConfig.offsetX, y + i * slotH, ScreenConfig.cursorX, slotH - 1, "");
            GameCore.party[i].drawStatusPanel(g, ScreenConfig.offsetX + 1, y + i * slotH + 1, ScreenConfig.cursorX - 2, slotH - 3);
        }
        if (skillMode == 1) {
            drawCharacterSheet(g);
        } else {
            GameCore.drawText(g, "\u70b9\u786e\u8ba4\u952e\u8fdb\u5165", 99, 36, 1, ScreenConfig.screenHeight - 3, 0, GameCore.INK, false, 0);
        }
    }

    /**
     * Character sheet centred on screen: a header with the name between "<" and ">", HP and MP
     * lines, then a left column of base stats each followed by finalStats minus baseStats, and a
     * right column of editable attributes with the cursor and unspent points. For an inactive
     * member only the frame is drawn.
     */
    private static void drawCharacterSheet(Graphics g) {
        int pw1 = ScreenConfig.chineseCharWidth * 10 + 4;
        int ph1 = ScreenConfig.fontHeight * 13 + 4;
        int visibleLines = 10;
        // A sheet taller than the screen is cut to the screen and shows fewer stat rows: for fh 16
        // and a 208 px screen, ph1 212 is cut to 208 and visibleLines becomes 204 / 16 - 3 = 9.
        if (ph1 > ScreenConfig.screenHeight) {
            ph1 = ScreenConfig.screenHeight;
            visibleLines = (ph1 - 4) / ScreenConfig.fontHeight - 3;
        }

        int px = ScreenConfig.screenWidth / 2 - pw1 / 2;
        int py = ScreenConfig.screenHeight / 2 - ph1 / 2;
        GameCore.paintFrame(g, px, py, pw1, ph1);
        BattleUnit bu = GameCore.party[charIndex];
        if (bu.active) {
            int innerX = px;
            int innerY = py;
            GameCore.drawText(g, "<", 99, 0, px, innerY, 0, GameCore.INK, false, 0);
            GameCore.drawText(g, bu.name, 99, 17, px + pw1 / 2, innerY, 0, GameCore.INK, false, 0);
            GameCore.drawText(g, ">", 99, 24, px + pw1 - 1, innerY, 0, GameCore.INK, false, 0);
            innerY += ScreenConfig.fontHeight;
            GameCore.drawLine(g, px, innerY, px + pw1 - 1, innerY);
            innerY += 2;
            GameCore.drawText(g, "" + GameCore.strings.get("status.life") + " " + bu.hp + "/" + bu.maxHp, 99, 0, innerX, innerY, 0, GameCore.INK, false, 0);
            innerY += ScreenConfig.fontHeight;
            // The MP label is picked from status.magic by playerIndex, so that array needs an
            // entry for each player index.
            GameCore.drawText(g, "" + GameCore.strings.getStringArray("status.magic")[bu.playerIndex] + " " + bu.mp + "/" + bu.maxMp, 99, 0, innerX, innerY, 0, GameCore.INK, false, 0);
            innerY += ScreenConfig.fontHeight;
            GameCore.drawLine(g, px, innerY, px + pw1 - 1, innerY);
            innerY += 2;
            // status.outPara, baseStats and finalStats must each have at least visibleLines
            // entries.
            String[] labels = GameCore.strings.getStringArray("status.outPara");
            for (int i = 0; i < visibleLines; i++) {
                String line = "" + labels[i];
                line = line + " " + bu.baseStats[i];
                GameCore.drawText(g, line, 99, 0, innerX, innerY + i * ScreenConfig.fontHeight, 0, GameCore.INK, false, 0);
                int lw = GameCore.font.stringWidth(line);
                // bonus over the base value
                GameCore.drawText(g, "" + "+" + (bu.finalStats[i] - bu.baseStats[i]), 99, 0, innerX + lw, innerY + i * ScreenConfig.fontHeight, 0, 37888, false, 0);
            }

            int midX = innerX + ScreenConfig.chineseCharWidth * 7;
            GameCore.drawLine(g, midX, innerY, midX, innerY + ScreenConfig.fontHeight * visibleLines);
            int rightX = midX + 2;
            // attrIndex moves the cursor one font row at a time over the right column, which
            // starts on the same line as the stat list.
            GameCore.drawCursor(g, rightX, innerY + attrIndex * ScreenConfig.fontHeight, ScreenConfig.chineseCharWidth * 3 + 1, ScreenConfig.fontHeight + 1, skillMode, 1, false, true);
            String[] attr = GameCore.strings.getStringArray("status.inPara");
            // Entries follow status.inPara while attrIndex wraps within 0..4, so five entries in
            // it and in stats keep the cursor on a drawn row.
            for (int i = 0; i < attr.length; i++) {
                GameCore.drawText(g, "" + attr[i] + " " + bu.stats[i], 99, 0, rightX + 1, innerY + 1 + i * ScreenConfig.fontHeight, 0, GameCore.INK, false, 0);
            }

            // Skips the five attribute rows plus one pixel, placing the divider above the point
            // count.
            innerY += ScreenConfig.fontHeight * 5 + 1;
            GameCore.drawLine(g, rightX, innerY, px + pw1 - 1, innerY);
            innerY += 2;
            GameCore.drawText(g, "" + GameCore.strings.get("status.point") + " " + bu.attrPoints, 99, 0, rightX, innerY, 0, GameCore.INK, false, 0);
        }
    }

    /**
     * Advances TacticScene.questAnim one step and sets its action to 1 if it holds another;
     * nothing happens when there is no animation.
     */
    public static void refreshWorld() {
        if (TacticScene.questAnim != null) {
            TacticScene.questAnim.update();
            if (TacticScene.questAnim.action != 1) {
                TacticScene.questAnim.setAction(1);
            }
        }
    }

    /**
     * Input side of paint: the same tabIndex mapping, one handler per tab, each then switching on
     * that tab's mode.
     */
    public static void update() {
        switch (tabIndex) {
            case 0:
                updateStatusTab();
                break;
            case 1:
                updateEquipTab();
                break;
            case 2:
                updateSubScreen();
                break;
            case 3:
                updateSkillTab();
                break;
            case 4:
                updateSubTab();
                break;
        }
    }

    /**
     * In mode 0 updateEquipSelect moves charIndex over the rows; in mode 1 updateAttrSelect runs
     * the sheet.
     */
    private static void updateStatusTab() {
        switch (skillMode) {
            case 0:
                updateEquipSelect();
                break;
            case 1:
                updateAttrSelect();
                break;
        }
    }

    private static void updateSkillTab() {
        switch (skillSubState) {
            case 0:
                updateSkillSelect();
                break;
            case 1:
                updateSkillGrid();
                break;
        }
    }

    /**
     * Codes 3 and 4 cycle the member over 0..2 with wrap, and code 2 opens the grid only for an
     * active member. skillSlot is kept, so the grid opens on the slot last used, even for another
     * member.
     */
    private static void updateSkillSelect() {
        updateTabNav();
        if (GameCore.input.isPressed(3)) {
            skillCharIndex--;
            if (skillCharIndex < 0) {
                skillCharIndex = 2;
            }
        } else if (GameCore.input.isPressed(4)) {
            skillCharIndex++;
            if (skillCharIndex > 2) {
                skillCharIndex = 0;
            }
        } else if (GameCore.input.isPressed(2) && GameCore.party[skillCharIndex].active) {
            skillSubState = 1;
        }
    }

    /**
     * Codes 3 and 4 move within a column and 5 and 6 across columns, each wrapping: slot 4 with
     * code 3 goes to 7, slot 7 with code 4 to 4, slot 2 with code 5 to 18, and slot 17 with code 6
     * to 1. Code 1 goes back to member selection.
     */
    private static void updateSkillGrid() {
        if (GameCore.input.isPressed(3)) {
            if (skillSlot % 4 == 0) skillSlot += 3;
            else skillSlot--;

        } else if (GameCore.input.isPressed(4)) {
            if (skillSlot % 4 == 3) skillSlot -= 3;
            else skillSlot++;

        } else if (GameCore.input.isPressed(5)) {
            if (skillSlot < 4) skillSlot += 16;
            else skillSlot -= 4;

        } else if (GameCore.input.isPressed(6)) {
            if (skillSlot > 15) skillSlot -= 16;
            else skillSlot += 4;

        } else if (GameCore.input.isPressed(2)) {
            String path = "" + Strings.classPrefixes[GameCore.party[skillCharIndex].playerIndex] + skillSlot;
            // Code 2 does nothing on a slot without an ".info" entry, not even a stat rebuild.
            if (GameCore.skillTable.get(path + ".info") != null) {
                int tier = skillSlot / 4;
                byte lvl = GameCore.party[skillCharIndex].skillLevels[skillSlot];
                int cap = GameCore.skillTable.getInt("" + Strings.classPrefixes[GameCore.party[skillCharIndex].playerIndex] + skillSlot + ".cap");
                if (cap == -1) cap = 10;

                // Example: slot 13 is in row 3, so it needs member level 30, a level below the cap
                // and at least one point.
                if (GameCore.party[skillCharIndex].level >= tier * 10 && lvl < cap &&
                        GameCore.party[skillCharIndex].skillPoints > 0) {
                    GameCore.party[skillCharIndex].skillLevels[skillSlot]++;
                    GameCore.party[skillCharIndex].skillPoints--;
                }
                // Stats are rebuilt even when no point was spent. The order is base, derived,
                // equipment, skills, clamp, matching the attribute and equipment paths.
                GameCore.party[skillCharIndex].computeBaseStats();
                GameCore.party[skillCharIndex].computeDerivedStats();
                GameCore.party[skillCharIndex].applyEquipment();
                GameCore.party[skillCharIndex].applyCombatBonus();
                GameCore.party[skillCharIndex].clampVitals();
            }
        } else if (GameCore.input.isPressed(1)) {
            skillSubState = 0;
        }
    }

    /**
     * There is no updateTabNav call here, so codes 5 and 6 change the member instead of the tab
     * and code 1 closes the sheet instead of the menu. Codes 3 and 4 wrap attrIndex within 0..4.
     */
    private static void updateAttrSelect() {
        if (GameCore.input.isPressed(3)) {
            attrIndex--;
            if (attrIndex < 0) {
                attrIndex = 4;
            }
        } else if (GameCore.input.isPressed(4)) {
            attrIndex++;
            if (attrIndex > 4) {
                attrIndex = 0;
            }
        } else if (GameCore.input.isPressed(5)) {
            charIndex--;
            if (charIndex < 0) {
                charIndex = 2;
            }
        } else if (GameCore.input.isPressed(6)) {
            charIndex++;
            if (charIndex > 2) {
                charIndex = 0;
            }
        } else if (GameCore.input.isPressed(2)) {
            // Each press moves one point into stats[attrIndex]; with an inactive member or no
            // points left, code 2 does nothing.
            if (GameCore.party[charIndex].active && GameCore.party[charIndex].attrPoints > 0) {
                GameCore.party[charIndex].stats[attrIndex]++;
                GameCore.party[charIndex].attrPoints--;
                GameCore.party[charIndex].computeBaseStats();
                GameCore.party[charIndex].computeDerivedStats();
                GameCore.party[charIndex].applyEquipment();
                GameCore.party[charIndex].applyCombatBonus();
                GameCore.party[charIndex].clampVitals();
            }
        } else if (GameCore.input.isPressed(1)) {
            skillMode = 0;
        }
    }

    /**
     * Mode 0 of the status tab: besides tab switching, codes 3 and 4 cycle charIndex over 0..2 and
     * code 2 opens the sheet for an active member.
     */
    private static void updateEquipSelect() {
        updateTabNav();
        if (GameCore.input.isPressed(3)) {
            charIndex--;
            if (charIndex < 0) {
                charIndex = 2;
            }
        } else if (GameCore.input.isPressed(4)) {
            charIndex++;
            if (charIndex > 2) {
                charIndex = 0;
            }
        } else if (GameCore.input.isPressed(2) && GameCore.party[charIndex].active) {
            skillMode = 1;
        }
    }

    private static void updateEquipTab() {
        switch (equipMode) {
            case 0:
                updateEquipSlotSelect();
                break;
            case 1:
                updateEquipChange();
                break;
        }
    }

    /**
     * Same member picking as the other tabs, but with equipCharIndex, which only the equipment tab
     * uses.
     */
    private static void updateEquipSlotSelect() {
        updateTabNav();
        if (GameCore.input.isPressed(3)) {
            equipCharIndex--;
            if (equipCharIndex < 0) {
                equipCharIndex = 2;
            }
        } else if (GameCore.input.isPressed(4)) {
            equipCharIndex++;
            if (equipCharIndex > 2) {
                equipCharIndex = 0;
            }
        } else if (GameCore.input.isPressed(2) && GameCore.party[equipCharIndex].active) {
            equipMode = 1;
        }
    }

    /**
     * Only moves the slot cursor over 0..2 with wrap; items go into slots through updateItemAction
     * in the item tab. Code 1 returns to member picking and keeps equipSlot.
     */
    private static void updateEquipChange() {
        if (GameCore.input.isPressed(3)) {
            equipSlot--;
            if (equipSlot < 0) {
                equipSlot = 2;
            }
        } else if (GameCore.input.isPressed(4)) {
            equipSlot++;
            if (equipSlot > 2) {
                equipSlot = 0;
            }
        } else if (GameCore.input.isPressed(1)) {
            equipMode = 0;
        }
    }

    /**
     * Dispatches the item tab on itemMode; mode 4 is entered only through initTownSelect.
     */
    private static void updateSubScreen() {
        switch (itemMode) {
            case 0:
                updateItemSelect();
                break;
            case 1:
                updateItemDetailSelect();
                break;
            case 2:
                updateItemAction();
                break;
            case 3:
                updateItemConfirm();
                break;
            case 4:
                updateTownSelect();
                break;
        }
    }

    /**
     * Codes 3 and 4 wrap townIndex within 0..townCount - 1. Code 1 goes back to the action popup
     * through setMode(1), which resets that popup's cursor and flags, and code 2 travels.
     */
    private static void updateTownSelect() {
        if (GameCore.input.isPressed(3)) {
            townIndex--;
            if (townIndex < 0) {
                townIndex = (byte) (townCount - 1);
            }
        } else if (GameCore.input.isPressed(4)) {
            townIndex++;
            if (townIndex > townCount - 1) {
                townIndex = 0;
            }
        } else if (GameCore.input.isPressed(1)) {
            setMode(1);
        } else if (GameCore.input.isPressed(2)) {
            // destination map and entry point of each town
            int x = 0;
            int z = 0;
            // Each town index maps to a fixed destination pair passed to Game.openScene. An index
            // outside 0..3 leaves x at 0 and nothing happens.
            switch (townIndex) {
                case 0:
                    x = 1;
                    z = 1;
                    break;
                case 1:
                    x = 12;
                    z = 2;
                    break;
                case 2:
                    x = 20;
                    z = 3;
                    break;
                case 3:
                    x = 23;
                    z = 3;
                    break;
            }
            if (x > 0) {
                // Resetting itemMode first makes the next opening start on the item list rather
                // than this popup. The chosen item stays in the inventory with its count
                // unchanged.
                itemMode = 0;
                Game.openScene(7, 0, 7, x, z);
            }
        }
    }

    /**
     * Code 1 cancels. Codes 0 and 2 confirm by putting a new Equipment in the selected slot rather
     * than null, so the list and detail painters, which skip only null entries, still get an
     * object there.
     */
    private static void updateItemConfirm() {
        if (GameCore.input.isPressed(1)) {
            itemMode = 0;
        } else if (GameCore.input.isPressed(0) || GameCore.input.isPressed(2)) {
            GameCore.inventory[itemIndex] = null;
            GameCore.inventory[itemIndex] = new Equipment();
            itemMode = 0;
        }
    }

    /**
     * Scrolling keeps the cursor row inside the window: with visibleRows 6, itemIndex 5 and
     * itemScroll 5, moving down gives 6 and 5, so the window moves by one entry. Wrapping past the
     * end resets both to 0; wrapping above 0 puts the cursor on the last entry in the bottom row,
     * which needs inventorySize to be at least visibleRows.
     */
    private static void updateItemSelect() {
        updateTabNav();
        if (GameCore.input.isPressed(3)) {
            itemIndex--;
            if (itemScroll > 0) itemScroll--;

            if (itemIndex < 0) {
                itemIndex = (byte) (GameCore.inventorySize - 1);
                itemScroll = (byte) (visibleRows - 1);
            }
        } else if (GameCore.input.isPressed(4)) {
            itemIndex++;
            if (itemScroll < visibleRows - 1) itemScroll++;

            if (itemIndex >= GameCore.inventorySize) {
                itemIndex = 0;
                itemScroll = 0;
            }
        } else if (GameCore.input.isPressed(2) && GameCore.inventory[itemIndex] != null && GameCore.inventory[itemIndex].id > 0) {
            // Code 2 opens the action popup only for a present entry whose id is above 0.
            setMode(1);
        }
    }

    /**
     * The cursor count comes from status.itemDetail; disabled entries can be reached, but code 2
     * does nothing on them. Entry 0 opens the member popup, entry 1 opens the town list for type
     * 13 and the member popup for other types, entry 2 opens the confirmation, and code 1 returns
     * to the list.
     */
    private static void updateItemDetailSelect() {
        int count = GameCore.strings.getStringArray("status.itemDetail").length;
        if (GameCore.input.isPressed(3)) {
            itemDetailIndex--;
            if (itemDetailIndex < 0) {
                itemDetailIndex = (byte) (count - 1);
            }
        } else if (GameCore.input.isPressed(4)) {
            itemDetailIndex++;
            if (itemDetailIndex > count - 1) {
                itemDetailIndex = 0;
            }
        } else if (GameCore.input.isPressed(1)) {
            itemMode = 0;
        } else if (GameCore.input.isPressed(2)) {
            switch (itemDetailIndex) {
                case 0:
                    if (allowedFlags[0]) setMode(2);

                    break;
                case 1:
                    if (allowedFlags[1]) {
                        if (GameCore.inventory[itemIndex].type == 13) initTownSelect();
                        else setMode(2);
                    }
                    break;
                case 2:
                    if (allowedFlags[2]) setMode(3);
                    break;
            }
        }
    }

    /**
     * Member popup. The cursor covers two rows when member 2 is inactive and three otherwise. Code
     * 2 applies the action chosen in the action popup to party[swapIndex] if its flag is set, and
     * code 1 goes back to the action popup.
     */
    private static void updateItemAction() {
        int count = 3;
        if (!GameCore.party[2].active) count = 2;

        if (GameCore.input.isPressed(3)) {
            swapIndex--;
            if (swapIndex < 0) {
                swapIndex = (byte) (count - 1);
            }
        } else if (GameCore.input.isPressed(4)) {
            swapIndex++;
            if (swapIndex > count - 1) {
                swapIndex = 0;
            }
        } else if (GameCore.input.isPressed(1)) {
            setMode(1);
        } else if (GameCore.input.isPressed(2)) {
            if (allowedFlags[swapIndex]) {
                // tmp keeps the item because its inventory slot is overwritten before the member's
                // slot receives it; the item it replaces lands at the same inventory index.
                Equipment tmp = GameCore.inventory[itemIndex];
                switch (itemDetailIndex) {
                    case 0:
                        // swap the item with the matching equipment slot
                        switch (GameCore.inventory[itemIndex].type) {
                            // Types 0 to 5 go to slot 0, types 7 to 9 to slot 1 and type 6 to slot
                            // 2; any other type swaps nothing but still triggers the rebuild
                            // below.
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                GameCore.inventory[itemIndex] = GameCore.party[swapIndex].equips[0];
                                GameCore.party[swapIndex].equips[0] = tmp;
                                break;
                            case 6:
                                GameCore.inventory[itemIndex] = GameCore.party[swapIndex].equips[2];
                                GameCore.party[swapIndex].equips[2] = tmp;
                                break;
                            case 7:
                            case 8:
                            case 9:
                                GameCore.inventory[itemIndex] = GameCore.party[swapIndex].equips[1];
                                GameCore.party[swapIndex].equips[1] = tmp;
                                break;
                        }
                        // The member's stats and tactic image are rebuilt for the new equipment,
                        // then the list is shown again.
                        GameCore.party[swapIndex].computeBaseStats();
                        GameCore.party[swapIndex].computeDerivedStats();
                        GameCore.party[swapIndex].applyEquipment();
                        GameCore.party[swapIndex].applyCombatBonus();
                        GameCore.party[swapIndex].clampVitals();
                        GameCore.party[swapIndex].reloadTacticImage();
                        itemMode = 0;
                        break;
                    case 1:
                        // Type 10 adds effectValue to HP and type 11 to MP, each capped at its
                        // maximum: HP 40 of 50 plus 20 ends at 50.
                        switch (GameCore.inventory[itemIndex].type) {
                            case 10:
                                GameCore.party[swapIndex].hp += tmp.effectValue;
                                if (GameCore.party[swapIndex].hp > GameCore.party[swapIndex].maxHp) {
                                    GameCore.party[swapIndex].hp = GameCore.party[swapIndex].maxHp;
                                }
                                break;
                            case 11:
                                GameCore.party[swapIndex].mp += tmp.effectValue;
                                if (GameCore.party[swapIndex].mp > GameCore.party[swapIndex].maxMp) {
                                    GameCore.party[swapIndex].mp = GameCore.party[swapIndex].maxMp;
                                }
                                break;
                        }
                        // Each press uses up one unit; the popup stays open while units remain,
                        // and at 0 the slot gets a new Equipment and the list returns.
                        tmp.count--;
                        if (tmp.count <= 0) {
                            setMode(0);
                            GameCore.inventory[itemIndex] = new Equipment();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Enters item-tab modes 0 to 3. Modes 1 and 2 reset their cursor and build a new allowedFlags
     * array, so each popup starts on its first entry with flags for the current item.
     */
    private static void setMode(int mode) {
        switch (mode) {
            case 0:
                itemMode = 0;
                break;
            case 1:
                itemMode = 1;
                itemDetailIndex = 0;
                allowedFlags = new boolean[3];
                // Types 0 to 9 enable the first action and all other types the second; the third
                // is enabled for every item.
                if (GameCore.inventory[itemIndex].type <= 9) {
                    allowedFlags[0] = true;
                } else {
                    allowedFlags[1] = true;
                }
                allowedFlags[2] = true;
                break;
            case 2:
                itemMode = 2;
                swapIndex = 0;
                allowedFlags = new boolean[3];
                // Types 0, 1 and 7 may go only to member 0, types 2, 3 and 8 only to member 1,
                // types 4, 5, 9 and 11 only to member 2, and types 6 and 10 to any member; other
                // types enable no one.
                switch (GameCore.inventory[itemIndex].type) {
                    case 0:
                    case 1:
                    case 7:
                        allowedFlags[0] = true;
                        break;
                    case 2:
                    case 3:
                    case 8:
                        allowedFlags[1] = true;
                        break;
                    case 4:
                    case 5:
                    case 9:
                        allowedFlags[2] = true;
                        break;
                    case 6:
                    case 10:
                        allowedFlags[0] = true;
                        allowedFlags[1] = true;
                        allowedFlags[2] = true;
                        break;
                    case 11:
                        allowedFlags[2] = true;
                        break;
                }
                // Inactive members are disabled after the type rules, whatever the type allowed.
                for (int i = 0; i < GameCore.party.length; i++) {
                    if (!GameCore.party[i].active) {
                        allowedFlags[i] = false;
                    }
                }
                break;
            case 3:
                itemMode = 3;
                break;
        }
    }

    /**
     * Dispatches the system tab on systemMode.
     */
    private static void updateSubTab() {
        switch (systemMode) {
            case 0:
                updateSystemMenu();
                break;
            case 1:
                updateSubPanel();
                break;
            case 2:
                updateSubPanelAlt();
                break;
        }
    }

    /**
     * Code 1 returns to the command list; all other input goes to the help screen.
     */
    private static void updateSubPanel() {
        if (GameCore.input.isPressed(1)) {
            systemMode = 0;
        } else {
            MenuScreen.handleHelpInput(GameCore.input);
        }
    }

    /**
     * Wraps systemIndex over the command count from the string table. Command 0 closes the menu to
     * the saved position, commands 1 and 2 open help and options, and command 3 frees memory,
     * resets the party, sets Game.nextState to 2 and calls Game.openScene.
     */
    private static void updateSystemMenu() {
        updateTabNav();
        if (GameCore.input.isPressed(3)) {
            systemIndex--;
            if (systemIndex < 0) {
                systemIndex = (byte) (GameCore.strings.getInt("status.systemSum") - 1);
            }
        } else if (GameCore.input.isPressed(4)) {
            systemIndex++;
            if (systemIndex > (byte) (GameCore.strings.getInt("status.systemSum") - 1)) {
                systemIndex = 0;
            }
        } else if (GameCore.input.isPressed(2)) {
            switch (systemIndex) {
                case 0:
                    Game.openScene(6, -1, 7, baseMap, baseX, baseY);
                    break;
                case 1:
                    systemMode = 1;
                    break;
                case 2:
                    systemMode = 2;
                    break;
                case 3:
                    // Each step of command 3 has its own try block, so an exception while freeing
                    // resources or resetting the party does not stop the later steps; caught
                    // exceptions are ignored.
                    try {
                        System.gc();
                        GameCore.freeMemory();
                        GameCore.release(GameCore.resources);
                    } catch (Exception ex) {
                    }
                    try {
                        // nextState is set before TacticScene.exit runs and before the scene
                        // change.
                        Game.nextState = 2;
                        TacticScene.exit();
                        for (int i = 0; i < 3; i++) {
                            GameCore.party[i].reset();
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        Game.openScene(6, -1, 2, -1);
                    } catch (Exception ex) {
                    }
                    break;
            }
        }
    }

    /**
     * Code 1 returns to the command list; all other input goes to the options screen.
     */
    private static void updateSubPanelAlt() {
        if (GameCore.input.isPressed(1)) {
            systemMode = 0;
        } else {
            MenuScreen.handleOptionsInput(GameCore.input);
        }
    }

    /**
     * Codes 5 and 6 cycle tabIndex over 0..4 with wrap, and code 1 closes the menu by reopening
     * the map saved by open. It runs before the caller's own checks, so a tab change and a cursor
     * move can both take effect in one call.
     */
    private static void updateTabNav() {
        if (GameCore.input.isPressed(5)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = 4;
            }
        } else if (GameCore.input.isPressed(6)) {
            tabIndex++;
            if (tabIndex > 4) {
                tabIndex = 0;
            }
        } else if (GameCore.input.isPressed(1)) {
            Game.openScene(6, -1, 7, baseMap, baseX, baseY);
        }
    }
}
