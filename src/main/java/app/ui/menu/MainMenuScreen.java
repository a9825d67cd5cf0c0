/*
 * Drives an end-of-level results screen. The constructor lays out a fixed root of buttons around a
 * viewport, and update, called repeatedly with the active popup window, runs a state machine. That
 * machine passes the score to Leaderboard.select, counts up three values with sliding captions,
 * then shows leaderboard or message pages. Page changes are requested through currentPage and
 * carried out by a slide animation that compares it with the viewport's content. Clicks are read
 * from the popup window after each state step, and the filter button mirrors whether a leaderboard
 * request is pending.
 */
package app.ui.menu;

import audio.SoundManager;
import app.effects.LayoutUtil;
import app.effects.Leaderboard;
import app.effects.SoundEffects;
import app.scene2.GameEngine;
import app.ui2.Actor;
import app.ui2.LayoutContainer;
import app.util.tables.AngleTable;
import app.util.tables.SeedRandom;
import app.util.tables.StringTable;
import game.progress2.AchievementSet;
import game.progress2.FlagBits;
import game.progress2.TileMap;
import gl.texture.TextureCache;

public final class MainMenuScreen {
  private static final int PADDING = 20;
  /**
   * Height of every page and of the root; 1280 is used throughout as the matching width.
   */
  private static final int PAGE_H = 752;

  /**
   * States of update's machine: walked in order from 0 to 8, then 9 or 10 depending on the
   * leaderboard result, then 11, which loops back to 8.
   */
  private static final int STATE_LOAD_SCORE     = 0;
  private static final int STATE_WAIT_SCORE     = 1;
  private static final int STATE_SET_HAPPINESS  = 2;
  private static final int STATE_COUNT_HAPPY    = 3;
  private static final int STATE_SET_SPEED      = 4;
  private static final int STATE_COUNT_SPEED    = 5;
  private static final int STATE_SET_TOTAL      = 6;
  private static final int STATE_COUNT_TOTAL    = 7;
  private static final int STATE_AWAIT_LOAD     = 8;
  private static final int STATE_SHOW_ERROR     = 9;
  private static final int STATE_SHOW_MAIN      = 10;
  private static final int STATE_RELOAD         = 11;

  /**
   * advanceCounter starts at the slow step and divides by the fast one, so it tries 100, then 10,
   * then 1.
   */
  private static final int COUNT_STEP_FAST  = 10;
  private static final int COUNT_STEP_SLOW  = 100;

  /**
   * Actor ids handled in handleEvent; the root buttons use ids 1 to 3 and fall to its default
   * case.
   */
  private static final int ACTION_FRIENDS        = 4;
  private static final int ACTION_SHARE          = 5;
  private static final int ACTION_SHOW_ALTERNATE = 6;
  private static final int ACTION_SHOW_DEFAULT   = 7;

  private final int tileMapLevel;
  private final int stepIndex;
  private final int levelTimeLimit;
  /**
   * totalScore is levelTimeLimit plus reserved, and reserved is the rating times 1000; for
   * example, rating 3 and limit 4500 give 3000 and 7500.
   */
  private final int totalScore;
  private final int reserved;

  private final int headerStripHeight;
  private final int footerY;
  private final int viewportHeight;
  private final int viewportTop;

  private final LayoutContainer content;
  private final Actor viewportSlot;
  private final Actor filterBtn;
  private final LayoutContainer rootContainer;

  /**
   * The two result pages are built once the leaderboard answers; messagePage is rebuilt by
   * showMessage and createHintPage.
   */
  private LayoutContainer defaultPage;
  private LayoutContainer alternatePage;
  private LayoutContainer messagePage;
  /**
   * Overwritten by each createResultPage call; after both pages are built it holds the list of
   * alternatePage, which is built second.
   */
  private LayoutContainer scoreFriends;

  /**
   * Set by the friends action and consumed by STATE_SHOW_ERROR or STATE_SHOW_MAIN, which reset it
   * and move to STATE_RELOAD.
   */
  private boolean completedAction;

  private int state;
  /**
   * Drops by 4 on each update that sees window id 2, so the 1000 set after a count pauses the
   * machine for 250 such updates.
   */
  private int pauseTimer;
  private int displayCount;

  /**
   * Fixed-point slide progress kept in 0..65536; the page content is swapped when it reaches
   * 65536.
   */
  private int slideProgress;

  /**
   * Id of the count sound, or 0 when none is playing.
   */
  private int soundId;

  private Actor valueLabel;
  private Actor labelActor;
  private Actor valueActor;
  /**
   * labelActor rests at labelCenterX - labelGap and valueActor at labelCenterX + labelGap, both on
   * labelY.
   */
  private int labelCenterX;
  private int labelGap;
  private int labelY;

  /**
   * labelInitialized makes isTransitionDone restart the label animations once; labelSwapped marks
   * that messageId's caption is already shown.
   */
  private boolean labelInitialized;
  private boolean labelSwapped;
  private int messageId;

  /**
   * The page that should be in the viewport; the slide in update moves toward it whenever it
   * differs from the viewport's content.
   */
  private LayoutContainer currentPage;

  public MainMenuScreen() {
    state = STATE_LOAD_SCORE;
    tileMapLevel = TileMap.getCurrentLevel();
    stepIndex = GameEngine.getStep();
    levelTimeLimit = GameEngine.getScene().getTimeLimit();
    reserved = GameEngine.getScene().getRating() * 1000;
    totalScore = levelTimeLimit + reserved;
    // Frame 503's height padded above and below; a 60-pixel frame gives 100, so footerY is 652 and
    // the viewport is 612 high.
    headerStripHeight = PADDING + TextureCache.getFrameHeight(503) + PADDING;
    footerY = PAGE_H - headerStripHeight;
    viewportHeight = PAGE_H - PADDING * 2 - headerStripHeight;
    viewportTop = PADDING;

    // Buttons sit on the bottom edge. Replay moves to the centre only when a next step exists, so
    // the right corner always holds a button.
    int buttonY = PAGE_H - PADDING;
    LayoutContainer root = new LayoutContainer(21, 0, 0, 1280, PAGE_H, 1280, PAGE_H, 0);
    this.rootContainer = root;

    this.viewportSlot = new Actor(-1, 14, -1, 1);
    Actor starBtn = new Actor(2, 1, 10, 1);
    Actor replayBtn = new Actor(3, 1, 9, 1);
    Actor nextBtn = new Actor(1, 1, 11, 1);

    root.addChild(starBtn, PADDING, buttonY, 49);
    if (GameEngine.hasNextStep()) {
      root.addChild(replayBtn, 640, buttonY, 48);
      root.addChild(nextBtn, 1280 - PADDING, buttonY, 51);
    } else {
      root.addChild(replayBtn, 1280 - PADDING, buttonY, 51);
    }

    root.addChild(viewportSlot, 0, 0, 17);
    root.addChild(new Actor(-1, 13, -1, 1), 640, footerY, 0);
    this.filterBtn = new Actor(-1, 16, 545, 0);
    root.addChild(this.filterBtn, 1280 - PADDING, footerY - PADDING, 51);
    root.layoutGroupByType(1);

    content = new LayoutContainer(20, 0, 0, 1280, viewportHeight, 0, 0, 3);
    Actor heading = new Actor(-1, 9, -1, 1);
    heading.applyHeadingStyle();
    heading.setText(StringTable.getString(32) + (tileMapLevel + 1) + " - " + (stepIndex + 1) + StringTable.getString(33));

    this.valueLabel = new Actor(-1, 8, -1, 1);
    // Gives valueLabel the rating display whose value and animation STATE_COUNT_HAPPY reads.
    this.valueLabel.setRating(GameEngine.getScene().getRating());

    // Five captions per rating, one of them picked at random.
    int challengeStringId = GameEngine.getScene().getRating() * 5 + (SeedRandom.nextWord() * 5 >> 16);

    // The random term scales a value in 0..65535 by 5 and shifts it right by 16, giving 0..4. The
    // string id is offset by 12, so rating 2 uses strings 22 to 26.
    Actor valueCaption = new Actor(-1, 9, -1, 1);
    valueCaption.setText(StringTable.getString(challengeStringId + 12));

    this.labelActor = new Actor(-1, 9, -1, 0);
    this.labelActor.setText(StringTable.getString(34));
    this.valueActor = new Actor(-1, 9, -1, 0);
    this.valueActor.setText(LayoutUtil.formatThousands(0));

    int rowHeight = this.valueLabel.getHeight();

    content.addChild(heading, 640, 0, 0);
    // The rating row sits 1.5 row heights down (384/256); a 40-pixel row gives y 60.
    int y = (rowHeight * 384 >> 8) + 0;
    content.addChild(this.valueLabel, 640 - PADDING, y, 3);
    content.addChild(valueCaption, PADDING + 640, y, 1);

    y += rowHeight;
    this.labelCenterX = 640;
    this.labelGap = PADDING;
    content.addChild(this.labelActor, 640 - PADDING, y, 3);
    content.addChild(this.valueActor, PADDING + 640, y, 1);

    content.centerChildrenVertically();
    // Read after vertical centring, so later realignments of the label row keep the centred y.
    this.labelY = this.valueActor.getY();

    viewportSlot.setContent(content);
    root.refresh();
    LayoutContainer.alignChild(viewportSlot, 0, viewportTop, 17);
    this.currentPage = content;
  }

  /**
   * Builds one result page: a heading with a toggle to the other result page, a friends or share
   * button with a caption along the bottom, and the leaderboard rows between the two spacers.
   * local picks string 38 and ACTION_SHOW_DEFAULT, otherwise 37 and ACTION_SHOW_ALTERNATE, and
   * also selects which rows Leaderboard returns.
   */
  private LayoutContainer createResultPage(boolean local) {
    LayoutContainer page = new LayoutContainer(8, 0, 0, 1280, viewportHeight, 0, 0, 0);
    // y walks up from the page bottom while top walks down from the heading; the list takes the
    // height left between them.
    int y = viewportHeight;

    Actor title = new Actor(-1, 9, -1, 1);
    title.applyHeadingStyle();
    if (local) {
      title.setText(StringTable.getString(38));
    } else {
      title.setText(StringTable.getString(37));
    }
    page.addChild(title, 640, 0, 16);

    Actor toggleBtn;
    if (local) {
      toggleBtn = new Actor(ACTION_SHOW_DEFAULT, 6, 548, 1);
    } else {
      toggleBtn = new Actor(ACTION_SHOW_ALTERNATE, 6, 547, 1);
    }
    toggleBtn.setFrames(44, 45);
    page.addChild(toggleBtn, 1280 - PADDING, (title.getHeight() >> 1) + 0, 3);

    int top = title.getHeight() + 0;
    Actor spacer2 = new Actor(-1, 13, -1, 1);
    page.addChild(spacer2, 640, top, 16);
    top += PADDING;

    int listBottom;
    // When the leaderboard is available, the button shares the score and its caption depends on
    // unreported achievements; otherwise it triggers ACTION_FRIENDS with caption 44.
    if (Leaderboard.isAvailable()) {
      Actor friendsBtn = new Actor(ACTION_SHARE, 6, 546, 1);
      friendsBtn.setFlags(57344);
      friendsBtn.setFrames(44, 45);

      Actor text = new Actor(-1, 9, -1, 1);
      if (AchievementSet.hasUnreported()) {
        text.setText(StringTable.getString(42));
      } else {
        text.setText(StringTable.getString(43));
      }
      int btnHeight = friendsBtn.getHeight();
      int groupWidth = friendsBtn.getWidth() + PADDING + text.getWidth();

      // Subtraction binds before the shift, so this is (1280 - groupWidth) / 2, which centres
      // button, gap and caption together; a 400-wide group starts at 440.
      int startX = 1280 - groupWidth >> 1;
      page.addChild(friendsBtn, startX, y, 49);
      // The caption starts after the button and the gap, half a button height above the bottom
      // line y.
      page.addChild(text, startX + PADDING + friendsBtn.getWidth(), y - (btnHeight >> 1), 1);
      y -= PADDING + btnHeight;
      Actor spacer = new Actor(-1, 13, -1, 1);
      page.addChild(spacer, 640, y, 16);
      listBottom = y - PADDING;
    } else {
      Actor friendsBtn = new Actor(ACTION_FRIENDS, 6, 546, 1);
      friendsBtn.setFlags(57344);
      friendsBtn.setFrames(44, 45);

      Actor text = new Actor(-1, 9, -1, 1);
      text.setText(StringTable.getString(44));

      int btnHeight = friendsBtn.getHeight();
      int groupWidth = friendsBtn.getWidth() + PADDING + text.getWidth();

      int startX = 1280 - groupWidth >> 1;
      page.addChild(friendsBtn, startX, y, 49);
      page.addChild(text, startX + PADDING + friendsBtn.getWidth(), y - (btnHeight >> 1), 1);
      y -= PADDING + btnHeight;
      Actor spacer = new Actor(-1, 13, -1, 1);
      page.addChild(spacer, 640, y, 16);
      listBottom = y - PADDING;
    }

    // The list height is the space between the upper spacer plus padding and the lower padding;
    // top 80 and listBottom 500 give 420.
    int scrollHeight = listBottom - top;
    scoreFriends = new LayoutContainer(50, 0, 0, 1280, scrollHeight, 0, 0, 3);
    int rowY = 0;
    // Rows are stacked with no gaps from y 0, and getCount is read again on each pass.
    for (int i = 0; i < Leaderboard.getCount(local); i++) {
      Actor row = new Actor(-1, 15, -1, 1);
      row.setTitle(Leaderboard.getTitle(i, local));
      row.setName(Leaderboard.getName(i, local));
      row.setScore(Leaderboard.getScore(i, local));
      scoreFriends.addChild(row, 0, rowY, 17);
      rowY += row.getHeight();
    }
    scoreFriends.layoutChildren();

    Actor scrollFacade = new Actor(-1, 14, -1, 1);
    scrollFacade.setContent(scoreFriends);
    page.addChild(scrollFacade, 0, top, 17);

    return page;
  }

  /**
   * Handles at most one click per call. The clicked actor is cleared first so it is not processed
   * twice, and its id picks the action.
   */
  private void handleEvent(PopupWindow popupWindow) {
    Actor clickedAction = popupWindow.getLastClicked();
    if (clickedAction != null) {
      popupWindow.clearLastClicked();
      switch(clickedAction.getId()) {
        case ACTION_FRIENDS: {
          // Friends can be opened only while the leaderboard is unavailable and idle;
          // completedAction then sends the waiting state to STATE_RELOAD.
          if (!Leaderboard.isAvailable()
              && !Leaderboard.isRequestPending()
              && !Leaderboard.isFlowActive()) {
            completedAction = true;
            Leaderboard.clearError();
            Leaderboard.openFriends();
          }
          break;
        }

        case ACTION_SHARE: {
          if (Leaderboard.isAvailable()) {
            // Built from string 49 and the total, then 50, the 1-based step, 51, the 1-based level
            // and a full stop.
            String shareText = StringTable.getString(49) + totalScore;
            shareText += StringTable.getString(50) + (stepIndex + 1) + StringTable.getString(51) + (tileMapLevel + 1) + ".";

            // Titles are added only when no achievement is unreported; string 53 follows when more
            // than one is newly earned, otherwise 52.
            if (!AchievementSet.hasUnreported()) {
              int newAchievements = AchievementSet.countNewlyEarned();
              if (newAchievements > 1) {
                shareText += StringTable.getString(53);
              } else {
                shareText += StringTable.getString(52);
              }
              AchievementSet.saveSnapshot();

              // Titles are joined with ", " and the last one with string 54.
              boolean first = true;
              // Reads one entry ahead so the last title is known. With A, B and C earned this
              // yields A, then ", B", then string 54 and C; with A and B it yields A, then string
              // 54 and B; a single title stands alone.
              int achievementIndex = AchievementSet.claimNextEarned();
              while (achievementIndex >= 0) {
                int nextIndex = AchievementSet.claimNextEarned();
                if (nextIndex != -1) {
                  if (!first) {
                    shareText += ", ";
                  }
                  first = false;
                } else if (newAchievements > 1) {
                  shareText += StringTable.getString(54);
                }
                shareText += StringTable.getString(AchievementSet.getEntryTitleId(achievementIndex));
                achievementIndex = nextIndex;
              }
            }

            Leaderboard.shareScore(shareText);
          }
          break;
        }

        case ACTION_SHOW_ALTERNATE: {
          // Local flag 16 is true while the alternate page is chosen and false for the default
          // page.
          FlagBits.setLocalFlag(16, true);
          this.setCurrentPage(alternatePage);
          break;
        }

        case ACTION_SHOW_DEFAULT: {
          FlagBits.setLocalFlag(16, false);
          this.setCurrentPage(defaultPage);
          break;
        }

        default:
          break;
      }

    }
  }

  /**
   * Only records the target page; the slide in update performs the swap, and choosing the page
   * already targeted changes nothing.
   */
  private void setCurrentPage(LayoutContainer newPage) {
    if (currentPage != newPage) {
      currentPage = newPage;
    }

  }

  /**
   * Builds the message page: heading 39 and a spacer at the top, a button with the ACTION_FRIENDS
   * id and a spacer at the bottom, and the text wrapped to 960 pixels in the height left between
   * them.
   */
  private void showMessage(String text) {
    messagePage = new LayoutContainer(7, 0, 0, 1280, viewportHeight, 0, 0, 0);
    int y = viewportHeight;

    Actor title = new Actor(-1, 9, -1, 1);
    title.applyHeadingStyle();
    title.setText(StringTable.getString(39));
    messagePage.addChild(title, 640, 0, 16);
    int top = title.getHeight() + 0;
    Actor spacer1 = new Actor(-1, 13, -1, 1);
    messagePage.addChild(spacer1, 640, top, 16);
    top += PADDING;

    Actor icon = new Actor(ACTION_FRIENDS, 6, 546, 1);
    icon.setFlags(57344);
    icon.setFrames(44, 45);
    messagePage.addChild(icon, 640, y, 48);
    y -= icon.getHeight() + PADDING;
    Actor spacer2 = new Actor(-1, 13, -1, 1);
    messagePage.addChild(spacer2, 640, y, 16);
    y -= PADDING;

    Actor msg = new Actor(-1, 3, -1, 1);
    msg.setWrappedText(text, 1, 960, y - top, 0, 2);
    messagePage.addChild(msg, 640, top, 16);
  }

  /**
   * Moves displayCount one step toward targetValue per call. It returns true only when the call
   * finds them already equal, which also stops the count sound; the first step starts that sound.
   */
  private boolean advanceCounter(int targetValue) {
    boolean finished;
    if (displayCount == targetValue) {
      finished = true;
      if (soundId != 0) {
        SoundManager.stopSound(soundId);
        soundId = 0;
      }
    } else {
      finished = false;
      if (soundId == 0) {
        soundId = SoundEffects.startSoundFull(22);
      }

      // Count up by the largest power of ten below the remaining difference.
      for (int step = COUNT_STEP_SLOW; step >= 1; step /= COUNT_STEP_FAST) {
        // Takes 100 while more than 100 remain, then 10, then 1, and snaps to the target once at
        // most 1 remains or the count has passed it. From 0 to 250 this gives 100, 200, 210 … 240,
        // 241 … 249, 250.
        if (step < targetValue - displayCount) {
          displayCount += step;
          break;
        }

        if (step == 1) {
          displayCount = targetValue;
          break;
        }
      }

      // Realigned after every change because the text width changes.
      valueActor.setText(LayoutUtil.formatThousands(displayCount));
      LayoutContainer.alignChild(valueActor, labelCenterX + labelGap, labelY, 1);
    }

    return finished;
  }

  /**
   * Queues a caption change: isTransitionDone restarts the label animations on its next call and
   * shows stringId at the midpoint.
   */
  private void setMessageId(int stringId) {
    labelInitialized = true;
    labelSwapped = false;
    messageId = stringId;
  }

  /**
   * Replaces messagePage with string 40 wrapped over the whole viewport; it is shown while the
   * leaderboard is selected again.
   */
  private void createHintPage() {
    messagePage = new LayoutContainer(1, 0, 0, 1280, viewportHeight, 0, 0, 0);

    Actor msg = new Actor(-1, 3, -1, 1);
    msg.setWrappedText(StringTable.getString(40), 1, 1280, viewportHeight, 0, 2);
    messagePage.addChild(msg, 0, 0, 17);
  }

  /**
   * Runs one step of the caption transition and returns true when it ends. labelSlide is the sine
   * of 90 minus the animation progress in degrees, and the two actors are placed labelOffset in
   * from the left and right edges. At 65536 the offset is 620, matching the constructor's 640 ∓
   * 20; at 0 they sit at 0 and 1280.
   */
  private boolean isTransitionDone() {
    if (labelInitialized) {
      labelInitialized = false;
      labelActor.setState(0);
      valueActor.setState(0);
    }

    int labelSlide = AngleTable.getSine(90 - (labelActor.getAnimationProgress() * 90 >> 16));
    int labelOffset = (labelCenterX - labelGap) * labelSlide >> 16;
    LayoutContainer.alignChild(labelActor, labelOffset, labelY, 3);
    LayoutContainer.alignChild(valueActor, 1280 - labelOffset, labelY, 1);

    // The new caption and a zero value go in when labelSlide reaches 0, then the animations
    // restart. Only after that swap can a labelSlide of 65536 end the transition, so the first
    // call cannot finish early.
    if (!labelSwapped) {
      // Swap in the new caption once the labels have slid out completely.
      if (labelSlide == 0) {
        labelSwapped = true;
        labelActor.setText(StringTable.getString(messageId));
        valueActor.setText(LayoutUtil.formatThousands(0));
        labelActor.setState(1);
        valueActor.setState(1);
      }
    } else if (labelSlide == 65536) {
      return true;
    }
    return false;
  }

  /**
   * Stops every instance of sound 22 and clears soundId, so advanceCounter starts a fresh one if
   * counting resumes.
   */
  public final void stopCounterSound() {
    SoundManager.stopAllOf(22);
    soundId = 0;
  }

  /**
   * State steps run only when the popup window id is 2 and no pause is left. The slide, click
   * handling and filter button run on every call.
   */
  public final void update(int x_frac, PopupWindow popupWindow) {
    if (popupWindow.getWindowId() == 2) {
      if (pauseTimer > 0) {
        pauseTimer -= 4;
        if (pauseTimer < 0) {
          pauseTimer = 0;
        }
      } else {
        boolean finished;
        switch(state) {
          case STATE_LOAD_SCORE: {
            Leaderboard.clearError();
            Leaderboard.select(totalScore, tileMapLevel, stepIndex);
            state = STATE_WAIT_SCORE;
          }
          break;

          case STATE_WAIT_SCORE: {
            // Counting begins once the popup state reaches 2, starting with caption 34.
            if (popupWindow.getState() == 2) {
              state = STATE_SET_HAPPINESS;
              this.setMessageId(34);
            }
            break;
          }

          case STATE_SET_HAPPINESS: {
            if (isTransitionDone()) {
              displayCount = 0;
              state = STATE_COUNT_HAPPY;
            }
            break;
          }

          case STATE_COUNT_HAPPY: {
            // The target is the rating display's value times 1000; the state also waits for that
            // display to stop animating.
            finished = this.advanceCounter(valueLabel.getRatingDisplay().getValue() * 1000);
            if (!valueLabel.getRatingDisplay().isAnimating() && finished) {
              state = STATE_SET_SPEED;
              pauseTimer = 1000;
              this.setMessageId(35);
            }
            break;
          }

          case STATE_SET_SPEED: {
            if (isTransitionDone()) {
              displayCount = 0;
              state = STATE_COUNT_SPEED;
            }
            break;
          }

          case STATE_COUNT_SPEED: {
            finished = this.advanceCounter(levelTimeLimit);
              if (finished) {
                state = STATE_SET_TOTAL;
                pauseTimer = 1000;
                this.setMessageId(36);
              }
              break;
          }

          case STATE_SET_TOTAL: {
            if (isTransitionDone()) {
              displayCount = 0;
              state = STATE_COUNT_TOTAL;
            }
            break;
          }

          case STATE_COUNT_TOTAL: {
            finished = this.advanceCounter(totalScore);
            if (finished) {
              state = STATE_AWAIT_LOAD;
              pauseTimer = 1000;
            }
            break;
          }

          case STATE_AWAIT_LOAD: {
            if (!Leaderboard.isFlowActive()) {
              // State 0 builds both result pages and shows alternatePage when its list has more
              // than one entry. States 1 and 2 show a message, with 2 appending the taken error
              // text; any other value keeps waiting.
              switch(Leaderboard.getState()) {
                case 0: {
                  defaultPage = createResultPage(false);
                  alternatePage = createResultPage(true);
                  if (Leaderboard.getCount(true) > 1) {
                    setCurrentPage(alternatePage);
                  } else {
                    setCurrentPage(defaultPage);
                  }
                  state = STATE_SHOW_MAIN;
                  break;
                }

                case 1: {
                  this.showMessage(StringTable.getString(45));
                  setCurrentPage(messagePage);
                  state = STATE_SHOW_ERROR;
                  break;
                }

                case 2: {
                  this.showMessage(StringTable.getString(41) + Leaderboard.takeError());
                  setCurrentPage(messagePage);
                  state = STATE_SHOW_ERROR;
                  break;
                }

                default:
                  break;
              }
            }
            break;
          }

          case STATE_SHOW_ERROR: {
            if (completedAction) {
              state = STATE_RELOAD;
              completedAction = false;
              createHintPage();
              setCurrentPage(messagePage);
            }
            break;
          }

          case STATE_SHOW_MAIN: {
            if (completedAction) {
              state = STATE_RELOAD;
              completedAction = false;
              createHintPage();
              setCurrentPage(messagePage);
            }
            break;
          }

          case STATE_RELOAD: {
            // Selects again only when no request is pending and no flow is active, then returns to
            // STATE_AWAIT_LOAD.
            if (!Leaderboard.isRequestPending() && !Leaderboard.isFlowActive()) {
              Leaderboard.select(totalScore, tileMapLevel, stepIndex);
              state = STATE_AWAIT_LOAD;
            }
            break;
          }

          default:
            break;
        }
      }
    }

    // Slide the viewport out, swap in the current page, then slide it back in.
    if (currentPage != viewportSlot.getContent()) {
      // Progress rises by 720 per call, reaching 65536 in 92 calls, and afterwards falls by 720
      // per call. slideProgress * 90 >> 16 maps it to 0..90 degrees, and the x position is (65536
      // - sine) * 1280 >> 16.
      if (slideProgress < 65536) {
        slideProgress += 720;
        if (slideProgress >= 65536) {
          slideProgress = 65536;
          // The new page is installed and refreshed only at the clamp, so the swap happens at the
          // far end of the slide.
          viewportSlot.setContent(currentPage);
          currentPage.refresh();
        }

        int slideIn = 65536 - AngleTable.getSine(slideProgress * 90 >> 16);
        LayoutContainer.alignChild(viewportSlot, slideIn * 1280 >> 16, viewportTop, 17);
      }
    } else if (slideProgress > 0) {
      slideProgress -= 720;
      if (slideProgress <= 0) {
        slideProgress = 0;
      }

      int slideIn = 65536 - AngleTable.getSine(slideProgress * 90 >> 16);
      LayoutContainer.alignChild(viewportSlot, slideIn * 1280 >> 16, viewportTop, 17);
    }

    // Clicks are handled after the state step and the slide, so a page chosen here starts moving
    // on the next call.
    handleEvent(popupWindow);

    if (Leaderboard.isRequestPending()) {
      filterBtn.setState(1);
    } else {
      filterBtn.setState(0);
    }
  }

  public final LayoutContainer getRootLayer() {
    return rootContainer;
  }
}
