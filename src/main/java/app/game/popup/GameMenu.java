/*
 * Drives the results popup shown after a stage. A step counter advanced by update() first submits
 * the total score, which is the stage score plus the time limit times 1000, to the leaderboard. It
 * then swaps the status label on the main page three times, counting up the time, the stage score
 * and the total. Once the leaderboard call settles, it builds either two ranking pages that toggle
 * through their corner buttons, or a message page whose button requests a retry that resubmits.
 * Pages are never swapped directly: setActivePanel only records the target, and update() slides
 * the side strip, swaps its panel at the end of the slide and slides it back.
 */
package app.game.popup;

import app.game.progress.Achievements;
import app.game.progress.ProgressFlags;
import app.game.progress.TileMap;
import app.leaderboard.LeaderboardManager;
import app.leaderboard.PageLayout;
import app.leaderboard.SoundGroups;
import app.render.sprite.SpriteManager;
import app.scene.GameDirector;
import app.tables2.LcgRandom;
import app.tables2.StringTable;
import app.tables2.TrigTable;
import app.ui.widget.Widget;
import app.ui.widget.WidgetContainer;
import audio.sound.AudioManager;

/**
 * Controller for the end-of-stage results popup. It counts up the stage score
 * on the main page, submits it to the leaderboards and then shows either the
 * two leaderboard result pages or a login/error page.
 *
 * <p>The pages are shown in the side strip of the root panel, which slides out
 * and back in whenever the active page changes.
 */
public final class GameMenu {

    /**
     * Layout constants on a 480x320 root: sideWidth is the height of sprite 503 plus a margin on
     * each side, columnWidth is what is left of 320, and panelHeight is columnWidth minus both
     * margins, so a sprite height of 40 gives 60, 260 and 240. rowY puts the bottom button row 10
     * above the lower edge.
     */
    private final int margin = 10;
    private final int sideWidth = SpriteManager.getSpriteHeight(503) + this.margin * 2;
    private final int columnWidth = 320 - this.sideWidth;
    private final int panelHeight = this.columnWidth - this.margin * 2;
    private final int headerY = this.margin;
    private final int rowY = 320 - this.margin;

    /**
     * root is the full-screen panel returned by getRootPanel, side is the widget that holds the
     * shown page and is moved by the slide, and bottomRight switches between states 1 and 0 on
     * every update depending on LeaderboardManager.isBusy().
     */
    private final WidgetContainer root;
    private final Widget side;
    private final Widget bottomRight;

    // Main page shown first: stage title, time limit and the counted total.
    private final WidgetContainer mainPanel;
    private final Widget spinner;
    private final Widget statusText; // status line
    private final Widget valueText; // result value
    /**
     * centerX, labelGap and valueY fix where the status/value pair is realigned by animateValue
     * and advanceDisplay.
     */
    private final int centerX;
    private final int labelGap;
    private final int valueY;

    /**
     * Target page. While it differs from the side strip's panel, update() keeps sliding, and the
     * panel is swapped only when the slide completes, so this can lead the shown page by up to 92
     * calls.
     */
    private WidgetContainer active;

    // Leaderboard result pages and the login/error page
    private WidgetContainer results;
    /**
     * log is replaced by each call of showLog and of buildInfoPanel, and the previous page object
     * is dropped.
     */
    private WidgetContainer log;
    private WidgetContainer rewards;

    // Scrollable entry list of the last built result page
    private WidgetContainer rankList;
    
    // Slide animation progress (0..65536) of the side strip toward the active page
    private int slideProgress;
    
    /**
     * stageLimit holds the stage's getScore value and stageTime holds its time limit in
     * thousandths. Field initializers run in declaration order, so both must stay above stageEnd,
     * which would otherwise read 0 through this. For example, score 2500 and limit 3 give 3000 and
     * a total of 5500.
     */
    private int stageLimit = GameDirector.getCurrentStage().getScore();
    private int stageTime = GameDirector.getCurrentStage().getTimeLimit() * 1000;
    
    // Total score and sector number played (for leaderboards)
    private int stageEnd = this.stageLimit + this.stageTime;
    /**
     * Sector and story are zero-based here; the header and the share text add 1 before showing
     * them.
     */
    private int sectorNum = TileMap.getCurrentSector();
    private int storyNum = GameDirector.getCurrentStory();
    
    // Pending label swap on the main page
    private boolean next;
    /**
     * labelSwapped records whether the text of the current swap has already been replaced, and
     * lastMessage is the string id shown after that swap.
     */
    private boolean labelSwapped = false;
    private int lastMessage;

    // Set when the login/sync button asks for another leaderboard attempt
    private boolean retryRequested = false;

    // Current step of the results sequence
    private int messageKey = 0;
    
    // Pause timer between animation steps
    private int waiting = 0;

    // Value currently shown by the counting result label
    private int shownValue;
    
    // Sound handle of the counting sound
    private int soundHandle = 0;

    /**
     * Builds the fixed controls and the main page, and shows the main page at once. slideProgress
     * starts at 0 and active equals the strip's panel, so update() does no slide until another
     * page is chosen.
     */
    public GameMenu() {
        this.root = new WidgetContainer(21, 0, 0, 480, 320, 480, 320, 0);

        this.side = new Widget(-1, 14, -1, 1);
        final Widget sound = new Widget(2, 1, 10, 1);
        final Widget pageLeft = new Widget(3, 1, 9, 1);
        final Widget pageRight = new Widget(1, 1, 11, 1);

        // Bottom row: with another stage, widget 3 takes the middle slot at x 240 and widget 1
        // takes the right slot at 470. Without one, widget 3 moves to the right slot and widget 1
        // is never added.
        this.root.addChild(sound, this.margin, this.rowY, 49);

        // The third button is only shown when another stage follows.
        if (GameDirector.hasNextStage()) {
            this.root.addChild(pageLeft, 240, this.rowY, 48);
            this.root.addChild(pageRight, 480 - this.margin, this.rowY, 51);
        }
        else {
            this.root.addChild(pageLeft, 480 - this.margin, this.rowY, 51);
        }

        this.root.addChild(this.side, 0, 0, 17);
        this.root.addChild(new Widget(-1, 13, -1, 1), 240, this.columnWidth, 0);

        this.bottomRight = new Widget(-1, 16, 545, 0);
        this.root.addChild(this.bottomRight, 480 - this.margin, this.columnWidth - this.margin, 51);
        this.root.alignGroup(1);
        
        this.mainPanel = new WidgetContainer(20, 0, 0, 480, this.panelHeight, 0, 0, 3);
            final Widget header = new Widget(-1, 9, -1, 1);
        
            header.resetFont();
            // Sector and story are shown one-based between strings 32 and 33, so sector 0 and
            // story 2 appear as 1 - 3.
            header.setTextWithFont(StringTable.getString(32) + (sectorNum + 1) + " - " + (storyNum + 1) + StringTable.getString(33));
        
            this.spinner = new Widget(-1, 8, -1, 1);
            
            this.spinner.setSpinnerValue(GameDirector.getCurrentStage().getTimeLimit());
            
            // One of five label variants for this time limit
            int timeLabel = GameDirector.getCurrentStage().getTimeLimit() * 5 + ((LcgRandom.nextShort() * 5) >> 16);
            
            // timeLabel above is the time limit times 5 plus a random offset. Scaling by 5 and
            // shifting right by 16 maps a nextShort result in 0..65535 to 0..4. The string read is
            // timeLabel + 12, so a limit of 2 picks one of strings 22 to 26.
            final Widget labelText = new Widget(-1, 9, -1, 1);

            labelText.setTextWithFont(StringTable.getString(timeLabel + 12));
            this.statusText = new Widget(-1, 9, -1, 0);
            
            this.statusText.setTextWithFont(StringTable.getString(34));
            
            this.valueText = new Widget(-1, 9, -1, 0);
            
            // The value label starts at a formatted 0, and animateValue replaces its text while
            // counting.
            this.valueText.setTextWithFont(PageLayout.formatThousands(0));

            final int spinnerHeight = this.spinner.getHeight();
            final int centerY;
            
            this.mainPanel.addChild(header, 240, 0, 0);
            centerY = spinnerHeight * 384 >> 8; // (3/2) * 256 = 384, times the glyph height
            // The spinner and its label share the row at centerY, which is 1.5 spinner heights (20
            // gives 30), and sit on either side of x 240 with a margin gap. The status row sits
            // one spinner height lower.
            this.mainPanel.addChild(this.spinner, 240 - this.margin, centerY, 3);
            this.mainPanel.addChild(labelText, this.margin + 240, centerY, 1);
            
            final int rowTop = centerY + spinnerHeight;
            this.centerX = 240;
            this.labelGap = this.margin;
            this.mainPanel.addChild(this.statusText, this.centerX - this.labelGap, rowTop, 3);
            this.mainPanel.addChild(this.valueText, this.centerX + this.labelGap, rowTop, 1);
            // valueY is read only after centerVertically, so it reflects any shift that call makes
            // to the value label.
            this.mainPanel.centerVertically();
            this.valueY = this.valueText.getY();

        // Show the main page until stage calculations begin.

        this.side.setPanel(this.mainPanel);
        this.root.refresh();
        
        WidgetContainer.alignChild(this.side, 0, this.headerY, 17);
        this.active = this.mainPanel;
    }

    /**
     * Builds one ranking page, the story board when story is true. Step 8 calls this twice and
     * each call replaces rankList, which afterwards points to the story page's list. Vertically
     * the title sits at 0 with a divider under it, the list runs from the title height plus 10 to
     * a margin above the lower divider, and the button row ends at panelHeight. With panelHeight
     * 240, title 30 and button 40, the list spans 40 to 180 and is 140 high.
     */
    private WidgetContainer buildResultPanel(boolean story) {
        WidgetContainer page = new WidgetContainer(8, 0, 0, 480, this.panelHeight, 0, 0, 0);
        final int bottom = this.panelHeight;

        final Widget title = new Widget(-1, 9, -1, 1);
        title.resetFont();

        if (story)
            title.setTextWithFont(StringTable.getString(38));
        else
            title.setTextWithFont(StringTable.getString(37));

        page.addChild(title, 240, 0, 16);

        final Widget previous;

        // The corner button leads to the other page: id 6 on the non-story page opens the story
        // page, and id 7 on the story page leads back. Both are handled in handleEvent.
        if (story)
            previous = new Widget(7, 6, 548, 1);
        else
            previous = new Widget(6, 6, 547, 1);

        previous.setSounds(44, 45);
        page.addChild(previous, 480 - this.margin, (0 + (title.getHeight() >> 1)), 3);

        final int cursorY;

        cursorY = 0 + title.getHeight();

        final Widget divider;

        divider = new Widget(-1, 13, -1, 1);
        page.addChild(divider, 240, cursorY, 16);

        final int listTop = cursorY + this.margin;
        final int listBottom;

        // Button with its caption at the bottom of the page
        final Widget button;
        final Widget text;

        final int buttonHeight;

        // When logged in, widget 5 shares the score, and its caption is string 42 or 43 depending
        // on Achievements.isSynced(). Otherwise widget 4 requests a retry with string 44. Both
        // branches lay out the row the same way.
        if (LeaderboardManager.isLoggedIn()) {
            button = new Widget(5, 6, 546, 1);
            button.setShade(57344);
            button.setSounds(44, 45);

            text = new Widget(-1, 9, -1, 1);

            if (Achievements.isSynced()) {
                text.setTextWithFont(StringTable.getString(42));
            } else {
                text.setTextWithFont(StringTable.getString(43));
            }

            buttonHeight = button.getHeight();

            // Center the button and its caption together
            final int centerX = 480 - (button.getWidth() + this.margin + text.getWidth()) >> 1;

            // Minus binds tighter than the shift, so centerX above is (480 - total) / 2, the left
            // edge that centers button and caption together. A 60-wide button and a 100-wide
            // caption give 155, and the caption starts at 225, vertically centered on the button.
            page.addChild(button, centerX, bottom, 49);
            page.addChild(text, button.getWidth() + centerX + this.margin, bottom - (buttonHeight >> 1), 1);

            // The lower divider sits a margin above the button row, and the list ends a margin
            // above that divider.
            final int dividerY = bottom - (this.margin + buttonHeight);
            page.addChild(new Widget(-1, 13, -1, 1), 240, dividerY, 16);
            listBottom = dividerY - this.margin;
        } else {
            button = new Widget(4, 6, 546, 1);
            button.setShade(57344);
            button.setSounds(44, 45);

            text = new Widget(-1, 9, -1, 1);
            text.setTextWithFont(StringTable.getString(44));

            buttonHeight = button.getHeight();
            
            final int centerX = 480 - (button.getWidth() + this.margin + text.getWidth()) >> 1;

            page.addChild(button, centerX, bottom, 49);
            page.addChild(text, button.getWidth() + centerX + this.margin, bottom - (buttonHeight >> 1), 1);

            final int dividerY = bottom - (this.margin + buttonHeight);
            page.addChild(new Widget(-1, 13, -1, 1), 240, dividerY, 16);
            listBottom = dividerY - this.margin;
        }
        // Leaderboard entries (main list of the results page)
        this.rankList = new WidgetContainer(50, 0, 0, 480, listBottom - listTop, 0, 0, 3);
        
        int buttonY = 0;

        // Entries are stacked from y 0, each one below the previous by its own height.
        // setAlignment receives the rank and setSoundId receives the score, since these are the
        // calls used here. With zero entries the list stays empty.
        for (int j = 0; j < LeaderboardManager.getEntryCount(story); j++) {
            final Widget entry;

            entry = new Widget(-1, 15, -1, 1);

            entry.setAlignment(LeaderboardManager.getRank(j, story));
            entry.setTextOnly(LeaderboardManager.getPlayerName(j, story));
            entry.setSoundId(LeaderboardManager.getScore(j, story));
            this.rankList.addChild(entry, 0, buttonY, 17);
            buttonY += entry.getHeight();
        }

        // Size the list to its entries before adding it.
        this.rankList.fitToContent();

        final Widget list;

        list = new Widget(-1, 14, -1, 1);
        list.setPanel(this.rankList);
        page.addChild(list, 0, listTop, 17);

        return page;
    }

    /**
     * Handles at most one selected widget per call. The selection is cleared first, so the same
     * press is not handled again on the next update. Ids other than 4 to 7 are ignored here.
     */
    private void handleEvent(Popup popup) {
        final Widget w;

        w = popup.getSelectedWidget();

        if (w != null) {
            popup.clearWidget();
            
            switch (w.getWidgetId()) {
                case 4: // Ask for another leaderboard attempt
                    
                    // A retry is accepted only when logged out and when no leaderboard call is
                    // busy or running. The boards are refreshed at once, but retryRequested is
                    // consumed only by step 9 or 10 of update(), so a press made in another step
                    // stays pending.
                    if (!LeaderboardManager.isLoggedIn() && !LeaderboardManager.isBusy() && !LeaderboardManager.isRunning()) {
                        this.retryRequested = true;
                        LeaderboardManager.clearError();
                        LeaderboardManager.refreshBoards();
                    }
                    
                    break;
                case 5: {
                    // Share the score together with newly unlocked rewards
                    
                    if (LeaderboardManager.isLoggedIn()) {
                        // For example, total 5500, story 0 and sector 2 give string 49, 5500,
                        // string 50, 1, string 51, 3 and a full stop.
                        String banner1 = StringTable.getString(49) + this.stageEnd;
                        String banner2 = banner1 + StringTable.getString(50) + (this.storyNum + 1) + StringTable.getString(51) + (this.sectorNum + 1) + ".";
                        boolean first = true;
                        
                        // Unlock names are appended only while achievements are not synced. String
                        // 53 introduces them when more than one is new, and string 52 introduces a
                        // single one.
                        if (!Achievements.isSynced()) {
                            int newUnlocks = Achievements.countNewUnlocks();
                            
                            if (newUnlocks > 1)
                                banner2 = banner2 + StringTable.getString(53);
                            else
                                banner2 = banner2 + StringTable.getString(52);
                        
                            Achievements.saveSnapshot();
                            
                            int unlockId = Achievements.nextNewUnlock();

                            // The loop reads one unlock ahead. Every name after the first gets a
                            // comma before it, except the last, which gets string 54 instead when
                            // more than one is new. Three unlocks A, B, C give A, B + string 54 +
                            // C, and a single unlock gives just its name.
                            while (unlockId >= 0) {
                                int nextUnlock = Achievements.nextNewUnlock();
                                
                                if (nextUnlock != -1) {
                                    if (!first)
                                        banner2 = banner2 + ", ";
                                    first = false;
                                } 
                                else if (newUnlocks > 1) // Last
                                    banner2 = banner2 + StringTable.getString(54);
                                
                                banner2 = banner2 + StringTable.getString(Achievements.getRewardId(unlockId));
                                unlockId = nextUnlock;
                            }
                        }
                        
                        LeaderboardManager.shareScore(banner2);
                    }
                    break;
                }
                case 6: // Switch to the second result page
                    // Session flag 16 is set when the story page is picked and cleared when the
                    // other page is picked.
                    ProgressFlags.setSessionFlag(16, true);
                    setActivePanel(this.rewards);
                    break;
                case 7: // Switch to the first result page
                    ProgressFlags.setSessionFlag(16, false);
                    setActivePanel(this.results);
                    break;
            }
        }
    }

    /**
     * Only records the target; the page becomes visible through the slide in update().
     */
    private void setActivePanel(WidgetContainer page) {
        if (this.active != page)
            this.active = page;
    }

    /**
     * Replaces log with a message page: title string 39, a divider, a text scroller 360 wide
     * holding message between the dividers, and widget 4 centered at the bottom, which asks for a
     * retry through handleEvent.
     */
    private void showLog(String message) {
        this.log = new WidgetContainer(7, 0, 0, 480, this.panelHeight, 0, 0, 0);

        final Widget empty;
        final int bottom;

        bottom = this.panelHeight;

        empty = new Widget(-1, 9, -1, 1);
        empty.resetFont();            
        empty.setTextWithFont(StringTable.getString(39));
        this.log.addChild(empty, 240, 0, 16);

        final int y0 = 0 + empty.getHeight();
        this.log.addChild(new Widget(-1, 13, -1, 1), 240, y0, 16);
        final int listTop = y0 + this.margin;

        final Widget paging;
        final int y1;

        paging = new Widget(4, 6, 546, 1);
        paging.setShade(57344);
        paging.setSounds(44, 45);
        this.log.addChild(paging, 240, bottom, 48);
        y1 = bottom - (paging.getHeight() + this.margin);
        this.log.addChild(new Widget(-1, 13, -1, 1), 240, y1, 16);

        final int listBottom = y1 - this.margin;

        final Widget errorInfo = new Widget(-1, 3, -1, 1);
        errorInfo.initTextScroller(message, 1, 360, listBottom - listTop, 0, 2);
        this.log.addChild(errorInfo, 240, listTop, 16);
    }

    /**
     * Moves shownValue one step toward value per call and returns true only once the two are
     * equal, stopping the counting sound at that point. The step is the first of 100, 10 and 1
     * that is strictly smaller than the remaining gap; when none is, the value snaps to the
     * target. From 0 to 250 the label reads 100, 200, then 210 to 240 by tens, 241 to 249 by ones,
     * and 250 by the snap. A target below shownValue snaps at once.
     */
    private boolean animateValue(int value) {
        if (this.shownValue != value) {
            // The sound handle is taken on the first changing call of a count and kept until the
            // count ends or release() runs.
            if (this.soundHandle == 0)
                this.soundHandle = SoundGroups.getVolume(22);

            // Step by the largest of 100, 10 or 1 that still fits below the target
            int j = 100;

            while (true) {
                if (j < value - this.shownValue) {
                    this.shownValue = j + this.shownValue;
                    break;
                }
                if (j == 1) {
                    this.shownValue = value;
                    break;
                }
                j /= 10;
            }
            
            this.valueText.setTextWithFont(PageLayout.formatThousands(this.shownValue));
            // Realigning after each text change keeps the value label at the same anchor point
            // while its width changes.
            WidgetContainer.alignChild(this.valueText, this.centerX + this.labelGap, this.valueY, 1);
            
            return false;
        }
        
        if (this.soundHandle != 0) {
            AudioManager.stop(this.soundHandle);
            this.soundHandle = 0;
        }
        
        return true;
    }

    /**
     * Queues a label swap for advanceDisplay without changing any text itself.
     */
    private void setMessage(int messageId) {
        this.next = true;
        this.labelSwapped = false;
        this.lastMessage = messageId;
    }

    /**
     * Returns true when a queued swap has finished. j is the sine of 90 minus the status label's
     * fade scaled to 90, so fade 32768 gives an angle of 45 and fade 65536 gives 0. i scales x 230
     * by j: at j 65536 the labels sit at 230 and 250, and at j 0 they sit at 0 and 480. When j
     * reaches 0 the text is replaced and the value is reset to 0. Once j climbs back to 65536 the
     * caller resets shownValue and starts the next count.
     */
    private boolean advanceDisplay() { // Animate the replacement of main info card label
        // Both labels are put into state 0 only once per queued swap.
        if (this.next) {
            this.next = false;
            this.statusText.setState(0);
            this.valueText.setState(0);
        }

        final int j = TrigTable.getSin(90 - (this.statusText.getFade() * 90 >> 16));
        final int i = (this.centerX - this.labelGap) * j >> 16;

        // Move the pair apart as the outgoing label fades and back after the swap
        WidgetContainer.alignChild(this.statusText, i, this.valueY, 3);
        WidgetContainer.alignChild(this.valueText, 480 - i, this.valueY, 1);

        if (!this.labelSwapped) {
            if (j == 0) {
                this.labelSwapped = true;
                this.statusText.setTextWithFont(StringTable.getString(lastMessage));
                this.valueText.setTextWithFont(PageLayout.formatThousands(0));
                this.statusText.setState(1);
                this.valueText.setState(1);
            }
        } else if (j == 65536) {
            return true;
        }

        return false;
    }

    /**
     * Stops every sound of group 22 and forgets the handle, so a later count takes a new one.
     */
    public final void release() {
        AudioManager.stopAllOf(22);
        this.soundHandle = 0;
    }

    /**
     * Advances the results sequence only while the popup's state is 2; the slide, the event
     * handling and the busy indicator run on every call. Step 0 submits, step 1 waits for popup
     * progress 2, steps 2, 4 and 6 swap the label, and steps 3, 5 and 7 count the time, the score
     * and the total. Step 8 shows the leaderboard outcome, steps 9 and 10 wait for a retry, and
     * step 11 resubmits when the manager is idle.
     */
    public final void update(int step, Popup popup) {
        if (popup.getState() == 2) {
            // Pause between steps
            
            if (this.waiting > 0) {
                // Pauses are set to 1000 and drop by 4 per call, so each lasts 250 calls. The
                // clamp keeps the timer from going below 0.
                this.waiting -= 4;
                
                if (this.waiting < 0)
                    this.waiting = 0;
            } else {
                switch (this.messageKey) {
                    case 0: // Submit the score to the leaderboard service.
                        LeaderboardManager.clearError();
                        // The total, sector and story go to selectBoard, and step 8 reads the
                        // outcome once the manager is no longer running.
                        LeaderboardManager.selectBoard(this.stageEnd, this.sectorNum, this.storyNum);
                        this.messageKey = 1;
                        break;
                    case 1:
                        if (popup.getProgress() == 2) {
                            this.messageKey = 2;
                            setMessage(34);
                        }
                        
                        break;
                    case 2:
                        if (advanceDisplay()) {
                            this.shownValue = 0;
                            this.messageKey = 3;
                        }
                        
                        break;
                    case 3: {
                        // Count up to the time shown by the spinner.
                        boolean finished = animateValue(this.spinner.getCounter().getValue() * 1000);
                        
                        // The step ends only when the spinner's counter has stopped and the label
                        // has caught up with it, because the target moves while the counter runs.
                        // A counter value of 3 gives a target of 3000.
                        if (!this.spinner.getCounter().isRunning() && finished) {
                            this.messageKey = 4;
                            this.waiting = 1000;
                            setMessage(35);
                        }

                        break;
                    }
                    case 4:
                        if (advanceDisplay()) {
                            this.shownValue = 0;
                            this.messageKey = 5;
                        }
                        
                        break;
                    case 5:
                        if (animateValue(this.stageLimit)) {
                            this.messageKey = 6;
                            this.waiting = 1000;
                            setMessage(36);
                        }
                        
                        break;
                    case 6:
                        if (advanceDisplay()) {
                            this.shownValue = 0;
                            this.messageKey = 7;
                        }
                        
                        break;
                    case 7: // count up to the total
                        if (animateValue(this.stageEnd)) {
                            this.messageKey = 8;
                            this.waiting = 1000;
                        }

                        break;
                    case 8: // show the leaderboard outcome
                        // Polled until the manager stops running. State 0 builds both pages and
                        // shows the story page when it has more than one entry. States 1 and 2
                        // show a message page, and state 2 appends the taken error text to string
                        // 41. Any other state leaves the sequence at step 8.
                        if (!LeaderboardManager.isRunning()) {
                            switch (LeaderboardManager.getState()) {
                                case 0:
                                // Build both result pages from the fetched boards.

                                this.results = buildResultPanel(false);
                                this.rewards = buildResultPanel(true);

                                if (LeaderboardManager.getEntryCount(true) > 1)
                                    setActivePanel(this.rewards);
                                else
                                    setActivePanel(this.results);

                                this.messageKey = 10;
                            break;
                            case 1:
                                showLog(StringTable.getString(45));
                                setActivePanel(this.log);
                                this.messageKey = 9;
                                break;
                            case 2:
                                showLog(StringTable.getString(41) + LeaderboardManager.takeError());
                                setActivePanel(this.log);
                                this.messageKey = 9;
                                break;
                            }
                        }
                        
                        break;
                    case 9: // wait for a retry request
                        // Steps 9 and 10 behave the same way. A retry replaces the log page with
                        // the info page and moves to step 11, which resubmits once the manager is
                        // neither busy nor running and then returns to step 8.
                        if (this.retryRequested) {
                            this.messageKey = 11;
                            this.retryRequested = false;
                            buildInfoPanel();
                            setActivePanel(this.log);
                        }
                        
                    break;
                    case 10: // wait for a retry request
                        if (this.retryRequested) {
                            this.messageKey = 11;
                            this.retryRequested = false;
                            buildInfoPanel();
                            setActivePanel(this.log);
                        }
                            
                    break;

                    case 11:
                        if (!LeaderboardManager.isBusy() && !LeaderboardManager.isRunning()) {
                            LeaderboardManager.selectBoard(this.stageEnd, this.sectorNum, this.storyNum);
                            this.messageKey = 8;
                        }
                        
                        break;
                }
            }
        }

        // When the active page changes, the side strip slides out, the new page is
        // swapped in, and the strip slides back.
        if (this.active != this.side.getPanel()) {
            // slideProgress climbs by 720 per call and reaches 65536 on the 92nd call, where the
            // panel is swapped and refreshed. The strip's x is 65536 minus the sine of
            // progress*90>>16, times 480, shifted right by 16. This gives 480 at angle 0 and 0
            // where the sine is 65536, and progress 32768 gives angle 45.
            if (this.slideProgress < 65536) {
                this.slideProgress += 720;
                
                if (this.slideProgress >= 65536) {
                    this.slideProgress = 65536;
                    this.side.setPanel(this.active);
                    this.active.refresh();
                }
                
                final int revealX = 65536 - TrigTable.getSin(this.slideProgress * 90 >> 16);

                WidgetContainer.alignChild(this.side, revealX * 480 >> 16, this.headerY, 17);
            }
        } else if (this.slideProgress > 0) {
            this.slideProgress -= 720;
            
            if (this.slideProgress <= 0)
                this.slideProgress = 0;

            final int progressX = 65536 - TrigTable.getSin(this.slideProgress * 90 >> 16);
            
            WidgetContainer.alignChild(this.side, progressX * 480 >> 16, this.headerY, 17);
        }

        // Events are handled after the slide code, so a page chosen by a press starts sliding on
        // the next call.
        handleEvent(popup);

        if (LeaderboardManager.isBusy())
            this.bottomRight.setState(1);
        else
            this.bottomRight.setState(0);
    }
    
    /**
     * Replaces log with a full-height page holding only a 480-wide scroller of string 40. This
     * page has no button.
     */
    private void buildInfoPanel() {
        this.log = new WidgetContainer(1, 0, 0, 480, this.panelHeight, 0, 0, 0);
        
        final int listHeight = this.panelHeight;
        final Widget info = new Widget(-1, 3, -1, 1);

        info.initTextScroller(StringTable.getString(40), 1, 480, listHeight, 0, 2);
        this.log.addChild(info, 0, 0, 17);
    }

    /**
     * Returns the panel built in the constructor, which stays the same object for this
     * controller's lifetime.
     */
    public final WidgetContainer getRootPanel() {
        return this.root;
    }
}
