// Repeats the zoom step while the mouse stays pressed; the first repeat
// comes after a longer delay, later ones follow faster.
class GraphAppletClosure extends Thread
{
    private final GraphApplet.DrawArea drawArea;

    GraphAppletClosure(GraphApplet.DrawArea area)
    {
        drawArea = area;
    }

    @Override
    public void run()
    {
        try
        {
            int ct = 0;
            int delay = drawArea.graphApplet.REPEATED_CLICK_TIME_FIRST;
            while(drawArea.graphApplet.repeatedZoom)
            {
                // Sleeps a tenth of the delay per pass, so a cleared repeatedZoom flag is noticed
                // within that tenth instead of a whole delay.
                sleep(delay / 10);
                // Acts on every tenth pass (ct 9, 19, 29…), once per full delay, and rechecks the
                // flag because it may have cleared during the sleep.
                if((ct++ % 10 == 9) && drawArea.graphApplet.repeatedZoom)
                {
                    if(drawArea.graphApplet.repeatedMouse)
                    {
                        // When synced, sends an "i1"/"o1" command with the quadrant through comm
                        // instead of zooming locally.
                        if(drawArea.graphApplet.isSynced)
                            drawArea.graphApplet.comm.setText("i1 " + drawArea.quadrant);
                        else
                            drawArea.graphApplet.zoomin(1, drawArea.quadrant);
                    } else
                    if(drawArea.graphApplet.isSynced)
                        drawArea.graphApplet.comm.setText("o1 " + drawArea.quadrant);
                    else
                        drawArea.graphApplet.zoomout(1, drawArea.quadrant);
                    delay = drawArea.graphApplet.REPEATED_CLICK_TIME;
                    // Sets repeatedJust once at least one repeat has fired.
                    drawArea.graphApplet.repeatedJust = true;
                }
            }
        }
        catch(Exception e) { }
    }
}
