/*
 * Builds and runs the end-of-level results screen. A root panel holds the buttons, a separator, a
 * pending-state icon and a scroller sprite (titleBar) that shows one content panel at a time. The
 * constructor works out the time totals and layout heights and fills the main panel. The host must
 * call update once per frame with the dialog. While the dialog type is 2, update steps a state
 * machine that animates the bonus, base and total counters, then fetches leaderboard data and
 * shows result lists or a hint panel. Panel changes are recorded in currentPanel and carried out
 * by the slide at the end of update.
 */
package app.screen;

import a.a.a.b.flags.Flags;
import a.a.a.b.flags.ResearchState;
import a.a.a.b.flags.Unlocks;
import app.audio.AudioManager;
import app.game.loop.MapScene;
import app.game.sprite.Panel;
import app.game.sprite.Sprite;
import app.graphics.SpriteManager;
import app.math.RandomLcg;
import app.math.StringTable;
import app.math.TrigTable;
import app.render.LeaderboardManager;
import app.render.Painter;
import app.render.SoundGroups;

public final class GameScreen {
    /**
     * Leaderboard panels built with showAlternate false and true; processInput cases 7 and 6
     * switch between them.
     */
    private Panel normalPanel;
    private Panel alertPanel;
    private Panel hintPanel;
    /**
     * Reassigned by every buildResultPanel call, so after state 8 builds both panels it holds the
     * alternate panel's list.
     */
    private Panel listPanel;
    private int messageId;
    /**
     * Set by button 4 in processInput and consumed by states 9 and 10, which then move on to state
     * 11.
     */
    private boolean advancePending = false;
    /**
     * State-machine step from 0 to 11, advanced only inside update.
     */
    private int state = 0;
    /**
     * Counts down by 4 per update call, whatever dt is, so a value of 1000 holds the state machine
     * for 250 calls.
     */
    private int delay = 0;
    /**
     * Handle of the counting sound from SoundGroups.play(22); 0 means no sound is playing, so the
     * next counter step starts one.
     */
    private int dialogHandle = 0;
    private int chapter;
    /**
     * Zero-based, read when the field is initialized, and shown to the player as stageIndex + 1.
     */
    private int stageIndex = MapScene.getLevel();
    /**
     * Slide progress in 16.16 fixed point, from 0 to 65536, moved by 720 per update call.
     */
    private int slideProgress;
    private int displayedValue;
    /**
     * resetPending and transitionDone are armed by scheduleMessage and consumed by
     * isAnimationDone.
     */
    private boolean resetPending;
    private boolean transitionDone = false;
    private int baseTime;
    private int bonusTime;
    private int totalTime;
    private Panel rootPanel;
    private Sprite titleBar;
    private Sprite alarmIcon;
    private Panel mainPanel;
    /**
     * Pixel spacing used for every inset, gap and separator offset on this screen.
     */
    private int margin = 16;
    private int topHeight;
    private int contentHeight;
    private int panelHeight;
    private int titleY;
    private Sprite bonusLabel;
    private Sprite feedbackLabel;
    private Sprite counterLabel;
    private int slideRight;
    private int slideOffset;
    private int rowY;
    /**
     * Panel the scroller should show; update slides over to it whenever it differs from titleBar's
     * board.
     */
    private Panel currentPanel;

    /**
     * Returns a full-height panel with a header, a toggle icon, a scrolling entry list and a
     * centred footer of icon and text. showAlternate picks the header string, the icon number and
     * which leaderboard list is read.
     */
    private Panel buildResultPanel(boolean showAlternate) {
        Panel panel = new Panel(8, 0, 0, 800, this.panelHeight, 0, 0, 0);
        int bottom = this.panelHeight;
        Sprite sprite = new Sprite(-1, 9, -1, 1);
        sprite.resetText();
        if (showAlternate) {
            sprite.setTextWithFont(StringTable.getString(38));
        } else {
            sprite.setTextWithFont(StringTable.getString(37));
        }
        panel.addChild(sprite, 400, 0, 16);
        Sprite rightIcon;
        if (showAlternate) {
            // The icon takes 7 in the alternate panel and 6 otherwise, the same numbers that
            // processInput cases 7 and 6 handle.
            rightIcon = new Sprite(7, 6, 548, 1);
        } else {
            rightIcon = new Sprite(6, 6, 547, 1);
        }
        rightIcon.setTimes(44, 45);
        // Right-aligned at the margin and centred vertically on the header line (height >> 1).
        panel.addChild(rightIcon, 800 - this.margin, 0 + (sprite.getHeight() >> 1), 3);
        panel.addChild(new Sprite(-1, 13, -1, 1), 400, 0 + sprite.getHeight(), 16);
        // The list starts one margin below the header plus its underline.
        int listTop = this.margin + (0 + sprite.getHeight());
        int listBottom;
        // Both branches centre the footer the same way: footerX = (800 - (margin + iconWidth +
        // textWidth)) >> 1. For example, an icon 48 wide and text 200 wide leave 536 free, so
        // footerX is 268. Only the icon number and the text differ.
        if (LeaderboardManager.isSupported()) {
            Sprite footerIcon = new Sprite(5, 6, 546, 1);
            footerIcon.setAlpha(57344);
            footerIcon.setTimes(44, 45);
            Sprite footerText = new Sprite(-1, 9, -1, 1);
            // Picks string 42 when Unlocks reports no change and string 43 otherwise.
            if (Unlocks.isUnchanged()) {
                footerText.setTextWithFont(StringTable.getString(42));
            } else {
                footerText.setTextWithFont(StringTable.getString(43));
            }
            int iconHeight = footerIcon.getHeight();
            int footerWidth = this.margin + footerIcon.getWidth();
            int freeWidth = 800 - (footerWidth + footerText.getWidth());
            int footerX = freeWidth >> 1;
            panel.addChild(footerIcon, footerX, bottom, 49);
            panel.addChild(footerText, footerX + this.margin
                + footerIcon.getWidth(), bottom - (iconHeight >> 1), 1);
            // The separator sits one margin above the footer icon, and the list ends one margin
            // above the separator.
            int separatorY = bottom - iconHeight - this.margin;
            Sprite separator = new Sprite(-1, 13, -1, 1);
            panel.addChild(separator, 400, separatorY, 16);
            listBottom = separatorY - this.margin;
        } else {
            Sprite footerIcon = new Sprite(4, 6, 546, 1);
            footerIcon.setAlpha(57344);
            footerIcon.setTimes(44, 45);
            Sprite footerText = new Sprite(-1, 9, -1, 1);
            footerText.setTextWithFont(StringTable.getString(44));
            int iconHeight = footerIcon.getHeight();
            int footerWidth = this.margin + footerIcon.getWidth();
            int freeWidth = 800 - (footerWidth + footerText.getWidth());
            int footerX = freeWidth >> 1;
            panel.addChild(footerIcon, footerX, bottom, 49);
            panel.addChild(footerText, footerX + this.margin
                + footerIcon.getWidth(), bottom - (iconHeight >> 1), 1);
            int separatorY = bottom - iconHeight - this.margin;
            Sprite separator = new Sprite(-1, 13, -1, 1);
            panel.addChild(separator, 400, separatorY, 16);
            listBottom = separatorY - this.margin;
        }
        // The entry list fills the space between the header and the footer.
        this.listPanel = new Panel(50, 0, 0, 800, listBottom - listTop, 0, 0, 3);
        int entryY = 0;
        // Each entry starts at the previous entry's y plus its height. The count is read again on
        // every pass.
        for (int index = 0; index < LeaderboardManager.getEntryCount(showAlternate); index++) {
            Sprite entry = new Sprite(-1, 15, -1,
                1);
            entry.setLabel(LeaderboardManager.getEntryName(index, showAlternate));
            entry.setName(LeaderboardManager.getEntryPlayer(index, showAlternate));
            entry.setTitle(LeaderboardManager.getEntryScore(index, showAlternate));
            this.listPanel.addChild(entry, 0, entryY, 17);
            entryY += entry.getHeight();
        }
        this.listPanel.layoutAll();
        // The list is laid out first and then wrapped in a scroller sprite placed at listTop.
        Sprite scroller = new Sprite(-1, 14, -1, 1);
        scroller.setBoard(this.listPanel);
        panel.addChild(scroller, 0, listTop, 17);
        return panel;
    }

    /**
     * Takes the dialog's selected control and clears it straight away, so each press is handled on
     * one update call only.
     */
    private void processInput(DialogWindow actor) {
        Sprite pressed = actor.getSelectedControl();
        if (pressed != null) {
            actor.clearSelectedControl();
            switch (pressed.getSpriteId()) {
                case 4:
                    // Acts only when the leaderboard is not supported and nothing is pending or
                    // busy. It starts a remote load and sets advancePending, which state 9 or 10
                    // turns into the intro panel. State 11 then waits for the load before
                    // selecting the level again.
                    if (!LeaderboardManager.isSupported() && !LeaderboardManager.checkPending() && !LeaderboardManager.isBusy()) {
                        this.advancePending = true;
                        LeaderboardManager.clearError();
                        LeaderboardManager.loadRemoteScores();
                    }
                    break;
                case 5:
                    if (LeaderboardManager.isSupported()) {
                        // The message is string 49 + totalTime + string 50 + (stageIndex + 1) +
                        // string 51 + (chapter + 1) + ".". With totalTime 5300, stage 2 and
                        // chapter 0, the numbers shown are 5300, 3 and 1.
                        String scoreText = StringTable.getString(49) + this.totalTime;
                        String message = scoreText + StringTable.getString(50) + (this.stageIndex + 1) + StringTable.getString(51) + (this.chapter + 1) + ".";
                        if (!Unlocks.isUnchanged()) {
                            int count = Unlocks.countNew();
                            // String 53 introduces more than one item and string 52 introduces a
                            // single one. saveState runs before any item is claimed.
                            message = count > 1 ? message + StringTable.getString(53) : message + StringTable.getString(52);
                            Unlocks.saveState();
                            int current = Unlocks.claimNext();
                            boolean first = true;
                            int following;
                            // Joins the unlocked items as "a, b and c".
                            for (; current >= 0; current = following) {
                                // Trace for three claimed items a, b, c with count 3. a is added
                                // with no comma, b gets ", b", and for c following is -1, so
                                // string 54 is added and then c. The text comes from StringTable
                                // at each item's getCost index.
                                following = Unlocks.claimNext();
                                if (following != -1) {
                                    message = !first ? message + ", " : message;
                                    first = false;
                                } else if (count > 1) {
                                    message = message + StringTable.getString(54);
                                }
                                message = message + StringTable.getString(Unlocks.getCost(current));
                            }
                        }
                        LeaderboardManager.postScore(message);
                    }
                    break;
                case 6:
                    // Cases 6 and 7 set extra flag 16 to record which list is shown, then switch
                    // to the alternate or normal panel.
                    Flags.setExtraFlag(16, true);
                    this.setCurrentPanel(this.alertPanel);
                    break;
                case 7:
                    Flags.setExtraFlag(16, false);
                    this.setCurrentPanel(this.normalPanel);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records the target only; the slide in update does the visible switch.
     */
    private void setCurrentPanel(Panel panel) {
        if (this.currentPanel != panel) {
            this.currentPanel = panel;
        }
    }

    /**
     * Replaces hintPanel with a header (string 39), a centred footer icon 4 with its separator,
     * and the given text. The text is wrapped to 600 pixels and fills the space between header and
     * separator.
     */
    private void buildHintPanel(String text) {
        this.hintPanel = new Panel(7, 0, 0, 800, this.panelHeight, 0, 0, 0);
        int bottom = this.panelHeight;
        Sprite header = new Sprite(-1, 9, -1, 1);
        header.resetText();
        header.setTextWithFont(StringTable.getString(39));
        this.hintPanel.addChild(header, 400, 0, 16);
        this.hintPanel.addChild(new Sprite(-1, 13, -1, 1), 400, 0 + header.getHeight(), 16);
        int textTop = this.margin + (0 + header.getHeight());
        Sprite footerIcon = new Sprite(4, 6, 546, 1);
        footerIcon.setAlpha(57344);
        footerIcon.setTimes(44, 45);
        this.hintPanel.addChild(footerIcon, 400, bottom, 48);
        int separatorY = bottom - (footerIcon.getHeight() + this.margin);
        Sprite separator = new Sprite(-1, 13, -1, 1);
        this.hintPanel.addChild(separator, 400, separatorY, 16);
        int textBottom = separatorY - this.margin;
        Sprite body = new Sprite(-1, 3, -1,
            1);
        body.setImage(text, 1, 600, textBottom - textTop, 0, 2);
        this.hintPanel.addChild(body, 400, textTop, 16);
    }

    /**
     * Moves displayedValue one step toward target on each call. It returns false while counting
     * and true only when the values match; on that call it stops the counting sound if one is
     * playing.
     */
    private boolean animateCounter(int target) {
        if (this.displayedValue != target) {
            // The sound starts on the first step and its handle is kept, so later steps don't
            // start it again.
            if (this.dialogHandle == 0) {
                this.dialogHandle = SoundGroups.play(22);
            }
            // Count up by the largest power of ten below the remaining difference.
            int step = 100;
            // The step is 100, 10 or 1, the largest of them below the remaining gap. With 250 left
            // the counter goes 100, 100, then 10 steps down to a gap of 10, then 1 steps. When the
            // gap is 1 or negative, no step is below it, so the loop reaches step 1 and snaps to
            // the target.
            while (true) {
                if (step < target - this.displayedValue) {
                    this.displayedValue = step + this.displayedValue;
                    break;
                }
                if (step == 1) {
                    this.displayedValue = target;
                    break;
                }
                step /= 10;
            }
            this.counterLabel.setTextWithFont(Painter.formatScore(this.displayedValue));
            // Placed again after every text change at slideOffset + slideRight (416), because the
            // formatted width changes as the value grows.
            Panel.placeChild(this.counterLabel, this.slideOffset + this.slideRight, this.rowY, 1);
            return false;
        }
        if (this.dialogHandle != 0) {
            AudioManager.stopSample(this.dialogHandle);
            this.dialogHandle = 0;
        }
        return true;
    }

    /**
     * Arms isAnimationDone: the next call clears both label masks, and the labels get messageId's
     * text only after they slide out.
     */
    private void scheduleMessage(int messageId) {
        this.resetPending = true;
        this.transitionDone = false;
        this.messageId = messageId;
    }

    /**
     * Replaces hintPanel with a full-size panel showing string 40 across all 800 pixels.
     */
    private void buildIntroPanel() {
        this.hintPanel = new Panel(1, 0, 0, 800, this.panelHeight, 0, 0, 0);
        Sprite body = new Sprite(-1, 3, -1,
            1);
        body.setImage(StringTable.getString(40), 1, 800, this.panelHeight, 0, 2);
        this.hintPanel.addChild(body, 0, 0, 17);
    }

    /**
     * Slides the feedback and counter labels apart and back, swaps their text at the widest point,
     * and returns true once they are back in place.
     */
    private boolean isAnimationDone() {
        if (this.resetPending) {
            this.resetPending = false;
            this.feedbackLabel.setFlagsMask(0);
            this.counterLabel.setFlagsMask(0);
        }
        // The feedbackLabel scale (0 to 65536) maps to an angle from 90 down to 0. Scale 0 gives
        // sin 65536, an offset of 384, and labels at 384 and 416. Full scale gives sin 0, with
        // labels at 0 and 800.
        int sinValue = TrigTable.getSin(90 - (this.feedbackLabel.getScale() * 90 >> 16));

        // The slide distance is slideRight - slideOffset, which is 384 with a margin of 16.
        int offsetX = (this.slideRight - this.slideOffset) * sinValue >> 16;
        Panel.placeChild(this.feedbackLabel, offsetX, this.rowY, 3);
        Panel.placeChild(this.counterLabel, 800 - offsetX, this.rowY, 1);
        // Before the swap, reaching sin 0 sets the new text and a zero counter. After the swap,
        // only a return to sin 65536 reports completion, so each call to scheduleMessage needs
        // both phases.
        if (!this.transitionDone) {
            // Swap the label text once the labels are fully slid out.
            if (sinValue == 0) {
                this.transitionDone = true;
                this.feedbackLabel.setTextWithFont(StringTable.getString(this.messageId));
                this.counterLabel.setTextWithFont(Painter.formatScore(0));
                this.feedbackLabel.setFlagsMask(1);
                this.counterLabel.setFlagsMask(1);
            }
        } else if (sinValue == 65536) {
            return true;
        }
        return false;
    }

    /**
     * Stops every group-22 sound and clears the handle, so the next animateCounter step starts the
     * sound again.
     */
    public final void dismissDialog() {
        AudioManager.stopAllOf(22);
        this.dialogHandle = 0;
    }

    /**
     * The state machine runs only while the dialog's type is 2. The panel slide and input run on
     * every call.
     */
    public final void update(int dt, DialogWindow actor) {
        if (actor.getType() == 2) {
            // A pending delay uses up the whole call. It is clamped at 0, so the machine resumes
            // on the next call after it drains.
            if (this.delay > 0) {
                this.delay -= 4;
                if (this.delay < 0) {
                    this.delay = 0;
                }
            } else {
                switch (this.state) {
                    case 0: {
                        // Requests the leaderboard selection for this result once, then waits in
                        // state 1.
                        LeaderboardManager.clearError();
                        LeaderboardManager.selectLevel(this.totalTime, this.chapter, this.stageIndex);
                        this.state = 1;
                        break;
                    }
                    case 1: {
                        // Counting starts only after the dialog reports state 2, and opens with
                        // message 34.
                        if (actor.getState() == 2) {
                            this.state = 2;
                            this.scheduleMessage(34);
                        }
                        break;
                    }
                    case 2: {
                        if (this.isAnimationDone()) {
                            this.displayedValue = 0;
                            this.state = 3;
                        }
                        break;
                    }
                    case 3: {
                        // The target is the bonus timer's filled count × 1000, read on every call,
                        // so the counter keeps chasing it while the timer runs. The state moves on
                        // only when the timer has stopped and the counter has caught up.
                        boolean counted = this.animateCounter(this.bonusLabel.getTimer().getFilled() * 1000);
                        if (!this.bonusLabel.getTimer().isRunning() && counted) {
                            this.state = 4;
                            this.delay = 1000;
                            this.scheduleMessage(35);
                        }
                        break;
                    }
                    case 4: {
                        if (this.isAnimationDone()) {
                            this.displayedValue = 0;
                            this.state = 5;
                        }
                        break;
                    }
                    case 5: {
                        // States 4 to 7 repeat the slide-then-count pattern for baseTime (message
                        // 35) and totalTime (message 36). After the last count, a 1000 delay comes
                        // before state 8.
                        if (this.animateCounter(this.baseTime)) {
                            this.state = 6;
                            this.delay = 1000;
                            this.scheduleMessage(36);
                        }
                        break;
                    }
                    case 6: {
                        if (this.isAnimationDone()) {
                            this.displayedValue = 0;
                            this.state = 7;
                        }
                        break;
                    }
                    case 7: {
                        if (this.animateCounter(this.totalTime)) {
                            this.state = 8;
                            this.delay = 1000;
                        }
                        break;
                    }
                    case 8: {
                        // Polls until the leaderboard is idle. Result 0 builds both lists and
                        // shows the alternate one if it has more than one entry. Results 1 and 2
                        // show a hint, and result 2 appends the error text. Any other result
                        // leaves state 8, so it is polled again.
                        if (!LeaderboardManager.isBusy()) {
                            switch (LeaderboardManager.getResult()) {
                                case 0: {
                                    this.normalPanel = this.buildResultPanel(false);
                                    this.alertPanel = this.buildResultPanel(true);
                                    if (LeaderboardManager.getEntryCount(true) > 1) {
                                        this.setCurrentPanel(this.alertPanel);
                                    } else {
                                        this.setCurrentPanel(this.normalPanel);
                                    }
                                    this.state = 10;
                                    break;
                                }
                                case 1: {
                                    this.buildHintPanel(StringTable.getString(45));
                                    this.setCurrentPanel(this.hintPanel);
                                    this.state = 9;
                                    break;
                                }
                                case 2: {
                                    this.buildHintPanel(StringTable.getString(41) + LeaderboardManager.takeError());
                                    this.setCurrentPanel(this.hintPanel);
                                    this.state = 9;
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 9: {
                        // States 9 and 10 behave the same: they wait for button 4 to set
                        // advancePending, then show the intro panel.
                        if (this.advancePending) {
                            this.state = 11;
                            this.advancePending = false;
                            this.buildIntroPanel();
                            this.setCurrentPanel(this.hintPanel);
                        }
                        break;
                    }
                    case 10: {
                        if (this.advancePending) {
                            this.state = 11;
                            this.advancePending = false;
                            this.buildIntroPanel();
                            this.setCurrentPanel(this.hintPanel);
                        }
                        break;
                    }
                    case 11: {
                        // Waits until the remote load is neither pending nor busy, selects the
                        // level again, and returns to state 8 to show the new result.
                        if (!LeaderboardManager.checkPending() && !LeaderboardManager.isBusy()) {
                            LeaderboardManager.selectLevel(this.totalTime, this.chapter, this.stageIndex);
                            this.state = 8;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // Slide the old panel out, swap in the current one, then slide it back in.
        if (this.currentPanel != this.titleBar.getBoard()) {
            // Progress rises by 720 per call, so it reaches 65536 on the 92nd call. The board is
            // swapped only at that point and refreshed before it is shown.
            if (this.slideProgress < 65536) {
                this.slideProgress += 720;
                if (this.slideProgress >= 65536) {
                    this.slideProgress = 65536;
                    this.titleBar.setBoard(this.currentPanel);
                    this.currentPanel.refresh();
                }
                // The angle is progress × 90 >> 16, and the x offset is (65536 - sin) × 800 >> 16.
                int offset = 65536 - TrigTable.getSin(this.slideProgress * 90 >> 16);
                Panel.placeChild(this.titleBar, offset * 800 >> 16, this.titleY, 17);
            }
        } else if (this.slideProgress > 0) {
            this.slideProgress -= 720;
            if (this.slideProgress <= 0) {
                this.slideProgress = 0;
            }
            int offset = 65536 - TrigTable.getSin(this.slideProgress * 90 >> 16);
            Panel.placeChild(this.titleBar, offset * 800 >> 16, this.titleY, 17);
        }
        // Input and the pending icon are handled on every call, whether or not the state machine
        // ran.
        this.processInput(actor);
        if (LeaderboardManager.checkPending()) {
            this.alarmIcon.setFlagsMask(1);
        } else {
            this.alarmIcon.setFlagsMask(0);
        }
    }

    public final Panel getRootPanel() {
        return this.rootPanel;
    }

    /**
     * bonusTime is comboCount × 1000 and totalTime is base + bonus; base 3200 with 2 combos gives
     * 5200. topHeight is margin + height of sprite 503 + margin, contentHeight is 480 minus that,
     * and panelHeight is contentHeight minus two margins. A sprite height of 48 gives 80, 400 and
     * 368.
     */
    public GameScreen() {
        this.chapter = ResearchState.getCurrent();
        this.baseTime = MapScene.getScreen().totalWeight();
        this
            .bonusTime = MapScene.getScreen().getComboCount() * 1000;
        this.totalTime = this.baseTime + this.bonusTime;
        this
            .topHeight = this.margin + SpriteManager.getSpriteHeight(503) + this.margin;
        this.contentHeight = 480 - this.topHeight;
        this.panelHeight = this.contentHeight - this.margin * 2;
        this.titleY = this.margin;
        this
            .rootPanel = new Panel(21, 0, 0, 800, 480, 800, 480, 0);
        this.titleBar = new Sprite(-1, 14, -1, 1);
        // Retry sits bottom-left. With a next level, menu is centred and next is bottom-right;
        // otherwise menu takes the bottom-right corner.
        Sprite retryBtn = new Sprite(2, 1, 10, 1);
        Sprite menuBtn = new Sprite(3, 1, 9, 1);
        Sprite nextBtn = new Sprite(1, 1, 11, 1);
        this.rootPanel.addChild(retryBtn, this.margin, 480 - this.margin, 49);
        if (MapScene.hasNextLevel()) {
            this.rootPanel.addChild(menuBtn, 400, 480 - this.margin, 48);
            this.rootPanel.addChild(nextBtn, 800 - this.margin, 480 - this.margin, 51);
        } else {
            this.rootPanel.addChild(menuBtn, 800 - this.margin, 480 - this.margin, 51);
        }
        this.rootPanel.addChild(this.titleBar, 0, 0, 17);
        // The separator marks the top of the button strip, and the pending-state icon sits one
        // margin above it at the right.
        this.rootPanel.addChild(new Sprite(-1, 13, -1, 1), 400, this.contentHeight, 0);
        this.alarmIcon = new Sprite(-1, 16, 545, 0);
        this.rootPanel.addChild(this.alarmIcon, 800
            - this.margin, this.contentHeight - this.margin, 51);
        this.rootPanel.layoutRow(1);
        this.mainPanel = new Panel(20, 0, 0, 800, this.panelHeight, 0, 0, 3);
        Sprite titleText = new Sprite(-1, 9, -1, 1);
        titleText.resetText();
        titleText.setTextWithFont(StringTable.getString(32) + (this.chapter + 1) + " - " + (this.stageIndex + 1) + StringTable.getString(33));
        this
            .bonusLabel = new Sprite(-1, 8, -1, 1);
        this.bonusLabel.setSubFrame(MapScene.getScreen().getComboCount());
        // Picks from a block of five strings per combo count, offset by 12. The random term is
        // nextShort × 5 >> 16, so combo 2 with a term of 3 gives index 13 and string 25.
        int commentIndex = MapScene.getScreen().getComboCount() * 5 + (RandomLcg.nextShort() * 5 >> 16);
        Sprite commentText = new Sprite(-1, 9, -1, 1);
        commentText.setTextWithFont(StringTable.getString(commentIndex + 12));
        this.feedbackLabel = new Sprite(-1, 9, -1, 0);
        this.feedbackLabel.setTextWithFont(StringTable.getString(34));
        this.counterLabel = new Sprite(-1, 9, -1, 0);
        this.counterLabel.setTextWithFont(Painter.formatScore(0));
        int rowHeight = this.bonusLabel.getHeight();
        this.mainPanel.addChild(titleText, 400, 0, 0);
        // The first row sits 1.5 row heights down (384 / 256); a row height of 40 gives 60.
        int firstRowY = 0 + (rowHeight * 384 >> 8);
        this.mainPanel.addChild(this.bonusLabel, 400 - this.margin, firstRowY, 3);
        this.mainPanel.addChild(commentText, 400 + this
            .margin, firstRowY, 1);
        int secondRowY = firstRowY + rowHeight;
        // These values give the 416 rest position used in animateCounter and the 384 slide
        // distance used in isAnimationDone.
        this.slideRight = 400;
        this.slideOffset = this.margin;
        this.mainPanel.addChild(this
            .feedbackLabel, 400 - this.margin, secondRowY, 3);
        this.mainPanel.addChild(this.counterLabel, 400
            + this.margin, secondRowY, 1);
        this.mainPanel.layoutCenterColumn();
        // Read after layoutCenterColumn, since the animations place both labels on this y.
        this.rowY = this.counterLabel.getY();
        this.currentPanel =
            this.mainPanel;
        // The scroller starts on the main panel at x 0 with slideProgress 0, so update makes no
        // slide until currentPanel changes.
        this.titleBar.setBoard(this.currentPanel);
        this.rootPanel.refresh();
        Panel.placeChild(this.titleBar, 0, this.titleY, 17);
    }
}
