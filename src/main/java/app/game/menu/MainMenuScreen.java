/*
 * Runs the stage-results screen: a tick-driven state machine first animates the grade bonus, base
 * score and final score into a value row, then shows leaderboard pages or a status message
 * depending on what the leaderboard request returns. Scores, stage numbers and layout sizes are
 * captured in field initializers when the screen is constructed. Each call to update advances the
 * state machine, slides the page held by leaderboardToggle toward curr, dispatches the hovered
 * button through handleEvent and shows alertLabel while a request is pending. Page builders write
 * into shared fields (leftTab, titleTab, normalTab, rightTab), and setCurrentPage only records
 * which page should be shown next.
 */
package app.game.menu;

import d.a.a.a.graphics.TextureManager;
import app.layout.ScrollPanel;
import app.layout.Widget;
import app.loop2.Game;
import app.sound.LeaderboardManager;
import app.sound.SliderLayout;
import app.sound.SoundEffects;
import app.util2.SeedRandom;
import app.util2.SinTable;
import app.util2.StringTable;
import d.a.a.a.audio.AudioPlayer;
import game.progress.Achievements;
import game.progress.FlagBits;
import game.progress.TileMap;

/** Results screen: tallies the stage score, then shows the leaderboard pages. */
public final class MainMenuScreen {
    /** Progress added per tick while sliding pages in or out (65536 = done). */
    private static final int ANIM_RATE_OFFSET = 720;

    /**
     * The switch in handleEvent compares these ids with getLayer() of the hovered widget, and the
     * same ids are passed as the first constructor argument of the buttons.
     */
    private static final int BTN_RETRY = 4;
    private static final int BTN_POST_SCORE = 5;
    private static final int BTN_SHOW_RIGHT_TAB = 6;
    private static final int BTN_SHOW_NORMAL_TAB = 7;

    /**
     * String id queued by queueMessage; stepTransition writes it into valueLeft while both labels
     * are hidden.
     */
    private int helpDirection;
    /**
     * Page-slide progress from 0 to 65536; at 720 per tick, one direction takes 92 ticks (91 steps
     * reach 65520, the 92nd clamps).
     */
    private int OFFSET;

    private ScrollPanel normalTab, rightTab, titleTab, leftTab;

    /**
     * Value currently shown by the counting animation; it is reset to 0 after each label swap so
     * the next count starts from zero.
     */
    private int barLevel;
    private boolean helpPending;
    private boolean exitRequested = false;

    private int state = 0;
    /**
     * Pause countdown; 1000 with 4 removed per update gives 250 updates in which the state machine
     * does not advance.
     */
    private int delayTicks = 0;
    /**
     * Handle of the counting sound; 0 means none is playing, so gentleScore starts one on its
     * first non-final step.
     */
    private int timerId = 0;
    private int lowDate = TileMap.getCurrentLayer();
    private int chapter = Game.getStep();
    private boolean swapPending = false;

    /**
     * These reads run once, at construction, so the stage must already hold its score and grade;
     * bonusScore equals the target counted in state 3.
     */
    private int baseScore = Game.getStage().getScore();
    private int bonusScore = Game.getStage().getGrade() * 1000;
    private int finalScore = baseScore + bonusScore;

    private int margin = 16;
    /**
     * Example: if the image height is 64, topOffset is 96, leftOffset 444 and pageHeight 412, so
     * pages fit above the divider at leftOffset.
     */
    private int topOffset = TextureManager.getImageHeight(503) + margin * 2;
    private int leftOffset = 540 - topOffset;
    private int pageHeight = leftOffset - margin * 2;
    private int pageY = margin;

    private ScrollPanel rootRoot;
    private Widget leaderboardToggle;
    private Widget alertLabel;
    private ScrollPanel scoreBox;
    private Widget header;
    private Widget valueLeft;
    private Widget scoreRight;
    private int helpOffset;
    private int valueGap;
    private int valueY;
    private ScrollPanel curr;

    public MainMenuScreen() {
        int bottomY = 540 - margin;
        // root: button row at the bottom, page container, divider and busy indicator
        rootRoot = new ScrollPanel(21, 0, 0, 960, 540, 960, 540, 0);
        leaderboardToggle = new Widget(-1, 14, -1, 1);
        Widget trophy = new Widget(2, 1, 10, 1);
        Widget diffIcon = new Widget(3, 1, 9, 1);
        Widget helpIcon = new Widget(1, 1, 11, 1);
        rootRoot.addElement(trophy, margin, bottomY, 49);
        // When there is a next step, the diff icon moves to the centre and the help icon takes the
        // right edge; otherwise the diff icon sits on the right.
        if (Game.hasNextStep()) {
            rootRoot.addElement(diffIcon, 480, bottomY, 48);
            rootRoot.addElement(helpIcon, 960 - margin, bottomY, 51);
        } else {
            rootRoot.addElement(diffIcon, 960 - margin, bottomY, 51);
        }
        rootRoot.addElement(leaderboardToggle, 0, 0, 17);
        rootRoot.addElement(new Widget(-1, 13, -1, 1), 480, leftOffset, 0);
        alertLabel = new Widget(-1, 16, 545, 0);
        rootRoot.addElement(alertLabel, 960 - margin, leftOffset - margin, 51);
        rootRoot.buildMaskHandle(1);
        final int valueOffset = 480;

        // score page: stage title, grade with its comment, then the tallied value
        scoreBox = new ScrollPanel(20, 0, 0, 960, pageHeight, 0, 0, 3);

        Widget scoreLeft = new Widget(-1, 9, -1, 1);
        scoreLeft.resetFont();
        scoreLeft.setCaptionAndSize(StringTable.getString(32) + ((lowDate + 1)) + " - " + ((chapter + 1)) + StringTable.getString(33));

        header = new Widget(-1, 8, -1, 1);
        header.setTickerValue(Game.getStage().getGrade());

        // five comment strings per grade, one picked at random
        int commentIndex = ((Game.getStage().getGrade() * 5) + ((SeedRandom.nextShort() * 5) >> 16));
        Widget caption = new Widget(-1, 9, -1, 1);
        caption.setCaptionAndSize(StringTable.getString(commentIndex + 12));

        valueLeft = new Widget(-1, 9, -1, 0);
        valueLeft.setCaptionAndSize(StringTable.getString(34));
        scoreRight = new Widget(-1, 9, -1, 0);
        scoreRight.setCaptionAndSize(SliderLayout.formatWithSeparators(0));

        final int headerHeight = header.getHeight();
        scoreBox.addElement(scoreLeft, valueOffset, 0, 0);

        // Multiplying by 384 and shifting by 8 places the row at 1.5 header heights; a 40-pixel
        // header gives a rowY of 60.
        final int rowY = ((headerHeight * 384) >> 8) + 0;
        scoreBox.addElement(header, (valueOffset - margin), rowY, 3);
        scoreBox.addElement(caption, (margin + valueOffset), rowY, 1);
        final int valueRowY = rowY + headerHeight;
        // helpOffset and valueGap store the centre and the gap, so stepTransition and gentleScore
        // can reposition the value row later.
        helpOffset = valueOffset;
        valueGap = margin;
        scoreBox.addElement(valueLeft, valueOffset - margin, valueRowY, 3);
        scoreBox.addElement(scoreRight, (margin + valueOffset), valueRowY, 1);

        scoreBox.alignVertical();
        // valueY is read after alignVertical, because that call can move the row; the later
        // layoutChild calls reuse it.
        valueY = scoreRight.getPosY();
        final ScrollPanel page = scoreBox;
        leaderboardToggle.setAnimation(page);

        rootRoot.relayout();

        // The page container starts at x 0 with curr already equal to its animation, so update
        // does not slide it until another page is chosen.
        ScrollPanel.layoutChild(leaderboardToggle, 0, pageY, 17);

        curr = page;
    }

    /**
     * Builds one leaderboard page: a title with a tab-switch button, a fence, a prompt anchored to
     * the bottom with its own fence, and a scrolling entry list between the fences. It overwrites
     * leftTab, so after both calls in state 8 that field holds the list of the last page built.
     */
    private ScrollPanel buildPage(boolean right) {
        final ScrollPanel page = new ScrollPanel(8, 0, 0, 960, pageHeight, 0, 0, 0);
        int bottom = pageHeight;
        // 1 header
        final Widget title = new Widget(-1, 9, -1, 1);
        title.resetFont();
        if (right) {
            title.setCaptionAndSize(StringTable.getString(38));
        } else {
            title.setCaptionAndSize(StringTable.getString(37));
        }
        page.addElement(title, 480, 0, 16);

        final Widget nav;
        if (right) {
            // The right page's button leads back to the normal tab, and the normal page's button
            // leads to the right tab.
            nav = new Widget(BTN_SHOW_NORMAL_TAB, 6, 548, 1);
        } else {
            nav = new Widget(BTN_SHOW_RIGHT_TAB, 6, 547, 1);
        }
        nav.setSounds(44, 45);
        page.addElement(nav, 960 - margin, (title.getHeight() >> 1) + 0, 3);

        // title fence
        int y = title.getHeight() + 0;
        page.addElement(new Widget(-1, 13, -1, 1), 480, y, 16);
        y += margin;

        // 2 prompts, anchored to the bottom of the page
        final Widget prompt;
        int listBottom;
        // When leaderboards are supported, the prompt posts the score and its caption depends on
        // whether there are new achievements; otherwise it is the retry button.
        if (LeaderboardManager.isSupported()) {
            prompt = new Widget(BTN_POST_SCORE, 6, 546, 1);
            prompt.setAlpha(57344);
            prompt.setSounds(44, 45);

            final Widget caption = new Widget(-1, 9, -1, 1);

            if (Achievements.hasNoNewUnlocks()) {
                caption.setCaptionAndSize(StringTable.getString(42));
            } else {
                caption.setCaptionAndSize(StringTable.getString(43));
            }

            int w2 = prompt.getHeight();
            // Subtraction binds tighter than the shift, so this centres prompt, gap and caption
            // together: widths 64 and 300 give (960 - 380) >> 1 = 290, and the caption then starts
            // at 290 + 16 + 64 = 370.
            int promptPAGEX = (960 - (prompt.getWidth() + margin + caption.getWidth()) >> 1);
            page.addElement(prompt, promptPAGEX, bottom, 49);
            int captionPAGEX = (promptPAGEX + margin);
            page.addElement(caption, (prompt.getWidth() + captionPAGEX), bottom - (w2 >> 1), 1);

            // The second fence sits one margin above the prompt's top, and the list ends one
            // margin above that fence.
            int fence2 = (bottom - (margin + w2));
            page.addElement(new Widget(-1, 13, -1, 1), 480, fence2, 16);
            listBottom = (fence2 - margin);

        } else {
            prompt = new Widget(BTN_RETRY, 6, 546, 1);
            prompt.setAlpha(57344);
            prompt.setSounds(44, 45);

            final Widget caption = new Widget(-1, 9, -1, 1);
            caption.setCaptionAndSize(StringTable.getString(44));

            int w2 = prompt.getHeight();
            int promptPAGEX = (960 - (prompt.getWidth() + margin + caption.getWidth()) >> 1);
            page.addElement(prompt, promptPAGEX, bottom, 49);
            int captionPAGEX = (promptPAGEX + margin);
            page.addElement(caption, (prompt.getWidth() + captionPAGEX), bottom - (w2 >> 1), 1);

            int fence2 = (bottom - (margin + w2));
            page.addElement(new Widget(-1, 13, -1, 1), 480, fence2, 16);
            listBottom = (fence2 - margin);

        }

        // 3 scrollable list of entries between the fences
        leftTab = new ScrollPanel(50, 0, 0, 960, listBottom - y, 0, 0, 3);
        int OFFSETY = 0;
        // Entries are stacked by adding each entry's height to OFFSETY; with zero entries the list
        // stays empty but is still laid out.
        for (int i = 0; i < LeaderboardManager.getCount(right); i++) {
            Widget entry = new Widget(-1, 15, -1, 1);
            entry.setAnchor(LeaderboardManager.getRank(i, right));
            entry.setLayer(LeaderboardManager.getPlayerName(i, right));
            entry.setSoundHandle(LeaderboardManager.getScore(i, right));
            leftTab.addElement(entry, 0, OFFSETY, 17);
            OFFSETY += entry.getHeight();
        }
        leftTab.layoutGrid();
        final Widget lbTabImg = new Widget(-1, 14, -1, 1);
        lbTabImg.setAnimation(leftTab);
        page.addElement(lbTabImg, 0, y, 17);
        return page;
    }

    /**
     * Handles at most one button per tick; clearing the hovered button before dispatch keeps a
     * press from being handled again on the next update.
     */
    private void handleEvent(Screen self) {
        final Widget event = self.getHoveredButton();
        if (event != null) {
            self.clearHoveredButton();
            switch (event.getLayer()) {
                case BTN_RETRY:
                    // A retry only starts when no request or queue is busy; exitRequested makes
                    // state 9 or 10 show the busy caption and then reopen the leaderboard.
                    if (!LeaderboardManager.isSupported() && !LeaderboardManager.isRequestPending() && !LeaderboardManager.isQueueRunning()) {
                        this.exitRequested = true;
                        LeaderboardManager.clearError();
                        LeaderboardManager.refreshGlobal();
                    }
                    break;
                case BTN_POST_SCORE:
                    if (LeaderboardManager.isSupported()) {
                        final String s = StringTable.getString(49) + finalScore;
                        String message = (s + StringTable.getString(50) + ((chapter + 1))
                                + StringTable.getString(51) + ((lowDate + 1))
                                + ".");

                        // The count is read before markChecked, because the conjunction and the
                        // singular or plural wording depend on it.
                        if (!Achievements.hasNoNewUnlocks()) {
                            final int count = Achievements.countNewUnlocks();
                            if (count > 1) {
                                message += StringTable.getString(53);
                            } else {
                                message += StringTable.getString(52);
                            }
                            Achievements.markChecked();

                            // list the new achievements, joined by commas and a final conjunction
                            int current = Achievements.nextPending();
                            boolean first = true;
                            while (current >= 0) {
                                int next = Achievements.nextPending();
                                if (next != -1) {
                                    if (!first) {
                                        message += ", ";
                                    }
                                    first = false;
                                } else {
                                    if (count > 1) {
                                        message += StringTable.getString(54);
                                    }
                                }
                                message += StringTable.getString(Achievements.getAchievementText(current));
                                current = next;
                            }
                        }
                        LeaderboardManager.submitScore(message);
                    }
                    break;
                case BTN_SHOW_RIGHT_TAB:
                    // Extra flag 16 records the chosen tab; true means the right tab.
                    FlagBits.setExtraFlag(16, true);
                    setCurrentPage(rightTab);
                    break;
                case BTN_SHOW_NORMAL_TAB:
                    FlagBits.setExtraFlag(16, false);
                    setCurrentPage(normalTab);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only records the wanted page; the slide in update notices that curr differs from the shown
     * page and swaps it at mid-slide.
     */
    private void setCurrentPage(ScrollPanel what) {
        if (this.curr == what) return;

        this.curr = what;
    }

    /**
     * Builds the message page for a leaderboard status: a title, a fence, a retry button on the
     * bottom edge, a fence above it and a scroller holding s. Example: pageHeight 412, title 40
     * and button 64 give a scroller from y 56 to 316, 260 high.
     */
    private void invokeCaption(String s) {
        titleTab = new ScrollPanel(7, 0, 0, 960, pageHeight, 0, 0, 0);
        int bottom = pageHeight;

        final Widget title = new Widget(-1, 9, -1, 1);
        title.resetFont();
        title.setCaptionAndSize(StringTable.getString(39));
        titleTab.addElement(title, 480, 0, 16);

        int y = title.getHeight() + 0;
        titleTab.addElement(new Widget(-1, 13, -1, 1), 480, y, 16);
        y += margin;

        final Widget retButton = new Widget(BTN_RETRY, 6, 546, 1);
        retButton.setAlpha(57344);
        retButton.setSounds(44, 45);
        titleTab.addElement(retButton, 480, bottom, 48);

        int much = retButton.getHeight();
        bottom -= (margin + much);
        titleTab.addElement(new Widget(-1, 13, -1, 1), 480, bottom, 16);
        bottom -= margin;

        Widget text = new Widget(-1, 3, -1, 1);
        text.setupScroller(s, 1, 720, bottom - y, 0, 2);
        titleTab.addElement(text, 480, y, 16);
    }

    /**
     * Advances barLevel one step toward score and returns false; it returns true, after stopping
     * the sound, only once barLevel equals score. Counting 2400 to 2500 moves in steps of 10 and
     * then of 1, and the last step sets barLevel = score. A score below barLevel shrinks step to 1
     * and jumps straight to it.
     */
    private boolean gentleScore(int score) {
        if (barLevel != score) {
            if (timerId == 0) {
                timerId = SoundEffects.playDefault(22);
            }
            // advance by the largest of 100, 10, 1 that is still below the remaining gap
            int step = 100;
            while (true) {
                if (step >= score - barLevel) {
                    if (step != 1) {
                        step /= 10;
                        continue;
                    }
                    barLevel = score;
                    break;
                } else {
                    barLevel += step;
                    break;
                }
            }
            scoreRight.setCaptionAndSize(SliderLayout.formatWithSeparators(barLevel));
            // The new caption can change width, so it is laid out again at the right of the gap.
            ScrollPanel.layoutChild(scoreRight, helpOffset + valueGap, valueY, 1);
            return false;
        } else {
            if (timerId != 0) {
                AudioPlayer.stopSound(timerId);
				timerId = 0;
            }
            return true;
        }
    }

    /**
     * Sets up the next stepTransition: helpPending restarts the fade on both labels, and the
     * cleared swapPending lets the text change once when they are hidden.
     */
    private void queueMessage(int s) {
        helpPending = true;
        swapPending = false;
        helpDirection = s;
    }

    /**
     * Replaces titleTab with a full-page scroller of string 40, which is shown while a retry is
     * waiting in state 11.
     */
    private void buildCaption() {
        titleTab = new ScrollPanel(1, 0, 0, 960, pageHeight, 0, 0, 0);

        Widget text = new Widget(-1, 3, -1, 1);
        text.setupScroller(StringTable.getString(40), 1, 960, pageHeight, 0, 2);
        titleTab.addElement(text, 0, 0, 17);
    }

    /**
     * Returns true once both labels have faded out, swapped text and faded back in fully. Called
     * once per update while in states 2, 4 and 6.
     */
    private boolean stepTransition() {
        if (helpPending) {
            helpPending = false;
            valueLeft.setMode(0);
            scoreRight.setMode(0);
        }
        // eased goes from 65536 toward 0 as the fade grows; at 65536, x = 480 - 16 = 464 and
        // scoreRight sits at 496, which are the constructor's positions.
        final int eased = SinTable.sin(90 - ((valueLeft.getFade() * 90) >> 16));
        final int x = (((helpOffset - valueGap) * eased) >> 16);
        ScrollPanel.layoutChild(valueLeft, x, valueY, 3);
        ScrollPanel.layoutChild(scoreRight, 960 - x, valueY, 1);

        // labels slide out, swap their text when hidden, then slide back in
        if (!swapPending) {
            if (eased == 0) {
                swapPending = true;
                valueLeft.setCaptionAndSize(StringTable.getString(helpDirection));
                // The value restarts at 0 so the next gentleScore call counts up from zero.
                scoreRight.setCaptionAndSize(SliderLayout.formatWithSeparators(0));
                valueLeft.setMode(1);
                scoreRight.setMode(1);
            }
        } else {
            if (eased == 65536) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops every instance of sound 22 and clears timerId, so the next counting step starts a
     * fresh sound.
     */
    public final void cancelTimer() {
        AudioPlayer.stopAllOf(22);
		timerId = 0;
    }

    public final void update(int delta, Screen self) {
        // The state machine only advances on screen 2, while the page slide, button handling and
        // busy indicator run on every call.
        if (self.getScreenId() == 2) {
            if (delayTicks > 0) {
                delayTicks -= 4;
                if (delayTicks < 0) {
                    delayTicks = 0;
                }
            } else {
                switch (state) {
                    case 0: {
                        LeaderboardManager.clearError();
                        // Request data is the final score and the zero-based layer and step; the
                        // replies are read in state 8.
                        LeaderboardManager.open(finalScore, lowDate, chapter);
                        state = 1;
                        break;
                    }
                    case 1: {
                        if (self.getPhase() == 2) {
                            state = 2;
                            // String 34 matches valueLeft's initial caption, so the first swap
                            // keeps that label and resets the value to 0.
                            queueMessage(34);
                        }
                        break;
                    }
                    case 2: {
                        if (stepTransition()) {
                            barLevel = 0;
                            state = 3;
                        }
                        break;
                    }
                    case 3: {
                        // The target follows the grade ticker, so the count waits for the ticker
                        // to finish as well as for gentleScore.
                        final int target = (header.getTicker().getValue() * 1000);
                        boolean animationComplete = gentleScore(target);
                        if (!header.getTicker().isAnimating() && animationComplete) {
                            state = 4;
                            delayTicks = 1000;
                            queueMessage(35);
                        }
                        break;
                    }
                    case 4: {
                        if (stepTransition()) {
                            barLevel = 0;
                            state = 5;
                        }
                        break;
                    }
                    case 5: {
                        final int target = baseScore;
                        if (gentleScore(target)) {
                            state = 6;
                            delayTicks = 1000;
                            queueMessage(36);
                        }
                        break;
                    }
                    case 6: {
                        if (stepTransition()) {
                            barLevel = 0;
                            state = 7;
                        }
                        break;
                    }
                    case 7: {
                        boolean animationComplete = gentleScore(finalScore);
                        if (animationComplete) {
                            state = 8;
                            delayTicks = 1000;
                        }
                        break;
                    }
                    case 8: {
                        if (!LeaderboardManager.isQueueRunning()) {
                            // Status 0 builds both leaderboard pages and shows the right one when
                            // it has more than one entry; statuses 1 and 2 show a message page,
                            // and 2 appends the taken error text. Any other status leaves state 8
                            // to poll again.
                            switch (LeaderboardManager.getStatus()) {
                                case 0: {
                                    normalTab = buildPage(false);
                                    rightTab = buildPage(true);
                                    if (LeaderboardManager.getCount(true) > 1) {
                                        setCurrentPage(rightTab);
                                    } else {
                                        setCurrentPage(normalTab);
                                    }
                                    state = 10;
                                    break;
                                }
                                case 1: {
                                    invokeCaption(StringTable.getString(45));
                                    setCurrentPage(titleTab);
                                    state = 9;
                                    break;
                                }
                                case 2: {
                                    invokeCaption(StringTable.getString(41) + LeaderboardManager.takeError());
                                    setCurrentPage(titleTab);
                                    state = 9;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 9: {
                        if (exitRequested) {
                            state = 11;
                            exitRequested = false;

                            buildCaption();
                            setCurrentPage(titleTab);
                        }
                        break;
                    }
                    case 10: {
                        if (exitRequested) {
                            state = 11;
                            exitRequested = false;

                            buildCaption();
                            setCurrentPage(titleTab);
                        }
                        break;
                    }
                    case 11: {
                        // Waits until no request or queue is busy, then reopens the same
                        // submission and returns to state 8 to read the new status.
                        if (!LeaderboardManager.isRequestPending() && !LeaderboardManager.isQueueRunning()) {
                            LeaderboardManager.open(finalScore, lowDate, chapter);
                            state = 8;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // slide the old page out, swap in the current one, then slide it back in
        if (curr != leaderboardToggle.getAnimation()) {
            if (OFFSET < 65536) {
                OFFSET += ANIM_RATE_OFFSET;
                if (OFFSET >= 65536) {
                    OFFSET = 65536;
                    leaderboardToggle.setAnimation(curr);
                    curr.relayout();
                }
                // The angle is OFFSET * 90 >> 16, for example 45 at OFFSET 32768; x is (65536 -
                // sin) * 960 >> 16.
                int slide = 65536 - SinTable.sin(((OFFSET * 90) >> 16));
                ScrollPanel.layoutChild(leaderboardToggle, ((slide * 960) >> 16), pageY, 17);
            }
        } else {
            if (OFFSET > 0) {
                OFFSET -= ANIM_RATE_OFFSET;
                if (OFFSET <= 0) {
                    OFFSET = 0;
                }
                int slide = 65536 - SinTable.sin(((OFFSET * 90) >> 16));
                ScrollPanel.layoutChild(leaderboardToggle, ((slide * 960) >> 16), pageY, 17);
            }
        }

        handleEvent(self);

        // The busy indicator is set again on every update, so it follows the request flag with no
        // extra state.
        if (LeaderboardManager.isRequestPending()) {
            alertLabel.setMode(1);
        } else {
            alertLabel.setMode(0);
        }

    }

    public final ScrollPanel getRoot() {
        return rootRoot;
    }

}
