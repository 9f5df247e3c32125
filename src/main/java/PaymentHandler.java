import javax.microedition.lcdui.Graphics;

/**
 * One purchase attempt against the billing service (stubs/BillingStandIn). start() begins it;
 * update() sends the request after a short wait; result is 2 when paid, 3 when failed,
 * anything else while it runs. reset() ends the attempt.
 */
public class PaymentHandler {
    private static final int WAIT_TICKS = 20;

    public int result;
    private int ticks;

    public void start() {
        result = 1;
        ticks = 0;
    }

    public void update() {
        if (result == 1) {
            ticks++;
            if (ticks >= WAIT_TICKS) {
                // The request is sent only once: after 20 ticks result leaves 1 and update does
                // nothing more.
                result = BillingStandIn.request() ? 2 : 3;
            }
        }
    }

    public void paint(Graphics g) {
        String text;
        switch (result) {
            case 2:
                text = GameCore.strings.get("pay.ok");
                break;
            case 3:
                text = GameCore.strings.get("pay.fail");
                break;
            default:
                StringBuffer sb = new StringBuffer(GameCore.strings.get("pay.wait"));
                // Zero to three dots, one more every 4 ticks, repeating every 16 ticks.
                for (int i = 0; i < (ticks / 4) % 4; i++) {
                    sb.append('.');
                }
                text = sb.toString();
                break;
        }
        int w = 9 * ScreenConfig.chineseCharWidth;
        int h = 2 * ScreenConfig.fontHeight + 4;
        int sx = ScreenConfig.screenWidth / 2 - w / 2;
        int sy = ScreenConfig.screenHeight / 2 - h / 2;
        GameCore.paintFrame(g, sx, sy, w, h);
        GameCore.drawText(g, text, 9, 0, sx + 2, sy + 2, 0, GameCore.INK, false, 0);
        // The key hints appear only once the attempt has finished.
        if (result == 2 || result == 3) {
            GameCore.paintOkKey(g);
            GameCore.paintBackKey(g);
        }
    }

    public void reset() {
        // With result 0, update stays idle until start is called again.
        result = 0;
    }
}
