/*
 * Runs an end-of-level results screen with a root layout, navigation buttons, and a sliding holder
 * that shows one page at a time. The constructor builds the first page: a chapter/stage label, a
 * rating animation, a hint, and a title/value pair. `update` is called every frame and, while the
 * dialog id is 2, steps a state machine. It counts three values up with sound, then asks
 * `LeaderboardManager` for a board and builds leaderboard, message or help pages. Methods pick a
 * page by setting `currentPage`, and `update` animates the holder until its panel matches.
 */
package app.game.screen;

import app.audio2.AudioEngine;
import game.minesweeper.AchievementTable;
import game.minesweeper.BoardState;
import game.minesweeper.OptionFlags;
import app.game.engine.LayoutUtils;
import app.game.engine.LeaderboardManager;
import app.game.engine.SoundGroups;
import app.game2.GameScene;
import app.ui.LayoutContainer;
import app.ui.Widget;
import app.graphics2.TextureStore;
import app.tables.AngleTable;
import app.tables.LcgRandom;
import app.tables.StringTable;

public final class MenuScreen {
	private LayoutContainer currentPage;
	private Widget soundToggle;
	private LayoutContainer levelSelectPage;
	private LayoutContainer root;
	private LayoutContainer normalPage;
	private LayoutContainer alternatePage;
	private LayoutContainer messagePage;
	private Widget pageSlider;
	private LayoutContainer listPage;
	/**
	 * Step of the sequence in `update`, 0 to 11. A value with no case does nothing.
	 */
	private int state = 0;
	/**
	 * Pause before the next state step, reduced by 4 per `update` call. The value 1000 therefore
	 * waits 250 calls.
	 */
	private int delayTicks = 0;
	private Widget valueLabel2;
	private Widget titleLabel;
	private Widget levelCountLabel;
	/**
	 * Number currently written into `valueLabel2`. Each state that finishes a slide resets it to 0
	 * so the next count starts from zero.
	 */
	private int displayedValue;
	/**
	 * Handle of the counting sound. 0 means none is held, so `updateValue` queries group 22 only
	 * on its first step and stops the sound when the target is reached.
	 */
	private int soundHandle = 0;
	private int chapter;
	private int stage;
	/**
	 * `warmupTicks` is the map score and `totalTicks` adds rating times 1000. For example, score
	 * 2400 and rating 3 give 5400.
	 */
	private int warmupTicks;
	private int extraTicks;
	private int totalTicks;
	private boolean resetPending;
	private int messageId;
	private boolean messageStarted = false;
	/**
	 * Slide progress from 0 to 65536, moved 720 per `update` call. A full run therefore takes 92
	 * calls.
	 */
	private int slideOffset;
	private boolean actionReady = false;

	private final int margin;
	private final int contentHeight;
	private final int innerHeight;
	private final int headerHeight;
	private final int logoY;
	private int centerX;
	private int valueY;
	private int edgeMargin;

	public MenuScreen() {
		this.chapter = BoardState.getCurrentRow();
		this.stage = GameScene.getCurrentLevel();
		this.warmupTicks = GameScene.getMap().getScore();
		this.extraTicks = GameScene.getMap().getRating() * 1000;
		this.totalTicks = this.warmupTicks + this.extraTicks;
		this.margin = 16;

		// The header is sprite 503's height plus a margin above and below. `contentHeight` is what
		// remains of the 480-pixel height.
		this.headerHeight = TextureStore.getSpriteHeight(503) + this.margin * 2;
		this.contentHeight = 480 - this.headerHeight;
		this.innerHeight = this.contentHeight - this.margin * 2;
		this.logoY = this.margin;
		int bottomY = 480 - this.margin;

		this.root = new LayoutContainer(21, 0, 0, 854, 480, 854, 480, 0);
		this.pageSlider = new Widget(-1, 14, -1, 1);

		Widget leftArrow = new Widget(2, 1, 10, 1);
		Widget rightArrow = new Widget(3, 1, 9, 1);
		Widget checkButton = new Widget(1, 1, 11, 1);

		this.root.addChild(leftArrow, this.margin, bottomY, 49);
		// With a next level there are three buttons: left at the margin, the right arrow at the
		// centre x 427, and the check button at the right edge. Otherwise the right arrow takes
		// the right edge.
		if (GameScene.hasNextLevel()) {
			this.root.addChild(rightArrow, 427, bottomY, 48);
			this.root.addChild(checkButton, 854 - this.margin, bottomY, 51);
		} else {
			this.root.addChild(rightArrow, 854 - this.margin, bottomY, 51);
		}

		this.root.addChild(this.pageSlider, 0, 0, 17);
		this.root.addChild(new Widget(-1, 13, -1, 1), 427, this.contentHeight, 0);
		this.soundToggle = new Widget(-1, 16, 545, 0);
		this.root.addChild(this.soundToggle, 854 - this.margin, this.contentHeight - this.margin, 51);
		this.root.layoutColumn(1);

		this.levelSelectPage = new LayoutContainer(20, 0, 0, 854, this.innerHeight, 0, 0, 3);
		Widget levelLabel = new Widget(-1, 9, -1, 1);
		levelLabel.resetFont();
		levelLabel.setFontText(StringTable.getString(32) + (this.chapter + 1) + " - " + (this.stage + 1) + StringTable.getString(33));
		this.levelCountLabel = new Widget(-1, 8, -1, 1);
		this.levelCountLabel.setAnimationFrame(GameScene.getMap().getRating());

		// Adds `nextShort()*5>>16` to `rating*5`. For a 16-bit unsigned value this gives 0..4, so
		// each rating picks one of five strings starting at `12 + rating*5`.
		int randomIndex = GameScene.getMap().getRating() * 5 + (LcgRandom.nextShort() * 5 >> 16);
		Widget valueHint = new Widget(-1, 9, -1, 1);
		valueHint.setFontText(StringTable.getString(randomIndex + 12));

		this.titleLabel = new Widget(-1, 9, -1, 0);
		this.titleLabel.setFontText(StringTable.getString(34));
		this.valueLabel2 = new Widget(-1, 9, -1, 0);
		this.valueLabel2.setFontText(LayoutUtils.formatThousands(0));

		int levelCountHeight = this.levelCountLabel.getHeight();
		this.levelSelectPage.addChild(levelLabel, 427, 0, 0);
		// Places the row at 1.5 times the label height (384/256). For example, height 40 gives
		// `rowY` 60.
		int rowY = levelCountHeight * 384 >> 8;
		this.levelSelectPage.addChild(this.levelCountLabel, 427 - this.margin, rowY, 3);
		this.levelSelectPage.addChild(valueHint, 427 + this.margin, rowY, 1);

		rowY += levelCountHeight;
		this.centerX = 427;
		this.edgeMargin = this.margin;
		// Title and value sit `margin` pixels either side of x 427. `updateValue` and
		// `updateSlide` reuse `centerX` and `edgeMargin` to re-place them.
		this.levelSelectPage.addChild(this.titleLabel, 427 - this.margin, rowY, 3);
		this.levelSelectPage.addChild(this.valueLabel2, 427 + this.margin, rowY, 1);
		this.levelSelectPage.centerVertically();
		// Read after `centerVertically`, so later re-layouts keep the row the page settled on.
		this.valueY = this.valueLabel2.getY();

		LayoutContainer startPage = this.levelSelectPage;
		this.pageSlider.setPanel(startPage);
		this.root.refresh();
		LayoutContainer.layoutChild(this.pageSlider, 0, this.logoY, 17);
		this.currentPage = startPage;
	}

	/**
	 * Builds a leaderboard page with a header, divider, list and footer. The flag picks title 38
	 * or 37 and toggle id 7 or 6, which `handleButton` maps to the opposite page. The footer shows
	 * a share button (id 5) when logged in, otherwise a login button (id 4).
	 */
	private LayoutContainer createPage(boolean replayLeaderboard) {
		LayoutContainer page = new LayoutContainer(8, 0, 0, 854, this.innerHeight, 0, 0, 0);
		int bottomY = this.innerHeight;
		Widget titleLabel = new Widget(-1, 9, -1, 1);
		titleLabel.resetFont();
		if (replayLeaderboard) {
			titleLabel.setFontText(StringTable.getString(38));
		} else {
			titleLabel.setFontText(StringTable.getString(37));
		}
		page.addChild(titleLabel, 427, 0, 16);

		Widget toggleButton = replayLeaderboard ? new Widget(7, 6, 548, 1) : new Widget(6, 6, 547, 1);
		toggleButton.setSoundIds(44, 45);
		page.addChild(toggleButton, 854 - this.margin, (titleLabel.getHeight() >> 1) + 0, 3);

		int currentY = 0 + titleLabel.getHeight();
		page.addChild(new Widget(-1, 13, -1, 1), 427, currentY, 16);
		currentY += this.margin;

		int listBottom;
		Widget infoLabel;
		if (LeaderboardManager.isLoggedIn()) {
			Widget shareButton = new Widget(5, 6, 546, 1);
			shareButton.setOpacity(57344);
			shareButton.setSoundIds(44, 45);
			infoLabel = new Widget(-1, 9, -1, 1);
			if (AchievementTable.isSynced()) {
				infoLabel.setFontText(StringTable.getString(42));
			} else {
				infoLabel.setFontText(StringTable.getString(43));
			}

			int buttonHeight = shareButton.getHeight();
			// Centres the button, gap and label as one group. For example, button 100 and label
			// 300 give `(854 - 416) >> 1 = 219`.
			int infoX = (854 - (shareButton.getWidth() + this.margin + infoLabel.getWidth())) >> 1;
			page.addChild(shareButton, infoX, bottomY, 49);
			// The label starts one margin after the button and is vertically centred on it,
			// because the button is anchored at `bottomY`.
			page.addChild(infoLabel, infoX + this.margin + shareButton.getWidth(), bottomY - (buttonHeight >> 1), 1);
			// The footer divider sits one margin above the button. The list then ends a further
			// margin above that divider.
			int footerY = bottomY - (this.margin + buttonHeight);
			page.addChild(new Widget(-1, 13, -1, 1), 427, footerY, 16);
			listBottom = footerY - this.margin;
		} else {
			Widget loginButton = new Widget(4, 6, 546, 1);
			loginButton.setOpacity(57344);
			loginButton.setSoundIds(44, 45);
			infoLabel = new Widget(-1, 9, -1, 1);
			infoLabel.setFontText(StringTable.getString(44));

			int buttonHeight = loginButton.getHeight();
			int infoX = (854 - (loginButton.getWidth() + this.margin + infoLabel.getWidth())) >> 1;
			page.addChild(loginButton, infoX, bottomY, 49);
			page.addChild(infoLabel, infoX + this.margin + loginButton.getWidth(), bottomY - (buttonHeight >> 1), 1);
			int footerY = bottomY - (this.margin + buttonHeight);
			page.addChild(new Widget(-1, 13, -1, 1), 427, footerY, 16);
			listBottom = footerY - this.margin;
		}

		// Scrollable list of leaderboard entries between the header and footer dividers
		this.listPage = new LayoutContainer(50, 0, 0, 854, listBottom - currentY, 0, 0, 3);
		int listY = 0;
		// `getCount` is re-read on every pass. The list holds one row per entry, each stacked
		// below the previous at its own height.
		for (int i = 0; i < LeaderboardManager.getCount(replayLeaderboard); ++i) {
			Widget entry = new Widget(-1, 15, -1, 1);
			entry.setRank(LeaderboardManager.getRankLabel(i, replayLeaderboard));
			entry.setPlayerName(LeaderboardManager.getPlayerName(i, replayLeaderboard));
			entry.setScore(LeaderboardManager.getScoreText(i, replayLeaderboard));
			this.listPage.addChild(entry, 0, listY, 17);
			listY += entry.getHeight();
		}

		// The list is sized to its rows before being put in a scroller. The scroller, not the
		// page, holds the list at `currentY`.
		this.listPage.fitToContent();
		Widget listScroller = new Widget(-1, 14, -1, 1);
		listScroller.setPanel(this.listPage);
		page.addChild(listScroller, 0, currentY, 17);
		return page;
	}

	/**
	 * Handles at most one pressed widget per call and clears it first, so a press acts once. Ids 4
	 * and 5 work with `LeaderboardManager`. Ids 6 and 7 switch boards and record the choice in
	 * temporary flag 16.
	 */
	private void handleButton(Dialog dialog) {
		Widget pressed = dialog.getPressed();
		if (pressed != null) {
			dialog.clearPressed();
			switch (pressed.getWidgetId()) {
				case 4: {
					// Login goes ahead only when not logged in, with no request pending and not
					// busy. `actionReady` then lets state 9 or 10 move to state 11.
					if (!LeaderboardManager.isLoggedIn() && !LeaderboardManager.checkRequest() && !LeaderboardManager.isBusy()) {
						this.actionReady = true;
						LeaderboardManager.init();
						LeaderboardManager.loadBoards();
					}
					break;
				}
				case 5: {
					if (LeaderboardManager.isLoggedIn()) {
						// Share text holds the total, then stage and chapter shifted to 1-based
						// numbers.
						String message = StringTable.getString(49) + this.totalTicks;
						message = message + StringTable.getString(50) + (this.stage + 1) + StringTable.getString(51) + (this.chapter + 1) + ".";
						// The loop reads one title ahead to know which is last. With a, b, c it
						// appends "a", then ", b", then string 54 and "c". With two titles it
						// appends "a", string 54, "b". A single title gets no separator.
						if (!AchievementTable.isSynced()) {
							int remaining = AchievementTable.countNewlyUnlocked();
							message = remaining > 1 ? message + StringTable.getString(53) : message + StringTable.getString(52);
							AchievementTable.stagePending();
							boolean first = true;
							int pending = AchievementTable.takePending();
							while (pending >= 0) {
								int nextPending = AchievementTable.takePending();
								if (nextPending != -1) {
									if (!first) {
										message = message + ", ";
									}
									first = false;
								} else if (remaining > 1) {
									message = message + StringTable.getString(54);
								}
								message = message + StringTable.getString(AchievementTable.getTitleId(pending));
								pending = nextPending;
							}
						}
						LeaderboardManager.postToFacebook(message);
					}
					break;
				}
				case 6: {
					OptionFlags.setTempFlag(16, true);
					this.setPage(this.alternatePage);
					break;
				}
				case 7: {
					OptionFlags.setTempFlag(16, false);
					this.setPage(this.normalPage);
					break;
				}
			}
		}
	}

	/**
	 * Only records the wanted page. `update` sees it differ from the slider's panel and runs the
	 * slide that installs it.
	 */
	private void setPage(LayoutContainer page) {
		if (this.currentPage != page) {
			this.currentPage = page;
		}
	}

	/**
	 * Replaces `messagePage` with a title, dividers, a 640-wide text area and a bottom button.
	 * That button has id 4, so pressing it takes the login path in `handleButton`.
	 */
	private void showMessage(String text) {
		this.messagePage = new LayoutContainer(7, 0, 0, 854, this.innerHeight, 0, 0, 0);
		int bottomY = this.innerHeight;
		Widget titleLabel = new Widget(-1, 9, -1, 1);
		titleLabel.resetFont();
		titleLabel.setFontText(StringTable.getString(39));
		this.messagePage.addChild(titleLabel, 427, 0, 16);

		int currentY = 0 + titleLabel.getHeight();
		this.messagePage.addChild(new Widget(-1, 13, -1, 1), 427, currentY, 16);
		currentY += this.margin;

		Widget backButton = new Widget(4, 6, 546, 1);
		backButton.setOpacity(57344);
		backButton.setSoundIds(44, 45);
		this.messagePage.addChild(backButton, 427, bottomY, 48);

		// The text area spans from below the top divider to one margin above the lower divider.
		int textBottom = bottomY - (backButton.getHeight() + this.margin);
		this.messagePage.addChild(new Widget(-1, 13, -1, 1), 427, textBottom, 16);
		textBottom -= this.margin;

		Widget textArea = new Widget(-1, 3, -1, 1);
		textArea.initTextArea(text, 1, 640, textBottom - currentY, 0, 2);
		this.messagePage.addChild(textArea, 427, currentY, 16);
	}

	// Counts the shown value towards the target in steps of 100, 10 or 1; returns true once it is reached
	private boolean updateValue(int target) {
		if (this.displayedValue != target) {
			// Only the first step of a count queries a sound, because the handle stays non-zero
			// until the target is reached.
			if (this.soundHandle == 0) {
				this.soundHandle = SoundGroups.queryLevel(22);
			}

			// Takes the largest step strictly below the gap. Counting 0 to 250 goes 100, 200, 210
			// … 240, 241 … 249, then reaches 250 when the `step == 1` branch sets it exactly. A
			// target below the shown value matches no step, so the value jumps straight to it.
			for (int step = 100; step >= 1; step /= 10) {
				if (step < target - this.displayedValue) {
					this.displayedValue += step;
					break;
				}
				if (step == 1) {
					this.displayedValue = target;
					break;
				}
			}

			// Re-laid out on every step because the formatted text changes width.
			this.valueLabel2.setFontText(LayoutUtils.formatThousands(this.displayedValue));
			LayoutContainer.layoutChild(this.valueLabel2, this.centerX + this.edgeMargin, this.valueY, 1);
			return false;
		}

		if (this.soundHandle != 0) {
			AudioEngine.stop(this.soundHandle);
			this.soundHandle = 0;
		}
		return true;
	}

	/**
	 * Arms `updateSlide`. Its next call clears both labels' mode flags, and the new text is held
	 * back until the labels reach the edges.
	 */
	private void scheduleMessage(int messageId) {
		this.resetPending = true;
		this.messageStarted = false;
		this.messageId = messageId;
	}

	private void buildHelpPage() {
		this.messagePage = new LayoutContainer(1, 0, 0, 854, this.innerHeight, 0, 0, 0);
		Widget help = new Widget(-1, 3, -1, 1);
		help.initTextArea(StringTable.getString(40), 1, 854, this.innerHeight, 0, 2);
		this.messagePage.addChild(help, 0, 0, 17);
	}

	// Slides the title and value labels out, swaps in the scheduled text, and slides them back in
	private boolean updateSlide() {
		if (this.resetPending) {
			this.resetPending = false;
			this.titleLabel.setModeFlags(0);
			this.valueLabel2.setModeFlags(0);
		}

		// Turns the title's fade into degrees from 90 down to 0. The sine comes back scaled so
		// that 65536 is treated as fully placed and 0 as at the edges. Offset is `411 * sine >>
		// 16`, so sine 65536 puts the title at x 411 and the value at 443, and sine 0 puts them at
		// 0 and 854.
		int fraction = 90 - (this.titleLabel.getFade() * 90 >> 16);
		int angle = AngleTable.sine(fraction);
		int offset = (this.centerX - this.edgeMargin) * angle >> 16;
		LayoutContainer.layoutChild(this.titleLabel, offset, this.valueY, 3);
		LayoutContainer.layoutChild(this.valueLabel2, 854 - offset, this.valueY, 1);

		if (!this.messageStarted) {
			// Text is swapped only when the labels reach the edges. Mode flags 1 are then set, and
			// the method reports done once the sine is back to 65536.
			if (angle == 0) {
				this.messageStarted = true;
				this.titleLabel.setFontText(StringTable.getString(this.messageId));
				this.valueLabel2.setFontText(LayoutUtils.formatThousands(0));
				this.titleLabel.setModeFlags(1);
				this.valueLabel2.setModeFlags(1);
			}
		} else if (angle == 65536) {
			return true;
		}

		return false;
	}

	/**
	 * Stops every sound in group 22 and forgets the handle, so a later count queries a fresh one.
	 */
	public final void stopSound() {
		AudioEngine.stopAllOf(22);
		this.soundHandle = 0;
	}

	/**
	 * The state machine runs only while the dialog id is 2, and a pending delay takes the whole
	 * step. The page slide, button handling and `soundToggle` flags run on every call.
	 */
	public final void update(int frame, Dialog dialog) {
		if (dialog.getId() == 2) {
			if (this.delayTicks > 0) {
				this.delayTicks -= 4;
				if (this.delayTicks < 0) {
					this.delayTicks = 0;
				}
			} else {
				switch (this.state) {
					case 0: {
						LeaderboardManager.init();
						LeaderboardManager.selectBoard(this.totalTicks, this.chapter, this.stage);
						this.state = 1;
						break;
					}
					case 1: {
						// Waits for the dialog to reach its state 2 before the first label slide.
						if (dialog.getState() == 2) {
							this.state = 2;
							this.scheduleMessage(34);
						}
						break;
					}
					case 2: {
						if (this.updateSlide()) {
							this.displayedValue = 0;
							this.state = 3;
						}
						break;
					}
					case 3: {
						// The target follows the rating animation's current frame times 1000. The
						// step ends only when the animation has stopped and the count has caught
						// up.
						boolean done = this.updateValue(this.levelCountLabel.getAnimation().getFrame() * 1000);
						if (!this.levelCountLabel.getAnimation().isRunning() && done) {
							this.state = 4;
							this.delayTicks = 1000;
							this.scheduleMessage(35);
						}
						break;
					}
					case 4: {
						if (this.updateSlide()) {
							this.displayedValue = 0;
							this.state = 5;
						}
						break;
					}
					case 5: {
						if (this.updateValue(this.warmupTicks)) {
							this.state = 6;
							this.delayTicks = 1000;
							this.scheduleMessage(36);
						}
						break;
					}
					case 6: {
						if (this.updateSlide()) {
							this.displayedValue = 0;
							this.state = 7;
						}
						break;
					}
					case 7: {
						if (this.updateValue(this.totalTicks)) {
							this.state = 8;
							this.delayTicks = 1000;
						}
						break;
					}
					// Waits until `LeaderboardManager` is no longer busy. Result 0 builds both
					// boards and prefers the replay board when it has more than one entry. Results
					// 1 and 2 show a message. Any other result stays in state 8.
					case 8: {
						if (!LeaderboardManager.isBusy()) {
							switch (LeaderboardManager.getState()) {
								case 0: {
									this.normalPage = this.createPage(false);
									this.alternatePage = this.createPage(true);
									if (LeaderboardManager.getCount(true) > 1) {
										this.setPage(this.alternatePage);
									} else {
										this.setPage(this.normalPage);
									}
									this.state = 10;
									break;
								}
								case 1: {
									this.showMessage(StringTable.getString(45));
									this.setPage(this.messagePage);
									this.state = 9;
									break;
								}
								case 2: {
									this.showMessage(StringTable.getString(41) + LeaderboardManager.consumeError());
									this.setPage(this.messagePage);
									this.state = 9;
									break;
								}
							}
						}
						break;
					}
					// States 9 and 10 act the same: they wait for a login press, then show the
					// help text.
					case 9: {
						if (this.actionReady) {
							this.state = 11;
							this.actionReady = false;
							this.buildHelpPage();
							this.setPage(this.messagePage);
						}
						break;
					}
					case 10: {
						if (this.actionReady) {
							this.state = 11;
							this.actionReady = false;
							this.buildHelpPage();
							this.setPage(this.messagePage);
						}
						break;
					}
					case 11: {
						// After login settles, selects the board again and returns to state 8,
						// which rebuilds the pages.
						if (!LeaderboardManager.checkRequest() && !LeaderboardManager.isBusy()) {
							LeaderboardManager.selectBoard(this.totalTicks, this.chapter, this.stage);
							this.state = 8;
						}
						break;
					}
				}
			}
		}

		// Slide the page holder out, swap in the current page, then slide it back in
		if (this.currentPage != this.pageSlider.getPanel()) {
			if (this.slideOffset < 65536) {
				this.slideOffset += 720;
				if (this.slideOffset >= 65536) {
					this.slideOffset = 65536;
					this.pageSlider.setPanel(this.currentPage);
					this.currentPage.refresh();
				}

				// Maps progress to an x position: offset 0 gives x 854, offset 65536 gives x 0,
				// and 32768 (45 degrees) gives about x 250. The panel swap happens when the offset
				// reaches 65536.
				int angle = 65536 - AngleTable.sine(this.slideOffset * 90 >> 16);
				LayoutContainer.layoutChild(this.pageSlider, angle * 854 >> 16, this.logoY, 17);
			}
		} else if (this.slideOffset > 0) {
			this.slideOffset -= 720;
			if (this.slideOffset <= 0) {
				this.slideOffset = 0;
			}

			int angle = 65536 - AngleTable.sine(this.slideOffset * 90 >> 16);
			LayoutContainer.layoutChild(this.pageSlider, angle * 854 >> 16, this.logoY, 17);
		}

		this.handleButton(dialog);
		// `soundToggle` shows mode 1 while a leaderboard request is pending and mode 0 otherwise.
		if (LeaderboardManager.checkRequest()) {
			this.soundToggle.setModeFlags(1);
		} else {
			this.soundToggle.setModeFlags(0);
		}
	}

	public final LayoutContainer getRoot() {
		return this.root;
	}
}
