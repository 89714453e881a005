/*
 * A touch-screen MIDP puzzle game: a Canvas whose paint method runs a small state machine
 * (loading, front page, play, level-up, top score, exit) and also advances the game one step per
 * frame. The playfield is a 16-by-14 array of cell codes copied from LevelData. The player walks
 * with four on-screen buttons and lights items by tapping an adjacent cell. Randomly spawned
 * ghosts turn lit items next to them back off. When every item is lit, a two-cell exit opens and
 * ghosts are cleared; lighting the room lamp then ends the level with a time bonus. Per-frame
 * timing hangs on frameCounter, which paint increments after every state and which each phase
 * change resets to 0.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LightUpCanvas extends Canvas
{
    RepaintThread gameLoop;
    Thread loopThread;
    MIDlet midlet;
    Random random;
    SoundPlayer sound = new SoundPlayer();
    /**
     * Screen mode read by paint and pointerPressed: 1 draws loading text, 2 loads resources, 3 is
     * the front page, 7 is play, 8 shows the top score, 10 and 11 shut down, 14 is the level-up
     * animation. Paint itself moves between most of these.
     */
    int state = 1;
    int lifeCount = 3;
    /**
     * Fixed pool of ten ghosts filled by initGhosts. Only the first ghostCount slots spawn or
     * draw, and nextLevel caps ghostCount at 10 so indexing stays inside this array.
     */
    Ghost ghosts[] = new Ghost[10];
    int ghostCount = 0;
    int score = 0;
    ScoreStore scoreStore;
    int topScore = 0;
    int timeLeft = 99;
    int level = 0;
    Image numberImage;
    Image bgImage;
    Image glowBgImages[] = new Image[4];
    Image wallImages[] = new Image[4];
    Image doorCloseImage;
    Image chaImage;
    Image ghostImage;
    Image itemImage;
    Image lightImage;
    Image roomOpenImage;
    Image glowRoomImage;
    Image frontPageImage;
    Image barImage;
    Image levelUpImage;
    Image levelUpDoorCloseImage;
    Image levelUpDoorOpenImage;
    Image levelUpBoxImage;
    Image gameOverImage;
    Image topScoreBarImage;
    Image topScoreImage;
    Image messBoxImage;
    /**
     * -1 hides the exit message. Opening the exit sets it to 0, and paint shows the message box
     * while it runs 0 to 4, which is five frames.
     */
    int flashFrame = -1;
    final int gridCols = 15;
    final int gridRows = 15;
    final int edgeCols = 16;
    final int edgeRows = 14;
    /**
     * 224 = 16 columns × 14 rows; index = row*16 + col, drawn at pixel (col*15, row*15). Codes
     * used here: 0 open floor, 1-4 wall styles, 6 walkable but unglowed, 8 unlit item, 9 lit item,
     * 10 unlit lamp, 11 lit lamp.
     */
    int cells[] = new int[224];
    /**
     * Cell index of the player; 24 is row 1, column 8 until loadLevel sets the level's start cell.
     */
    int playerPos = 24;
    final int moveStep = 5;
    boolean gameOver = false;
    /**
     * Direction codes shared by movement, buttons and sprites: 4 moves -1 column, 6 moves +1, 8
     * moves +16 (one row down the screen), 2 moves -16 (one row up).
     */
    int moveDir = 4;
    /**
     * Incremented at the end of every paint. It drives the two-frame glow and walk animation, the
     * once-per-10-frames timer and the ">6 frames after an event" waits.
     */
    int frameCounter = 0;
    boolean roomOpened = false;
    int itemCount = 2;
    int activeRoom = 1;
    /**
     * Added to every grid draw position; nothing shown here changes either offset from 0, and hit
     * tests ignore them.
     */
    int offsetX = 0;
    int offsetY = 0;
    final int screenWidth = 240;
    /**
     * 210 is 14 rows × 15 px, so the 29-px-square direction buttons sit just below the grid.
     */
    final int buttonTop = 210;
    /**
     * True while a direction button is held. Movement and walking frames happen only while it is
     * set.
     */
    boolean pressed = false;
    boolean exitOpened = false;
    /**
     * spawnGhosts activates an idle ghost when randomInt(spawnChance) is 0, about one chance in
     * three per frame.
     */
    int spawnChance = 3;

    /**
     * Called once from paint state 2; every draw method below relies on these images having been
     * assigned.
     */
    private void loadImages()
    {
        try
        {
            messBoxImage = Image.createImage("/messbox.png");
            topScoreImage = Image.createImage("/topscore.png");
            topScoreBarImage = Image.createImage("/topscorebar.png");
            gameOverImage = Image.createImage("/gameover.png");
            levelUpImage = Image.createImage("/levelup.png");
            levelUpDoorCloseImage = Image.createImage("/levelupdoorclose.png");
            levelUpDoorOpenImage = Image.createImage("/levelupdooropen.png");
            levelUpBoxImage = Image.createImage("/levelupbox.png");
            barImage = Image.createImage("/bar.png");
            frontPageImage = Image.createImage("/frontpage.png");
            roomOpenImage = Image.createImage("/roomopen.png");
            glowRoomImage = Image.createImage("/glowroom.png");
            chaImage = Image.createImage("/cha.png");
            glowBgImages[0] = Image.createImage("/glowbg01.png");
            glowBgImages[1] = Image.createImage("/glowbg02.png");
            glowBgImages[2] = Image.createImage("/glowbg03.png");
            glowBgImages[3] = Image.createImage("/glowbg04.png");
            ghostImage = Image.createImage("/ghost.png");
            wallImages[0] = Image.createImage("/wall01.png");
            wallImages[1] = Image.createImage("/wall02.png");
            wallImages[2] = Image.createImage("/wall03.png");
            wallImages[3] = Image.createImage("/wall04.png");
            doorCloseImage = Image.createImage("/doorclose.png");
            numberImage = Image.createImage("/number.png");
            bgImage = Image.createImage("/bg.png");
            lightImage = Image.createImage("/light.png");
            itemImage = Image.createImage("/item.png");
        }
        catch(Exception e) { }
    }

    /**
     * Resets the run to level 0 with two items and no ghosts; nextLevel then raises it to level 1
     * and adds the first ghosts.
     */
    void startGame()
    {
        timeLeft = 99;
        ghostCount = 0;
        level = 0;
        score = 0;
        itemCount = 2;
        nextLevel();
    }

    /**
     * Clears all per-level flags so the play state starts fresh, applies this level's difficulty
     * step and loads the layout.
     */
    void nextLevel()
    {
        flashFrame = -1;
        level++;
        moveDir = 4;
        frameCounter = 0;
        roomOpened = false;
        gameOver = false;
        pressed = false;
        exitOpened = false;
        timeLeft = 99;
        // Time shrinks 5 per level with a floor of 20. Level 1 gives 99, level 16 gives 24, and
        // level 17 would give 19, which is raised to 20.
        timeLeft -= (level - 1) * 5;
        if(timeLeft < 20)
            timeLeft = 20;
        // Five-level difficulty cycle. From startGame's 0 ghosts and 2 items: level 1 has ghosts
        // 2, level 2 items 4, level 3 ghosts 4, level 4 items 6, level 5 ghosts 5 and items 7, and
        // the cycle repeats.
        switch((level - 1) % 5)
        {
        case 0:
            ghostCount += 2;
            break;

        case 1:
            itemCount += 2;
            break;

        case 2:
            ghostCount += 2;
            break;

        case 3:
            itemCount += 2;
            break;

        case 4:
            itemCount++;
            ghostCount++;
            break;

        default:
            break;
        }
        // Ghosts are capped at the ghost pool size; items are capped at 10, so level 9, which
        // would reach 11, keeps 10.
        if(ghostCount > 10)
            ghostCount = 10;
        if(itemCount > 10)
            itemCount = 10;
        loadLevel(level - 1);
    }

    /**
     * Starts the repaint loop thread on this canvas, then fills the ghost pool that spawnGhosts,
     * drawGhosts and resetGhosts dereference.
     */
    public LightUpCanvas(MIDlet _midlet)
    {
        midlet = _midlet;
        random = new Random();
        gameLoop = new RepaintThread(this);
        loopThread = new Thread(gameLoop);
        loopThread.start();
        initGhosts();
    }

    /**
     * Copies the layout value by value, so lighting items and opening the exit change only cells
     * and the next load restores the level. Layouts repeat every five levels via levelIndex % 5.
     */
    void loadLevel(int levelIndex)
    {
        for(int i = 0; i < cells.length; i++)
            cells[i] = LevelData.tiles[levelIndex % 5][i];

        activeRoom = LevelData.activeRooms[levelIndex % 5];
        // The first itemCount entries of the layout's item list become unlit items (8), so later
        // levels place more of them.
        for(int i = 0; i < itemCount; i++)
            cells[LevelData.itemCells[levelIndex % 5][i]] = 8;

        playerPos = LevelData.playerStarts[levelIndex % 5];
    }

    /**
     * Floor art uses a 17-wide index unlike cells. Only cells on every fourth row and column draw
     * bgImage, shifted one cell up and left. For example, index 72 (row 4, column 4) draws at (45,
     * 45).
     */
    public void drawFloor(Graphics g, int cellIndex)
    {
        int gridRow = (cellIndex / 17) % 4;
        int gridCol = (cellIndex % 17) % 4;
        if(gridRow == 0 && gridCol == 0)
            g.drawImage(bgImage, (cellIndex % 17) * 15 + offsetX - 15, (cellIndex / 17) * 15 + offsetY - 15, 20);
    }

    /**
     * The room is always drawn at its cell; the glow overlay is added once roomOpened is set.
     */
    public void drawRoom(Graphics g, int _roomIndex)
    {
        g.drawImage(roomOpenImage, (_roomIndex % 16) * 15 + offsetX, (_roomIndex / 16) * 15 + offsetY, 20);
        if(roomOpened)
            g.drawImage(glowRoomImage, (_roomIndex % 16) * 15 + offsetX, (_roomIndex / 16) * 15 + offsetY, 20);
    }

    /**
     * Wall codes 1-4 pick wallImages[0..3]; other codes draw nothing here.
     */
    void drawWall(Graphics g, int cellIndex)
    {
        if(cells[cellIndex] >= 1 && cells[cellIndex] <= 4)
            g.drawImage(wallImages[cells[cellIndex] - 1], (cellIndex % 16) * 15 + offsetX, (cellIndex / 16) * 15 + offsetY, 20);
    }

    /**
     * The closed door image stays until the exit opens. The cells under it are cleared at the same
     * moment in paint.
     */
    void drawDoor(Graphics g, int cellIndex)
    {
        if(!exitOpened)
            g.drawImage(doorCloseImage, (cellIndex % 16) * 15 + offsetX, (cellIndex / 16) * 15 + offsetY, 20);
    }

    /**
     * Style 0 draws the player's glow, alternating glowBgImages 0 and 1 each frame, except on code
     * 6 cells. Style 1 draws the alternating 2/3 glow around every lit item (9). Both are offset
     * one cell up and left.
     */
    public void drawGlow(Graphics g, int _cellIndex, int _styleType)
    {
        if(_styleType == 0)
        {
            if(playerPos == _cellIndex && cells[_cellIndex] != 6)
                g.drawImage(glowBgImages[frameCounter % 2], (_cellIndex % 16) * 15 + offsetX - 15, (_cellIndex / 16) * 15 + offsetY - 15, 20);
        } else
        if(cells[_cellIndex] == 9)
            g.drawImage(glowBgImages[frameCounter % 2 + 2], (_cellIndex % 16) * 15 + offsetX - 15, (_cellIndex / 16) * 15 + offsetY - 15, 20);
    }

    /**
     * Called for codes 8 and 9; lit items add the light image 4 px right and 4 px up.
     */
    public void drawItem(Graphics g, int _itemCellIndex)
    {
        g.drawImage(itemImage, (_itemCellIndex % 16) * 15 + offsetX, (_itemCellIndex / 16) * 15 + offsetY, 20);
        if(cells[_itemCellIndex] == 9)
            g.drawImage(lightImage, (_itemCellIndex % 16) * 15 + offsetX + 4, (_itemCellIndex / 16) * 15 + offsetY - 4, 20);
    }

    public void drawChaFacing(Graphics g, int _direction, int cellIndex)
    {
        // Each facing uses two 15px frames on the sprite sheet; the walking frame alternates while pressed
        switch(_direction)
        {
        // The 22-px-tall sprite is drawn 7 px above the cell top, so its bottom (22 - 7 = 15)
        // lines up with the cell's bottom edge.
        case 4:
            if(pressed)
                drawSprite(g, chaImage, (cellIndex % 16) * 15 + offsetX, (cellIndex / 16) * 15 + offsetY - 7, 15, 22, 15 * (0 + frameCounter % 2), 0);
            else
                drawSprite(g, chaImage, (cellIndex % 16) * 15 + offsetX, (cellIndex / 16) * 15 + offsetY - 7, 15, 22, 0, 0);
            break;

        case 6:
            if(pressed)
                drawSprite(g, chaImage, (cellIndex % 16) * 15 + offsetX, (cellIndex / 16) * 15 + offsetY - 7, 15, 22, 15 * (2 + frameCounter % 2), 0);
            else
                drawSprite(g, chaImage, (cellIndex % 16) * 15 + offsetX, (cellIndex / 16) * 15 + offsetY - 7, 15, 22, 30, 0);
            break;

        case 8:
            if(pressed)
                drawSprite(g, chaImage, (cellIndex % 16) * 15 + offsetX, (cellIndex / 16) * 15 + offsetY - 7, 15, 22, 15 * (4 + frameCounter % 2), 0);
            else
                drawSprite(g, chaImage, (cellIndex % 16) * 15 + offsetX, (cellIndex / 16) * 15 + offsetY - 7, 15, 22, 60, 0);
            break;

        case 2:
            if(pressed)
                drawSprite(g, chaImage, (cellIndex % 16) * 15 + offsetX, (cellIndex / 16) * 15 + offsetY - 7, 15, 22, 15 * (6 + frameCounter % 2), 0);
            else
                drawSprite(g, chaImage, (cellIndex % 16) * 15 + offsetX, (cellIndex / 16) * 15 + offsetY - 7, 15, 22, 90, 0);
            break;

        default:
            break;
        }
    }

    /**
     * Decorative corridor scene for state 14. It ignores the level layout and only uses
     * frameCounter, which nextLevel has just reset.
     */
    public void drawLevelUp(Graphics g)
    {
        // 289 is 17 × 17, enough for drawFloor's 17-wide grid to cover the screen.
        for(int i = 0; i < 289; i += 4)
            drawFloor(g, i);

        g.drawImage(wallImages[2], 30 + offsetX, 0 + offsetY, 20);
        g.drawImage(wallImages[2], 30 + offsetX, 15 + offsetY, 20);
        g.drawImage(wallImages[2], 195 + offsetX, 0 + offsetY, 20);
        g.drawImage(wallImages[2], 195 + offsetX, 15 + offsetY, 20);
        for(int i = 0; i < 4; i++)
        {
            g.drawImage(wallImages[3], ((34 + i) % 16) * 15 + offsetX, ((34 + i) / 16) * 15 + offsetY, 20);
            g.drawImage(wallImages[3], ((42 + i) % 16) * 15 + offsetX, ((42 + i) / 16) * 15 + offsetY, 20);
        }

        g.drawImage(wallImages[2], 90 + offsetX, 30 + offsetY, 20);
        g.drawImage(wallImages[1], 135 + offsetX, 30 + offsetY, 20);
        // (54 + i*16)/16 gives rows 3 through 15 (i = 12 gives 246/16 = 15), so two wall columns
        // run from y 45 to y 225 at x 90 and x 135.
        for(int i = 0; i < 13; i++)
        {
            g.drawImage(wallImages[2], 90 + offsetX, (54 + i * 16) / 16 * 15 + offsetY, 20);
            g.drawImage(wallImages[2], 135 + offsetX, (57 + i * 16) / 16 * 15 + offsetY, 20);
        }

        // The character uses the facing-2 walk frames and climbs 15 px per frame, from y 116 at
        // frame 0. The door art switches to open from frame 5 on.
        drawSprite(g, chaImage, 110, 116 - frameCounter * 15, 15, 22, 15 * (6 + frameCounter % 2), 0);
        if(frameCounter >= 5)
            g.drawImage(levelUpDoorOpenImage, 105 + offsetX, 30 + offsetY, 20);
        else
            g.drawImage(levelUpDoorCloseImage, 105 + offsetX, 30 + offsetY, 20);
        g.drawImage(levelUpImage, 120, 85, 17);
        g.drawImage(levelUpBoxImage, 120, 115, 17);
        g.drawImage(itemImage, 104, 141, 20);
        g.drawImage(lightImage, 108, 137, 20);
        // Shows the level just reached, because nextLevel has already incremented it.
        drawNumber(g, level, 2, 124, 143);
    }

    public void drawHud(Graphics g)
    {
        // Digit positions are fixed: time has two digits, score five, items two.
        g.drawImage(barImage, 0, 212, 20);
        drawNumber(g, timeLeft, 2, 127, 221);
        drawNumber(g, score, 5, 155, 221);
        drawNumber(g, itemCount, 2, 222, 221);
    }

    /**
     * Anchors follow MIDP Graphics: 20 is TOP|LEFT, 17 is TOP|HCENTER and 3 is HCENTER|VCENTER.
     */
    public void paint(Graphics g)
    {
        switch(state)
        {
        default:
            break;

        case 1:
            g.setColor(12, 74, 157);
            g.fillRect(0, 0, 240, 270);
            g.setColor(255, 255, 255);
            g.drawString("载入中...", 120, 115, 17);
            // This state only paints the loading text, so it appears before the slow resource
            // loading of state 2 on the next paint.
            state = 2;
            break;

        case 2:
            loadImages();
            scoreStore = new ScoreStore();
            // The score store must exist before loadTopScore and saveScore, so this state comes
            // first.
            loadTopScore();
            state = 3;
            playMusic();
            ((LightUp)midlet).addMenuCommands();
            break;

        case 3:
            g.drawImage(frontPageImage, 0, 0, 20);
            break;

        case 10:
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 240, 270);
            g.setColor(0, 0, 0);
            g.drawString("请稍候...", 120, 50, 17);
            // Same two-step pattern as loading: the message is painted once, and the next paint
            // destroys the MIDlet.
            state = 11;
            break;

        case 11:
            ((LightUp)midlet).destroyApp(true);
            break;

        case 7:
            // Game logic runs only while neither the loss nor the level-end sequence is under way;
            // the scene is still drawn every frame.
            if(!gameOver && !roomOpened)
            {
                // One time unit per 10 frames, on frames 9, 19, 29 and so on.
                if(frameCounter % 10 == 9)
                    timeLeft--;
                spawnGhosts();
                // This check runs before the exit-opening check, so the room can open at the
                // earliest one frame after the exit opens, even if the lamp was lit earlier.
                if(exitOpened && roomLampLit())
                {
                    roomOpened = true;
                    frameCounter = 0;
                }
                if(allItemsLit() && !exitOpened)
                {
                    // Clears the two cells one column right and four rows below the room to floor,
                    // making them walkable. For example, activeRoom 1 opens cells 66 and 67 (row
                    // 4, columns 2 and 3).
                    cells[activeRoom + 65] = 0;
                    cells[activeRoom + 66] = 0;
                    exitOpened = true;
                    flashFrame = 0;
                    // Removes all ghosts once the exit opens; spawnGhosts also returns early from
                    // then on, so no lit item can be undone.
                    resetGhosts();
                }
                // Moves at most one cell per frame, and only while a button is held.
                moveCha(moveDir);
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 240);
            // 255 covers the 15 rows of the 17-wide floor index (15 × 17 = 255) that fit in the
            // 240-px play area.
            for(int i = 0; i < 255; i += 4)
                drawFloor(g, i);

            drawGlow(g, playerPos, 0);
            for(int i = 0; i < cells.length; i++)
                drawGlow(g, i, 1);

            for(int i = 0; i < cells.length; i++)
                drawWall(g, i);

            drawRoom(g, activeRoom);
            drawDoor(g, activeRoom + 65);
            for(int i = 0; i < cells.length; i++)
                if(cells[i] == 8 || cells[i] == 9)
                    drawItem(g, i);

            drawChaFacing(g, moveDir, playerPos);
            // Ghost animation and item unlighting advance inside drawGhosts, so they progress only
            // on frames painted in this state.
            drawGhosts(g);
            drawHud(g);
            // The loss is detected after the scene is drawn and resets frameCounter, so the
            // game-over image stays for 7 more frames before returning to the front page.
            if(!gameOver && !roomOpened && timeLeft <= 0)
            {
                gameOver = true;
                frameCounter = 0;
            }
            if(gameOver)
            {
                g.drawImage(gameOverImage, 120, 120, 3);
                if(frameCounter > 6)
                {
                    state = 3;
                    ((LightUp)midlet).removeBackCommand();
                }
            }
            if(roomOpened && frameCounter > 6)
            {
                state = 14;
                // Remaining time is banked at 20 points each; for example, 30 left adds 600. The
                // state is set to 14 before nextLevel, which resets frameCounter for the level-up
                // animation.
                score += timeLeft * 20;
                updateTopScore(score);
                nextLevel();
            }
            if(flashFrame >= 0 && flashFrame <= 4 && exitOpened)
            {
                drawMessBox(g);
                flashFrame++;
            }
            break;

        case 8:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 240);
            g.drawImage(topScoreImage, 120, 60, 3);
            drawNumber(g, topScore, 5, 99, 113);
            g.drawImage(topScoreBarImage, 120, 135, 3);
            break;

        case 14:
            drawLevelUp(g);
            // After six animation frames, play resumes with a fresh frame count.
            if(frameCounter > 5)
            {
                state = 7;
                frameCounter = 0;
            }
            break;
        }
        frameCounter++;
    }

    /**
     * True when no unlit item (8) remains; lit items (9) and every other code are ignored.
     */
    boolean allItemsLit()
    {
        for(int i = 0; i < cells.length; i++)
            if(cells[i] == 8)
                return false;

        return true;
    }

    /**
     * True as soon as any cell holds a lit lamp (11).
     */
    boolean roomLampLit()
    {
        for(int i = 0; i < cells.length; i++)
            if(cells[i] == 11)
                return true;

        return false;
    }

    void moveCha(int _dir)
    {
        if(pressed)
            switch(_dir)
            {
            case 4:
                // Each branch first checks the grid edge so the index never wraps to the next row
                // or leaves the array, then allows the step only onto codes 0 or 6. Row 13 is the
                // last row, hence the "< 13" for the +16 move.
                if(playerPos % 16 > 0 && (cells[playerPos - 1] == 0 || cells[playerPos - 1] == 6))
                    playerPos--;
                break;

            case 6:
                if(playerPos % 16 < 15 && (cells[playerPos + 1] == 0 || cells[playerPos + 1] == 6))
                    playerPos++;
                break;

            case 8:
                if(playerPos / 16 < 13 && (cells[playerPos + 16] == 0 || cells[playerPos + 16] == 6))
                    playerPos += 16;
                break;

            case 2:
                if(playerPos / 16 > 0 && (cells[playerPos - 16] == 0 || cells[playerPos - 16] == 6))
                    playerPos -= 16;
                break;

            default:
                break;
            }
    }

    /**
     * Only the play state reacts. A touch either selects a direction button or, failing that,
     * checks the four cells next to the player for an item or lamp to light.
     */
    public void pointerPressed(int _x, int _y)
    {
        switch(state)
        {
        case 7:
            if(!gameOver && !roomOpened)
            {
                // Touches are 1×1 rectangles against 29-px buttons at x 0, 29, 58, 87. With strict
                // bounds, x 58 hits the left-move button and x 87 the right-move one.
                if(hitTest(_x, _y, 1, 1, 58, buttonTop, 29, 29))
                {
                    moveDir = 4;
                    pressed = true;
                } else
                if(hitTest(_x, _y, 1, 1, 87, buttonTop, 29, 29))
                {
                    moveDir = 6;
                    pressed = true;
                } else
                if(hitTest(_x, _y, 1, 1, 29, buttonTop, 29, 29))
                {
                    moveDir = 8;
                    pressed = true;
                } else
                if(hitTest(_x, _y, 1, 1, 0, buttonTop, 29, 29))
                {
                    moveDir = 2;
                    pressed = true;
                } else
                if(hitTest(_x, _y, 1, 1, ((playerPos - 1) % 16) * 15, ((playerPos - 1) / 16) * 15, 15, 15))
                {
                    // The edge guard stops row wrapping: at column 0, playerPos-1 would be the end
                    // of the previous row.
                    if(playerPos % 16 > 0)
                    {
                        if(cells[playerPos - 1] == 8)
                        {
                            cells[playerPos - 1] = 9;
                            score++;
                        } else
                        if(cells[playerPos - 1] == 10)
                        {
                            cells[playerPos - 1] = 11;
                            score += 2;
                        }
                        updateTopScore(score);
                    }
                } else
                if(hitTest(_x, _y, 1, 1, ((playerPos + 1) % 16) * 15, ((playerPos + 1) / 16) * 15, 15, 15))
                {
                    if(playerPos % 16 < 15)
                    {
                        if(cells[playerPos + 1] == 8)
                        {
                            cells[playerPos + 1] = 9;
                            score++;
                        } else
                        if(cells[playerPos + 1] == 10)
                        {
                            cells[playerPos + 1] = 11;
                            score += 2;
                        }
                        updateTopScore(score);
                    }
                } else
                if(hitTest(_x, _y, 1, 1, ((playerPos - 16) % 16) * 15, ((playerPos - 16) / 16) * 15, 15, 15))
                {
                    if(playerPos / 16 > 0)
                    {
                        if(cells[playerPos - 16] == 8)
                        {
                            cells[playerPos - 16] = 9;
                            score++;
                        } else
                        if(cells[playerPos - 16] == 10)
                        {
                            cells[playerPos - 16] = 11;
                            score += 2;
                        }
                        updateTopScore(score);
                    }
                } else
                if(hitTest(_x, _y, 1, 1, ((playerPos + 16) % 16) * 15, ((playerPos + 16) / 16) * 15, 15, 15) && playerPos / 16 < 13)
                {
                    if(cells[playerPos + 16] == 8)
                    {
                        cells[playerPos + 16] = 9;
                        score++;
                    } else
                    if(cells[playerPos + 16] == 10)
                    {
                        cells[playerPos + 16] = 11;
                        score += 2;
                    }
                    updateTopScore(score);
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Movement stops only when the release point lies on one of the four direction buttons.
     */
    protected void pointerReleased(int _x, int _y)
    {
        switch(state)
        {
        case 7:
            if(hitTest(_x, _y, 1, 1, 58, buttonTop, 29, 29))
                pressed = false;
            else
            if(hitTest(_x, _y, 1, 1, 87, buttonTop, 29, 29))
                pressed = false;
            else
            if(hitTest(_x, _y, 1, 1, 29, buttonTop, 29, 29))
                pressed = false;
            else
            if(hitTest(_x, _y, 1, 1, 0, buttonTop, 29, 29))
                pressed = false;
            break;

        default:
            break;
        }
    }

    void initGhosts()
    {
        for(int i = 0; i < 10; i++)
            ghosts[i] = new Ghost();

    }

    /**
     * Each idle ghost among the first ghostCount may appear this frame, but none do once the exit
     * is open.
     */
    public void spawnGhosts()
    {
        if(exitOpened)
            return;
        for(int i = 0; i < ghostCount; i++)
        {
            if(!ghosts[i].active && randomInt(spawnChance) == 0)
            {
                ghosts[i].active = true;
                ghosts[i].frame = 0;
                // Retry until an empty cell that the player does not stand on is found
                for(ghosts[i].cell = -1; ghosts[i].cell == -1 || cells[ghosts[i].cell] != 0 || ghosts[i].cell == playerPos; ghosts[i].cell = randomInt(cells.length));
                // A random facing is overridden by adjacent items, checked left, right, up, down.
                // The last matching check wins: left or up items give 0, right or down give 1.
                ghosts[i].facing = randomInt(2);
                if(ghosts[i].cell % 16 > 0 && (cells[ghosts[i].cell - 1] == 9 || cells[ghosts[i].cell - 1] == 8))
                    ghosts[i].facing = 0;
                if(ghosts[i].cell % 16 < 15 && (cells[ghosts[i].cell + 1] == 9 || cells[ghosts[i].cell + 1] == 8))
                    ghosts[i].facing = 1;
                if(ghosts[i].cell / 16 > 0 && (cells[ghosts[i].cell - 16] == 9 || cells[ghosts[i].cell - 16] == 8))
                    ghosts[i].facing = 0;
                if(ghosts[i].cell / 16 < 13 && (cells[ghosts[i].cell + 16] == 9 || cells[ghosts[i].cell + 16] == 8))
                    ghosts[i].facing = 1;
            }
        }

    }

    /**
     * Turns each lit item (9) orthogonally next to the ghost back to unlit (8) and takes one point
     * per item. Lit lamps (11) are untouched. The guards match moveCha's so indices stay inside
     * the grid and row.
     */
    void unlightNeighbors(int cellIndex)
    {
        if(cellIndex % 16 > 0 && cells[cellIndex - 1] == 9)
        {
            cells[cellIndex - 1] = 8;
            score--;
        }
        if(cellIndex % 16 < 15 && cells[cellIndex + 1] == 9)
        {
            cells[cellIndex + 1] = 8;
            score--;
        }
        if(cellIndex / 16 > 0 && cells[cellIndex - 16] == 9)
        {
            cells[cellIndex - 16] = 8;
            score--;
        }
        if(cellIndex / 16 < 13 && cells[cellIndex + 16] == 9)
        {
            cells[cellIndex + 16] = 8;
            score--;
        }
        updateTopScore(score);
    }

    void resetGhosts()
    {
        for(int i = 0; i < 10; i++)
            ghosts[i].active = false;

    }

    /**
     * Each active ghost plays eight frames. Frames 0-3 draw sheet frames 0..3, then frames 4-7
     * draw 7-frame, i.e. 3, 2, 1, 0. Facing 1 uses the second set of four, 60 px to the right.
     */
    public void drawGhosts(Graphics g)
    {
        for(int i = 0; i < ghostCount; i++)
            if(ghosts[i].active)
            {
                if(ghosts[i].frame <= 3)
                {
                    if(ghosts[i].facing == 0)
                        drawSprite(g, ghostImage, (ghosts[i].cell % 16) * 15 + offsetX, (ghosts[i].cell / 16) * 15 + offsetY - 7, 15, 22, 15 * ghosts[i].frame, 0);
                    else
                        drawSprite(g, ghostImage, (ghosts[i].cell % 16) * 15 + offsetX, (ghosts[i].cell / 16) * 15 + offsetY - 7, 15, 22, 15 * ghosts[i].frame + 60, 0);
                    ghosts[i].frame++;
                } else
                if(ghosts[i].frame > 3)
                {
                    if(ghosts[i].facing == 0)
                        drawSprite(g, ghostImage, (ghosts[i].cell % 16) * 15 + offsetX, (ghosts[i].cell / 16) * 15 + offsetY - 7, 15, 22, 15 * (7 - ghosts[i].frame), 0);
                    else
                        drawSprite(g, ghostImage, (ghosts[i].cell % 16) * 15 + offsetX, (ghosts[i].cell / 16) * 15 + offsetY - 7, 15, 22, 15 * (7 - ghosts[i].frame) + 60, 0);
                    ghosts[i].frame++;
                }
                // Reached once per appearance, right after the peak frame 3 is drawn and frame
                // becomes 4; that is when the ghost unlights its neighbours.
                if(ghosts[i].frame == 4)
                    unlightNeighbors(ghosts[i].cell);
                // After frame 7 is drawn the count reaches 8 and the slot becomes free for
                // spawnGhosts.
                if(ghosts[i].frame > 7)
                    ghosts[i].active = false;
            }

    }

    /**
     * Called after every score change, so the best score follows the live score, including within
     * an unfinished run.
     */
    private void updateTopScore(int newScore)
    {
        if(newScore > topScore)
            topScore = newScore;
    }

    /**
     * Needs scoreStore, which is created only when paint passes through state 2; the store is
     * closed right after the save.
     */
    void saveScore()
    {
        scoreStore.save(topScore, 1);
        scoreStore.close();
    }

    private void loadTopScore()
    {
        topScore = scoreStore.load();
    }

    /**
     * The sign is dropped after %, so the result is 0 to _bound-1. For example, -7 % 3 = -1, which
     * becomes 1.
     */
    private int randomInt(int _bound)
    {
        int val = random.nextInt() % _bound;
        if(val < 0)
            val = -val;
        return val;
    }

    /**
     * Axis-aligned rectangle overlap with strict inequalities, so rectangles that only share an
     * edge do not collide.
     */
    private boolean hitTest(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        boolean collide = false;
        if(x1 < x2 + w2 && x1 + w1 > x2 && y1 < y2 + h2 && y1 + h1 > y2)
            collide = true;
        return collide;
    }

    private void drawNumber(Graphics g, int _num, int _digit, int _x, int _y)
    {
        String numString;
        // Left-pads with zeros to _digit characters; for example, 42 with 5 digits becomes
        // "00042". A longer number shows only its first _digit characters.
        for(numString = "" + _num; _digit > numString.length(); numString = "0" + numString);
        for(int i = 0; i < _digit; i++)
        {
            // Each 9×11 clip shows one glyph; the strip is shifted left by digit*9, so digit 3
            // draws the strip starting 27 px left of the slot.
            g.setClip(_x + i * 9, _y, 9, 11);
            g.drawImage(numberImage, _x + i * 9 - Integer.parseInt("" + numString.charAt(i)) * 9, _y, 20);
        }

        // Restores the full 240×240 clip for later draws.
        g.setClip(0, 0, 240, 240);
    }

    /**
     * Shows the w×h sub-rectangle at (imgx, imgy) of a sprite sheet by clipping to the target box
     * and drawing the whole sheet shifted back by that offset.
     */
    private void drawSprite(Graphics g, Image _img, int x, int y, int w, int h, int imgx, int imgy)
    {
        g.setClip(x, y, w, h);
        g.drawImage(_img, x - imgx, y - imgy, 20);
        g.setClip(0, 0, 240, 240);
    }

    void enableSound()
    {
        // The enabled flag is static on SoundPlayer, so it is shared by every player instance;
        // music restarts right after it is set.
        SoundPlayer.enabled = true;
        playMusic();
    }

    void disableSound()
    {
        SoundPlayer.enabled = false;
        stopMusic();
    }

    public void playMusic()
    {
        // Reloads the MIDI resource on every call before playing it.
        sound.load("/mid/background.mid", "audio/midi");
        sound.play();
    }

    void stopMusic()
    {
        sound.close();
    }

    boolean isSoundOn()
    {
        if(SoundPlayer.enabled)
            return true;
        else
            return false;
    }

    /**
     * Centred on the 240-px screen at (120, 120) with anchor 3; paint shows it during the five
     * frames after the exit opens.
     */
    private void drawMessBox(Graphics g)
    {
        g.drawImage(messBoxImage, 120, 120, 3);
    }
}
