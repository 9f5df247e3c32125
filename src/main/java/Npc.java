/*
 * Builds a map character from plotData at construction and draws it each frame over the current
 * map. Animation and sprite load only on the first visible paint, so update does nothing before
 * then. paint hides the character when it is on another map, or on map 9 once eventId reaches 14.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A map character whose name, talk text, position and files come from plotData entries keyed by
 * npcId.
 */
public class Npc
{
  public int npcId;
  public String name;
  public boolean talkable;
  public int mapId;
  public int tileX;
  public int tileY;
  public Animation animation;
  public Image2 sprite;
  public int distance;
  
  public Npc(int npcId)
  {
    this.npcId = npcId;
    this.name = GameCore.plotData.get("npc" + npcId + ".name");
    // A first talk0 entry of "-1" marks the character as not talkable.
    if (GameCore.plotData.getStringArray("npc" + npcId + ".talk0")[0].equals("-1")) {
      this.talkable = false;
    } else {
      this.talkable = true;
    }
    int[] posData = GameCore.plotData.getInts("npc" + npcId + ".pos");
    this.mapId = posData[0];
    this.tileX = posData[1];
    this.tileY = posData[2];
    System.out.println(this.name + "'s talkable is " + this.talkable);
  }
  
  public void paint(Graphics g)
  {
    int visible = 1;
    if (MapState.mapId != this.mapId) {
      visible = 0;
    }
    if (MapState.mapId == 9) {
      if (GameCore.eventId >= 14) {
        visible = 0;
      }
    }
    if (visible == 1)
    {
      // Tile 5 maps to pixel 88, the tile centre, before the view scroll is subtracted and
      // TacticScene.viewOffsetY is added.
      GameCore.drawShadow(g, this.tileX * 16 + 8 - MapState.viewX, this.tileY * 16 + 8 - MapState.viewY + TacticScene.viewOffsetY);
      if ((this.animation == null) || (this.sprite == null))
      {
        // The file entry's first id picks the animation and its second the sprite image.
        int[] fileIds = GameCore.plotData.getInts("npc" + this.npcId + ".file");
        this.animation = new Animation(GameCore.plotData.get("npcAni" + fileIds[0]));
        this.sprite = Image2.load(GameCore.plotData.get("npcPng" + fileIds[1]));
      }
      this.animation.draw(g, this.sprite.image, this.tileX * 16 + 8 - MapState.viewX, this.tileY * 16 + 8 - MapState.viewY + TacticScene.viewOffsetY);
    }
  }
  
  public void update()
  {
    if (this.animation != null)
    {
      this.animation.update();
      // Whenever the action is not 0 (finished: -1) action 0 is started again.
      if (this.animation.action != 0) {
        this.animation.setAction(0);
      }
    }
  }
}
