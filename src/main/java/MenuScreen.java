/*
 * Runs the title menu as a static state machine in which screen picks the paint, update and input
 * branch each frame: 0 is the intro fade with its sound prompt, 1 the scrolling main menu, 2
 * options, 3 help pages, 4 about, 5 the load slot list and 6 the new-game slot list. setScreen
 * must run before paint, since it loads the background that paint draws, calls
 * GameCore.loadSlotHeader for each of the eight slots and sets the panel geometry that later
 * methods reuse. Input handlers only move cursors, scroll targets and screen, update eases
 * positions toward those targets, and paint draws from the shared fields. Picking a slot rebuilds
 * party and inventory in GameCore before Game.openScene leaves the menu.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
  /**
   * Selects the active sub-screen, 0 to 6, as listed in paint; any other value draws only the
   * background and takes no input.
   */
  public static int screen;
  /**
   * On the new-game slot screen, 0 means the slot list has input and 1 means the overwrite
   * confirmation is open on top of it.
   */
  private static int nowSelectedOption;
  /**
   * Intro phase: 0 widens the black bar, 1 raises it, 2 brightens the prompt, 3 waits for the
   * sound choice, 4 darkens, 5 lowers the bar and 6 narrows it before screen becomes 1.
   */
  private static int nowMenuScreen;
  /**
   * Current width of the intro bar in pixels, from 0 up to screenWidth.
   */
  private static int nowFadePercent;
  /**
   * Current height of the intro bar, kept between 1 and fontHeight + 8.
   */
  private static int fadePeremeter;
  /**
   * Colour of the intro prompt text, moved between 0 and 0xFFFFFF in steps of 0x444444 so it fades
   * in and out against the black bar.
   */
  private static int currentOnColor;
  private static Image2 menuBG;
  /**
   * These load-named fields hold the geometry and scroll state of the help pages; setScreen sets
   * them and paintHelp and handleHelpInput read them.
   */
  private static int loadGamePosX;
  private static int loadGamePosY;
  private static int loadGameImgWidth;
  private static int loadGameImgHeight;
  /**
   * Y where the page text starts; it begins at loadGameScrollMid and moves one row of fontHeight +
   * 1 per scroll step, and scrolling up never takes it past the mid value.
   */
  private static int loadGameScrollTargetY;
  private static int loadGameScrollMid;
  /**
   * Set by paintHelp to the y just below the drawn page text, which handleHelpInput checks before
   * allowing another scroll down.
   */
  private static int loadGameScrollCurrentY;
  /**
   * Zero-based help page; the string keys add one, so page 0 reads help.t1 and help.c1.
   */
  private static int loadGameNowPage;
  private static int loadGameMaxPage;
  /**
   * The help-named fields below serve the about screen in the same way, through paintAbout and
   * handleAboutInput.
   */
  private static int helpGamePosX;
  private static int helpGamePosY;
  private static int helpGameImgWidth;
  private static int helpGameImgHeight;
  private static int helpGameScrollTargetY;
  private static int helpGameScrollMid;
  private static int helpGameScrollCurrentY;
  /**
   * One-based main menu entry, kept between 1 and 6 by handleMainInput.
   */
  public static int mainMenuSelection;
  /**
   * Moves by fontHeight - 1 opposite to the selection, so the selected entry's resting y stays at
   * mainMenuPopFirstY; easeScroll pulls mainMenuScrollCurrentY toward it.
   */
  private static int mainMenuScrollTargetY;
  private static int mainMenuScrollCurrentY;
  /**
   * Same expression as rectY in paintMenu, so the selected entry lines up with the black strip
   * painted there.
   */
  private static final int mainMenuPopFirstY = ScreenConfig.screenHeight - 4 - 2 * (ScreenConfig.fontHeight - 2);
  private static final int crownX = ScreenConfig.screenWidth / 2 - 49;
  private static final int crownY = ScreenConfig.screenHeight / 2 - 55;
  private static final int logoX = ScreenConfig.screenWidth / 2 - 15;
  private static final int logoY = crownY + 8;
  /**
   * Eight slots of ten bytes: byte 0 is the map number and bytes 1 to 9 are three groups of shown
   * number, face frame and shown flag. Byte 1 doubles as the in-use test, a slot counting as used
   * when it is above zero.
   */
  public static byte[][] allSaveInfo = new byte[8][10];
  /**
   * One face sheet per party member, loaded the first time a used slot shows that member.
   */
  private static Image2[] faceImg = new Image2[3];
  private static Image2 numberImg = null;
  /**
   * Slot cursor shared by the load and new-game lists, wrapping within 0 to 7; setScreen does not
   * reset it.
   */
  private static byte saveScreenCursor;
  /**
   * 0 picks overwrite and 1 cancel; it is clamped to that range rather than wrapped.
   */
  private static byte confirmFrameCursor;
  /**
   * Row of the options list, wrapping within 0 to maxOptionMenuCount - 1.
   */
  private static byte optionMenuCursor;
  private static byte maxOptionMenuCount;
  public static MidiPlayer midi;
  
  public static void setScreen(int screenId)
  {
    menuBG = Image2.load("/menuBG.png");
    Game.flush();
    // Both positions start at the resting y so the menu does not slide in on its first frame.
    mainMenuScrollTargetY = mainMenuPopFirstY;
    mainMenuScrollCurrentY = mainMenuPopFirstY;
    Game.flush();
    // Id 0 opens the intro, whose sound prompt starts the music itself; any other id goes straight
    // to the main menu and starts the looping music at once if sound is on.
    switch (screenId) {
    case 0: 
      screen = 0;
      break;
    default: 
      screen = 1;
      if (GameCore.soundEnabled)
      {
        midi = new MidiPlayer("/menuBGM.mid", "audio/midi", true, true);
        midi.play();
      }
      break;
    }
    // Reads the header of every slot on each call, so the load and new-game lists reflect the
    // current saves.
    for (byte slotIndex = 0; slotIndex < allSaveInfo.length; slotIndex = (byte)(slotIndex + 1))
    {
      GameCore.loadSlotHeader(slotIndex);
      Game.flush();
    }
    // Rewinds the intro to phase 0 with a bar 0 wide and 1 high and black text, and selects the
    // first main menu entry.
    nowMenuScreen = 0;
    nowFadePercent = 0;
    fadePeremeter = 1;
    currentOnColor = 0;
    mainMenuSelection = 1;
    Game.flush();
    // Help and about panels use an 8-pixel side margin and 28 pixels of vertical margin, centred;
    // on a 240x320 screen that gives 224x292 at (8, 14), and with fontHeight 16 the scroll start
    // is 14 + 18 = 32.
    loadGameImgWidth = (ScreenConfig.screenWidth - 16);
    loadGameImgHeight = (ScreenConfig.screenHeight - 16 - 12);
    loadGamePosX = (ScreenConfig.screenWidth / 2 - loadGameImgWidth / 2);
    loadGamePosY = (ScreenConfig.screenHeight / 2 - loadGameImgHeight / 2);
    loadGameScrollMid = (loadGamePosY + ScreenConfig.fontHeight + 2);
    loadGameScrollTargetY = loadGameScrollMid;
    // Number of help pages; paging stops at loadGameMaxPage - 1.
    loadGameMaxPage = GameCore.strings.getInt("help.sum");
    maxOptionMenuCount = (byte)GameCore.strings.getInt("menuRes.optionSum");
    helpGameImgWidth = (ScreenConfig.screenWidth - 16);
    helpGameImgHeight = (ScreenConfig.screenHeight - 16 - 12);
    helpGamePosX = (ScreenConfig.screenWidth / 2 - helpGameImgWidth / 2);
    helpGamePosY = (ScreenConfig.screenHeight / 2 - helpGameImgHeight / 2);
    helpGameScrollMid = (helpGamePosY + ScreenConfig.fontHeight + 2);
    helpGameScrollTargetY = helpGameScrollMid;
    // The effect runs only when effects are on; update and paint test the same flag before using
    // EffectManager.
    if (ScreenConfig.effectsEnabled) {
      EffectManager.start(5, 100, true, false, 0, 0, ScreenConfig.screenWidth * 2, 0, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    }
    Game.flush();
    // Story text is loaded on the first call only and kept; paintSaveSlots reads map names from it
    // and Npc reads its entries.
    if (GameCore.plotData == null) {
      GameCore.plotData = new TextFile("/story.txt");
    }
    Game.flush();
  }
  
  public static void releaseResources()
  {
    EffectManager.clear();
    menuBG = Image2.release(menuBG);
    for (int i = 0; i < faceImg.length; i++) {
      faceImg[i] = Image2.release(faceImg[i]);
    }
    numberImg = Image2.release(numberImg);
    // The player is stopped and dropped; setScreen, the options toggle or the sound prompt create
    // a new one.
    if (midi != null)
    {
      midi.stop();
      midi = null;
    }
  }
  
  public static void paint(Graphics g)
  {
    g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    // Anchor 3 is HCENTER | VCENTER, so the background is centred; screens 0 and 1 draw straight
    // over it, while the others first call GameCore.drawFrame.
    g.drawImage(menuBG.image, ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2, 3);
    if (ScreenConfig.effectsEnabled) {
      EffectManager.paint(g);
    }
    switch (screen)
    {
    case 0: 
      paintIntro(g);
      break;
    case 1: 
      paintMenu(g);
      break;
    case 2: 
      paintOptions(g);
      break;
    case 3: 
      paintHelp(g);
      break;
    case 4: 
      paintAbout(g);
      break;
    case 5: 
      paintLoadScreen(g);
      break;
    case 6: 
      paintSaveScreen(g);
    }
  }
  
  public static void paintOptions(Graphics g)
  {
    GameCore.drawFrame(g, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    // Seven-character-wide column whose top sits (fontHeight + 2) * 3 / 2 above the centre, with
    // rows fontHeight + 1 apart; for fontHeight 16 that is 27 pixels above centre.
    int menuWidth = ScreenConfig.chineseCharWidth * 7;
    int menuY = ScreenConfig.screenHeight / 2 - (ScreenConfig.fontHeight + 2) * 3 / 2;
    GameCore.drawCursor(g, ScreenConfig.screenWidth / 2 - menuWidth / 2, menuY + optionMenuCursor * (ScreenConfig.fontHeight + 1), menuWidth, ScreenConfig.fontHeight, screen, 2, false, true);
    for (int index = 0; index < maxOptionMenuCount; index++)
    {
      String title = "";
      // Only the first box carries the Option title.
      if (index == 0) {
        title = "Option";
      }
      GameCore.drawBox(g, ScreenConfig.screenWidth / 2 - menuWidth / 2, menuY + index * (ScreenConfig.fontHeight + 1), menuWidth, ScreenConfig.fontHeight, title);
      
      boolean isOn = true;
      StringBuffer strBuf = new StringBuffer();
      // Only row 0 is bound to a setting, the sound flag; any other row keeps isOn true and shows
      // the on text.
      switch (index)
      {
      case 0: 
        isOn = GameCore.soundEnabled;
      }
      if (isOn) {
        strBuf.append(GameCore.strings.get("MenuRes.on"));
      } else {
        strBuf.append(GameCore.strings.get("MenuRes.off"));
      }
      strBuf.append(']');
      
      // The row label comes from menuRes.option plus the index, followed by the on or off word and
      // the closing bracket.
      GameCore.drawText(g, GameCore.strings.get("menuRes.option" + index) + strBuf.toString(), 99, 0, ScreenConfig.screenWidth / 2 - menuWidth / 2 + 2, menuY + index * (ScreenConfig.fontHeight + 1) + 1, 0, GameCore.INK, false, 0);
    }
    GameCore.endFrame(g);
  }
  
  public static void paintHelp(Graphics g)
  {
    GameCore.drawFrame(g, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    // Uses the load-named geometry computed in setScreen.
    int scrollBarX = loadGamePosX;
    int scrollBarY = loadGamePosY;
    GameCore.drawBox(g, scrollBarX, scrollBarY, loadGameImgWidth, ScreenConfig.fontHeight, "Introduction");
    GameCore.drawText(g, GameCore.strings.get("help.t" + (loadGameNowPage + 1)), 99, 17, scrollBarX + loadGameImgWidth / 2, scrollBarY + 1, 0, GameCore.INK, false, 0);
    // Arrows mark the pages reachable with input codes 5 and 6: with three pages, page 0 shows
    // only the right arrow and page 2 only the left.
    if (loadGameNowPage > 0) {
      GameCore.drawArrow(g, scrollBarX + 3, scrollBarY + ScreenConfig.fontHeight / 2, 2);
    }
    if (loadGameNowPage < loadGameMaxPage - 1) {
      GameCore.drawArrow(g, scrollBarX + loadGameImgWidth - 4, scrollBarY + ScreenConfig.fontHeight / 2, 3);
    }
    // Steps below the title row to the text panel.
    scrollBarY = scrollBarY + (ScreenConfig.fontHeight + 1);
    GameCore.drawScrollBar(g, scrollBarX + loadGameImgWidth - 5, scrollBarY + 2, loadGameImgHeight - ScreenConfig.fontHeight - 5);
    GameCore.drawBox(g, scrollBarX, scrollBarY, loadGameImgWidth, loadGameImgHeight - ScreenConfig.fontHeight - 1, "");
    
    // Current y restarts from the target each frame, then moves past the text by (fontHeight + 1)
    // times one more than drawText's returned count; with fontHeight 16 and a result of 9 that is
    // 170 pixels, the value handleHelpInput reads to decide whether more text lies below.
    loadGameScrollCurrentY = loadGameScrollTargetY;
    loadGameScrollCurrentY += (ScreenConfig.fontHeight + 1) * (1 + GameCore.drawText(g, GameCore.strings.get("help.c" + (loadGameNowPage + 1)), loadGameImgWidth / ScreenConfig.chineseCharWidth - 1, 0, scrollBarX + 1, loadGameScrollCurrentY, 1, loadGamePosX, scrollBarY, loadGameImgWidth, loadGameImgHeight - ScreenConfig.fontHeight - 1, GameCore.INK, false, 0));
    GameCore.endFrame(g);
  }
  
  private static void paintAbout(Graphics g)
  {
    GameCore.drawFrame(g, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    // Same layout as paintHelp using the help-named geometry, with one fixed title and body and no
    // paging.
    int scrollBarX = helpGamePosX;
    int scrollBarY = helpGamePosY;
    GameCore.drawBox(g, scrollBarX, scrollBarY, helpGameImgWidth, ScreenConfig.fontHeight, "About");
    GameCore.drawText(g, GameCore.strings.get("about.t"), 99, 17, scrollBarX + helpGameImgWidth / 2, scrollBarY + 1, 0, GameCore.INK, false, 0);
    
    scrollBarY = scrollBarY + (ScreenConfig.fontHeight + 1);
    GameCore.drawScrollBar(g, scrollBarX + helpGameImgWidth - 5, scrollBarY + 2, helpGameImgHeight - ScreenConfig.fontHeight - 5);
    GameCore.drawBox(g, scrollBarX, scrollBarY, helpGameImgWidth, helpGameImgHeight - ScreenConfig.fontHeight - 1, "");
    
    // Same bookkeeping as in paintHelp, read by handleAboutInput.
    helpGameScrollCurrentY = helpGameScrollTargetY;
    helpGameScrollCurrentY += (ScreenConfig.fontHeight + 1) * (1 + GameCore.drawText(g, GameCore.strings.get("about.1"), helpGameImgWidth / ScreenConfig.chineseCharWidth - 1, 0, scrollBarX + 1, helpGameScrollCurrentY, 1, helpGamePosX, scrollBarY, helpGameImgWidth, helpGameImgHeight - ScreenConfig.fontHeight - 1, GameCore.INK, false, 0));
    GameCore.endFrame(g);
  }
  
  private static void paintSaveSlots(Graphics g, int slotMode)
  {
    GameCore.drawFrame(g, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    
    // Eight rows 18 high and 19 apart, the first 80 pixels above centre, so the list ends 71
    // pixels below it; the cursor row is newGameFrameY + saveScreenCursor * 19.
    int newGameFrameWidth = ScreenConfig.chineseCharWidth * 5 + 2 + 24 + 48;
    int newGameFrameY = ScreenConfig.screenHeight / 2 - 80;
    GameCore.drawCursor(g, ScreenConfig.screenWidth / 2 - newGameFrameWidth / 2, newGameFrameY + saveScreenCursor * 19, newGameFrameWidth, 18, screen, slotMode, false, true);
    String str = null;
    
    // Mode 5 titles the first box Load and mode 6 Create; both callers pass one of these.
    switch (slotMode)
    {
    case 5: 
      str = "Load";
      break;
    case 6: 
      str = "Create";
    }
    for (int index = 0; index < 8; index++)
    {
      String frameTitle = "";
      if (index == 0) {
        frameTitle = str;
      }
      GameCore.drawBox(g, ScreenConfig.screenWidth / 2 - newGameFrameWidth / 2, newGameFrameY + index * 19, newGameFrameWidth, 18, frameTitle);
      
      String textToDraw;
      int number;
      int posX;
      // A used slot shows its map name at the left and the party faces at the right; an empty slot
      // shows the noData text centred.
      if (allSaveInfo[index][1] > 0)
      {
        String mapName = GameCore.plotData.get("map" + allSaveInfo[index][0] + ".name");
        textToDraw = mapName;
        number = 20;
        posX = ScreenConfig.screenWidth / 2 - newGameFrameWidth / 2 + 2;
        int faceSpacing = 16;
        // Faces sit in a column starting 48 pixels inside the right edge, with member i centred 16
        // * i further right.
        int faceX = ScreenConfig.screenWidth / 2 + newGameFrameWidth / 2 - faceSpacing * 3;
        // each party member uses three bytes: the number shown, the face frame and a shown flag
        for (int i = 0; i < 3; i++)
        {
          // Only a flag of exactly 1 draws that member.
          if (allSaveInfo[index][1 + i * 3 + 2] == 1)
          {
            if (faceImg[i] == null) {
              // Each member's sheet loads once and stays until releaseResources.
              faceImg[i] = Image2.load("dataFace" + i + ".png");
            }
            byte faceId = allSaveInfo[index][1 + i * 3 + 1];
            // The sheet holds five frames side by side.
            int faceWidth = faceImg[i].image.getWidth() / 5;
            // Clips to one frame-wide cell in this row so only the chosen frame shows.
            g.setClip(faceX - faceWidth / 2 + i * faceSpacing, newGameFrameY + index * 19, faceWidth, 18);
            // Anchor 36 is BOTTOM | LEFT with y at the row's bottom, and the sheet is shifted left
            // by faceId - 1 frames, so frame ids are one-based: faceId 3 with 20-pixel frames
            // shifts it 40 pixels.
            g.drawImage(faceImg[i].image, faceX - faceWidth / 2 + i * faceSpacing - (faceId - 1) * faceWidth, newGameFrameY + (index + 1) * 19, 36);
            if (numberImg == null) {
              numberImg = Image2.load("/numSkillLevel.png");
            }
            // The member's shown number is drawn beside the face, 3 pixels in from its right side.
            GameCore.drawNumber(g, numberImg.image, true, allSaveInfo[index][1 + i * 3], 24, faceX + faceWidth / 2 + i * faceSpacing - 3, newGameFrameY + index * 19, 2, 0);
          }
        }
      }
      else
      {
        String mapName = GameCore.strings.get("menuRes.noData");
        textToDraw = mapName;
        number = 17;
        posX = ScreenConfig.screenWidth / 2;
      }
      // Used slots pass 20 with x at the box's left edge plus 2, empty slots 17 with the screen
      // centre.
      GameCore.drawText(g, textToDraw, 99, number, posX, newGameFrameY + index * 19, 0, GameCore.INK, false, 0);
    }
    GameCore.endFrame(g);
  }
  
  private static void paintSaveScreen(Graphics g)
  {
    paintSaveSlots(g, 6);
    // The confirmation box is drawn over the list only while nowSelectedOption is 1.
    switch (nowSelectedOption)
    {
    case 1: 
      paintConfirmSave(g);
      break;
    }
    GameCore.endFrame(g);
  }
  
  private static void paintConfirmSave(Graphics g)
  {
    // Two rows four characters plus 4 pixels wide, centred vertically, inside a frame padded by 4
    // pixels on each side; row 0 is the overwrite choice and row 1 is cancel.
    int Ngtext0Width = ScreenConfig.chineseCharWidth * 4 + 4;
    int Ngtext0Y = ScreenConfig.screenHeight / 2 - (ScreenConfig.fontHeight + 2) * 2 / 2;
    GameCore.paintFrame(g, ScreenConfig.screenWidth / 2 - Ngtext0Width / 2 - 4, Ngtext0Y - 4, Ngtext0Width + 8, (ScreenConfig.fontHeight + 2) * 2 + 8);
    
    GameCore.drawCursor(g, ScreenConfig.screenWidth / 2 - Ngtext0Width / 2, Ngtext0Y + confirmFrameCursor * (ScreenConfig.fontHeight + 1), Ngtext0Width, ScreenConfig.fontHeight, nowSelectedOption, 1, false, true);
    for (int index = 0; index < 2; index++)
    {
      GameCore.drawBox(g, ScreenConfig.screenWidth / 2 - Ngtext0Width / 2, Ngtext0Y + index * (ScreenConfig.fontHeight + 1), Ngtext0Width, ScreenConfig.fontHeight, "");
      String str = "";
      switch (index)
      {
      case 0: 
        str = "menuRes.reSave";
        break;
      case 1: 
        str = "menuRes.cancel";
      }
      GameCore.drawText(g, GameCore.strings.get(str), 99, 0, ScreenConfig.screenWidth / 2 - Ngtext0Width / 2 + 2, Ngtext0Y + index * (ScreenConfig.fontHeight + 1) + 1, 0, GameCore.INK, false, 0);
    }
    GameCore.endFrame(g);
  }
  
  private static void paintLoadScreen(Graphics g)
  {
    paintSaveSlots(g, 5);
    GameCore.endFrame(g);
  }
  
  private static void paintIntro(Graphics g)
  {
    g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    g.setColor(0);
    // The black bar is centred and its size follows the intro phase; on a 240-wide screen it grows
    // 60, 120, 180, 240 across phase 0.
    g.fillRect(ScreenConfig.screenWidth / 2 - nowFadePercent / 2, ScreenConfig.screenHeight / 2 - fadePeremeter / 2, nowFadePercent, fadePeremeter);
    // The prompt shows from phase 2 to 4, coloured currentOnColor so it fades in from black and
    // back to it.
    if ((nowMenuScreen >= 2) && (nowMenuScreen <= 4))
    {
      int fontPos = ScreenConfig.screenWidth / 2;
      int fontSize = ScreenConfig.screenHeight / 2 - ScreenConfig.fontHeight / 2;
      GameCore.drawText(g, GameCore.strings.get("MenuRes.soundTxt"), 20, 17, fontPos, fontSize, 1, currentOnColor, false, 0);
    }
    // The sound icon appears only in phase 3, while input is awaited.
    if (nowMenuScreen == 3)
    {
      GameCore.drawSoundIcon(g);
      GameCore.endFrame(g);
    }
  }
  
  private static void paintMenu(Graphics g)
  {
    g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    int rectY = ScreenConfig.screenHeight - 4 - 2 * (ScreenConfig.fontHeight - 2);
    g.setColor(0);
    g.fillRect(0, rectY + ScreenConfig.fontHeight / 2 - 3, ScreenConfig.screenWidth, 5);
    // Candidate entries run from two above to two below the selection, skipping numbers outside 1
    // to MenuRes.menu_Sum. Each is placed (number - 1) rows below the scroll y, and the window
    // passed to drawText starts one row above the selected entry's resting y and is three rows
    // tall, so only the entry above, the selection and the one below show. With fontHeight 16 that
    // window runs from 15 above to 30 below mainMenuPopFirstY.
    for (int index = -2; index <= 2; index++) {
      if ((mainMenuSelection + index > 0) && 
        (mainMenuSelection + index <= GameCore.strings.getInt("MenuRes.menu_Sum"))) {
        GameCore.drawText(g, GameCore.strings.get("MenuRes.menu_Txt_" + (mainMenuSelection + index)), 10, 17, ScreenConfig.screenWidth / 2 + 1, mainMenuScrollCurrentY + (index + mainMenuSelection - 1) * (ScreenConfig.fontHeight - 1), 1, 0, mainMenuScrollTargetY + (mainMenuSelection - 2) * (ScreenConfig.fontHeight - 1), ScreenConfig.screenWidth, 3 * (ScreenConfig.fontHeight - 1), 16777215, true, 0);
      }
    }
  }
  
  private static void easeScroll()
  {
    // Each frame covers half the remaining distance, at least 1 pixel, and never passes the
    // target: a gap of 15 closes as 15, 8, 4, 2, 1, 0.
    if (mainMenuScrollCurrentY < mainMenuScrollTargetY)
    {
      int step = (mainMenuScrollTargetY - mainMenuScrollCurrentY) / 2;
      if (step < 1) {
        step = 1;
      }
      mainMenuScrollCurrentY += step;
    }
    if (mainMenuScrollCurrentY > mainMenuScrollTargetY)
    {
      int step = (mainMenuScrollCurrentY - mainMenuScrollTargetY) / 2;
      if (step < 1) {
        step = 1;
      }
      mainMenuScrollCurrentY -= step;
    }
  }
  
  private static void updateIntro()
  {
    // Phase 3 has no step here; handleSoundPromptInput moves it on to 4.
    switch (nowMenuScreen)
    {
    case 0: 
      expandFade();
      break;
    case 1: 
      expandFadeHeight();
      break;
    case 2: 
      brightenFade();
      break;
    case 4: 
      darkenFade();
      break;
    case 5: 
      contractFadeHeight();
      break;
    case 6: 
      contractFade();
    }
  }
  
  private static void expandFade()
  {
    // A quarter of the width per frame reaches full width in four frames; the clamp covers widths
    // not divisible by 4.
    nowFadePercent += ScreenConfig.screenWidth / 4;
    if (nowFadePercent >= ScreenConfig.screenWidth)
    {
      nowFadePercent = ScreenConfig.screenWidth;
      nowMenuScreen = 1;
    }
  }
  
  private static void expandFadeHeight()
  {
    // From height 1 with fontHeight 16, the target is 24 and the step 6, giving 7, 13, 19, then 25
    // clamped to 24.
    fadePeremeter += (ScreenConfig.fontHeight + 8) / 4;
    if (fadePeremeter >= ScreenConfig.fontHeight + 8)
    {
      fadePeremeter = (ScreenConfig.fontHeight + 8);
      nowMenuScreen = 2;
    }
  }
  
  private static void brightenFade()
  {
    // Per frame this gives 0x444444, 0x888888 and 0xCCCCCC, then passes 0xFFFFFF and is clamped to
    // white on the fourth frame.
    currentOnColor += 4473924;
    if (currentOnColor >= 16777215)
    {
      currentOnColor = 16777215;
      nowMenuScreen = 3;
    }
  }
  
  private static void darkenFade()
  {
    // Mirrors brightenFade: 0xBBBBBB, 0x777777, 0x333333, then below zero and clamped to black.
    currentOnColor -= 4473924;
    if (currentOnColor <= 0)
    {
      currentOnColor = 0;
      nowMenuScreen = 5;
    }
  }
  
  private static void contractFade()
  {
    nowFadePercent -= ScreenConfig.screenWidth / 4;
    if (nowFadePercent <= 0)
    {
      nowFadePercent = 0;
      screen = 1;
    }
  }
  
  private static void contractFadeHeight()
  {
    // With fontHeight 16 the height falls 24, 18, 12, 6, 0, and the clamp holds 1, the height the
    // intro started from.
    fadePeremeter -= (ScreenConfig.fontHeight + 8) / 4;
    if (fadePeremeter <= 1)
    {
      fadePeremeter = 1;
      nowMenuScreen = 6;
    }
  }
  
  public static void update()
  {
    // Only the intro and main menu animate; the other screens redraw directly from their fields.
    switch (screen)
    {
    case 0: 
      updateIntro();
      break;
    case 1: 
      easeScroll();
    }
    if (ScreenConfig.effectsEnabled) {
      EffectManager.update();
    }
  }
  
  public static void handleInput()
  {
    // Each handler reads the shared GameCore.input; screens outside 0 to 6 ignore input.
    switch (screen)
    {
    case 0: 
      handleSoundPromptInput(GameCore.input);
      break;
    case 1: 
      handleMainInput(GameCore.input);
      break;
    case 2: 
      handleOptionsInput(GameCore.input);
      break;
    case 3: 
      handleHelpInput(GameCore.input);
      break;
    case 4: 
      handleAboutInput(GameCore.input);
      break;
    case 5: 
      handleLoadInput(GameCore.input);
      break;
    case 6: 
      handleSaveInput(GameCore.input);
    }
  }
  
  public static void handleOptionsInput(Input input)
  {
    // Codes 3 and 4 move the cursor with wrap-around, so with three rows 0 steps back to 2; code 1
    // returns to the main menu and code 2 acts on the current row.
    if (input.isPressed(3))
    {
      optionMenuCursor = (byte)(optionMenuCursor - 1);
      if (optionMenuCursor < 0)
      {
        optionMenuCursor = ((byte)(maxOptionMenuCount - 1));
      }
    }
    else if (input.isPressed(4))
    {
      optionMenuCursor = (byte)(optionMenuCursor + 1);
      if (optionMenuCursor > maxOptionMenuCount - 1)
      {
        optionMenuCursor = 0;
      }
    }
    else if (input.isPressed(1))
    {
      screen = 1;
    }
    else if (input.isPressed(2))
    {
      switch (optionMenuCursor)
      {
      case 0: 
        // Turning sound on makes a fresh player; turning it off stops the current one and keeps
        // the reference.
        GameCore.soundEnabled = (!GameCore.soundEnabled);
        if (GameCore.soundEnabled)
        {
          // The music restarts here only in state 2, the title.
          if (Game.state == 2)
          {
            midi = new MidiPlayer("/menuBGM.mid", "audio/midi", true, false);
            midi.play();
          }
        }
        else if (midi != null)
        {
          midi.stop();
        }
      }
    }
  }
  
  private static void handleAboutInput(Input input)
  {
    if (input.isPressed(3)) {
      // Scrolling up stops once the text top is back at the mid value; scrolling down is allowed
      // only while the text bottom measured by paintAbout lies below mid plus the panel height
      // minus 18.
      if (helpGameScrollTargetY < helpGameScrollMid) {
        helpGameScrollTargetY += ScreenConfig.fontHeight + 1;
      }
    } else if (input.isPressed(4)) {
      if (helpGameScrollCurrentY > helpGameScrollMid + helpGameImgHeight - 18) {
        helpGameScrollTargetY -= ScreenConfig.fontHeight + 1;
      }
    } else if (input.isPressed(1)) {
      screen = 1;
    }
  }
  
  public static void handleHelpInput(Input input)
  {
    if (input.isPressed(3)) {
      // Same scroll bounds as the about screen.
      if (loadGameScrollTargetY < loadGameScrollMid) {
        loadGameScrollTargetY += ScreenConfig.fontHeight + 1;
      }
    } else if (input.isPressed(4)) {
      if (loadGameScrollCurrentY > loadGameScrollMid + loadGameImgHeight - 18) {
        loadGameScrollTargetY -= ScreenConfig.fontHeight + 1;
      }
    } else if (input.isPressed(5)) {
      if (loadGameNowPage > 0) {
        loadGameNowPage--;
        loadGameScrollTargetY = loadGameScrollMid;
      }
    } else if (input.isPressed(6)) {
      if (loadGameNowPage < loadGameMaxPage - 1) {
        loadGameNowPage++;
        loadGameScrollTargetY = loadGameScrollMid;
      }
    } else if (input.isPressed(1)) {
      screen = 1;
    }
  }
  
  private static void handleLoadInput(Input input)
  {
    // The checks are independent ifs, so several codes pressed in one frame all take effect.
    if (input.isPressed(1)) {
      screen = 1;
    }
    if (input.isPressed(3))
    {
      saveScreenCursor = ((byte)(saveScreenCursor - 1));
      if (saveScreenCursor < 0)
      {
        saveScreenCursor = 7;
      }
    }
    if (input.isPressed(4))
    {
      saveScreenCursor = ((byte)(saveScreenCursor + 1));
      if (saveScreenCursor > 7)
      {
        saveScreenCursor = 0;
      }
    }
    // Only a used slot loads; the scene opens with MapState.mapId, GameCore.startX and startY as
    // they stand after reloadGameState.
    if (input.isPressed(2) && allSaveInfo[saveScreenCursor][1] > 0)
    {
      GameCore.saveRecord = saveScreenCursor;
      reloadGameState();
      Game.openScene(2, -1, 7, MapState.mapId, GameCore.startX, GameCore.startY);
    }
  }
  
  private static void handleSaveInput(Input input)
  {
    // Input goes to the confirmation box while it is open, otherwise to the slot list.
    switch (nowSelectedOption)
    {
    case 0: 
      handleNewSlotInput(input);
      break;
    case 1: 
      handleConfirmInput(input);
    }
  }
  
  private static void handleConfirmInput(Input input)
  {
    if (input.isPressed(1)) {
      nowSelectedOption = 0;
    }
    // The cursor is clamped to 0 and 1.
    if (input.isPressed(3)) {
      if (confirmFrameCursor > 0) {
        confirmFrameCursor = ((byte)(confirmFrameCursor - 1));
      }
    }
    if (input.isPressed(4)) {
      if (confirmFrameCursor < 1) {
        confirmFrameCursor = ((byte)(confirmFrameCursor + 1));
      }
    }
    if (input.isPressed(2)) {
      switch (confirmFrameCursor)
      {
      // Overwrite starts a new game recorded against the highlighted slot.
      case 0: 
        GameCore.saveRecord = saveScreenCursor;
        startNewGame();
        Game.openScene(2, -1, 7, -1);
        break;
      case 1: 
        nowSelectedOption = 0;
      }
    }
  }
  
  private static void handleNewSlotInput(Input input)
  {
    if (input.isPressed(1)) {
      screen = 1;
    }
    if (input.isPressed(3))
    {
      saveScreenCursor = ((byte)(saveScreenCursor - 1));
      if (saveScreenCursor < 0)
      {
        saveScreenCursor = 7;
      }
    }
    if (input.isPressed(4))
    {
      saveScreenCursor = ((byte)(saveScreenCursor + 1));
      if (saveScreenCursor > 7)
      {
        saveScreenCursor = 0;
      }
    }
    if (input.isPressed(2)) {
      // A used slot asks for confirmation first, with confirmFrameCursor keeping its last value;
      // an empty slot starts at once.
      if (allSaveInfo[saveScreenCursor][1] != 0)
      {
        nowSelectedOption = 1;
      }
      else
      {
        GameCore.saveRecord = saveScreenCursor;
        startNewGame();
        Game.openScene(2, -1, 7, -1);
      }
    }
  }
  
  /**
   * Fresh run: quest and story counters reset, three fixed party classes, every equipment entry
   * empty except 10 of item 10 and 5 of item 11. Needs inventorySize of at least 2.
   */
  private static void startNewGame()
  {
    GameCore.questStep = 0;
    GameCore.eventId = 1;
    GameCore.ritualA = GameCore.ritualB = GameCore.baiSaoTalked = GameCore.heLaoTalked = false;
    GameCore.silver = 0;
    GameCore.towns = new GameCore.TownFlags();
    GameCore.party = new BattleUnit[3];
    GameCore.party[0] = new HeroUnit((byte)0);
    GameCore.party[1] = new ArcherUnit((byte)1);
    GameCore.party[2] = new MonsterUnit((byte)2);
    // The fresh Input replaces GameCore.input, which handleInput passes to every handler.
    GameCore.input = new Input();
    for (int i = 0; i < GameCore.party.length; i++) {
      GameCore.party[i].initStats();
    }
    GameCore.inventory = new Equipment[GameCore.inventorySize];
    for (int i = 0; i < GameCore.inventorySize; i++) {
      GameCore.inventory[i] = new Equipment();
    }
    GameCore.inventory[0] = new Equipment((byte)10, 1, false);
    GameCore.inventory[0].count = 10;
    GameCore.inventory[1] = new Equipment((byte)11, 1, false);
    GameCore.inventory[1].count = 5;
  }
  
  private static void reloadGameState()
  {
    // Uses the same party classes as a new game; the inventory array starts with null entries
    // before GameCore.loadGame is handed the slot under the cursor.
    GameCore.party = new BattleUnit[3];
    GameCore.party[0] = new HeroUnit((byte)0);
    GameCore.party[1] = new ArcherUnit((byte)1);
    GameCore.party[2] = new MonsterUnit((byte)2);
    GameCore.inventory = new Equipment[GameCore.inventorySize];
    GameCore.inventory = new Equipment[GameCore.inventorySize];
    GameCore.loadGame(saveScreenCursor);
  }
  
  private static void handleMainInput(Input input)
  {
    // The selection stops at 1 and 6, and each step shifts the scroll target one row the other
    // way.
    if ((input.isPressed(3)) && 
      (mainMenuSelection > 1))
    {
      mainMenuSelection -= 1;
      mainMenuScrollTargetY += ScreenConfig.fontHeight - 1;
    }
    if ((input.isPressed(4)) && 
      (mainMenuSelection < 6))
    {
      mainMenuSelection += 1;
      mainMenuScrollTargetY -= ScreenConfig.fontHeight - 1;
    }
    if (input.isPressed(2)) {
      // Entries 1 to 5 switch screen: 1 to the new-game list with the confirmation closed, 2 to
      // load, 3 to help, 4 to options and 5 to about. Entry 6 leaves the menu through
      // Game.openScene.
      switch (mainMenuSelection)
      {
      case 1: 
        screen = 6;
        nowSelectedOption = 0;
        break;
      case 2: 
        screen = 5;
        break;
      case 3: 
        screen = 3;
        break;
      case 4: 
        screen = 2;
        break;
      case 5: 
        screen = 4;
        break;
      case 6: 
        Game.openScene(2, -1, 3, -1);
      }
    }
  }
  
  private static void handleSoundPromptInput(Input input)
  {
    // Only phase 3 reacts: code 0 turns sound on and starts the music, code 1 turns it off, and
    // either moves on to the fade-out in phase 4; until one is pressed the prompt stays.
    switch (nowMenuScreen)
    {
    case 3: 
      if (input.isPressed(0))
      {
        GameCore.soundEnabled = true;
        midi = new MidiPlayer("/menuBGM.mid", "audio/midi", true, false);
        midi.play();
        nowMenuScreen = 4;
        return;
      }
      if (!input.isPressed(1)) {
        return;
      }
      GameCore.soundEnabled = false;
      nowMenuScreen = 4;
      break;
    }
  }
}
