/*
 * Runs the in-game gold shop as a state machine driven by three per-frame entry points:
 * handleInput reads keys, update advances animations and applies results, and paint draws
 * whichever screen is current. screenState picks the flow, and each flow keeps its own sub-state
 * that normally moves from ask or pick, to play, to show, then back to the main menu. menuCursor
 * picks the option and also indexes prices, so it must stay unchanged while a flow runs because
 * the confirm handlers charge prices[menuCursor]. initScreen must run before the first paint,
 * since paintConfirm, paintInfo and the menu all read storeConfig and prices.
 */
import javax.microedition.lcdui.Graphics;

public class ShopScreen {
    // 商城流程状态机
    private static final byte S_MAIN = 0;
    private static final byte S_GACHA = 1;
    private static final byte S_SKILL = 2;
    private static final byte S_ATTR = 3;
    private static final byte S_BAG = 4;
    private static final byte S_REROLL = 5;   // 装备属性重随
    private static final byte S_SOCKET = 6;  // 装备镶嵌
    private static final byte S_COPY = 7; // 复制装备

    private static final byte S_CRAFT = 8;   // 打造
    private static final byte S_REWARD = 9;  // 银币奖励
    private static final byte S_STORE = 10;  // 金币充值
    private static final byte S_BAG_FULL = 11;

    /**
     * Every flow uses the same three-step shape (ask or pick, play, show), and only the sub-state
     * field that belongs to the current screenState is read, so these values overlap without
     * conflict.
     */
    private static final byte C_ASK = 0;  // 准备打造
    private static final byte C_PLAY = 1; // 动画播放中
    private static final byte C_SHOW = 2; // 展示打造结果
    private static final byte R_ASK = 0;  // 询问
    private static final byte R_PLAY = 1; // 播放动画
    private static final byte R_SHOW = 2; // 展示

    private static final byte G_ASK = 0;  // 确认
    private static final byte G_PLAY = 1; // 动画播放中
    private static final byte G_SHOW = 2; // 展示结果

    private static final byte F_ASK = 0;  // 准备扩充
    private static final byte F_PLAY = 1; // 动画播放中
    private static final byte F_SHOW = 2; // 展示扩充结果

    private static final byte SK_PICK = 0;  // 技能重置选择
    private static final byte SK_PLAY = 1;
    private static final byte SK_SHOW = 2;

    private static final byte A_PICK = 0;  // 属性重置选择
    private static final byte A_PLAY = 1;
    private static final byte A_SHOW = 2;   //属性重置展示

    private static final byte RR_PICK = 0;  // 选择装备
    private static final byte RR_PLAY = 1;
    private static final byte RR_SHOW = 2;

    private static final byte SOC_PICK = 0;  // 镶嵌选择
    private static final byte SOC_PLAY = 1;
    private static final byte SOC_SHOW = 2;

    private static final byte EP_PICK = 0;  // 复制选择
    private static final byte EP_PLAY = 1;
    private static final byte EP_SHOW = 2;

    /**
     * Selects the branch taken in paint, update and handleInput; S_STORE and S_BAG_FULL have no
     * update branch, so nothing advances on its own in those screens.
     */
    private static byte screenState; // 当前界面
    /**
     * 0 shows the welcome text and 1 hands painting and updating to GameCore.payment; enterStore
     * resets it to 0.
     */
    private static byte introState; // 金币充值子状态

    private static byte rollState; // 抽卡子状态
    private static  byte skillState;

    private static byte attrState;

    private static byte bagState;// 扩充包裹状态
    private static byte rerollState; // 装备属性重随状态
    private static byte socketState; // 镶嵌子状态
    private static byte copyState; // 复制装备子状态
    private static byte craftState; //打造子状态
    private static byte rewardState;

    private static int baseMap; // 返回时的位置
    private static int baseX;
    private static int baseY;

    private static byte skillCursor;  // 技能选择游标

    private static byte attrCursor;

    private static byte itemCursor; // 装备列表游标
    /**
     * Row of the item cursor inside the visible window, kept between 0 and visibleRows - 1 by
     * moveItemCursor.
     */
    private static byte itemScroll;

    private static byte menuCursor;   // 主菜单选项游标
    private static byte menuScroll;    // 主菜单滚动行

    /**
     * Recomputed on every paintMainMenu call from screen metrics and the header height;
     * moveItemCursor also uses it for the item lists, so those lists scroll with the main menu's
     * row count.
     */
    private static int visibleRows;  // 可显示的菜单行数

    private static TextFile storeConfig;  // 商城文本配置
    /**
     * One price per main menu option, read with menuCursor as the index; its length is the wrap
     * bound for menuCursor in handleMainMenuInput.
     */
    private static int[] prices;
    /**
     * Pre-filled by enterRoll, replaced every frame during G_PLAY, and the last value is what gets
     * stored in the bag.
     */
    private static Equipment rolledItem; // 抽中

    private static String[] skillNames;
    /**
     * Counts down from the last name index to 0 during a reset; the name at this index is shown in
     * the title, so it must stay inside the current name array.
     */
    private static int revealCount; // 遗忘进度

    private static String[] attrNames;
    /**
     * Shared by tickReveal and tickBagProgress; each of them advances its progress only on every
     * fourth call.
     */
    private static byte tickCounter; // 动画计时
    /**
     * Set when a party member is confirmed for a reset; loadSkillNames reads its class prefix and
     * skill count.
     */
    private static BattleUnit selectedPlayer;

    /**
     * Runs from 18 up to 36, the new bag size; the bar in paintBagExpanding shows (bagProgress -
     * 18) / 18 of its width.
     */
    private static int bagProgress = 18;  // 扩充进度
    public static boolean bagExpanded;  // 扩过否
    public static Equipment[] shopItems;// 可选装备列表
    /**
     * The item the player picked from shopItems; the socket and reroll result screens paint this
     * field.
     */
    private static Equipment heldItem;  // 选中的装备
    /**
     * The item shown by the effect while a flow plays; for craft it is also the item put into the
     * bag.
     */
    private static Equipment displayItem;  //展示中的装备

    /**
     * Stores the position used by Game.openScene when leaving the shop. goldAnim is created only
     * once and shared with TacticScene; releaseAssets does not free it.
     */
    public static void initScreen(int map, int x, int y) {
        // 记录返回位置
        baseMap = map;
        // Game.openScene receives these three values when the back key is pressed on the main
        // menu.
        baseX = x;
        baseY = y;

        Game.flush();

        if (TacticScene.goldAnim == null) {
            TacticScene.goldAnim =
                    new Animation("/gold.ani");
        }

        // 加载配置文本
        storeConfig =
                new TextFile("/store.txt");

        Game.flush();

        // Must be filled before the main menu is painted, because paintMenuItem and
        // handleMainMenuInput index it with the menu cursor.
        prices = storeConfig.getInts("price");

        // The socketing animation and image are reloaded on each entry and dropped again in
        // releaseAssets, unlike goldAnim.
        SocketingEffect.animation =
                new Animation("/socketing.ani");

        SocketingEffect.image = Image2.load("/socketing.png");

        Game.flush();
    }


    private static int findEmptySlot() {
        // Returns the first usable slot, or -1 when all slots hold items with a positive count.
        int slotIndex = -1;

        for (int i = 0; i < GameCore.inventory.length; i++) {
            if (GameCore.inventory[i] == null) {
                slotIndex = i;
                break;
            }
            // A slot whose count has dropped to 0 or below counts as free even though it still
            // holds an Equipment object, which matters after updateBag fills the bag with
            // placeholders.
            if (GameCore.inventory[i].count <= 0) {
                slotIndex = i;
                break;
            }
        }

        return slotIndex;
    }


    private static void enterStore() {
        // A new PaymentHandler is created on every entry, so no payment state carries over.
        screenState = S_STORE;
        // Always starts at the welcome text, so entering the store again never skips straight to
        // the payment screen.
        introState = 0;
        GameCore.payment = new PaymentHandler();
    }

    private static void enterRoll() {
        screenState = S_GACHA;
        rollState = G_ASK;
        // Pre-rolls an item so that the first G_PLAY frame in updateGacha has an id to compare
        // against.
        rolledItem = Equipment.random();
    }

    private static void enterSkills() {
        screenState = S_SKILL;
        skillState = SK_PICK;
    }

    private static void enterAttributes() {
        screenState = S_ATTR;
        attrState = A_PICK;
    }

    private static void enterBag() {
        screenState = S_BAG;
        bagState = F_ASK;
    }

    private static void enterCraft() {
        screenState = S_CRAFT;
        craftState = C_ASK;

        // The crafted item is built here, before the player confirms, and updateCraft later stores
        // this same object in the bag.
        displayItem =
                new Equipment((byte) 13, 1, false);


    }

    private static void enterReward() {
        screenState = S_REWARD;
        rewardState = R_ASK;
    }

    private static void enterCopyPick() {
        // 统计可选数量
        int count = 0;
        for (int i = 0; i < GameCore.inventory.length; i++) {
            if (GameCore.inventory[i] != null
                    && GameCore.inventory[i].count > 0
                    && GameCore.inventory[i].type <= 9
                    && GameCore.inventory[i].isCopyable()) {
                count++;
            }
        }
        // Each active party member adds up to three worn pieces, equips 0 to 2; the list holds the
        // worn objects themselves, not copies.
        for (int i = 0; i < GameCore.party.length; i++) {
            if (GameCore.party[i].active) {
                for (int j = 0; j < 3; j++) {
                    if (GameCore.party[i].equips[j].isCopyable()) {
                        count++;
                    }
                }
            }
        }

        shopItems = new Equipment[count];
        int idx = 0;
        // The fill pass lists worn gear before bag items, although the count pass visits them in
        // the opposite order; only the totals need to agree.
        for (int i = 0; i < GameCore.party.length; i++) {
            if (GameCore.party[i].active) {
                for (int j = 0; j < 3; j++) {
                    if (GameCore.party[i].equips[j].isCopyable()) {
                        shopItems[idx++] = GameCore.party[i].equips[j];
                    }
                }
            }
        }
        for (int i = 0; i < GameCore.inventory.length; i++) {
            if (GameCore.inventory[i] != null
                    && GameCore.inventory[i].count > 0
                    && GameCore.inventory[i].type <= 9
                    && GameCore.inventory[i].isCopyable()) {
                shopItems[idx++] = GameCore.inventory[i];
            }
        }

        screenState = S_COPY;
        copyState = EP_PICK;

        // Resetting the effect's row count and both cursors makes each pick list start at its
        // first entry.
        SocketingEffect.rowsShown = 0;
        itemCursor = 0; itemScroll = 0;

    }

    /**
     * Same two-pass layout as enterCopyPick, with socketCount() < 2 as the filter. Keep the count
     * and fill conditions in step.
     */
    private static void enterSocketPick() {
        // 统计可镶嵌装备数量
        int count = 0;
        for (int i = 0; i < GameCore.inventory.length; i++) {
            if (GameCore.inventory[i] != null &&
                    GameCore.inventory[i].count > 0 && GameCore.inventory[i].type <= 9
                    && GameCore.inventory[i].socketCount() < 2) {
                count++;
            }
        }
        for (int i = 0; i < GameCore.party.length; i++) {
            if (GameCore.party[i].active) {
                for (int j = 0; j < 3; j++) {
                    if (GameCore.party[i].equips[j].socketCount() < 2) {
                        count++;
                    }
                }
            }
        }

        // 填充可选列表
        shopItems = new Equipment[count];
        int idx = 0;
        for (int i = 0; i < GameCore.party.length; i++) {
            if (GameCore.party[i].active) {
                for (int j = 0; j < 3; j++) {
                    if (GameCore.party[i].equips[j].socketCount() < 2) {
                        shopItems[idx++] = GameCore.party[i].equips[j];
                    }
                }
            }
        }
        for (int i = 0; i < GameCore.inventory.length; i++) {
            if (GameCore.inventory[i] != null
                    && GameCore.inventory[i].count > 0
                    && GameCore.inventory[i].type <= 9
                    && GameCore.inventory[i].socketCount() < 2) {
                shopItems[idx++] = GameCore.inventory[i];
            }
        }

        // 切至选择状态
        screenState = S_SOCKET;
        socketState = SOC_PICK;

        SocketingEffect.rowsShown = 0;
        itemCursor = 0; itemScroll = 0;

    }

    private static void enterRerollPick() {
        // 统计可选装备数量
        int count = 0;
        for (int i = 0; i < GameCore.inventory.length; i++) {
            if (GameCore.inventory[i] != null &&
                    GameCore.inventory[i].count > 0
                    && GameCore.inventory[i].type <= 9) {
                count++;
            }
        }
        for (int i = 0; i < GameCore.party.length; i++) {
            if (GameCore.party[i].active) {
                // All three worn slots of an active member are always listed here, with no filter,
                // so the fill loop below adds exactly 3 per active member.
                count += 3;
            }
        }

        // 装备收集
        shopItems = new Equipment[count];
        int idx = 0;
        for (int i = 0; i < GameCore.party.length; i++) {
            if (GameCore.party[i].active) {
                for (int j = 0; j < 3; j++) {
                    shopItems[idx++] = GameCore.party[i].equips[j];
                }
            }
        }
        for (int i = 0; i < GameCore.inventory.length; i++) {
            if (GameCore.inventory[i] != null
                    && GameCore.inventory[i].count > 0 && GameCore.inventory[i].type <= 9) {
                shopItems[idx++] = GameCore.inventory[i];
            }
        }

        // 切换选择状态
        screenState = S_REROLL;
        rerollState = RR_PICK;

        SocketingEffect.rowsShown = 0;
        itemCursor = 0; itemScroll = 0;

    }


    private static void loadSkillNames() {
        int count = 0;
        // Skill indices run from 0 to skillLevels.length - 1, and keys look like the class prefix
        // followed by the index, with ".name" appended for the lookup.
        for (byte i = 0; i < selectedPlayer.skillLevels.length; i++) {
            String key =
                    new StringBuffer().append(Strings.classPrefixes[selectedPlayer.playerIndex]).append(i).toString();
            if (GameCore.skillTable.get(new StringBuffer().append(key).append(".name").toString()) != null) {
                count++;
            }
        }
        // Only skills that have a name entry are kept, so skillNames can be shorter than
        // skillLevels; the second loop must build its keys the same way as the first.
        skillNames = new String[count];
        int idx = 0;
        for (byte i = 0; i < selectedPlayer.skillLevels.length; i++) {
            String key =
                    new StringBuffer().append(Strings.classPrefixes[selectedPlayer.playerIndex]).append(i).toString();
            String name =
                    GameCore.skillTable.get(new StringBuffer().append(key).append(".name").toString());
            if (name != null) {
                skillNames[idx++] = name;
            }
        }
        tickCounter = 0;
        // Starts at the last name so the reveal shows the names in reverse; with 4 names the title
        // shows index 3, then 2, 1 and 0.
        revealCount = skillNames.length - 1;
    }

    private static void loadAttrNames() {
        attrNames = new String[] {
                "力量",
                "敏捷",
                "耐力",
                "智力",
                "精神"
        };
        tickCounter = 0;
        // With five names revealCount starts at 4, so tickReveal steps four times and finishes
        // after 20 calls.
        revealCount = attrNames.length - 1;
    }

    // 销毁
    public static void releaseAssets() {
        // Only the shop config and the socketing assets are dropped; prices and the shop item list
        // stay referenced.
        storeConfig = null;

        SocketingEffect.animation = null;
        // Image2.release returns the value to keep, which is assigned back to the field.
        SocketingEffect.image = Image2.release(SocketingEffect.image);
    }

    // 渲染
    public static void paint(Graphics g) {

        // The frame and gold header are drawn for every state; the header's bottom edge becomes
        // the top of the menu and the item lists.
        GameCore.drawFrame(g,
                ScreenConfig.screenWidth,
                ScreenConfig.screenHeight);
        int headerY =
                paintGoldHeader(g, ScreenConfig.offsetY);
        switch (screenState)
        {
            case S_MAIN:
                paintMainMenu(g, headerY);
                break;
            case S_GACHA:
                paintGacha(g);
                break;
            case S_SKILL:
                paintSkills(g);
                break;
            case S_ATTR:
                paintAttributes(g);
                break;
            case S_BAG:
                paintBag(g);
                break;
            case S_REROLL:
                paintRerollPick(g, headerY);
                break;
            case S_SOCKET:
                paintSocketPick(g, headerY);
                break;
            case S_COPY:
                paintCopyPick(g, headerY);
                break;
            case S_CRAFT:
                paintCraft(g);
                break;
            case S_REWARD:
                paintReward(g);
                break;
            // The store panel is drawn over the main menu, so the menu stays visible behind the
            // payment screen.
            case S_STORE:
                paintMainMenu(g, headerY);
                paintStore(g);
                break;
            // Only the dialog is drawn, with no menu behind it.
            case S_BAG_FULL:
                paintBagFull(g);
                break;
        }
    }



    private static void paintReward(Graphics g) {
        String info;
        int w;
        int h;
        switch (rewardState)
        {
            case R_ASK:
                paintConfirm(g);
                break;
            case R_PLAY:
                // Passing null makes the effect run without an item, because the reward is silver
                // and not equipment.
                SocketingEffect.paintEffect(g, null);
                break;
            case R_SHOW:
                info = "恭喜获得$500银币";
                // The box is sized for six Chinese characters and two text rows, then centred: its
                // left edge is half the screen width minus half the box width.
                w = 6 * ScreenConfig.chineseCharWidth;
                h = 2 * ScreenConfig.fontHeight;
                int sx = ScreenConfig.screenWidth / 2 - w / 2;
                int sy = ScreenConfig.screenHeight / 2 - h / 2;
                GameCore.paintFrame(g, sx, sy, w, h);
                GameCore.drawText(g, info, 99, 0,
                        sx + 1, sy + 1,
                        0,
                        GameCore.INK, false, 0);
                GameCore.paintOkKey(g);
                GameCore.paintBackKey(g);
                break;
        }
    }

    private static void paintCraft(Graphics g) {
        String info;
        int w;
        int h;
        switch (craftState)
        {
            case C_ASK:
                paintConfirm(g);
                break;
            case C_PLAY:
                // Shows the item built in enterCraft while the effect runs.
                SocketingEffect.paintEffect(g, displayItem);
                break;
            case C_SHOW:
                info = "恭喜获得";
                w = 6 * ScreenConfig.chineseCharWidth;
                h = 2 * ScreenConfig.fontHeight;
                int sx = ScreenConfig.screenWidth / 2 - w / 2;
                int sy = ScreenConfig.screenHeight / 2 - h / 2;
                GameCore.paintFrame(g, sx, sy, w, h);
                GameCore.drawText(g, info, 4, 0, sx + 1, sy + 1, 0, GameCore.INK, false, 0);
                displayItem.paint(g, sx + 1,
                        sy + 1 + ScreenConfig.fontHeight, w - 4,
                        true, 0, false);
                GameCore.paintOkKey(g);
                GameCore.paintBackKey(g);
                break;
        }
    }

    private static void paintCopyPick(Graphics g, int y) {
        String info;
        int w;
        int h;
        switch (copyState) {
            case EP_PICK:
                // The list starts at y, the bottom of the gold header, and scrolls by itemCursor
                // and itemScroll.
                SocketingEffect.paintItemList(g, y, shopItems,
                        itemCursor, itemScroll);
                break;
            case EP_PLAY:
                SocketingEffect.paintEffect(g, displayItem);
                break;
            case EP_SHOW:
                info = "恭喜获得";
                w = 8 * ScreenConfig.chineseCharWidth;
                h = 2 * ScreenConfig.fontHeight;
                int sx = ScreenConfig.screenWidth / 2 - w / 2;
                int sy = ScreenConfig.screenHeight / 2 - h / 2;
                GameCore.paintFrame(g, sx, sy, w, h);
                GameCore.drawText(g, info, 4, 0, sx + 1, sy + 1, 0, GameCore.INK, false, 0);
                displayItem.paint(g, sx + 1,
                        sy + 1 + ScreenConfig.fontHeight, w - 4,
                        true, 0, false);
                GameCore.paintOkKey(g);
                GameCore.paintBackKey(g);
                break;
        }
    }

    private static void paintSocketPick(Graphics g, int y) {
        String info;
        int w;
        int h;
        switch (socketState) {
            case SOC_PICK:
                SocketingEffect.paintItemList(g, y, shopItems, itemCursor, itemScroll);
                break;
            case SOC_PLAY:
                SocketingEffect.paintEffect(g, displayItem);
                break;
            case SOC_SHOW:
                info = "恭喜获得";
                w = 8 * ScreenConfig.chineseCharWidth;
                h = 2 * ScreenConfig.fontHeight;
                int sx = ScreenConfig.screenWidth / 2 - w / 2;
                int sy = ScreenConfig.screenHeight / 2 - h / 2;
                GameCore.paintFrame(g, sx, sy, w, h);
                GameCore.drawText(g, info, 4, 0, sx + 1, sy + 1, 0, GameCore.INK, false, 0);
                // heldItem is painted here because updateSocket copies the socketed result into it
                // before switching to SOC_SHOW.
                heldItem.paint(g, sx + 1,
                        sy + 1 + ScreenConfig.fontHeight, w - 4,
                        true, 0, false);
                GameCore.paintOkKey(g);
                GameCore.paintBackKey(g);
                break;
        }
    }

    private static void paintRerollPick(Graphics g, int y) {
        String info;
        int w;
        int h;
        switch (rerollState)
        {
            case RR_PICK:
                SocketingEffect.paintItemList(g, y, shopItems, itemCursor, itemScroll);
                break;
            case RR_PLAY:
                SocketingEffect.paintEffect(g, displayItem);
                break;
            case RR_SHOW:
                info = "恭喜获得";
                w = 8 * ScreenConfig.chineseCharWidth;
                h = 2 * ScreenConfig.fontHeight;
                int sx = ScreenConfig.screenWidth / 2 - w / 2;
                int sy = ScreenConfig.screenHeight / 2 - h / 2;
                GameCore.paintFrame(g, sx, sy, w, h);
                GameCore.drawText(g, info, 4, 0, sx + 1, sy + 1, 0, GameCore.INK, false, 0);
                // Set to the final rolled item by updateReroll when the effect ends.
                heldItem.paint(g, sx + 1,
                        sy + 1 + ScreenConfig.fontHeight, w - 4,
                        true, 0, false);
                GameCore.paintOkKey(g);
                GameCore.paintBackKey(g);
                break;
        }
    }

    // 渲染背包扩包界面
    private static void paintBag(Graphics g) {
        String info;
        int w;
        int h;
        switch (bagState)
        {
            case F_ASK:
                paintConfirm(g);
                break;
            case F_PLAY:
                paintBagExpanding(g);
                break;
            case F_SHOW:
                info = "恭喜获得扩大包裹";
                w = 6 * ScreenConfig.chineseCharWidth;
                h = 2 * ScreenConfig.fontHeight;
                int sx = ScreenConfig.screenWidth / 2 - w / 2;
                int sy = ScreenConfig.screenHeight / 2 - h / 2;
                GameCore.paintFrame(g, sx, sy, w, h);
                GameCore.drawText(g, info, 4, 0, sx + 1, sy + 1, 0, GameCore.INK, false, 0);
                GameCore.paintOkKey(g);
                GameCore.paintBackKey(g);
                break;
        }
    }

    private static void paintBagExpanding(Graphics g) {
        int w = 8 * ScreenConfig.chineseCharWidth;
        // Six extra pixels leave room for the progress bar under the two text rows.
        int h = 2 * ScreenConfig.fontHeight + 6;
        int sx = ScreenConfig.screenWidth / 2 - w / 2;
        int sy = ScreenConfig.screenHeight / 2 - h / 2;
        GameCore.paintFrame(g, sx, sy, w, h);
        // The text shows the raw progress value, which runs from 18 to 36.
        GameCore.drawText(g,
                new StringBuffer().append("背包扩充中...").append(bagProgress).toString(),
                20, 0,
                sx, sy + 1,
                0, GameCore.INK, false, 0);

        // The clip is reset to the full screen before the fill calls, so the bar is not cut off by
        // a clip left over from the text drawing.
        g.setClip(0, 0,
                ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.setColor(GameCore.INK);
        // A 4-pixel dark strip is drawn first, then a 2-pixel fill inset by 1 pixel; at
        // bagProgress 27 the fill covers (27 - 18) * (w - 2) / 18, that is half of w - 2.
        g.fillRect(sx, sy + h - 5, w, 4);
        g.setColor(GameCore.PAPER);
        g.fillRect(sx + 1, sy + h - 4,
                (bagProgress - 18) * (w - 2) / 18, 2);
    }

    // 渲染属性页
    private static void paintAttributes(Graphics g) {
        switch (attrState)
        {
            case A_PICK:
                // Builds a fixed three-entry list, so GameCore.party must have exactly three
                // entries.
                String[] names = new String[] {
                        GameCore.party[0].name,
                        GameCore.party[1].name,
                        GameCore.party[2].name
                };
                boolean[] enabled = new boolean[] {
                        true, true, true
                };
                // Members that are not active are shown but greyed out; handleAttrSelect itself
                // only limits the cursor by party[2].
                for (int i = 0; i < GameCore.party.length; i++) {
                    if (!GameCore.party[i].active) {
                        enabled[i] = false;
                    }
                }
                StatusMenu.drawListPopup(g, names, enabled,
                        attrCursor, attrState, 0);
                break;
            case A_PLAY:
                // The title names the attribute at revealCount, counting down from the last one as
                // the bar shrinks.
                paintListPanel(g, new StringBuffer().append("遗忘中:$").append(attrNames[revealCount]).toString(), attrNames);
                break;
            case A_SHOW:
                GameCore.paintMessage(g, "已成功重置属性点");
                GameCore.paintOkKey(g);
                GameCore.paintBackKey(g);
                break;
        }
    }

    // 渲染技能页
    private static void paintSkills(Graphics g) {
        switch (skillState)
        {
            case SK_PICK:
                // Builds a fixed three-entry list, so GameCore.party must have exactly three
                // entries.
                String[] names = new String[] {
                        GameCore.party[0].name,
                        GameCore.party[1].name,
                        GameCore.party[2].name
                };
                boolean[] enabled = new boolean[] {
                        true, true, true
                };
                for (int i = 0; i < GameCore.party.length; i++) {
                    if (!GameCore.party[i].active) {
                        enabled[i] = false;
                    }
                }
                StatusMenu.drawListPopup(g, names, enabled,
                        skillCursor, skillState, 0);
                break;
            case SK_PLAY:
                // Needs at least one skill name, since revealCount indexes skillNames.
                paintListPanel(g, new StringBuffer().append("遗忘中:$").append(skillNames[revealCount]).toString(), skillNames);
                break;
            case SK_SHOW:
                GameCore.paintMessage(g, "已成功重置技能点");
                GameCore.paintOkKey(g);
                GameCore.paintBackKey(g);
                break;
        }
    }

    private static void paintListPanel(Graphics g, String title,
                                       String[] items) {
        int w = 6 * ScreenConfig.chineseCharWidth;
        int h = 2 * ScreenConfig.fontHeight + 6;
        int sx = ScreenConfig.screenWidth / 2 - w / 2;
        int sy = ScreenConfig.screenHeight / 2 - h / 2;
        GameCore.paintFrame(g, sx, sy, w, h);
        GameCore.drawText(g, title, 10, 0,
                sx, sy + 1,
                0, GameCore.INK, false, 0);

        g.setClip(0, 0,
                ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.setColor(GameCore.INK);
        g.fillRect(sx, sy + h - 5, w, 4);
        g.setColor(GameCore.PAPER);
        // The fill width shrinks as revealCount falls; with 5 items and revealCount 4 it covers
        // 4/5 of w - 2, and at 0 it is empty.
        g.fillRect(sx + 1, sy + h - 4,
                revealCount * (w - 2) / items.length, 2);
    }

    private static void paintBagFull(Graphics g) {
        // Nine character widths fit the longer second line.
        int w = 9 * ScreenConfig.chineseCharWidth;
        int h = 2 * ScreenConfig.fontHeight;
        int sx = ScreenConfig.screenWidth / 2 - w / 2;
        int sy = ScreenConfig.screenHeight / 2 - h / 2;
        GameCore.paintFrame(g, sx, sy, w, h);
        GameCore.drawText(g, "包裹已满", 4,
                0, sx + 1, sy + 1,
                0, GameCore.INK, false, 0);
        GameCore.drawText(g, "不如扩充一下吧^^", 9,
                0, sx + 1,
                sy + 1 + ScreenConfig.fontHeight,
                0, GameCore.INK, false, 0);
        GameCore.paintOkKey(g);
        GameCore.paintBackKey(g);
    }

    //（动画展示中）
    private static void paintGacha(Graphics g) {
        String info;
        int w;
        int h;
        switch (rollState)
        {
            case G_ASK:
                paintConfirm(g);
                break;
            case G_PLAY:
                // rolledItem changes each frame during play, so the effect shows a different item
                // each time until it stops.
                SocketingEffect.paintEffect(g, rolledItem);
                break;
            case G_SHOW:
                info = "恭喜获得";
                w = 6 * ScreenConfig.chineseCharWidth;
                h = 2 * ScreenConfig.fontHeight;
                int sx = ScreenConfig.screenWidth / 2 - w / 2;
                int sy = ScreenConfig.screenHeight / 2 - h / 2;
                GameCore.paintFrame(g, sx, sy, w, h);
                GameCore.drawText(g, info, 4, 0, sx + 1, sy + 1, 0, GameCore.INK, false, 0);
                rolledItem.paint(g, sx + 1,
                        sy + 1 + ScreenConfig.fontHeight, w - 4,
                        true, 0, false);
                GameCore.paintOkKey(g);
                GameCore.paintBackKey(g);
                break;
        }
    }

    // 渲染确认提示窗口
    private static void paintConfirm(Graphics g) {
        int w = 7 * ScreenConfig.chineseCharWidth;
        int h = 2 * ScreenConfig.fontHeight;
        int sx = ScreenConfig.screenWidth / 2 - w / 2;
        int sy = ScreenConfig.screenHeight / 2 - h / 2;
        GameCore.paintFrame(g, sx, sy, w, h);
        // Shows the store's confirm text above the label of the chosen menu option, which is why
        // menuCursor must not move during a flow.
        GameCore.drawText(g, storeConfig.get("confirm"), 5, 0, sx + 1, sy + 1, 0, GameCore.INK, false, 0);
        GameCore.drawText(g, storeConfig.getStringArray("mainSelection")[menuCursor], 99, 0,
                sx + 1, sy + 1 + ScreenConfig.fontHeight, 0, GameCore.INK, false, 0);
        GameCore.paintOkKey(g);
        GameCore.paintBackKey(g);
    }

    // 渲染商品信息
    private static void paintInfo(Graphics g, int idx,
                                  int px, int py, int width) {
        // Each menu option has its own description key, "info" followed by the index, so the
        // config needs one for every price entry.
        GameCore.drawText(g, storeConfig.get(new StringBuffer().append("info").append(idx).toString()),
                width / ScreenConfig.chineseCharWidth, 0,
                px, py,
                0, GameCore.INK, false, 0);
    }

    // 渲染金币充值界面
    private static void paintStore(Graphics g) {
        switch (introState) {
            case 0:
                paintIntro(g);
                break;
            case 1:
                // From here on the payment handler draws its own screen; the shop only checks its
                // result in handleStoreInput.
                GameCore.payment.paint(g);
                break;
        }
    }

    // 商城欢迎界面
    private static void paintIntro(Graphics g) {
        String info =
                "这里所有令人心动的商品，只需花费少量金币即可购买，现在还有优惠哦～，买100金币立即就加送20！";
        // Leaves a 16-pixel margin on each side.
        int w = ScreenConfig.screenWidth - 32;
        // Line count is length divided by characters per line, plus one for a partial last line.
        int h = ScreenConfig.fontHeight * (info.length() /
                ((ScreenConfig.screenWidth - 32) / ScreenConfig.chineseCharWidth) + 1);
        int sx = ScreenConfig.screenWidth / 2 - w / 2;
        int sy = ScreenConfig.screenHeight / 2 - h / 2;
        // The frame reaches 2 pixels beyond the text area on every side.
        GameCore.paintFrame(g, sx - 2, sy - 2, w + 4, h + 4);
        GameCore.drawText(g, info, w / ScreenConfig.chineseCharWidth, 0,
                sx, sy,
                0, GameCore.INK, false, 0);
        GameCore.paintOkKey(g);
        GameCore.paintBackKey(g);
    }

    // 绘制顶部金币
    private static int paintGoldHeader(Graphics g, int y) {
        // 背景
        GameCore.drawBox(g,
                ScreenConfig.offsetX,
                y,
                ScreenConfig.cursorX,
                ScreenConfig.fontHeight, "");

        // 左侧标题
        GameCore.drawText(g, "金币商城", 99, 0,
                ScreenConfig.offsetX + 1, y,
                0, GameCore.INK,
                false, 0);

        // 金币数值
        String goldText =
                new StringBuffer().append("").append(GameCore.gold).toString();
        // The number is drawn right-aligned up to 4 pixels inside the header's right edge.
        GameCore.drawText(g, goldText,
                99, 24,
                ScreenConfig.offsetX +
                        ScreenConfig.cursorX - 4, y,
                0, GameCore.INK, false, 0);


        g.setClip(0, 0,
                ScreenConfig.screenWidth, ScreenConfig.screenHeight);

        // 金币图标
        g.drawImage(GameCore.icons.coin,
                ScreenConfig.offsetX + ScreenConfig.cursorX - 4
                        - GameCore.font.stringWidth(goldText) - 1,
                y + ScreenConfig.fontHeight / 2,
                Graphics.RIGHT | Graphics.VCENTER);

        // Returns the header's bottom edge plus a 6-pixel gap as the top for the content below.
        return y + ScreenConfig.fontHeight + 6;
    }

    // 渲染主界面
    private static void paintMainMenu(Graphics g, int y) {
        // Leaves out one row, the header's height above offsetY, and five rows plus 2 pixels for
        // the info panel, then counts the rows that fit in what remains.
        visibleRows =
                (ScreenConfig.cursorY -
                        ScreenConfig.fontHeight - (y - ScreenConfig.offsetY)
                        - (ScreenConfig.fontHeight * 5 + 2))
                        / ScreenConfig.fontHeight;

        // 背景
        GameCore.drawBox(g,
                ScreenConfig.offsetX, y,
                ScreenConfig.cursorX - 8,
                visibleRows * ScreenConfig.fontHeight, "");

        // 右侧滚动条
        GameCore.drawBox(g,
                ScreenConfig.offsetX + (ScreenConfig.cursorX - 7), y,
                7, visibleRows * ScreenConfig.fontHeight, "");
        // The scroll bar is inset 3 pixels into its 7-pixel column and 2 pixels from the top and
        // bottom.
        GameCore.drawScrollBar(g,
                ScreenConfig.offsetX + (ScreenConfig.cursorX - 7) + 3,
                y + 2,
                visibleRows * ScreenConfig.fontHeight - 4);

        // 选中高亮
        GameCore.drawCursor(g,
                ScreenConfig.offsetX, y + menuScroll * ScreenConfig.fontHeight,
                ScreenConfig.cursorX - 8, ScreenConfig.fontHeight,
                screenState, 0, false, true);

        // 菜单项循环
        String[] labels =
                storeConfig.getStringArray("mainSelection");
        // Row i shows label i + (menuCursor - menuScroll); with menuCursor 5 and menuScroll 2 the
        // first row shows label 3 and the highlight is on the third row.
        for (byte i = 0; i < visibleRows; i++) {
            if (i + (menuCursor - menuScroll) < labels.length) {
                paintMenuItem(g,
                        i + (menuCursor - menuScroll),
                        labels[i + (menuCursor - menuScroll)],
                        y + i * ScreenConfig.fontHeight);
            }
        }

        // 商品信息面板
        int infoY = y + (visibleRows * ScreenConfig.fontHeight + 1);
        GameCore.drawBox(g,
                ScreenConfig.offsetX, infoY,
                ScreenConfig.cursorX,
                ScreenConfig.cursorY - (infoY - ScreenConfig.offsetY), "");
        paintInfo(g, menuCursor,
                ScreenConfig.offsetX + 1, infoY + 1,
                ScreenConfig.cursorX - 6);

        // 购买金币入口
        if (screenState == S_MAIN) {
            TacticScene.goldAnim.draw(g,
                    null, 14, ScreenConfig.screenHeight);

            GameCore.drawText(g, "购买金币", 4, 36,
                    15, ScreenConfig.screenHeight - 4,
                    0, GameCore.PAPER, true, GameCore.INK);
        }

        GameCore.paintBackKey(g);
    }

    // 绘制单个菜单项
    private static void paintMenuItem(Graphics g, int idx,
                                      String label, int y) {
        StringBuffer info = new StringBuffer(label);
        switch (idx)
        {
            // Option 3 is the bag expansion, which can be bought only once, so its label gets a
            // suffix after bagExpanded is set.
            case 3:
                if (bagExpanded) {
                    info.append("(已购)");
                }
                break;
        }
        GameCore.drawText(g, info.toString(),
                99, 20,
                ScreenConfig.offsetX + 2,
                y,
                0, GameCore.INK, false, 0);

        int priceColor;
        // The price turns to one colour when the player can afford it and to another when gold is
        // short, using the same test as the buy check in handleMainMenuInput.
        if (GameCore.gold >= prices[idx]) {
            priceColor = 0x9400;
        } else {
            priceColor = 0xC00000;
        }

        GameCore.drawText(g,
                new StringBuffer().append("").append(prices[idx]).toString(),
                99, 24,
                ScreenConfig.offsetX
                        + ScreenConfig.cursorX - 20,
                y, 0,
                priceColor, false, 0);


        // Resets the clip before drawing the coin image just left of the price.
        g.setClip(0, 0,
                ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.drawImage(GameCore.icons.coin,
                ScreenConfig.offsetX + ScreenConfig.cursorX - 8,
                y + ScreenConfig.fontHeight / 2,
                Graphics.RIGHT | Graphics.VCENTER);
    }

    // 业务逻辑
    public static void update() {
        switch (screenState) {
            case S_MAIN:
                // Only the main menu animates the gold icon; the other screens leave it paused.
                updateGoldAnim();
                break;
            case S_GACHA:
                updateGacha();
                break;
            case S_SKILL:
                updateSkillReset();
                break;
            case S_ATTR:
                updateAttrReset();
                break;
            case S_BAG:
                updateBag();
                break;
            case S_REROLL:
                updateReroll();
                break;
            case S_SOCKET:
                updateSocket();
                break;
            case S_COPY:
                updateCopy();
                break;
            case S_CRAFT:
                updateCraft();
                break;
            case S_REWARD:
                updateReward();
                break;
        }
    }

    private static void updateBag() {
        switch (bagState) {
            // 扩包效果完毕
            case F_PLAY:
                // Expands the bag only once, when the progress reaches 36.
                if (tickBagProgress()) {
                    bagExpanded = true;
                    GameCore.inventorySize = 36;
                    // 保存旧包裹，创建扩展后的新包裹，并复制旧数据
                    Equipment[] old = GameCore.inventory;
                    // The new array is 36 long, and the loop copies old slots and fills every
                    // remaining slot with an empty Equipment, so no slot is null afterwards.
                    GameCore.inventory = new Equipment[GameCore.inventorySize];
                    for (int i = 0; i < GameCore.inventorySize; i++) {
                        if (i < old.length && old[i] != null) {
                            GameCore.inventory[i] = old[i];
                        }
                        if (GameCore.inventory[i] == null) {
                            GameCore.inventory[i] = new Equipment();
                        }
                    }
                    bagState = F_SHOW;
                }
                break;
        }
    }

    /**
     * When the reveal finishes, all 20 skill levels are zeroed and skillPoints is set to level + 1.
     * A MonsterUnit gets one extra. skillCursor indexes GameCore.party directly and matches
     * selectedPlayer.
     */
    private static void updateSkillReset() {
        switch (skillState) {
            case SK_PLAY:
                if (tickReveal()) {
                    GameCore.party[skillCursor].skillLevels
                            = new byte[20];
                    GameCore.party[skillCursor].skillPoints =
                            (byte) (GameCore.party[skillCursor].level
                            + 1);

                    if (GameCore.party[skillCursor] instanceof MonsterUnit) {
                        GameCore.party[skillCursor].skillPoints++;
                    }
                    // Stats are rebuilt so that derived values no longer include the levels that
                    // were just cleared.
                    recalcStats(GameCore.party[skillCursor]);

                    skillState = SK_SHOW;
                }
                break;
        }
    }

    private static void updateAttrReset() {
        switch (attrState) {
            case A_PLAY:
                if (tickReveal()) {
                    // 恢复初始属性，重算加点
                    byte idx = GameCore.party[attrCursor].playerIndex;
                    GameCore.party[attrCursor].stats =
                            GameCore.config.getInts(new StringBuffer().append("player").append(idx).append(".inParaB").toString());
                    // Gives five points for each level past 1; level 10 gives (10 - 1) * 5 = 45
                    // points.
                    GameCore.party[attrCursor].attrPoints =
                            (short) ((GameCore.party[attrCursor].level - 1)*5);
                    recalcStats(GameCore.party[attrCursor]);
                    attrState = A_SHOW;
                }
                break;
        }
    }

    /**
     * Counts four calls per step: calls 1 to 3 only raise tickCounter, and the fourth resets it
     * and lowers revealCount, or reports done once it has reached 0.
     */
    private static boolean tickReveal() {
        boolean done = false;
        if (tickCounter < 3) {
            tickCounter++;
        } else {
            tickCounter = 0;
            if (revealCount > 0) {
                revealCount--;
            } else {
                done = true;
            }
        }
        return done;
    }



    /**
     * Works like tickReveal but counts bagProgress up to 36; from 18 it takes 18 steps of four
     * calls, and it returns true on the fourth call after reaching 36.
     */
    private static boolean tickBagProgress() {
        boolean done = false;
        if (tickCounter < 3) {
            tickCounter++;
        } else {
            tickCounter = 0;
            if (bagProgress < 36) {
                bagProgress++;
            } else {
                done = true;
            }
        }
        return done;
    }

    private static void updateSocket() {
        switch (socketState) {
            case SOC_PLAY:
                SocketingEffect.update();
                // Play ends once the effect's progress reaches the duration given to
                // SocketingEffect.start.
                if (SocketingEffect.progress >= SocketingEffect.duration) {
                    // 应用镶嵌结果
                    displayItem = Equipment.addSocket(displayItem);
                    // All three party members are rebuilt because the socketed item may be worn by
                    // any of them.
                    for (int i = 0; i < 3; i++) recalcStats(GameCore.party[i]);
                    heldItem = displayItem;
                    socketState = SOC_SHOW;
                }
                break;
        }
    }

    private static void updateCopy() {
        switch (copyState) {
            case EP_PLAY:
                SocketingEffect.update();
                if (SocketingEffect.progress >= SocketingEffect.duration) {
                    // 复制装备，放入背包
                    int idx = findEmptySlot();
                    if (idx > -1) {
                        // A copy goes into the bag, so the original item stays where it was.
                        GameCore.inventory[idx] = heldItem.copy();
                    }
                    displayItem = GameCore.inventory[idx];
                    copyState = EP_SHOW;
                }
                break;
        }
    }

    private static void updateReroll() {
        switch (rerollState) {
            case RR_PLAY:
                SocketingEffect.update();
                if (SocketingEffect.progress >= SocketingEffect.duration) {
                    // heldItem takes the final reroll because RR_SHOW paints heldItem.
                    heldItem = displayItem;
                    for (int i = 0; i < 3; i++) {
                        // The rerolled item may be worn, so every member's stats are rebuilt.
                        recalcStats(GameCore.party[i]);
                    }
                    rerollState = RR_SHOW;
                } else {
                    // 进行属性滚动
                    displayItem = Equipment.reroll(displayItem);
                }
                break;
        }
    }


    private static void updateCraft() {
        switch (craftState) {
            case C_PLAY:
                SocketingEffect.update();
                if (SocketingEffect.progress >= SocketingEffect.duration) {
                    // 存入背包
                    int idx = findEmptySlot();
                    if (idx > -1) {
                        // The same object built in enterCraft is stored, so the result screen
                        // paints the item now in the bag.
                        GameCore.inventory[idx] = displayItem;
                    }
                    craftState = C_SHOW;
                }
                break;
        }
    }

    private static void updateReward() {
        switch (rewardState) {
            case R_PLAY:
                SocketingEffect.update();
                if (SocketingEffect.progress >= SocketingEffect.duration) {
                    // 增加银币
                    GameCore.silver += 500;
                    rewardState = R_SHOW;
                }
                break;
        }
    }

    private static void updateGacha() {
        switch (rollState) {
            // 转抽变换动画
            case G_PLAY:
                SocketingEffect.update();
                if (SocketingEffect.progress >= SocketingEffect.duration) {
                    // 存入到背包
                    int idx = findEmptySlot();
                    if (idx > -1) {
                        GameCore.inventory[idx] = rolledItem;
                    }
                    rollState = G_SHOW;
                } else {
                    Equipment newDrop;
                    // Draws again until the id differs from the current one, so each frame shows a
                    // new item.
                    do {
                        newDrop = Equipment.random();
                    } while (newDrop.id == rolledItem.id);

                    rolledItem = newDrop;
                }
                break;
        }
    }

    // 刷新金币动画
    public static void updateGoldAnim() {
        TacticScene.goldAnim.update();
        // Each frame after update, play is called with animation 0 at the same spot paintMainMenu
        // draws it, whenever the frame is not 0.
        if (TacticScene.goldAnim.frame != 0) {
            TacticScene.goldAnim.play(0, 14,
                    ScreenConfig.screenHeight);
        }
    }

    public static void handleInput() {
        switch (screenState) {
            case S_MAIN:
                handleMainMenuInput();
                break;
            case S_STORE:
                handleStoreInput();
                break;
            case S_GACHA:
                handleGachaInput();
                break;
            case S_BAG_FULL:
                handleFullInput();
                break;
            case S_SKILL:
                handleSkillInput();
                break;
            case S_ATTR:
                handleAttrInput();
                break;
            case S_BAG:
                handleBagInput();
                break;
            case S_COPY:
                handleCopyInput();
                break;
            case S_REROLL:
                handleRerollInput();
                break;
            case S_SOCKET:
                handleSocketInput();
                break;
            case S_CRAFT:
                handleCraftInput();
                break;
            case S_REWARD:
                handleRewardInput();
                break;
        }
    }


    private static void handleCopyInput() {
        switch (copyState) {
            case EP_PICK:
                handleCopyChoose();
                break;
            case EP_SHOW:
                if (GameCore.input.isPressed(0)
                        || GameCore.input.isPressed(1)) {
                    // Every result screen saves the game before going back to the main menu, so
                    // the paid result is stored at once.
                    GameCore.saveGame(GameCore.saveRecord);
                    screenState = S_MAIN;
                }
                break;
        }
    }


    private static void handleCraftInput() {
        switch (craftState) {
            case C_ASK:
                handleCraftConfirm();
                break;
            case C_SHOW:
                if (GameCore.input.isPressed(0)
                        || GameCore.input.isPressed(1)) {
                    GameCore.saveGame(GameCore.saveRecord);
                    screenState = S_MAIN;
                }
                break;
        }
    }

    private static void handleRewardInput() {
        switch (rewardState) {
            case R_ASK:
                handleRewardConfirm();
                break;
            case R_SHOW:
                if (GameCore.input.isPressed(0)
                        || GameCore.input.isPressed(1)) {
                    GameCore.saveGame(GameCore.saveRecord);
                    screenState = S_MAIN;
                }
                break;
        }
    }


    private static void handleRerollInput() {
        switch (rerollState) {
            case RR_PICK:
                handleRerollChoose();
                break;
            case RR_SHOW:
                if (GameCore.input.isPressed(0)
                        || GameCore.input.isPressed(1)) {
                    GameCore.saveGame(GameCore.saveRecord);
                    screenState = S_MAIN;
                }
                break;
        }
    }

    private static void handleSocketInput() {
        switch (socketState) {
            case SOC_PICK:
                handleSocketChoose();
                break;
            case SOC_SHOW:
                if (GameCore.input.isPressed(0)
                        || GameCore.input.isPressed(1)) {
                    GameCore.saveGame(GameCore.saveRecord);
                    screenState = S_MAIN;
                }
                break;
        }
    }

    private static void handleCopyChoose() {
        moveItemCursor();
        // Key 0 or key 2 confirms a pick, and key 1 goes back without charging anything.
        if (GameCore.input.isPressed(0)
                || GameCore.input.isPressed(2)) {
            // Bounds-checks the cursor and accepts only items with a positive count and type 9 or
            // lower.
            if (itemCursor < shopItems.length && shopItems[itemCursor] != null
                    && shopItems[itemCursor].count > 0
                    && shopItems[itemCursor].type <= 9) {
                // Gold is taken when the pick is made; handleMainMenuInput checked that the price
                // was affordable before the list opened.
                SocketingEffect.start(36);
                GameCore.gold -= prices[menuCursor];
                heldItem = shopItems[itemCursor];
                displayItem = heldItem;
                copyState = EP_PLAY;
            }
        } else if (GameCore.input.isPressed(1)) {
            screenState = S_MAIN;
        }
    }

    private static void handleSocketChoose() {
        moveItemCursor();
        if (GameCore.input.isPressed(0)
                || GameCore.input.isPressed(2)) {
            if (itemCursor < shopItems.length && shopItems[itemCursor] != null
                    && shopItems[itemCursor].count > 0
                    && shopItems[itemCursor].type <= 9) {

                SocketingEffect.start(36);
                GameCore.gold -= prices[menuCursor];
                    heldItem = shopItems[itemCursor];
                    displayItem = heldItem;
                    socketState = SOC_PLAY;


            }
        } else if (GameCore.input.isPressed(1)) {
            screenState = S_MAIN;
        }
    }


    private static void handleRerollChoose() {
        moveItemCursor();
        if (GameCore.input.isPressed(0)
                || GameCore.input.isPressed(2)) {
            if (itemCursor < shopItems.length && shopItems[itemCursor] != null
                    && shopItems[itemCursor].count > 0
                    && shopItems[itemCursor].type <= 9) {
                SocketingEffect.start(36);
                GameCore.gold -= prices[menuCursor];

                heldItem = shopItems[itemCursor];
                    displayItem = heldItem;
                    rerollState = RR_PLAY;





            }
        } else if (GameCore.input.isPressed(1)) {
            screenState = S_MAIN;
        }
    }

    private static void moveItemCursor() {
        // Does nothing for an empty list, so the cursor never moves past an empty array.
        if (shopItems.length == 0) return;
        // 向上遍历
        if (GameCore.input.isPressed(3)) {
            // Moving up lowers the window row as well; wrapping from 0 puts the cursor on the last
            // item and the window row on the last visible row, or on the last index when the list
            // is shorter than the window.
            itemCursor--;
            if (itemScroll > 0) {
                itemScroll--;
            }
            if (itemCursor < 0) {
                itemCursor = (byte) (shopItems.length - 1);
                if (visibleRows < shopItems.length) {
                    itemScroll = (byte) (visibleRows - 1);
                } else {
                    itemScroll = (byte) (shopItems.length - 1);
                }
            }
        }
        // 向下遍历
        else if (GameCore.input.isPressed(4)) {
            // Moving down raises the window row until it reaches the last visible row; wrapping
            // past the end resets both to 0.
            itemCursor++;
            if (itemScroll < visibleRows - 1) {
                itemScroll++;
            }
            if (itemCursor >= shopItems.length) {
                itemCursor = 0;
                itemScroll = 0;
            }
        }
    }

    private static void handleBagInput() {
        switch (bagState) {
            case F_ASK:
                handleBagConfirm();
                break;
            case F_SHOW:
                if (GameCore.input.isPressed(0)
                        || GameCore.input.isPressed(1)) {
                    // The bag result saves through saveShopData, the same call the store makes
                    // after a payment, and not through saveGame.
                    GameCore.saveShopData();
                    screenState = S_MAIN;
                }
                break;
        }
    }

    private static void handleBagConfirm() {
        if (GameCore.input.isPressed(0)) {
            // Charged on confirm; the play state then runs the progress bar through
            // tickBagProgress.
            GameCore.gold -= prices[menuCursor];
            bagState = F_PLAY;
        } else if (GameCore.input.isPressed(1)) {
            screenState = S_MAIN;
        }
    }

    private static void handleAttrSelect() {
        // Only the third member's state narrows the choice, to the first two entries.
        int optionCount = 3;
        if (!GameCore.party[2].active) {
            optionCount = 2;
        }
        if (GameCore.input.isPressed(3)) {
            attrCursor--;
            if (attrCursor < 0) {
                attrCursor = (byte) (optionCount - 1);
            }
        } else if (GameCore.input.isPressed(4)) {
            attrCursor++;
            if (attrCursor > optionCount - 1) {
                attrCursor = 0;
            }
        } else if (GameCore.input.isPressed(1)) {
            screenState = S_MAIN;
        } else if (GameCore.input.isPressed(2)) {
            // Key 2 confirms, and the attribute names are loaded before the state changes so that
            // the first A_PLAY paint has names to show.
            selectedPlayer = GameCore.party[attrCursor];

            loadAttrNames();

            GameCore.gold -= prices[menuCursor];

            attrState = A_PLAY;
        }
    }

    private static void handleAttrInput() {
        switch (attrState) {
            case A_PICK:
                handleAttrSelect();
                break;
            case A_SHOW:
                if (GameCore.input.isPressed(0)
                        || GameCore.input.isPressed(1)) {
                    GameCore.saveGame(GameCore.saveRecord);
                    screenState = S_MAIN;
                }
                break;
        }
    }

    private static void handleSkillInput() {
        switch (skillState) {
            case SK_PICK:
                handleSkillSelect();
                break;
            case SK_SHOW:
                if (GameCore.input.isPressed(0)
                        || GameCore.input.isPressed(1)) {
                    GameCore.saveGame(GameCore.saveRecord);
                    screenState = S_MAIN;
                }
                break;
        }
    }

    private static void handleSkillSelect() {
        int optionCount = 3;
        if (!GameCore.party[2].active) {
            optionCount = 2;
        }
        if (GameCore.input.isPressed(3)) {
            skillCursor--;
            if (skillCursor < 0) {
                skillCursor = (byte) (optionCount - 1);
            }
        } else if (GameCore.input.isPressed(4)) {
            skillCursor++;
            if (skillCursor > optionCount - 1) {
                skillCursor = 0;
            }
        } else if (GameCore.input.isPressed(1)) {
            screenState = S_MAIN;
        } else if (GameCore.input.isPressed(2)) {
            // The skill names must be loaded here, because the SK_PLAY paint indexes skillNames on
            // its first frame.
            selectedPlayer = GameCore.party[skillCursor];

            loadSkillNames();

            GameCore.gold -= prices[menuCursor];

            skillState = SK_PLAY;
        }
    }


    private static void handleFullInput() {
        if (GameCore.input.isPressed(0)
                || GameCore.input.isPressed(1)) {
            screenState = S_MAIN;
        }
    }


    private static void handleGachaInput() {
        switch (rollState) {
            case G_ASK:
                handleGachaConfirm();
                break;
            case G_SHOW:
                if (GameCore.input.isPressed(0)
                        || GameCore.input.isPressed(1)) {
                    GameCore.saveGame(GameCore.saveRecord);
                    screenState = S_MAIN;
                }
                break;
        }
    }

    private static void handleGachaConfirm() {
        if (GameCore.input.isPressed(0)) {
            GameCore.gold -= prices[menuCursor];
            rollState = G_PLAY;
            // The effect length is set here; updateGacha ends play once the effect reaches that
            // length.
            SocketingEffect.start(36);
        } else if (GameCore.input.isPressed(1)) {
            screenState = S_MAIN;
        }
    }

    private static void handleCraftConfirm() {
        if (GameCore.input.isPressed(0)) {
            GameCore.gold -= prices[menuCursor];
            craftState = C_PLAY;
            SocketingEffect.start(36);
        } else if (GameCore.input.isPressed(1)) {
            screenState = S_MAIN;
        }
    }

    private static void handleRewardConfirm() {
        if (GameCore.input.isPressed(0)) {
            GameCore.gold -= prices[menuCursor];
            rewardState = R_PLAY;
            // The reward uses a shorter effect of 24 instead of 36.
            SocketingEffect.start(24);
        } else if (GameCore.input.isPressed(1)) {
            screenState = S_MAIN;
        }
    }

    // 处理金币充值输入事件
    private static void handleStoreInput() {
        switch (introState) {
            case 0:
                if (GameCore.input.isPressed(0)) {
                    // 启动支付流程
                    GameCore.payment.start();
                    introState = 1;
                } else if (GameCore.input.isPressed(1)) {
                    screenState = S_MAIN;
                }
                break;
            case 1:
                if (GameCore.input.isPressed(0)
                        || GameCore.input.isPressed(1)) {
                    // A result of 2 adds 120 gold, the 100 plus 20 bonus promised in the intro
                    // text, and saves; a result of 3 leaves without adding gold; any other result
                    // keeps the payment screen open.
                    if (GameCore.payment.result == 2) {
                        GameCore.gold += 120;
                        GameCore.saveShopData();
                        screenState = S_MAIN;
                        GameCore.payment.reset();
                    } else if (GameCore.payment.result == 3) {
                        screenState = S_MAIN;
                        GameCore.payment.reset();
                    }
                }
                // The payment handler is updated every frame in this state, even on a frame where
                // a key press just closed the store.
                GameCore.payment.update();
                break;
        }
    }

    // 处理主界面菜单输入
    private static void handleMainMenuInput() {
        // 上移光标
        if (GameCore.input.isPressed(3)) {
            menuCursor--;
            if (menuScroll > 0) {
                menuScroll--;
            }
            // Wrapping from the top moves to the last option; the window row becomes the last
            // visible row, or the last index if every option fits.
            if (menuCursor < 0) {
                menuCursor = (byte) (prices.length - 1);
                if (visibleRows < prices.length) {
                    menuScroll = (byte) (visibleRows - 1);
                } else {
                    menuScroll = (byte) (prices.length - 1);
                }
            }
        }
        // 下移光标
        else if (GameCore.input.isPressed(4)) {
            menuCursor++;
            if (menuScroll < visibleRows - 1) {
                menuScroll++;
            }
            if (menuCursor >= prices.length) {
                menuCursor = 0;
                menuScroll = 0;
            }
        } else if (GameCore.input.isPressed(1)) {
            // Leaves the shop for the position saved by initScreen.
            Game.openScene(10,
                    -1,
                    7, baseMap, baseX, baseY);
        } else if (GameCore.input.isPressed(0)) {
            enterStore();
        } else if (GameCore.input.isPressed(2)) {
            // 检查金币是否足够
            if (GameCore.gold < prices[menuCursor]) {
                return;
            }
            // 检查背包是否已满
            switch (menuCursor) {
                // Options 0, 6 and 7 put a new item in the bag, so they need a free slot; there is
                // no break because this is the last case.
                case 0:
                case 6:
                case 7:
                    if (findEmptySlot() == -1) {
                        screenState = S_BAG_FULL;
                        return;
                    }
            }

            switch (menuCursor) {
                // 抽随机装备
                case 0:
                    enterRoll();
                    break;
                // 重置技能
                case 1:
                    enterSkills();
                    break;
                // 重置玩家属性
                case 2:
                    enterAttributes();
                    break;
                // 扩展背包
                case 3:
                    // Once the bag is expanded, choosing this option does nothing and the menu
                    // stays open.
                    if (!bagExpanded) {
                        enterBag();
                    }
                    break;
                // 重随装备属性
                case 4:
                    enterRerollPick();
                    break;
                // 装备镶嵌
                case 5:
                    enterSocketPick();
                    break;
                // 复制装备
                case 6:
                    enterCopyPick();
                    break;
                // 打造
                case 7:
                    enterCraft();
                    break;
                // 获得500银币
                case 8:
                    enterReward();
                    break;
            }
        }
    }
  

    // Full stat rebuild after shop work that changed attributes, skills or worn gear.
    private static void recalcStats(BattleUnit p) {
        // The calls run in this order: derived stats, base stats, equipment, combat bonus,
        // clamping of vitals, then the tactic image reload.
        p.computeDerivedStats();
        p.computeBaseStats();
        p.applyEquipment();
        p.applyCombatBonus();
        p.clampVitals();
        p.reloadTacticImage();
    }
}
