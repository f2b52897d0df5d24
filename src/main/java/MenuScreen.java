/*
 * Drives a seven-panel link screen whose panels come from application properties and whose
 * graphics come from a resource pack. init probes the pack and, when it is present, loadURLs
 * decides which panels are active and stores their URLs or submenu entries; reset must then run
 * before the screen is used. handleKey is the per-tick step: in state 0 each call runs one asset
 * load step, then makeLayer lays out the current panel, and state 1 handles navigation, selection
 * and leaving. In state 3 the next call frees assets and returns true. paint reads the same static
 * fields to draw either the loading screen or the active panel with its icon, texts, submenu list,
 * blinking badge and scroll arrows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one menu exists at a time and every method shares these fields.
 */
public final class MenuScreen {
    // --- Fields (motion, state, loading) ---
    public static int m_arrowFrames = 0;      // arrow animation frame counter
    /**
     * Key 3 sets the left flag and key 4 the right one; paint draws the alternate arrow frame
     * while a flag is set.
     */
    public static boolean m_scrollLeft = false; // highlight the left scroll arrow
    public static boolean m_scrollRight = false;// highlight the right scroll arrow
    /**
     * When false, handleKey returns true at once and paint draws nothing after setting the clip.
     */
    public static boolean asi_enabled = false;      // pack present and at least one panel active
    /**
     * Key 6 moves state 1 to 3, and the following handleKey call frees assets and reports
     * completion.
     */
    public static int m_state = 0;            // menu state: 0=loading, 1=active, 3=leaving
    public static int m_activePanel = 0;      // index into the active panels list
    /**
     * reset sets this to -1 so that the first post-increment in handleKey runs step 0.
     */
    public static int m_loadStep = 0;         // current asset load step
    /**
     * With 10, steps 0 through 10 each run once over eleven calls, and the twelfth call activates
     * the menu.
     */
    public static int m_loadMax = 0;          // number of load steps

    // Active panels list (built depending on loaded URLs)
    public static int m_activeCount = 0;      // number of active panels
    /**
     * Holds panel numbers in ascending order, since loadURLs appends them as it scans 0..6; sized
     * for all seven panels.
     */
    public static int[] m_activePanels = null;// [0..m_activeCount-1] -> panel index

    // Images
    public static Image m_loadBarImg = null;             // shared image, also the default panel icon
    /**
     * Indexed by panel number, not by active position; inactive panels stay null, and panels 3, 4
     * and 6 keep the shared image.
     */
    public static Image[] m_iconImgs = null; // one icon per panel
    /**
     * Row 0 serves panel 3 and row 1 panel 4; columns are property positions 0..3, and column 3 is
     * always filled from pack entry 13.
     */
    public static Image[][] m_smallIconImgs = null; // small icons per submenu group
    /**
     * Per group, the accepted submenu URLs packed from index 0 in property order; skipped
     * properties leave no gap.
     */
    public static String [][]m_submenu = null;
    /**
     * Parallel to m_submenu: the property position (0..3) each accepted URL came from, later used
     * to pick its icon and label text.
     */
    public static int [][]m_submenuIndices = null;

    /**
     * Accepted entry counts for panel 3 (group 0) and panel 4 (group 1), each at most 4.
     */
    public static int m_smallCountRed = 0;
    public static int m_smallCountBlue = 0;
    /**
     * Set by makeLayer for submenu panels; they keep their last values while a plain panel is
     * shown.
     */
    public static int currentSubGroup = 0;
    public static int currentSubItems = 0;
    /**
     * Base text id for submenu labels: a label's id is this plus the entry's property position, so
     * group 0 uses 297..300 and group 1 uses 301..304.
     */
    public static int textYOffset = 0;
    /**
     * Highlighted row in 0..currentSubItems-1; scrollOffset is the first row shown.
     */
    public static int selectedItem = 0;
    public static int scrollOffset = 0;
    /**
     * Set by paint to min(currentSubItems, 4), so key 2 scrolling depends on an earlier paint.
     */
    public static int visibleRows = 0;

    // URLs read from JAD
    public static String [] urlAddress;
    /**
     * True when the current panel has a non-empty URL; drives the blinking badge.
     */
    public static boolean has_url = false;
    /**
     * True for a URL or a submenu; chooses the soft key pair in paint.
     */
    public static boolean show_title_indicator = false;
    public static boolean is_submenu = false;
    /**
     * Current panel number copied from m_activePanels; selects icon, texts, colors and layout.
     */
    public static int title_id = 0;
    /**
     * 296 for panels 0..2, 295 otherwise; both the badge text and the text measured for its box.
     */
    public static int title_text_id = 0;
    // Badge/link box geometry (computed once per panel change)
    public static int title_rect_w = 0;       // badge width
    public static int title_rect_h = 0;       // badge height
    public static int title_rect_x = 0;       // badge x
    public static int title_rect_y = 0;       // badge y
    

    // Vertical gradient: edgeColor at the top and bottom, centerColor at row 80
    private static void DrawGradientRect(Graphics graphics, int x, int y, int width, int height, int edgeColor, int centerColor) {
        // Colors are read as 0xRRGGBB with a zero top byte, because red is taken by shifting
        // without a mask.
        int r1, g1, b1, r2, g2, b2;
        int i, r, g, b;
        
        r = (edgeColor >> 16);
        g = (edgeColor >> 8) & 0xff;
        b = (edgeColor) & 0xff;
        r1 = (edgeColor >> 16);
        g1 = (edgeColor >> 8) & 0xff;
        b1 = (edgeColor) & 0xff;
        r2 = (centerColor >> 16);
        g2 = (centerColor >> 8) & 0xff;
        b2 = (centerColor) & 0xff;
        // Clamp the area to the 128x160 screen.
        if ((y + height) > 160) {
            height = (160 - y);
        }
        if ((x + width) > 128) {
            width = (128 - x);
        }
        int m;
        int mm = m = 80;
        
        // From here r2, g2 and b2 hold center minus edge per channel.
        g2 = g2 - g1;
        r2 -= r1;
        b2 -= b1;
        
        // Example: edge 0x000000 and center 0x0000fa give a blue delta of 250; row 40 draws
        // 250*40/80 = 125, row 80 draws 250, and row 120 uses i = -40, giving 250 - 125 = 125
        // again.
        for (int row = y; row < y + height; ++row) {
            i = row;
            if (i < m) {
                ;// nothing to change
            }
            else if (i == m) {
                r = r1 + r2;
                g = g1 + g2;
                b = b1 + b2;
                i = 0;
            }
            else {
                i = m - row;
            }
            graphics.setColor(r + r2*i/mm, g + g2*i/mm, b + b2*i/mm);
            graphics.drawLine(x, row, x + width, row);
        }
    }
    
    /**
     * Blacks out the screen and draws text 0 centered near the bottom, serving as the loading
     * screen.
     */
    private static void m_drawGradientRect(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0,0,128,160);

        GameCanvas.textRenderer.setPalette(4);
        GameCanvas.textRenderer.drawString(GameCanvas.getText(0), 64,140,Graphics.BOTTOM | Graphics.HCENTER);
    }

    // -------------------------
    // Public methods
    // -------------------------
    public static void init() {
        // open the promo pack; the feature is enabled only if it is present
        asi_enabled = GameCanvas.loadPack("/igp", 0xFFFFFF);
        // The pack result decides the feature first; loadURLs then narrows it to whether any panel
        // is active.
        if(asi_enabled)
            loadURLs();
        // number of asset loading steps
        m_loadMax = 10;
        
        // The pack is closed right after probing; loadAssets reopens it at step 1.
        GameCanvas.unloadPack();
    }

    private static void loadURLs() {
        int i, j, k;
        int group;
        String str;

        // Property names for the two submenu groups, in the order that becomes each entry's
        // position 0..3.
        String [][]urlProps = { { "URL-WH-MDPL","URL-WH-GANG", "URL-WH-BRBO", "URL-WH" },
                                { "URL-BS-KIKO", "URL-BS-BBRK", "URL-BS-RG07","URL-BS" } };
        // Consumed in order by the non-submenu panels 0, 1, 2, 5 and 6.
        String [] urlPropsArray = {"URL-ASP3", "URL-RF07", "URL-TO07", "URL-SPORTS", "URL-OPERATOR"};
        m_activeCount = 0;
        m_activePanels = new int[NUM_PANELS];
        urlAddress = new String[NUM_PANELS];

        m_submenu = new String[2][];
        m_submenuIndices = new int[2][];
        m_submenu[0] = new String[4];
        m_submenuIndices[0] = new int[4];
        m_submenu[1] = new String[4];
        m_submenuIndices[1] = new int[4];
        // j advances only on non-submenu panels, so it stays aligned with urlPropsArray.
        for(i = 0, j = 0; i < NUM_PANELS; i++)
        {
            group = 0;
            // panels 3 and 4 are submenus with a list of urls each
            if(i == -1 || i == 3 || i == 4)
            {
                if(i == 4) group = 1;
                k = 0;
                // Missing, blank, DEL or NO values (case-insensitive) are skipped.
                for(int l = 0; l < urlProps[group].length; l++) {
                    str = GloftHUNT.instance.getAppProperty(urlProps[group][l]);
                    if(str == null) continue;
                    str = str.trim();
                    if(str.length() == 0) continue;
                    if(str.toUpperCase().compareTo("DEL") == 0)
                        continue;
                    if(str.toUpperCase().compareTo("NO") == 0)
                        continue;
                    // Example: if only positions 1 and 3 are set, k ends at 2 with values stored
                    // at slots 0 and 1 and indices {1, 3}.
                    m_submenu[group][k] = str;
                    m_submenuIndices[group][k++] = l;
                }
                // A submenu panel is active only if at least one entry survived.
                if(k > 0)
                {
                    m_activePanels[m_activeCount++] = i;
                    if(i == 3) { m_smallCountRed = k; }
                    if(i == 4) { m_smallCountBlue = k; }
                }
            }
            else
            {
                str = GloftHUNT.instance.getAppProperty(urlPropsArray[j++]);
                if (str != null && str.length() != 0)
                {
                    urlAddress[i] = str.trim();
                    // A DEL value (case-insensitive) leaves the panel inactive.
                    if(urlAddress[i].toUpperCase().compareTo("DEL") != 0)
                    {
                        // a url set to "NO" disables the link but keeps the panel
                        if (i == 6 || i != 5)
                        {
                            // Every panel other than 5 is active here; NO clears its URL so the
                            // panel shows without a link.
                            m_activePanels[m_activeCount++] = i;
                            if(urlAddress[i].toUpperCase().compareTo("NO") == 0)
                                urlAddress[i] = null;
                        }
                        else
                        {
                            // empty url or "no" to deactivate
                            if(urlAddress[i].length() > 0 && urlAddress[i].toUpperCase().compareTo("NO") != 0)
                                m_activePanels[m_activeCount++] = i;
                            else
                                urlAddress[i] = null;
                        }
                    }
                }
                else
                {
                    // Absent or empty property: no URL.
                    urlAddress[i] = null;
                    // missing url: keep the panel, except panel 5
                    if(i != 5)
                        m_activePanels[m_activeCount++] = i;
                }
            }
        }
        // Recomputed so the feature stays off when no panel qualifies.
        asi_enabled = (m_activeCount>0);
    }

    /**
     * Precondition: loadURLs found at least one active panel, since m_activePanels[0] is read.
     * Returns the screen to the loading state so assets reload on the next handleKey calls.
     */
    public static void reset() {
        m_activePanel = 0;
        m_state = 0;
        m_loadStep = -1;
        title_id = m_activePanels[0];
        scrollOffset = 0;
        selectedItem = 0;
        GameCanvas.textRenderer.setPalette(4);
    }

    // -------------------------
    // Asset loading
    // -------------------------
    private static void loadAssets(int step) {
        byte[] ptr;
        int slot;
        int group = 0;
        int first = 0;
        int count = 0;
        // Steps 3..9 map to panels 0..6; steps 0, 1, 2 and 10 fall outside that range and skip the
        // active check.
        int panel = step - 3;
        if (panel >= 0 && panel < NUM_PANELS) {
            // skip inactive panels; active ones start with the shared image
            if (!hasActive(panel))
                return;
            // Fallback icon until the step's own image replaces it.
            m_iconImgs[panel] = m_loadBarImg;
        }
        switch (step) {
            case 0:
                GameCanvas.resetKeyState();
                // The arrays are created fresh on each load, before steps 3..9 fill them.
                m_iconImgs = new Image[NUM_PANELS];
                m_smallIconImgs = new Image[2][];
                m_smallIconImgs[0] = new Image[4];
                m_smallIconImgs[1] = new Image[4];
                return;
            case 1:
                // Reopens the pack closed by init; the resourceData entries below come from it.
                GameCanvas.loadPack("/igp", 0xFFFFFFF);
                return;
            case 2:
                // Pack entry 0 is the shared image used as the loading bar and default icon.
                ptr = GameCanvas.resourceData[0];
                m_loadBarImg = Image.createImage(ptr, 0, ptr.length);
                return;
            case 3:
            case 4:
            case 5:
                {
                    // Panels 0, 1 and 2 take pack entries 1, 2 and 3.
                    byte[] bs = GameCanvas.resourceData[1 + panel];
                    m_iconImgs[panel] = Image.createImage(bs, 0, bs.length);
                    return;
                }
            // Panel 3: group 0 small icons from pack entries 4..6.
            case 6:
                count = 3;
                first = 4;
                break;
            // Panel 4: group, count and first are set after the switch, for entries 7..9.
            case 7:
                break;
            case 8:
                // Panel 5 takes pack entry 10.
                ptr = GameCanvas.resourceData[10];
                m_iconImgs[5] = Image.createImage(ptr, 0, ptr.length);
                return;
            // Panel 6 needs nothing beyond the shared image.
            case 9:
                return;
            case 10:
                GameCanvas.unloadPack();
                GameCanvas.packLoaded = false;
                GameCanvas.reloadResources();
                return;
            default:
                return;
        }
        if (step == 7)
        {
            group = 1;
            count = 3;
            first = 7;
        }
        // Example: step 7 loads entries 7, 8 and 9 into group 1 slots 0..2.
        for(slot = 0;slot<count;slot++)
        {
            ptr = GameCanvas.resourceData[first+slot];
            m_smallIconImgs[group][slot] = Image.createImage( ptr , 0, ptr.length);
        }
        // After the loop slot equals count, so pack entry 13 fills the last of the four small icon
        // slots in either group.
        ptr = GameCanvas.resourceData[13];
        m_smallIconImgs[group][slot] = Image.createImage( ptr , 0, ptr.length);
    }

    /**
     * Linear search of the active list; returns false when m_activeCount is 0.
     */
    private static boolean hasActive(int f) {
        boolean flag = false;
        for (int i = 0; i < m_activeCount; i++) {
            if (m_activePanels[i] == f) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Nulls image references so they can be collected; with bFinal it also closes the pack and
     * drops the arrays themselves. Needs load step 0 to have created both arrays; rows of
     * m_smallIconImgs that are null are skipped.
     */
    private static void unloadAssets(boolean bFinal) {
        int i;
        if (bFinal)
        {
            GameCanvas.unloadPack();
            // release loading bar image
            m_loadBarImg = null;
        }
        
        // release icons
        for (i = 0; i < NUM_PANELS; i++)
            m_iconImgs[i] = null;
        if (bFinal)
            m_iconImgs = null;

        for(i=0;i<m_smallIconImgs.length;i++)
        {
            if(m_smallIconImgs[i] == null) continue;
            for(int l = 0; l < m_smallIconImgs[i].length; l++){
                m_smallIconImgs[i][l] = null;
            }
        }
        
        if (bFinal)
            m_smallIconImgs = null;
        // System.gc is only a request to the VM.
        System.gc();
    }

    
    /**
     * Called once per tick with a key code; returns true when the screen is finished or disabled,
     * false while it should keep running. Keys 1 and 2 move the submenu selection, 3 and 4 change
     * panel, 5 opens a link and 6 leaves.
     */
    public static boolean handleKey(int key) {
        String title;
        if(!asi_enabled)
            return true;
        if(m_state == 0)    // loading graphics
        {
        // The post-increment compares the old value: starting from -1, calls run steps 0..10, and
        // the call after step 10 builds the layer and activates.
        if(m_loadStep++ >= m_loadMax)
            {
            makeLayer();
                m_state = 1;
            }
            else
                loadAssets(m_loadStep);
        }
        else if(m_state == 1)
        {
        switch(key)
        {
            case 1:
                // Moving above the window's first row scrolls up by one, keeping selectedItem -
                // scrollOffset within 0..visibleRows-1.
                if(selectedItem > 0)
                {
                    selectedItem--;
                    if(selectedItem-scrollOffset < 0)
                    {
                        scrollOffset--;
                    }
                }
                break;
            case 2:
                // Moving past the last visible row scrolls down by one.
                if(selectedItem < currentSubItems - 1)
                {
                    selectedItem++;
                    if(selectedItem-scrollOffset >= visibleRows)
                    {
                        scrollOffset++;
                    }
                }
                break;
            case 3:   // previous panel
                if(m_activeCount <= 1)
                    break;
                // The post-decrement wraps: with 3 active panels, 0 goes to 2.
                if(m_activePanel-- == 0)
                            m_activePanel = m_activeCount-1;
                m_scrollLeft = true;
            // Falls through from case 3. Because the key is not 4, this case skips its own step
            // and only resets the list and rebuilds the layer.
            case 4:   // next panel
                // change panel
                if(m_activeCount <= 1)
                    break;
                if(key == 4)
                {
                    // With 3 active panels, 2 goes to 0.
                    if(m_activePanel++ == m_activeCount-1)
                            m_activePanel = 0;
                    m_scrollRight = true;
                }
                // A new panel always starts its list at the top.
                scrollOffset = 0;
                selectedItem = 0;
                makeLayer();
                break;
            case 5:   // open the selected link
                // Submenu panels have a null urlAddress, so the selected entry replaces it.
                title = urlAddress[title_id];
                if(is_submenu)
                {
                    title = m_submenu[currentSubGroup][selectedItem];
                }
                // Nothing is opened for null or empty text.
                if(title != null && title.length() > 0) {
            GloftHUNT.urlToOpen = title;
                }
                break;
            case 6:   // leave the screen
                m_state = 3;
                break;
        }
        }
        else if(m_state == 3)
        {
            // Restores text renderer fields that paint changes during this screen.
            GameCanvas.textRenderer.m_line = 0;
            GameCanvas.textRenderer.m_offset = 1;
            unloadAssets(true);
            return true;    // done
        }
        return false;
    }
    /**
     * Derives the current panel's flags, submenu data and badge geometry; must run after every
     * m_activePanel change and before painting state 1.
     */
    private static void makeLayer() {
        title_id = m_activePanels[m_activePanel];
        
        is_submenu = (title_id == 3 || title_id == 4);
        has_url = (urlAddress[title_id] != null && urlAddress[title_id].length() > 0);
        if(title_id == 3)
        {
            currentSubGroup = 0;
            currentSubItems = m_smallCountRed;
            textYOffset = 297;
        }
        if(title_id == 4)
        {
            currentSubGroup = 1;
            currentSubItems = m_smallCountBlue;
            textYOffset = 301;
        }
        show_title_indicator = (has_url || is_submenu);
        
        title_text_id = 295;
        if(title_id < 3) title_text_id = 296;
        
        GameCanvas.textRenderer.measureText(GameCanvas.getText(title_text_id).getBytes());
        
        // Example: text 40 wide and 10 high gives a 44x12 box at x 42, y 74, or y 140 for panels 3
        // and above.
        title_rect_w = Renderer.textWidth + 4;
        title_rect_h = 0 + Renderer.textHeight + 2;
        title_rect_x = 64 - (title_rect_w / 2);
        title_rect_y = 80 - (title_rect_h / 2);
        if(title_id >= 3)
            title_rect_y = 160 - title_rect_h - 8;
    }
    
    public static void paint(Graphics g) {
        g.setClip(0,0,128,160);
        if(!asi_enabled) return;
        
        if(m_state == 0)
        {
            GameCanvas.textRenderer.m_line = -1;
            GameCanvas.resetKeyState();
            GameCanvas.drawSoftKeys(g,44,44);
            g.setColor(0);
            g.fillRect(0,0,128,160);
            // black it out
            m_drawGradientRect(g);
        }
        else if(m_state == 1)
        {
            g.setClip(0,0,128,160);
            
            if(is_submenu)
            {
            }
            
            // Feature area
            int y,c1,c2,txtdy = 0,txtalign;
            int yy = 0;
            boolean drawBlack = true;
            GameCanvas.textRenderer.m_offset = 0;
            c1 = 0x000000;
            c2 = 0x0000fa;
            if(title_id == 5)
            {
                c1 = 0x00151d;
                c2 = 0x007b89;
            }
            DrawGradientRect(g,0,0,128,160,c1,c2);
            y = yy; // icon y location
            txtdy = 0;   // text y location
            txtalign = Graphics.TOP | Graphics.HCENTER;
            // True only when the panel's icon exists.
            drawBlack = (m_iconImgs[title_id] != null);
            // icon at the top, text below it
            if(title_id == 0 || title_id == 1 || title_id == 2)
            {
            y = 10;
            // Example: a 50-pixel icon centers the text at 80 + 60/2 = 110.
            txtdy = 80 + ((10 + m_iconImgs[title_id].getHeight()) / 2) + yy;
            txtalign = Graphics.VCENTER | Graphics.HCENTER;
            }
            if(title_id == 5)
            {
                y = 0;
                txtdy = 88;
                txtalign = Graphics.VCENTER | Graphics.HCENTER;
            }
            if(title_id == 6)
            {
                y = 10;
                txtdy = 32;
                Renderer.setGraphics(g);
                GameCanvas.textRenderer.setPalette(4);
                // Panel 6 draws text 294 in addition to its title text.
                GameCanvas.textRenderer.drawWrappedString(GameCanvas.getText(294),64,88,Graphics.VCENTER | Graphics.HCENTER);
                Renderer.setGraphics(g);
        }
            if(is_submenu)
            {
                y = 10;
                txtdy = 32;
            }
            
            if(drawBlack)
            {
                g.drawImage(m_iconImgs[title_id],64,y,Graphics.TOP | Graphics.HCENTER);
            }
            Renderer.setGraphics(g);
            GameCanvas.textRenderer.setPalette(4);
            // Panel title texts use ids 287..293 by panel number.
            GameCanvas.textRenderer.drawWrappedString(GameCanvas.getText(287 + title_id),64,txtdy,txtalign);
            Renderer.setGraphics(g);
            
            if(is_submenu)
            {
                int gap = 2;
                // Row height uses the first entry's icon, at least 26 pixels, plus a 2-pixel gap.
                int h_small_item = Math.max(26, m_smallIconImgs[currentSubGroup][m_submenuIndices[currentSubGroup][0]].getHeight()) + gap;
                visibleRows = Math.min(currentSubItems, 4);
                // Example: 4 rows of 28 take 112 pixels, so startY is 24, then shifted by (32+0)/2
                // = 16 to 40 to clear the title.
                int startY = +(160 - (visibleRows * h_small_item)) / 2;
                if(visibleRows > 3)
                    startY += (txtdy + yy) / 2;
                // Up and down arrows appear only when the list is longer than the window.
                if(visibleRows < currentSubItems)
                {
                    if(selectedItem > 0)
                        drawArrow(g,64,startY - 4,8,0xffff,true,false);
                    if(selectedItem < currentSubItems - 1)
                        drawArrow(g,64,startY + (visibleRows * h_small_item) + 4,8,0xffff,true,true);
                }
                
                int curY = startY;
                for(int i = scrollOffset; i < scrollOffset + visibleRows; i++)
                {
                    // Only rows inside the scroll window are drawn, and entry picks icon and label by
                    // property position.
                    int entry = m_submenuIndices[currentSubGroup][i];
                    // Each row is centered at curY + h/2, and the next row starts h below.
                    int midY = (curY + (h_small_item/2));
                    g.drawImage(m_smallIconImgs[currentSubGroup][entry], 19, midY, Graphics.VCENTER|Graphics.LEFT);
                    Renderer.setGraphics(g);
                    GameCanvas.textRenderer.setPalette(4);
                    // Label sits 1 pixel right of its icon, with text id textYOffset + entry.
                    GameCanvas.textRenderer.drawWrappedString(GameCanvas.getText(textYOffset + entry),19+m_smallIconImgs[currentSubGroup][entry].getWidth()+1,midY+5,Graphics.VCENTER|Graphics.LEFT);
                    Renderer.setGraphics(g);
                    curY = (midY + (h_small_item/2));
                }
                // highlight selected item
                int selY = startY + (h_small_item * (selectedItem-scrollOffset)) + 1;
                int selH = h_small_item - 2;
                g.setColor(0xff0000);
                g.drawRect(17,selY,94,selH);
            }

            if(has_url) {
                // The badge blinks: it is drawn only in the second half of each wall-clock second.
                if((System.currentTimeMillis() % 1000) > 500)
                {
            g.setColor(0xff0000);
                    g.fillRect(title_rect_x,title_rect_y,title_rect_w,title_rect_h);
                    GameCanvas.textRenderer.setPalette(4);
                    GameCanvas.textRenderer.drawWrappedString(GameCanvas.getText(title_text_id),64,title_rect_y+0+2,Graphics.TOP | Graphics.HCENTER);
                }
            }
            
            // soft keys
            if(show_title_indicator)
                GameCanvas.drawSoftKeys(g,38,39);
            else
                GameCanvas.drawSoftKeys(g,38,44);
            // Scroll arrows are skipped with a single panel.
            if(m_activeCount <= 1)
                return;
            // scroll arrows
            int h = Math.abs(Math.abs((int)System.currentTimeMillis())/50%10-5)-2;   // horizontal bounce offset
            // Example: when (|t|/50) % 10 is 0 the offset is 3, and at 5 it is -2, so the arrows
            // swing over 6 pixels every 500 ms.
            int v = 80;
            int f1 = 1,f2=3;
            // Frames 1 and 3 are idle, 0 and 2 highlighted; they are drawn at the left and right
            // edges at row 80.
            if(m_scrollLeft) {
                f1 = 0;
                m_arrowFrames++;
            }
            GameCanvas.activeLayer.drawFrame(f1,h+1,v, 0);
            if(m_scrollRight) {
                f2 = 2;
                m_arrowFrames++;
            }
            GameCanvas.activeLayer.drawFrame(f2,127-h, v, 0);
            // After five highlighted paints both flags reset; if both are set, the counter rises
            // twice per paint.
            if(m_arrowFrames > 4)
            {
                m_scrollLeft = m_scrollRight = false;
                m_arrowFrames = 0;
            }
        }
    }
    
    /**
     * Draws a white triangle outline with its tip at (x1, y1), then a second triangle in color,
     * moved one pixel toward the base and inset two at its ends. With updown the base lies below
     * the tip so it points up, unless reverse flips it; otherwise it points right, or left when
     * reversed.
     */
    private static void drawArrow(Graphics g,int x1,int y1,int w,int color,boolean updown,boolean reverse)
    {
        int dir = reverse ? -1 : 1;
        // An even width becomes odd so the tip centers: w = 8 gives half 3 and a 7-pixel base.
        if(w%2 == 0) w--;
        g.setColor(0xffffff);
        if(updown)
        {
            // main body
            g.drawLine(x1,y1,x1 - (w>>1),y1+(w>>1)*dir);
            g.drawLine(x1,y1,x1 + (w>>1),y1+(w>>1)*dir);
            // back
            g.drawLine(x1 - (w>>1),y1+(w>>1)*dir,x1 + (w>>1),y1+(w>>1)*dir);
        }
        else
        {
            // main body
            g.drawLine(x1,y1,x1-(w>>1)*dir,y1-(w>>1));
            g.drawLine(x1,y1,x1-(w>>1)*dir,y1+(w>>1));
            // back
            g.drawLine(x1-(w>>1)*dir,y1-(w>>1),x1-(w>>1)*dir,y1+(w>>1));
        }

        // The color argument is used only for the inner triangle.
        g.setColor(color);
        if(updown)
        {
            // main body
            g.drawLine(x1,y1+dir,x1 - (w>>1) + 2,y1+(w>>1)*dir - dir);
            g.drawLine(x1,y1+dir,x1 + (w>>1) - 2,y1+(w>>1)*dir - dir);
            // back
            g.drawLine(x1 - (w>>1) + 2,y1+(w>>1)*dir - dir,x1 + (w>>1) - 2,y1+(w>>1)*dir - dir);
        }
        else
        {
            // main body
            g.drawLine(x1-dir,y1,x1-(w>>1)*dir+dir,y1-(w>>1) + 2);
            g.drawLine(x1-dir,y1,x1-(w>>1)*dir+dir,y1+(w>>1) - 2);
            // back
            g.drawLine(x1-(w>>1)*dir+dir,y1-(w>>1) + 2,x1-(w>>1)*dir+dir,y1+(w>>1) - 2);
        }
    }
    
    // -------------------------
    // Number of panels
    // -------------------------
    private static final int NUM_PANELS = 7;

}
