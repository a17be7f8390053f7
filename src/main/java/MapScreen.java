/*
 * Runs one puzzle level as a state machine. loadLevel reads a binary map resource into a circular
 * list of actors with a sentinel head, and the player moves actors from a toolbox onto a 12-pixel
 * grid. A timed run then lets every on-map actor tick until simTimer expires, and the level is
 * judged cleared or not. Each frame, update reads key bits from GameEngine, advances the current
 * state and clamps the camera; paint then draws the map, the actors and that state's overlay,
 * while setState prepares each state's text, candidate list and soft keys. Static fields carry
 * progress from level to level: levelIndex picks a row of levelTable, and the rating screen turns
 * attempt counts into a grade and unlock limits.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen {
	// 0 = modo história
	public static int gameMode;
	/**
	 * Story-mode progress: the rating step sets it to the new levelIndex, at most 60.
	 */
	public static int currentRound = 0;
	/**
	 * Row into levelTable, which holds 80 rows of three ints; the map id is at levelIndex * 3, the
	 * goal text at +1 and the run length in updates at +2.
	 */
	public static int levelIndex = 0;

	// Por nível: [id do mapa, id do texto de objetivo, tempo de simulação]
	public static int[] levelTable = {
			155, 122, 80,
			156, 127, 60,
			157, 131, 60,
			158, 126, 60,
			159, 131, 60,

			167, 140, 60,
			168, 131, 60,
			162, 130, 60,
			193, 137, 100,
			189, 138, 60,

			177, 132, 100,
			166, 120, 80,
			169, 131, 210,
			170, 139, 60,
			188, 130, 60,

			176, 120, 120,
			160, 125, 60,
			172, 120, 60,
			171, 120, 80,
			174, 120, 100,

			161, 126, 60,
			163, 129, 80,
			178, 120, 100,
			164, 121, 60,
			180, 141, 100,

			165, 136, 60,
			173, 134, 70,
			175, 124, 100,
			187, 141, 80,
			185, 135, 160,

			186, 129, 100,
			190, 128, 80,
			224, 123, 180,
			192, 120, 110,
			221, 141, 220,

			182, 126, 90,
			183, 126, 100,
			194, 132, 280,
			196, 131, 140,
			184, 126, 100,

			179, 131, 80,
			191, 126, 120,
			195, 136, 100,
			206, 132, 100,
			207, 126, 100,

			197, 134, 80,
			198, 141, 100,
			199, 132, 120,
			200, 131, 120,
			209, 130, 100,

			215, 126, 120,
			216, 131, 120,
			203, 122, 100,
			204, 131, 130,
			201, 127, 100,

			211, 131, 100,
			208, 131, 160,
			210, 124, 150,
			202, 131, 170,
			205, 122, 180,

			214, 122, 160,
			212, 131, 100,
			213, 134, 160,
			222, 129, 340,
			220, 122, 200,

			217, 122, 240,
			223, 126, 150,
			218, 137, 60,
			219, 128, 80,
			225, 122, 160,

			227, 123, 140,
			181, 120, 120,
			230, 129, 160,
			228, 131, 150,
			231, 123, 280,

			229, 130, 160,
			232, 127, 280,
			226, 122, 190,
			233, 131, 200,
			234, 133, 220,
	};

	/**
	 * bestRound only rises, and only in story mode. bestGrade is the highest rating reached, from
	 * 1 to 20; the new-records screen shows it as a letter, so 1 shows as 'A'.
	 */
	public static int bestRound = 0;
	public static int bestGrade = 0;
	/**
	 * Bit n is set when level 60 + n is rated outside story mode; the 20 levels from index 60 to
	 * 79 give bits 0 to 19.
	 */
	public static int earnedStars = 0;
	// Ultima faixa de musica disponivel
	public static int unlockedTracks = 1;
	// Ultimo fundo disponivel
	public static int unlockedBackgrounds = 1;
	// Contagem de níveis concluídos por número de tentativas (1 a 5)
	public static int[] roundCounts = new int[5];

	// Id do texto de descrição para cada tipo de ator (-1 = sem texto)
	public static int[] textIdTable = {
			64, 96, -1, 99,
			73, 96, 99, 67,
			68, -1, 85, 89,
			90, 66, 69, 70,
			77, 71, 101, 102,
			78, 81, 100, 80,
			-1, 87, 87, 87,
			65, 88, -1, -1,
			72, 76, 82, -1,
			83, 84, 86, 91,
			92, 94, 97, -1,
			75, 79, 95, 74,
			93, 98, -1,
	};

	/**
	 * Clears story progress unless GameEngine.progressLocked is set; bestRound, bestGrade and the
	 * unlock limits stay as they are.
	 */
	public static void resetRound() {
		if (GameEngine.progressLocked)
			return;
		currentRound = 0;
		for (int i = 0; i < roundCounts.length; i++)
			roundCounts[i] = 0;
	}

	/**
	 * Raises every limit to its top value: the last of the 60 story rounds, the highest grade the
	 * rating step accepts, and all tracks and backgrounds.
	 */
	public static void initLimits() {
		bestRound = 60;
		bestGrade = 20;
		unlockedBackgrounds = GameCore.backgrounds.length;
		unlockedTracks = GameCore.musicTracks.length;
	}

	/**
	 * update and paint switch on these state codes, while setState matches the same values as
	 * plain integers; setState has no case for 12 or 14.
	 */
	public final byte stateEdit = 1;
	public final byte stateToolbox = 2;
	public final byte statePlace = 3;
	public final byte stateRun = 4;
	public final byte stateGoal = 5;
	public final byte stateTutorialToolbox = 6;
	public final byte stateResult = 7;
	public final byte stateRating = 8;
	public final byte stateNewRecords = 9;
	public final byte stateReplay = 10;
	public final byte stateAllCleared = 11;
	public final byte codeTwelve = 12;
	public final byte stateTutorialMove = 13;
	public final byte codeFourteen = 14;
	public final byte stateTutorialConfirm = 15;
	public final byte stateTutorialRun = 16;

	private Image targetImage;
	private Image actionIconImage;
	private Image rotateIconImage;
	private Image rotateAltIconImage;
	private Image extraImage;
	private Sprite arrowSprite;
	private Sprite markerSprite;
	private Sprite gradeSprite;
	private Image spawnMarkImage;
	private Image panelImage;
	public boolean tutorial;
	/**
	 * Sentinel of the circular doubly linked actor list. Its kind is -1 and it is never drawn or
	 * ticked; an empty list has head.next == head.
	 */
	private Actor head;
	private Actor selected;
	private Actor collidingActor;
	/**
	 * Rebuilt by setState: in the edit state it holds actors with flag 0x20, and in the toolbox
	 * state it holds actors with 0x10 or 0x40. selectedIndex indexes it.
	 */
	private Actor[] candidates;
	private int selectedIndex;
	private int pulse = 0;
	private boolean blink = false;
	private long blinkTime;
	/**
	 * Counted down once per update in the run state. It starts at simDuration, so a run of 80 ends
	 * on the 81st update.
	 */
	private int simTimer;
	private int simDuration;
	public int mapWidth;
	public int mapHeight;
	/**
	 * Set once the first run of a level is judged; later runs skip the judgement and go straight
	 * to the replay screen.
	 */
	private boolean cleared;
	private boolean hasNextLevel;
	/**
	 * Number of judged runs, capped at 5. It indexes roundCounts, and the grade and rank sprites,
	 * as attempts - 1.
	 */
	private int attempts;
	private Sprite cornerSprite;
	/**
	 * Values 0 to 4 are the pause-menu rows, and 80 to 82 are text pages opened from rows 3, 4 and
	 * 2. Up and down keys only move it below 80.
	 */
	private int menuIndex;
	private int savedLeftKey;
	private int savedRightKey;
	/**
	 * Bits: 1 is a new grade, 2 a new music track and 4 a new background. Any nonzero value sends
	 * the rating screen to state 9.
	 */
	private int newRecords;
	private String resultText;
	private Image rankImage;
	private String[] messageLines;
	private boolean showBanner;
	private Image storyImage;
	private Sprite rankSprite;
	private Sprite resultSprite;
	private long gradeShowTime;
	public static boolean paused;
	public static boolean scrollX;
	public static boolean scrollY;
	/**
	 * Offset of the map on screen: a world pixel x is drawn at x - cameraX, so -8 leaves the
	 * 8-pixel frame visible at the left.
	 */
	public static int cameraX;
	public static int cameraY;
	private int state;

	/**
	 * Walk position shared by resetIterator and nextActor; callers must reset it before each walk.
	 */
	private Actor cursor;

	public MapScreen() { }

	public void loadAssets() {
		targetImage = GameAssets.loadImage(362);
		actionIconImage = GameAssets.loadImage(363);
		rotateIconImage = GameAssets.loadImage(364);
		rotateAltIconImage = GameAssets.loadImage(365);
		extraImage = GameAssets.loadImage(366);
		// Pontos nos quatro cantos da caixa de diálogo
		cornerSprite = new Sprite(384, 294);
		// Setas esquerda/direita da tela de seleção
		arrowSprite = new Sprite(360, 287);
		// Action 0 is the marker drawn above each target actor while the player edits.
		markerSprite = new Sprite(361, 288);
		markerSprite.setAction(0);
		spawnMarkImage = GameAssets.loadImage(358);
		panelImage = GameAssets.loadImage(359);
		rankImage = GameAssets.loadImage(376);
		gradeSprite = new Sprite(382, 292);
		rankSprite = new Sprite(383, 293);
		resultSprite = new Sprite(379, 289);
		storyImage = GameAssets.loadImage(372);
		// The map view is set up here once; levels later only change the offset through
		// setMapOffset.
		GameEngine.setMap(GameCore.createMap());
		GameEngine.setMapView(0, true);
	}

	public void resetLevel() {
		selected = null;
		// Esta eh uma lista ciclica de atores
		head = new Actor(-1);
		// A fresh sentinel drops the previous level's list, so loadLevel always starts from an
		// empty list.
		head.prev = head.next = head;
		System.gc();
		loadLevel(levelTable[levelIndex * 3]);
		System.gc();
		simDuration = levelTable[levelIndex * 3 + 2];
		attempts = 0;
		newRecords = 0;
		hasNextLevel = false;
		cleared = false;
		paused = false;
		// Only the first story level runs the tutorial path, with its extra states and a 4-pixel
		// placement limit.
		if (gameMode == 0 && levelIndex == 0)
			tutorial = true;
		else
			tutorial = false;
		// Every level opens on its goal text; update leaves it on a confirm key.
		setState(stateGoal);
	}

	/**
	 * Rewinds the level for another try. Actors of the listed kinds are unlinked, and every other
	 * actor returns to its home position and home target with flag 0x10 cleared.
	 */
	public void settleActors() {
		Actor a;

		for (a = head.next; a != head; a = a.next) {
			// Kinds 30, 31, 35 and 43 are the ones loadLevel preloads frames for on behalf of
			// other kinds; these kinds, with 50, 98 and 99, are removed here instead of being
			// reset.
			switch (a.kind) {
			case 30:
			case 31:
			case 35:
			case 43:
			case 50:
			case 98:
			case 99:
				a.unlink();
				break;
			default:
				// Volta o ator à posição inicial
				a.lastX = a.posX = a.homeX;
				// lastY is set along with posY so that the previous and current positions match
				// after the reset.
				a.lastY = a.posY = a.homeY;
				a.target = a.homeTarget;
				a.flags &= ~0x10;
				break;
			}
		}

		// A second pass resets states, and only after the first pass has restored every position
		// and removed the listed kinds.
		for (a = head.next; a != head; a = a.next) {
			switch (a.kind) {
			case 30:
			case 31:
			case 35:
			case 43:
			case 50:
			case 98:
			case 99:
				break;
			default:
				a.setState((byte) 0);
				break;
			}
		}
	}

	/**
	 * Inserts just before the sentinel, at the tail. paint walks from the tail backwards, so
	 * actors added here are drawn first and end up beneath the others.
	 */
	public void appendActor(Actor actor) {
		actor.prev = head.prev;
		actor.next = head;
		actor.prev.next = actor;
		actor.next.prev = actor;
	}

	/**
	 * Inserts just after the sentinel, so the actor is reached first by forward walks and is drawn
	 * last, on top.
	 */
	public void prependActor(Actor actor) {
		actor.prev = head;
		actor.next = head.next;
		actor.prev.next = actor;
		actor.next.prev = actor;
	}

	/**
	 * Unlinks each actor, then points the sentinel at itself so the list reads as empty.
	 */
	public void clearActors() {
		for (Actor tempActor = head.next; tempActor != head; tempActor = tempActor.next) {
			tempActor.unlink();
		}
		head.prev = head.next = head;
	}

	/**
	 * Resource layout: width, height and count as shorts, then one record per actor: kind int, x
	 * and y shorts, frame byte, flags int, link index short, then a byte array with a short
	 * length. Map sizes and positions are scaled by 1.5, so a width of 160 becomes 240.
	 */
	public void loadLevel(int levelId) {
		try {
			DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(GameAssets.loadResource(levelId)));
			// Dimensões do mapa, escaladas em 1.5
			mapWidth = inputStream.readShort() * 3 >> 1;
			mapHeight = inputStream.readShort() * 3 >> 1;

			// A count of 0 leaves the list empty; the camera setup below still runs.
			short size = inputStream.readShort();

			for (int i = 0; i < size; i++) {
				int kind = inputStream.readInt();
				short posX = inputStream.readShort();
				short posY = inputStream.readShort();
				byte frame = inputStream.readByte();
				int flags = inputStream.readInt();
				// Índice do ator vinculado (-1 = nenhum)
				short linkIndex = inputStream.readShort();
				// A length of 0 leaves dirs null, not an empty array.
				short len = inputStream.readShort();
				byte[] dirs = null;
				if (len != 0) {
					dirs = new byte[len];
					inputStream.readFully(dirs);
				}

				// Records with a kind of 51 or more are read and skipped, so link indices count
				// only the actors kept, matching the 51 entries of textIdTable.
				if (kind < 51) {
					// Carrega as animações do ator e das que ele usa
					ImageFrame.frameTable[kind].load();
					// Some kinds need the frames of other kinds, so those frame tables load as
					// well.
					switch (kind) {
						case 14:
						case 33:
						case 34:
						case 41:
							ImageFrame.frameTable[30].load();
							break;
						case 32:
						case 37:
							ImageFrame.frameTable[35].load();
							break;
						case 40:
							ImageFrame.frameTable[30].load();
							ImageFrame.frameTable[31].load();
							ImageFrame.frameTable[43].load();
							break;
						default:
							break;
					}
					Actor actor = new Actor(kind);
					if (actor != null) {
						// Pixels become fixed point with 8 fraction bits and are scaled by 1.5: x
						// = 10 becomes 2560 * 3 >> 1 = 3840, which is 15.0 pixels.
						actor.posX = (posX << 8) * 3 >> 1;
						actor.posY = (posY << 8) * 3 >> 1;
						actor.flags = flags;
						actor.dirs = dirs;
						actor.savedFrame = frame;
						// active holds the link index until links are resolved; the cast to byte
						// keeps indices from -128 to 127.
						actor.active = (byte) linkIndex;
						appendActor(actor);
					}
				}
			}

			// Resolve o índice do ator vinculado para a referência do ator
			Actor actor;
			// Any exception from a short or bad resource leaves the catch block empty, so the
			// actors appended so far stay, without home values if it fails before this point.
			for (actor = head.next; actor != head; actor = actor.next) {
				if (actor.active != -1) {
					Actor linked = head.next;
					// Walks forward from the first actor, counting active down to 0: an index of 2
					// reaches the third actor. This leaves active at 0 for linked actors and -1
					// for the others.
					while (actor.active != 0) {
						linked = linked.next;
						actor.active--;
					}
					actor.target = linked;
				}
			}
			// This must run after links are resolved so that homeTarget keeps the resolved target.
			// homeX, homeY and homeTarget are the home values settleActors restores on every
			// retry.
			for (actor = head.next; actor != head; actor = actor.next) {
				// Each actor's home position starts as its loaded position; a placement confirmed
				// in the place state later overwrites it.
				actor.homeX = actor.posX;
				actor.homeY = actor.posY;
				actor.homeTarget = actor.target;
				actor.setState((byte) 0);
			}
		} catch (Exception e) {
		}

		// A map that fits with its 8-pixel frame on each side is centred: with a width of 180 on
		// the 240-pixel screen, cameraX becomes -30. Otherwise it scrolls and starts at -8.
		if (240 <= mapWidth + 16) {
			scrollX = true;
			cameraX = -8;
		} else {
			scrollX = false;
			cameraX = -((240 - mapWidth) >> 1);
		}

		// The visible height excludes the soft-key bar, so vertical centring uses 320 minus
		// softKeyHeight.
		if (320 - GameCore.softKeyHeight <= mapHeight + 16) {
			scrollY = true;
			cameraY = -8;
		} else {
			scrollY = false;
			cameraY = -((320 - GameCore.softKeyHeight - mapHeight) >> 1);
		}
	}

	/**
	 * Must be called before each series of nextActor calls, since both work on cursor.
	 */
	public void resetIterator() {
		cursor = head;
	}

	/**
	 * Skips actors with flag 0x10 or 0x40, and returns null on reaching the sentinel, including on
	 * an empty list.
	 */
	public Actor nextActor() {
		do {
			cursor = cursor.next;
		} while (((cursor.flags & 0x50) != 0) && (cursor != head));
		return (cursor != head) ? cursor : null;
	}

	public Actor getActorHead() {
		return head;
	}

	/**
	 * Same skipping rule as nextActor, but starts from a given actor and leaves cursor unchanged.
	 */
	public Actor nextActorAfter(Actor ref) {
		do {
			ref = ref.next;
		} while (((ref.flags & 0x50) != 0) && (ref != head));
		return (ref != head) ? ref : null;
	}

	/**
	 * Applies a state's entry setup. Both soft keys and the banner are cleared first, so each case
	 * turns on only what its state shows.
	 */
	public void setState(int newState) {
		Actor tActor;
		GameCore.rightSoftKey = -1;
		GameCore.leftSoftKey = -1;
		showBanner = false;

		state = newState;

		switch (state) {
		// Edit state: when no actor has been placed, selected is null and only the pause key is
		// offered. When one has, selected must carry flag 0x20 so the search below can find it in
		// candidates.
		case 1: {
			GameCore.rightSoftKey = 2;
			if (selected == null)
				break;
			GameCore.leftSoftKey = 0;
			int ai = 0;
			for (tActor = head.next; tActor != head; tActor = tActor.next) {
				if ((tActor.flags & 0x20) != 0) {
					ai++;
				}
			}
			candidates = new Actor[ai];
			int i = 0;
			for (tActor = head.next; tActor != head; tActor = tActor.next) {
				if ((tActor.flags & 0x20) != 0) {
					candidates[i++] = tActor;
				}
			}

			selectedIndex = 0;

			while (candidates[selectedIndex] != selected) {
				selectedIndex++;
			}
			break;
		}

		// Toolbox state: collects every actor with flag 0x10 or 0x40 and puts them back to their
		// idle look. Kind 50 drops to frame 0 because placement switches it to frame 1.
		case 2: {
			selectedIndex = 0;
			int j = 0;
			for (tActor = head.next; tActor != head; tActor = tActor.next) {
				if ((tActor.flags & 0x50) != 0) {
					j++;
				}
			}
			candidates = new Actor[j];

			j = 0;
			for (tActor = head.next; tActor != head; tActor = tActor.next) {
				if ((tActor.flags & 0x50) != 0) {
					// Actors whose flags have any of bits 0x07 lose their rotation: frame, facing
					// and savedFrame all go back to 0.
					if ((tActor.flags & 0x0007) != 0) {
						tActor.setFrame(0);
						tActor.facing = 0;
						tActor.savedFrame = 0;
					} else {
						if (tActor.kind == 50) {
							tActor.setFrame(0);
						}
					}
					tActor.setState((byte) 0);
					candidates[j++] = tActor;
				}
			}
			GameCore.leftSoftKey = 0;
			GameCore.rightSoftKey = 2;
			break;
		}

		// Place state: blinkTime starts the 400 ms blink of the rotate and action icons drawn by
		// paint.
		case 3:
			if (selected.kind == 50) {
				selected.setFrame(1);
			}
			blinkTime = GameEngine.getTime();
			GameCore.leftSoftKey = 0;
			GameCore.rightSoftKey = 2;
			break;

		// Run state: only actors on the map, with neither 0x10 nor 0x40, switch to state 1.
		// Toolbox actors stay idle.
		case 4:
			for (tActor = head.next; tActor != head; tActor = tActor.next) {
				if ((tActor.flags & 0x50) == 0) {
					tActor.setState((byte) 1);
				}
			}
			simTimer = simDuration;
			GameCore.leftSoftKey = 0;
			GameCore.rightSoftKey = 2;
			break;

		// Goal text is wrapped to 174 pixels to fit the story panel; pause-menu pages use the same
		// width.
		case 5:
			messageLines = GameEngine.wrapText(GameAssets.getText(levelTable[levelIndex * 3 + 1]), 174);
			showBanner = true;

			GameCore.leftSoftKey = 0;
			break;

		case 6:
			messageLines = GameEngine.wrapText(GameAssets.getText(144), 174);
			showBanner = true;
			break;

		// The result text depends on cleared, which update sets before entering this state.
		case 7:
			if (cleared) {
				if (resultSprite != null) {
					resultSprite.setAction(1);
				}
				resultText = GameAssets.getText(151);
			} else {
				if (resultSprite != null) {
					resultSprite.setAction(0);
				}
				resultText = GameAssets.getText(62);
			}

			// Only entries to the result state count: runs after a clear go straight to the replay
			// state, so they add no attempts.
			if (attempts < 5)
				attempts++;

			GameCore.leftSoftKey = 0;
			break;

		// Story mode turns the attempt count into a grade and unlocks, then moves to the next
		// level. Other modes only mark a star for levels 60 and up.
		case 8:
			if (gameMode == 0) {
				// attempts is at least 1 here, since rating is reached only after the result state
				// has counted a run.
				roundCounts[attempts - 1]++;

				// Weights: a first-try finish is worth 3, two to four tries are worth 2 each, and
				// five tries add nothing. For counts {10, 5, 0, 0, 0}, score = 30 + 10 = 40 and
				// rating = 40 / 6 = 6.
				int score = 0;
				for (int k = 0; k < 5; k++) {
					switch (k) {
					case 0:
						score += roundCounts[k] * 3;
						break;
					case 1:
					case 2:
					case 3:
						score += roundCounts[k] * 2;
						break;
					case 4:
						score += roundCounts[k] * 0;
						break;
					}
				}

				int rating = score / 6;
				// A grade above 20 is never recorded, which matches the limit initLimits sets.
				if (rating > bestGrade && rating <= 20) {
					bestGrade = rating;
					// newRecords bits are 1 for grade, 2 for music tracks and 4 for backgrounds.
					// Any set bit routes the round through state 9.
					newRecords |= 1;
				}
				// One more entry of each list unlocks than the grade: rating 2 opens entries up
				// to 3, never past the list length.
				rating++;
				// rating has already been incremented here, so a grade of 6 unlocks track 7, and
				// never more than musicTracks.length.
				if (rating > unlockedTracks && rating <= GameCore.musicTracks.length) {
					unlockedTracks = rating;
					newRecords |= 2;
				}
				if (rating > unlockedBackgrounds && rating <= GameCore.backgrounds.length) {
					unlockedBackgrounds = rating;
					newRecords |= 4;
				}
				// Level 60 counts as round 60 but gets no next level, so finishing it leads to the
				// all-cleared screen.
				levelIndex++;
				if (levelIndex <= 60) {
					currentRound = levelIndex;
					if (bestRound < currentRound) {
						bestRound = currentRound;
					}
					if (levelIndex < 60)
						hasNextLevel = true;
				}
			} else {
				if (levelIndex >= 60) {
					// Level 61 sets bit 1, for example; levels below 60 set no bit.
					earnedStars |= 1 << (levelIndex - 60);
				}
			}

			GameEngine.playSound(1);
			GameEngine.playSound(2);

			// Grade frames start at 6, so one attempt shows frame 6 and five attempts show frame
			// 10.
			gradeSprite.setFrame(6 + attempts - 1);
			if (rankSprite != null) {
				rankSprite.setAction(attempts - 1);
			}

			// paint holds the grade back until one second after this state starts.
			gradeShowTime = GameEngine.getTime() + 1000L;

			showBanner = true;
			GameCore.leftSoftKey = 0;
			break;

		case 9:
			showBanner = true;
			GameCore.leftSoftKey = 0;
			break;

		// Replay state: the right soft key changes to 4, matching the 0x40 key that leads to the
		// rating screen.
		case 10:
			if (resultSprite != null) {
				resultSprite.setAction(1);
			}
			resultText = GameAssets.getText(114);

			GameCore.leftSoftKey = 0;
			GameCore.rightSoftKey = 4;
			break;

		// All-cleared state: shows a fixed closing text in the same panel layout as the rating
		// screens.
		case 11:
			messageLines = GameEngine.wrapText(GameAssets.getText(51), 174);
			showBanner = true;
			GameCore.leftSoftKey = 0;
			break;

		// The tutorial texts for moving, confirming and running share the banner layout with the
		// goal text.
		case 13:
			messageLines = GameEngine.wrapText(GameAssets.getText(145), 174);
			showBanner = true;
			GameCore.leftSoftKey = 0;
			break;

		case 15:
			messageLines = GameEngine.wrapText(GameAssets.getText(147), 174);
			showBanner = true;
			GameCore.leftSoftKey = 0;
			break;

		case 16:
			messageLines = GameEngine.wrapText(GameAssets.getText(146), 174);
			showBanner = true;
			break;
		}
	}

	/**
	 * Moves the camera 24 pixels per update while a direction bit is held, only on axes that
	 * scroll; update clamps the result afterwards.
	 */
	private void scrollCamera() {
		if (scrollX) {
			if ((GameEngine.keysHeld & 1) != 0) {
				cameraX -= 24;
			} else if ((GameEngine.keysHeld & 2) != 0) {
				cameraX += 24;
			}
		}
		if (scrollY) {
			if ((GameEngine.keysHeld & 4) != 0) {
				cameraY -= 24;
			} else if ((GameEngine.keysHeld & 8) != 0) {
				cameraY += 24;
			}
		}
	}

	/**
	 * Pause menu: up and down wrap through rows 0 to 4. Confirm either acts on a row or opens a
	 * text page; 0x40 backs out of pages 80 and 81.
	 */
	private void updateMenu() {
		if (menuIndex < 80) {
			if ((GameEngine.keysPressed & 4) != 0) {
				menuIndex--;
				if (menuIndex < 0)
					menuIndex = 4;
			} else if ((GameEngine.keysPressed & 8) != 0) {
				menuIndex++;
				if (menuIndex > 4)
					menuIndex = 0;
			}
		}

		// Each confirm first sets the menu's soft keys; row 0 then puts back the keys saved when
		// the game was paused.
		if ((GameEngine.keysPressed & 0x30) != 0) {
			GameCore.leftSoftKey = 0;
			GameCore.rightSoftKey = -1;
			switch (menuIndex) {
			case 0: // Volta ao jogo
				GameCore.leftSoftKey = savedLeftKey;
				GameCore.rightSoftKey = savedRightKey;
				GameEngine.resume();
				paused = false;
				break;
			case 1: // Liga/desliga o som
				GameEngine.setSound(!GameEngine.soundOn);
				GameEngine.playSound(1);
				break;
			// Row 2 shows the level's goal text under a heading; confirming on page 82 returns to
			// row 2.
			case 2:
				messageLines =
						GameEngine.wrapText(
							GameAssets.getText(104)
							+ GameAssets.getText(153)
							+ "\n\n"
							+ GameAssets.getText(levelTable[levelIndex * 3 + 1]),
							174);

				menuIndex = 82;
				break;
			// Rows 3 and 4 open a confirm page first, and the screen change only happens when page
			// 80 or 81 is confirmed.
			case 3:
				messageLines =
						GameEngine.wrapText(
							GameAssets.getText(149)
							+ "\n\n"
							+ GameAssets.getText(52),
							174);

				GameCore.rightSoftKey = 4;
				menuIndex = 80;
				break;
			case 4:
				messageLines =
						GameEngine.wrapText(
							GameAssets.getText(149)
							+ "\n\n"
							+ GameAssets.getText(113),
							174);

				GameCore.rightSoftKey = 4;
				menuIndex = 81;
				break;
			case 80:
				GameEngine.nextScreen = 1;
				GameEngine.nextScreenArg = 7;
				break;
			case 81:
				GameEngine.nextScreen = 4;
				break;
			case 82:
				menuIndex = 2;
				break;
			}
		}
		else if ((GameEngine.keysPressed & 0x40) != 0) {
			// Back from a confirm page returns to the row that opened it; the other pages ignore
			// this key.
			GameCore.leftSoftKey = 0;
			GameCore.rightSoftKey = -1;
			switch (menuIndex) {
			case 80:
				menuIndex = 3;
				break;
			case 81:
				menuIndex = 4;
				break;
			}
		}
	}

	/**
	 * After rating: load the next level if there is one, show the all-cleared screen when story
	 * mode runs out, or otherwise leave for screen 1 with argument 15.
	 */
	private void advanceAfterRound() {
		if (hasNextLevel) {
			// The old list is unlinked before resetLevel replaces the sentinel.
			clearActors();
			resetLevel();
		} else if (gameMode == 0) {
			setState(stateAllCleared);
		} else {
			GameEngine.nextScreen = 1;
			GameEngine.nextScreenArg = 15;
		}
	}

	/**
	 * One frame of game logic: pause handling, the current state's input, ticking the actors, then
	 * clamping the camera and passing it to the map.
	 */
	public void update() {
		// Pausing is possible only in states whose right soft key is 2: edit, toolbox, place and
		// run. The current keys are saved so menu row 0 can put them back.
		if (GameCore.rightSoftKey == 2) {
			if ((GameEngine.keysPressed & 0x40) != 0) {
				GameEngine.pause();
				paused = true;
				menuIndex = 0;

				savedLeftKey = GameCore.leftSoftKey;
				savedRightKey = GameCore.rightSoftKey;
				GameCore.leftSoftKey = 0;
				GameCore.rightSoftKey = -1;
			}
		}

		// While paused, only the menu runs, so actors do not tick and the camera does not move.
		if (paused) {
			updateMenu();
			return;
		}

		if ((showBanner) && (GameCore.statusSprite != null)) {
			GameCore.statusSprite.update();
		}
		markerSprite.update();

		switch (state) {
		// Edit state: 0x100 opens the toolbox, 0x80 starts a run, and otherwise the keys cycle
		// through placed actors or pick one to move.
		case stateEdit:
			scrollCamera();
			if ((GameEngine.keysPressed & 0x100) != 0) {
				setState(stateToolbox);
			} else if ((GameEngine.keysPressed & 0x80) != 0) {
				setState(stateRun);
			} else {
				// Selecione o ator que espera a operação
				if (selected != null)
				{
					boolean hasChanged = false;

					// Previous and next wrap around candidates, and the camera centres on the new
					// choice on each scrolling axis.
					if ((GameEngine.keysPressed & 0x600) != 0) {
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = candidates.length - 1;
						}
						hasChanged = true;
					} else if ((GameEngine.keysPressed & 0x2800) != 0) {
						selectedIndex++;
						if (selectedIndex == candidates.length) {
							selectedIndex = 0;
						}
						hasChanged = true;
					} else if ((GameEngine.keysPressed & 0x30) != 0)
					{
						setState(statePlace);
					}

					if (hasChanged) {
						selected = candidates[selectedIndex];
						if (scrollX) {
							cameraX = (selected.posX >> 8) - (240 >> 1);
						}
						if (scrollY) {
							cameraY = (selected.posY >> 8) - (320 >> 1);
						}
					}
				}
			}
			break;

		case stateToolbox:
			// Escolha do ator a ser colocado no mapa
			if ((GameEngine.keysPressed == 1) && (selectedIndex > 0)) {
				// Left and right must be the only key pressed. The choice stops at both ends
				// instead of wrapping.
				selectedIndex--;
			} else if ((GameEngine.keysPressed == 2) && (selectedIndex < candidates.length - 1)) {
				selectedIndex++;
			} else if ((GameEngine.keysPressed & 0x30) != 0) {
				// With an empty toolbox, confirm only returns to edit.
				if (candidates.length == 0) {
					setState(stateEdit);
				} else {
					selected = candidates[selectedIndex];

					// Alinha a posição à grade de 12 pixels
					int worldX = cameraX + (240 >> 1);
					// The new actor goes to the screen centre, snapped down to the 12-pixel grid:
					// cameraX = -8 gives 112, then 112 / 12 = 9, so x = 108.
					int worldY = cameraY + (320 >> 1);
					worldX /= 12;
					worldY /= 12;
					worldX *= 12;
					worldY *= 12;
					selected.posX = worldX << 8;
					selected.posY = worldY << 8;
					// Clearing 0x40 and setting 0x20 moves the actor from the toolbox set to the
					// placed set, so it ticks, draws and can be chosen in edit.
					selected.flags &= ~0x40;
					selected.flags |= 0x20;

					if (tutorial) {
						setState(stateTutorialMove);
					} else {
						setState(statePlace);
					}
				}
			} else if (GameEngine.keysPressed == 256) {
				// Key 256 alone closes the toolbox without placing anything.
				setState(stateEdit);
			}
			break;

		// Place state: each update applies one move or action, then checks the new position
		// against other actors, the map edges and, in the tutorial, the home spot.
		case statePlace:
			if (GameEngine.keysPressed == 2048) {
				// Retira o ator do mapa e seleciona o primeiro colocado
				collidingActor = null;
				// Returns the actor to the toolbox, then selects the first placed actor left, or
				// null if there is none.
				selected.flags &= ~0x20;
				selected.flags |= 0x40;
				selected = null;
				Actor actor = head.next;
				while ((actor != head) && (selected == null)) {
					if ((actor.flags & 0x20) != 0) {
						selected = actor;
					} else
						actor = actor.next;
				}
				setState(stateEdit);
			} else if (GameEngine.keysPressed == 512) {
				// Only actors with flag 2 rotate, and only those with flag 1 or 4 take the action
				// key.
				if ((selected.flags & 2) != 0) {
					selected.nextFrame();
				}
			} else if (GameEngine.keysPressed == 1024) {
				if ((selected.flags & 5) != 0) {
					selected.advance();
				}
			} else {
				// Moves are one 12-pixel step (3072 in fixed point), allowed only while that edge
				// is at least 8 pixels (2048) inside the map.
				if ((GameEngine.keysHeld & 1) != 0) {
					if (selected.posX - selected.radiusX >= 2048) {
						selected.posX -= 3072;
					}
				} else if ((GameEngine.keysHeld & 2) != 0) {
					if (selected.posX + selected.radiusX <= mapWidth - 8 << 8) {
						selected.posX += 3072;
					}
				} else if ((GameEngine.keysHeld & 4) != 0) {
					if (selected.posY - selected.radiusY >= 2048) {
						selected.posY -= 3072;
					}
				} else if ((GameEngine.keysHeld & 8) != 0 && selected.posY + selected.radiusY <= mapHeight - 8 << 8) {
					selected.posY += 3072;
				}
				if (selected.kind == 1)
				{
					// Kind 1 lays out its two child actors before the overlap test, so the test
					// uses their new positions.
					selected.layoutChildren();
				}

				collidingActor = null;
				boolean ng = false;

				// Verifica colisão com os outros atores
				GameEngine.mapScreen.resetIterator();
				Actor other;
				// Uses the shared iterator, so actors with flag 0x10 or 0x40 are skipped, as are
				// those without an animation.
				while ((other = GameEngine.mapScreen.nextActor()) != null) {
					if ((selected != other) && (other.anim != null)) {
						if (selected.kind == 1)
						{
							// For kind 1 the children are tested instead of the parent, and the
							// parent's own children are not counted as obstacles.
							if ((other != selected.leftChild) && (other != selected.rightChild)) {
								if (selected.leftChild.overlapsUnit(other)
										|| selected.rightChild.overlapsUnit(other)) {
									ng = true;
								}
							}
						} else if (selected.overlapsUnit(other)) {
							ng = true;

						}
					}
				}

				// Fora do mapa
				if (selected.posX - selected.radiusX < 0) {
					// Any edge past the map bounds marks the spot as invalid, even if no actor
					// overlaps.
					ng = true;
				} else if (selected.posX + selected.radiusX > mapWidth << 8) {
					ng = true;
				} else if (selected.posY - selected.radiusY < 0) {
					ng = true;
				} else if (selected.posY + selected.radiusY > mapHeight << 8) {
					ng = true;
				}

				// In the tutorial the actor must stay within 4 pixels (1024) of its home spot on
				// both axes.
				if (tutorial
						&& (Math.abs(selected.posX - selected.homeX) > 1024 || Math
								.abs(selected.posY - selected.homeY) > 1024)) {
					ng = true;
				}

				// An invalid spot hides the left soft key and sets collidingActor, which paint
				// uses for the frame colour.
				if (ng) {
					collidingActor = selected;
					GameCore.leftSoftKey = -1;
				} else {
					// A valid spot in the tutorial moves on with no confirm key. Otherwise confirm
					// stores the spot as the new home, so later retries restore it.
					if (tutorial) {
						setState(stateTutorialConfirm);
					} else if ((GameEngine.keysPressed & 0x30) != 0) {
						selected.lastX = selected.homeX = selected.posX;
						selected.lastY = selected.homeY = selected.posY;
						setState(stateEdit);
					}
					GameCore.leftSoftKey = 0;
				}
			}

			// The camera follows the selected actor, centred on the screen, on each scrolling
			// axis.
			if (selected != null) {
				if (scrollX) {
					cameraX = (selected.posX >> 8) - (240 >> 1);
				}
				if (scrollY) {
					cameraY = (selected.posY >> 8) - (320 >> 1);
				}
			}
			break;

		// Run state: confirm ends the run at once by setting simTimer to 0, which becomes -1 in
		// the same update.
		case stateRun:
			scrollCamera();
			if ((GameEngine.keysPressed & 0x30) != 0) {
				simTimer = 0;
			}
			if (--simTimer < 0) {
				// cleared starts true and any target actor (flag 0x80) that is neither in state 2
				// nor flagged 0x10 makes it false. A kind-38 target that still has a target also
				// makes it false.
				if (!cleared) {
					cleared = true;
					// Verifica se todos os atores-alvo foram resolvidos
					for (Actor temp = head.next; temp != head; temp = temp.next)
					{
						if ((temp.flags & 0x80) != 0) {
							if ((temp.state != 2) && ((temp.flags & 0x10) == 0)) {
								cleared = false;
							} else if ((temp.kind == 38) && (temp.target != null)) {
								cleared = false;
							}
						}
					}
					setState(stateResult);
				} else {
					// A run after a level has been cleared is not judged again and goes straight
					// back to the replay screen.
					setState(stateReplay);
				}
			}
			break;

		case stateGoal:
			if ((GameEngine.keysPressed & 0x30) != 0) {
				if (tutorial)
					setState(stateTutorialToolbox);
				else
					setState(stateEdit);
			}
			break;

		case stateTutorialToolbox:
			if ((GameEngine.keysPressed & 0x100) != 0) {
				setState(stateToolbox);
			}
			break;

		case stateResult:
			scrollCamera();
			if (resultSprite != null) {
				resultSprite.update();
			}
			if ((GameEngine.keysPressed & 0x30) != 0) {
				// A failed run puts every actor back home and returns to editing; a cleared run
				// opens the replay choice.
				if (cleared) {
					setState(stateReplay);
				} else {
					settleActors();
					setState(stateEdit);
				}
			}
			break;

		case stateRating:
			if (rankSprite != null) {
				rankSprite.update();
			}

			if ((GameEngine.keysPressed & 0x30) != 0) {
				// New records get their own screen before moving on; otherwise the next level or
				// ending follows directly.
				if (newRecords != 0) {
					setState(stateNewRecords);
				} else
					advanceAfterRound();
			}
			break;

		case stateNewRecords:
			if ((GameEngine.keysPressed & 0x30) != 0) {
				advanceAfterRound();
			}
			break;

		case stateReplay:
			scrollCamera();
			if (resultSprite != null) {
				resultSprite.update();
			}
			// Confirm replays the solution from home positions; 0x40 goes on to the rating.
			if ((GameEngine.keysPressed & 0x30) != 0) {
				settleActors();
				setState(stateRun);
			} else if ((GameEngine.keysPressed & 0x40) != 0) {
				setState(stateRating);
			}
			break;

		// Leaves for screen 1 with argument 10.
		case stateAllCleared:
			if ((GameEngine.keysPressed & 0x30) != 0) {
				GameEngine.nextScreen = 1;
				GameEngine.nextScreenArg = 10;
			}
			break;

		case stateTutorialMove:
			if ((GameEngine.keysPressed & 0x30) != 0) {
				setState(statePlace);
			}
			break;

		case stateTutorialConfirm:
			if ((GameEngine.keysPressed & 0x30) != 0) {
				setState(stateTutorialRun);
			}
			break;

		case stateTutorialRun:
			if ((GameEngine.keysPressed & 0x80) != 0) {
				setState(stateRun);
			}
			break;
		}

		// Every actor on the map ticks each update in every state except pause, including during
		// editing; toolbox actors do not.
		Actor tActor = head.next;
		while (tActor != head) {
			if ((tActor.flags & 0x50) == 0) {
				tActor.tick();
			}
			tActor = tActor.next;
		}

		// Keeps the camera from -8 up to the map width plus 8 minus the screen width, so at most
		// the 8-pixel frame shows past the map.
		if (scrollX) {
			if (cameraX < -8) {
				cameraX = -8;
			} else if (cameraX + 240 > mapWidth + 8) {
				cameraX = mapWidth + 8 - 240;
			}
		}

		if (scrollY) {
			if (cameraY < -8) {
				cameraY = -8;
			} else if (cameraY + (320 - GameCore.softKeyHeight) > mapHeight + 8) {
				cameraY = mapHeight + 8 - (320 - GameCore.softKeyHeight);
			}
		}

		// The map layer takes the opposite sign of the camera.
		GameEngine.setMapOffset(-cameraX, -cameraY);
	}

	/**
	 * Draws the pause dialog: the five menu rows with a highlight bar on menuIndex, or, for pages
	 * 80 and above, messageLines centred on the screen.
	 */
	public void paintDialog(Graphics g) {
		// The position of the dialog box and the size of the rect
		int w = 200;
		int h = 200;
		int x = 20;
		int y = 48;

		// dialog box
		g.setColor(0xba7c52);
		g.fillRect(x, y, w, h);
		g.setColor(0x331a10);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xffb14a);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);

		// Corner frames 0 to 3 go to the top-left, top-right, bottom-left and bottom-right
		// corners, each inset 2 pixels.
		cornerSprite.setFrame(0);
		cornerSprite.drawFrame(g, x + 2, y + 2);
		cornerSprite.setFrame(1);
		cornerSprite.drawFrame(g, x + w - cornerSprite.frameWidth - 2, y + 2);
		cornerSprite.setFrame(2);
		cornerSprite.drawFrame(g, x + 2, y + h - cornerSprite.frameHeight - 2);
		cornerSprite.setFrame(3);
		cornerSprite.drawFrame(g, x + w - cornerSprite.frameWidth - 2, y + h - cornerSprite.frameHeight - 2);

		if (menuIndex < 80) {
			// Starts two lines above the box's middle so that the five rows sit roughly centred
			// around it.
			int y2 = y - (GameEngine.lineHeight << 1) + (h >> 1);
			g.setColor(0xFFEBA3);
			// The bar is 18 pixels tall and is placed using the row's text baseline, which is why
			// it reaches up from the row's y by 15 pixels.
			g.fillRect(x + 10, y2 - 18 + 3 + menuIndex * GameEngine.lineHeight, w - 20, 18);

			String s = GameAssets.getText(117);
			GameEngine.drawString(
					g,
					s,
					240 - GameEngine.stringWidth(g, s) >> 1,
					y2 + GameEngine.lineHeight * 0);

			// The sound row appends one of two state texts depending on GameEngine.soundOn.
			s = GameAssets.getText(119) + GameAssets.getText(153) + " ";
			if (GameEngine.soundOn) {
				s += GameAssets.getText(106);
			} else {
				s += GameAssets.getText(105);
			}
			GameEngine.drawString(
					g,
					s,
					240 - GameEngine.stringWidth(g, s) >> 1,
					y2 + GameEngine.lineHeight * 1);

			s = GameAssets.getText(104);
			GameEngine.drawString(
					g,
					s,
					240 - GameEngine.stringWidth(g, s) >> 1,
					y2 + GameEngine.lineHeight * 2);

			s = GameAssets.getText(63);
			GameEngine.drawString(
					g,
					s,
					240 - GameEngine.stringWidth(g, s) >> 1,
					y2 + GameEngine.lineHeight * 3);

			s = GameAssets.getText(112);
			GameEngine.drawString(
					g,
					s,
					240 - GameEngine.stringWidth(g, s) >> 1,
					y2 + GameEngine.lineHeight * 4);
		} else {
			// Texto centralizado na tela
			x = 120;
			// Vertical centring: the block of lines is centred on the 320-pixel screen height.
			y = 320 - messageLines.length * GameEngine.lineHeight >> 1;
			for (int i = 0; i < messageLines.length; i++) {
				GameEngine.drawString(
						g,
						messageLines[i],
						x - (GameEngine.stringWidth(g, messageLines[i]) >> 1),
						y);
				y += GameEngine.lineHeight;
			}
		}
	}

	/**
	 * Fallback panel, 108 by 96 with a 1-pixel border, drawn when a panel image is missing.
	 */
	private void drawPlaceholder(Graphics g, int x, int y) {
		g.setColor(55, 17, 5);
		g.fillRect(x, y, 108, 96);
		g.setColor(245, 180, 100);
		g.fillRect(x + 1, y + 1, 106, 94);
	}

	/**
	 * Paints the map area clipped to the level plus its frame, then actors and markers, then a
	 * frame and the current state's overlay, and finally the banner, the pause dialog and the soft
	 * keys.
	 */
	public void paint(Graphics g) {
		// Defina a área da janela realmente visível
		int x = -cameraX - 8;
		// x, y, width and height describe the map plus an 8-pixel frame on each side, in screen
		// pixels.
		int y = -cameraY - 8;
		int width = mapWidth + 16 - 1;
		int height = mapHeight + 16 - 1;

		// The backdrop fill is clipped above the soft-key bar.
		g.setClip(0, 0, 240, 320 - GameCore.softKeyHeight);
		g.setColor(0x6f3316);
		g.fillRect(0, 0, 240, 320);

		// Esconda as partes fora da imagem de fundo
		g.setClip(x, y, width, height);

		// fundo
		GameEngine.drawMap(g);

		// Marca a posição inicial dos atores no tutorial
		if (tutorial) {
			// Home spots are marked for actors with flag 0x20 or 0x40, whether placed or in the
			// toolbox, so the tutorial shows where each belongs.
			Actor tActor = head.prev;
			while (tActor != head) {
				if ((tActor.flags & 0x60) != 0) {
					g.drawImage(spawnMarkImage, (tActor.homeX >> 8) - cameraX, (tActor.homeY >> 8) - cameraY + 1,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				tActor = tActor.prev;
			}
		}

		// Todos os atores visíveis no mapa
		Actor tActor = head.prev;
		// Drawing runs from tail to sentinel, so actors nearer the head are drawn later and on
		// top.
		while (tActor != head) {
			if ((tActor.flags & 0x50) == 0) {
				tActor.draw(g);
			}
			tActor = tActor.prev;
		}

		// Target markers show only in states 1 to 3 (edit, toolbox, place), not during or after a
		// run.
		if (state < stateRun) {
			// Marcadores sobre os atores-alvo
			for (tActor = head.prev; tActor != head; tActor = tActor.prev)
			{
				if ((tActor.flags & 0x50) == 0 && (tActor.flags & 0x80) != 0) {
					markerSprite.draw(g, (tActor.posX >> 8) - cameraX, (tActor.posY >> 8) - cameraY - (tActor.radiusY >> 8));
				}
			}
		}

		// Restaura a área de exibição
		g.setClip(0, 0, 240, 320);

		// The actor being placed is drawn again without the map clip, so it stays visible while
		// crossing the map's edges.
		if (state == statePlace) {
			selected.draw(g);
		}

		// quadro da janela
		for (int i = 0; i < 8; i++) {
			// Eight rectangles, each 1 pixel smaller on every side, fill the 8-pixel frame around
			// the map with banded colours.
			switch (i) {
			case 1:
			case 2:
				g.setColor(0xba7f52);
				break;
			case 3:
			case 6:
				g.setColor(0xad6839);
				break;
			case 4:
				g.setColor(0x331a10);
				break;
			default:
				g.setColor(0x6f3316);
				break;
			}
			g.drawRect(x, y, width, height);
			x += 1;
			y += 1;
			width -= 2;
			height -= 2;
		}

		System.out.println("m_state--------------------------------" + state);
		switch (state) {
		// Selecione o ator que espera a operação
		case stateEdit:
			// The green outline around the selected actor grows by one pixel per frame up to 4,
			// then starts again.
			if (selected == null)
				break;
			g.setColor(0x00ff00);
			g.drawRect(
					(selected.posX >> 8) - cameraX - (selected.anim.width >> 1) - pulse,
					(selected.posY >> 8) - cameraY - (selected.anim.height >> 1) - pulse,
					selected.anim.width + (pulse << 1),
					selected.anim.height + (pulse << 1));
			if ((++pulse) > 4) {
				pulse = 0;
			}
			break;

		// Escolha do ator a ser colocado no mapa
		case stateToolbox:

			// Without the panel image, two filled bands of the same height stand in for it.
			if (panelImage != null) {
				g.drawImage(panelImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.setColor(0x38362f);
				g.fillRect(0, 125, 240, 69);
				g.setColor(0xba7c52);
				g.fillRect(0, 126, 240, 67);
			}
			int cx = 120;
			int cy = 160;

			// Each arrow switches to variant 1 while its direction bit is held.
			arrowSprite.setAction(0);
			arrowSprite.setVariant(((GameEngine.keysHeld & 1) != 0) ? 1 : 0);
			arrowSprite.draw(g, cx - 69, cy);
			arrowSprite.setAction(1);
			arrowSprite.setVariant(((GameEngine.keysHeld & 2) != 0) ? 1 : 0);
			arrowSprite.draw(g, cx + 69, cy);

			if (candidates.length == 0) {
				String s = GameAssets.getText(50);
				GameEngine.drawString(
						g,
						s,
						240 - GameEngine.stringWidth(g, s) >> 1,
						320 + GameEngine.fontHeight >> 1);
			} else {
				g.setColor(0x000000);
				g.fillRect(69, 125, 102, 69);
				g.setColor(0x78aeff);
				g.fillRect(70, 126, 100, 67);

				// The shown candidate is moved to the world point under the screen centre so that
				// its own draw puts it in the middle of the panel; placing it later overwrites
				// this position.
				candidates[selectedIndex].posX = (cameraX + 120) << 8;
				candidates[selectedIndex].posY = (cameraY + 160) << 8;
				candidates[selectedIndex].draw(g);

				// Número/Número de todos os atores que podem ser selecionados atualmente
				String s = GameEngine.numberString(selectedIndex + 1) + "/" + GameEngine.numberString(candidates.length);
				// The counter is right-aligned to x = 165, inside the 102-pixel preview box.
				GameEngine.drawString(
						g,
						s,
						171 - GameEngine.stringWidth(g, s) - 6,
						191);

				// Pintura com caixa de diálogo
				int boxX = 25;
				// The description box is drawn below the toolbox panel; its text line sits 36
				// pixels below the box's top.
				int boxY = 210;
				int boxW = 190;
				int boxH = 60;
				g.setColor(0xba7c52);
				g.fillRect(boxX, boxY, boxW, boxH);
				g.setColor(0x331a10);
				g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
				g.setColor(0xffb14a);
				g.drawRect(boxX + 1, boxY + 1, boxW - 3, boxH - 3);

				cornerSprite.setFrame(0);
				cornerSprite.drawFrame(g, boxX + 2, boxY + 2);
				cornerSprite.setFrame(1);
				cornerSprite.drawFrame(g, boxX + boxW - cornerSprite.frameWidth - 2, boxY + 2);
				cornerSprite.setFrame(2);
				cornerSprite.drawFrame(g, boxX + 2, boxY + boxH - cornerSprite.frameHeight - 2);
				cornerSprite.setFrame(3);
				cornerSprite.drawFrame(g, boxX + boxW - cornerSprite.frameWidth - 2, boxY + boxH - cornerSprite.frameHeight - 2);

				boxY += 36;
				// Texto de descrição do tipo de ator
				int textId = textIdTable[candidates[selectedIndex].kind];
				// textIdTable has one entry per kind from 0 to 50; -1 means the kind shows no
				// description.
				if (textId != -1) {
					s = GameAssets.getText(textId);
					GameEngine.drawString(
							g,
							s,
							240 - GameEngine.stringWidth(g, s) >> 1,
							boxY);
				}
			}
			break;

		// Posicionamento do ator selecionado
		case statePlace:
			// Every 400 ms the blink flag flips, switching the icons between their two frames.
			if (GameEngine.getTime() > blinkTime + 400L) {
				blink = !blink;
				blinkTime = GameEngine.getTime();
			}
			int sx = ((selected.posX) >> 8) - cameraX;
			int sy = ((selected.posY) >> 8) - cameraY;
			// Rotate and action icons are two-frame strips of double width; the clip shows one
			// frame, and blink moves the image left by one frame width to show the other.
			if ((selected.flags & 2) != 0) {
				Image im;
				// Rotatable actors with flag 1 use the other rotate icon while facing is 3.
				if (((selected.flags & 1) != 0) && (selected.facing == 3)) {
					im = rotateAltIconImage;
				} else {
					im = rotateIconImage;
				}

				int iconW = im.getWidth() >> 1;
				int iconX = sx - 6 - (selected.anim.width >> 1) - (iconW >> 1);
				int iconY = sy - 6 - (selected.anim.height >> 1) - (im.getHeight() >> 1);
				g.setClip(iconX, iconY, iconW, im.getHeight());
				g.drawImage(im, iconX - (blink ? iconW : 0), iconY, Graphics.TOP | Graphics.LEFT);
			}

			if ((selected.flags & 5) != 0) {
				int iconW = actionIconImage.getWidth() >> 1;
				int iconX = sx - 6 - (selected.anim.width >> 1) - (iconW >> 1);
				int iconY = sy + 6 + (selected.anim.height >> 1) - (actionIconImage.getHeight() >> 1);
				g.setClip(iconX, iconY, iconW, actionIconImage.getHeight());
				g.drawImage(actionIconImage, iconX - (blink ? iconW : 0), iconY, Graphics.TOP | Graphics.LEFT);
			}

			// The clip must be reset after the icons, or the outline below would be cut to the
			// last icon's box.
			g.setClip(0, 0, 240, 320);

			// Vermelho quando a posição não é válida
			if ((selected.kind == 50) && (collidingActor == null)
					|| (selected.kind != 50) && (collidingActor != null)) {
				// Kind 50 reverses the usual rule: the target image and red show when it overlaps
				// nothing. Other kinds show them when the spot is invalid.
				g.drawImage(targetImage, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(0xff0000);
			} else {
				g.setColor(0x0000ff);
			}

			g.drawRect(
					sx - (selected.anim.width >> 1) - pulse,
					sy - (selected.anim.height >> 1) - pulse,
					selected.anim.width + (pulse << 1),
					selected.anim.height + (pulse << 1));

			if ((++pulse) > 4) {
				pulse = 0;
			}
			break;

		// The goal, tutorial and codeFourteen screens share one panel: the story image centred, or
		// the placeholder, with text from 100 pixels right and 56 down.
		case stateGoal:
		case stateTutorialToolbox:
		case stateTutorialMove:
		case codeFourteen:
		case stateTutorialConfirm:
		case stateTutorialRun:
			if (storyImage != null) {
				x = 240 - storyImage.getWidth() >> 1;
				y = 320 - storyImage.getHeight() - 0 >> 1;
				g.drawImage(storyImage, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				x = 66;
				y = 112;
				drawPlaceholder(g, x, y);
			}

			if (state == stateGoal) {
				// Nível atual / total de níveis
				String s = GameEngine.numberString(levelIndex + 1) + "/" + GameEngine.numberString(levelTable.length / 3);
				// The counter reads as level number over levelTable.length / 3, for example 1/80.
				GameEngine.drawString(
						g,
						s,
						x + 50 - (GameEngine.stringWidth(g, s) >> 1),
						y + 35);
			}

			x += 100;
			y += 56;

			for (int i = 0; i < messageLines.length; i++) {
				GameEngine.drawString(
						g,
						messageLines[i],
						x - (GameEngine.stringWidth(g, messageLines[i]) >> 1),
						y);
				y += GameEngine.lineHeight;
			}
			break;

		case stateResult:
		case stateReplay:
			// Pintar caixa de diálogo/caixa de texto
			x = 120;
			// Result and replay share a panel centred at (120, 184); the result sprite sits on its
			// top edge.
			y = 184;
			if (panelImage != null) {
				g.drawImage(panelImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
				if (resultSprite != null) {
					resultSprite.draw(g, x, y - (panelImage.getHeight() >> 1));
				}
			} else {
				g.setColor(0x38362f);
				g.fillRect(0, y - 34, 240, 69);
				g.setColor(0xba7c52);
				g.fillRect(0, y - 33, 240, 67);
			}

			GameEngine.drawString(
					g,
					resultText,
					x - (GameEngine.stringWidth(g, resultText) >> 1),
					y + (GameEngine.fontHeight >> 1));
			break;

		// Classificação
		case stateRating:
			// The rank image is centred on the screen; the title, the grade from frame 6 on and
			// the rank sprite are placed at fixed offsets inside it.
			if (rankImage != null) {
				x = 240 - rankImage.getWidth() >> 1;
				y = 320 - rankImage.getHeight() - 0 >> 1;
				g.drawImage(rankImage, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				// Imagem do espaço reservado
				x = 66;
				y = 112;
				drawPlaceholder(g, x, y);
			}

			String s = GameAssets.getText(116);
			GameEngine.drawString(
					g,
					s,
					x + 100 - (GameEngine.stringWidth(g, s) >> 1),
					y + 34);

			// The grade appears once gradeShowTime, set one second after entering this state, has
			// passed.
			if (GameEngine.getTime() >= gradeShowTime) {
				gradeSprite.drawFrame(g, x + 18, y + 48);
			}

			if (rankSprite != null) {
				rankSprite.draw(g, x + 141, y + 102);
			}
			break;

		// Novos recordes
		case stateNewRecords:
			if (rankImage != null) {
				x = 240 - rankImage.getWidth() >> 1;
				y = 320 - rankImage.getHeight() - 0 >> 1;
				g.drawImage(rankImage, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				// Imagem do espaço reservado
				x = 66;
				y = 112;
				drawPlaceholder(g, x, y);
			}

			s = GameAssets.getText(148);
			GameEngine.drawString(
					g,
					s,
					x + 100 - (GameEngine.stringWidth(g, s) >> 1),
					y + 36);

			x += 100;
			y += 56;
			// One line per record bit: the grade as a letter ('A' + bestGrade - 1), then the new
			// track and background numbers.
			if ((newRecords & 1) != 0) {
				s =
						GameAssets.getText(111)
								+ " #"
								+ (char) ('A' + bestGrade - 1);
				GameEngine.drawString(
						g,
						s,
						x - (GameEngine.stringWidth(g, s) >> 1),
						y);
				y += GameEngine.lineHeight;
			}
			if ((newRecords & 2) != 0) {
				s =
						GameAssets.getText(142)
								+ " #"
								+ GameEngine.numberString(unlockedTracks);
				GameEngine.drawString(
						g,
						s,
						x - (GameEngine.stringWidth(g, s) >> 1),
						y);
				y += GameEngine.lineHeight;
			}
			if ((newRecords & 4) != 0) {
				s = GameAssets.getText(3) + " #" + GameEngine.numberString(unlockedBackgrounds);
				GameEngine.drawString(
						g,
						s,
						x - (GameEngine.stringWidth(g, s) >> 1),
						y);
				y += GameEngine.lineHeight;
			}
			break;

		// Same panel as the rating screens, with the closing text that setState wrapped into
		// messageLines.
		case stateAllCleared:
			if (rankImage != null) {
				x = 240 - rankImage.getWidth() >> 1;
				y = 320 - rankImage.getHeight() - 0 >> 1;
				g.drawImage(rankImage, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				// Imagem do espaço reservado
				x = 66;
				y = 112;
				drawPlaceholder(g, x, y);
			}

			s = GameAssets.getText(150);
			GameEngine.drawString(
					g,
					s,
					x + 100 - (GameEngine.stringWidth(g, s) >> 1),
					y + 36);

			x += 100;
			y += 56;
			for (int i = 0; i < messageLines.length; i++) {
				GameEngine.drawString(
						g,
						messageLines[i],
						x - (GameEngine.stringWidth(g, messageLines[i]) >> 1),
						y);
				y += GameEngine.lineHeight;
			}
			break;
		}

		// The status banner sits just above the soft-key bar, at x = 12.
		if ((showBanner) && (GameCore.statusSprite != null)) {
			GameCore.statusSprite.draw(g, 12, 320 - GameCore.softKeyHeight);
		}

		// The pause dialog is drawn after the game scene, so it covers it.
		if (paused) {
			paintDialog(g);
		}

		GameCore.drawSoftKeys(g, true);
	}
}
