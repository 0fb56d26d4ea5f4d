/*
 * Runs a side-scrolling shooter: a table of entity kinds, seven scrolling levels built from
 * run-length column data, a per-tick update, and the frame drawn on a 176 by 220 screen. The
 * canvas calls paint, which advances one tick in the play modes and then draws. Each tick hands
 * every live slot to ActionHandler, moves it by its velocity and ages its animation, then resolves
 * hits, fires the player's weapons, scrolls the map and spawns the level's entries as their column
 * is reached. onKey only sets flags and modes that the next tick reads, and it shares paint's
 * lock, so a key event cannot land mid-tick. Terrain lookups turn screen positions in wu into map
 * cells through scrollColumn and pixelOffset, and the maths helpers stay in integers: per-mille
 * sines from a 91-entry table and angles in millidegrees.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game: 60 entity slots, the kind table, the seven levels and the flow that the handlers,
 * the tile renderer and the canvas share. Positions are pixels * 1000 ("wu"), relative to the
 * screen in x and to the top of the play field in y; slot 0 is the player.
 * ActionHandler, EntityBehavior and EntityUpdater were written against three vocabularies: each
 * concept has one storage here, and the other names are the same array or a one-line method.
 */
public final class GameWorld {

	// Modes: 0 title, 1 playing, 2 game over, 4 level cleared (autopilot), 5 player lost
	public int mode;
	public boolean paused, running, exitRequested, frameLimited = true;
	public String version;
	public int language, buildId;

	public Display display;
	public Image logo;
	public SoundPlayer sound;
	public TileRenderer tiles;
	public ActionHandler actions;
	public Random random = new Random();

	// Entity slots; slot 60 is a spare that spawn hands out when the 60 live slots are full
	public int entityCapacity = 60;
	/**
	 * Every per-slot array has 61 entries. update, collide, draw and the counters stop at
	 * entityCapacity, so the spare slot 60 is never ticked, drawn or counted.
	 */
	public int[] posX = new int[61], posY = new int[61];
	public int[] entityX = posX, entityY = posY;
	public short[] velX = new short[61], velY = new short[61];
	public short[] entityVelX = velX, entityVelY = velY;
	public short[] entityKinds = new short[61];
	public short[] entityType = entityKinds, entityTypes = entityKinds;
	public short[] phase = new short[61];
	public short[] timer = phase, entityTimers = phase;
	public byte[] animIndex = new byte[61];
	public byte[] frame = animIndex, entityFrames = animIndex;
	public int[] hitPoints = new int[61];
	public int[] health = hitPoints;
	public short[] targetIndex = new short[61];
	public short[] linkedEntity = targetIndex, entityParents = targetIndex;
	public boolean[] facingRight = new boolean[61], hasDirection = new boolean[61];
	public boolean[] hurt = new boolean[61];

	// The kind table, index = kind
	public short[] behaviorIds = new short[330];
	/**
	 * Indexed by kind number 0..329. Kind 0 marks an empty slot and its entries stay 0, so the
	 * loops that read kindCategory of an empty slot see category 0 and pass over it.
	 */
	public short[] typeBehavior = behaviorIds, behaviorCodes = behaviorIds;
	public byte[] animSetOf = new byte[330];
	public byte[] typeSprite = animSetOf, frameIndexByType = animSetOf;
	public byte[] kindCategory = new byte[330];
	public byte[] typeCategory = kindCategory;
	public short[] kindHitPoints = new short[330], kindScore = new short[330];
	public byte[] anchorX = new byte[330], anchorY = new byte[330];

	// Sprite sets: frames of each set, cut from the strips of /s.dat
	public Image[][] animations, spriteFrames, frameTables;

	// Move patterns: straight-run and quarter-turn ticks of the three pattern sets
	public int[] patternStart = {6, 4, 8};
	public int[] moveDurations = patternStart, beatLengths = patternStart;
	public int[] patternSteps = {6, 4, 8};
	public int[] arcDurations = patternSteps, phraseLengths = patternSteps;

	// Play field and scrolling
	public int viewWidth = 180, levelWidth = 180, mapWidth = 180, scrollX = 180, screenWidth = 180;
	public int viewHeight = 180, levelHeight = 180, mapHeight = 180, scrollY = 180;
	public int scrollSpeed = 1;
	public boolean scrollStopped, cameraLocked;
	public int level, levelType, backdropMode, column, columnCount, pixelOffset, scrollColumn, offsetY, spawnIndex;
	public short[][] map;
	public int[] tileOffsets = {64, 64, 96, 96, 96, 96, 96};
	public short[] tileRemap = new short[96];
	public int[] tileTransform = new int[96];

	// Per-call flags: velX is terrain-relative (the first two) or x is anchored to the terrain
	public boolean autonomous, horizontalOverride, verticalOverride;

	// The player, the stages and the attachments
	public boolean moveUp, moveDown, moveLeft, moveRight, moveFire, aiControl, autoPilot;
	public boolean reversing, reverseQueued, reverseNext, chasing, bouncing, waitingLeft;
	public boolean refreshPending, stageAdvanced;
	public int lives, progress, stageIndex, stageCount, jitterIndex, companionIndex, partnerIndex;
	public int[] jitterTable = {2000, 3000};
	public int[] stageLimits = {2000, 5000, 10000, 20000, Integer.MAX_VALUE};

	// What the behaviours keep between calls
	public int skillLevel, difficulty, extraDifficulty, leaderHitPoints, bossHitPoints;
	public int chainOriginX, chainOriginY, chainRemaining, focusIndex, formationOffsetX, formationOffsetY;
	public boolean swarmFree, alignedX, alignedY, spawnerHidden, sequenceDone;
	public int firstHomingTarget, secondHomingTarget, frameTick, frameStep = 8;
	public int playerDir, waveCounter, shotTimer, shotPeriod, patternRepeats, maxPatternRepeats;
	public int holdX, holdY, holdX2, holdY2;

	// Frames of each sprite set
	static final byte[] FRAMES = {5, 6, 1, 16, 2, 2, 2, 8, 8, 4, 28, 26, 30, 34, 36, 20, 15, 4, 3, 3, 1, 3};

	// {first kind, last kind, behaviour code, sprite set, category, hit points, score}
	static final short[] KINDS = {
		1, 1, 0x00, 0, 1, 1, 0,
		2, 2, 0x00, 1, 4, 1, 0,
		3, 3, 245, 1, 4, 1, 0,
		4, 4, 0x04, 5, 0, 1, 0,
		5, 5, 0x08, 5, 0, 1, 0,
		6, 7, 0x09, 5, 0, 1, 0,
		8, 8, 0x17, 2, 2, 1, 0,
		9, 9, 0x1c, 2, 2, 1, 0,
		10, 10, 0x1f, 2, 2, 1, 0,
		11, 11, 0x21, 2, 2, 1, 0,
		12, 12, 0x2a, 2, 2, 1, 0,
		13, 13, 0x2b, 2, 2, 1, 0,
		14, 14, 0x2c, 2, 2, 1, 0,
		22, 22, 0x2d, 2, 2, 1, 0,
		23, 23, 0x36, 2, 2, 1, 0,
		29, 30, 29, 3, 2, 1, 0,
		58, 65, 34, 4, 2, 1, 0,
		15, 15, 0x02, 6, 3, 1, 0,
		18, 18, 0x02, 6, 3, 1, 0,
		290, 290, 0x02, 6, 3, 1, 0,
		19, 19, 0x02, 19, 4, 1, 0,
		16, 16, 0x10, 7, 3, 1, 0,
		66, 67, 0x10, 7, 3, 1, 0,
		17, 17, 0x11, 9, 5, 1, 50,
		68, 68, 0x11, 9, 5, 1, 50,
		69, 69, 0x11, 6, 3, 1, 0,
		20, 20, 20, 6, 3, 1, 0,
		21, 21, 21, 7, 3, 1, 0,
		39, 39, 0xc6, 19, 4, 1, 0,
		40, 40, 230, 18, 5, 2, 100,
		41, 41, 232, 11, 6, 40, 5000,
		42, 42, 243, 17, 6, 40, 5000,
		43, 43, 244, 9, 5, 4, 300,
		44, 44, 271, 21, 5, 6, 500,
		45, 45, 272, 17, 6, 30, 5000,
		46, 46, 275, 18, 5, 3, 200,
		47, 47, 276, 18, 5, 2, 150,
		48, 48, 282, 12, 6, 30, 5000,
		49, 49, 283, 13, 6, 10, 1000,
		50, 50, 288, 9, 5, 2, 100,
		51, 51, 289, 20, 0, 1, 0,
		52, 52, 0x01, 18, 5, 3, 100,
		53, 53, 0x03, 18, 5, 3, 150,
		54, 54, 0x16, 9, 5, 2, 100,
		55, 55, 0x28, 17, 6, 20, 2000,
		56, 56, 0x41, 10, 6, 30, 5000,
		57, 57, 0x44, 9, 5, 2, 100,
		70, 70, 0x46, 9, 5, 1, 100,
		71, 71, 0x48, 18, 5, 2, 100,
		72, 72, 0x4b, 9, 5, 2, 100,
		73, 73, 0x6a, 9, 5, 1, 100,
		74, 74, 0xca, 20, 0, 1, 0,
		75, 75, 0xcb, 9, 5, 2, 100,
		76, 76, 0xcc, 9, 5, 2, 100,
		77, 77, 0xcd, 9, 5, 2, 100,
		78, 78, 0xce, 9, 5, 2, 100,
		79, 79, 0xd0, 9, 5, 2, 100,
		80, 80, 66, 15, 5, 3, 200,
		81, 81, 73, 18, 5, 3, 200,
		82, 82, 74, 17, 6, 30, 5000,
		83, 83, 0x43, 8, 5, 1, 100,
		94, 94, 0x43, 8, 5, 1, 100,
		84, 84, 77, 9, 5, 2, 100,
		92, 92, 76, 9, 5, 2, 150,
		175, 182, 76, 9, 5, 2, 150,
		185, 187, 76, 9, 5, 2, 150,
		200, 201, 76, 9, 5, 2, 150,
		199, 199, 199, 9, 5, 2, 100,
		98, 106, 0x52, 8, 5, 1, 100,
		108, 109, 0x5d, 8, 5, 1, 100,
		110, 113, 0x5e, 9, 5, 2, 100,
		115, 115, 0x62, 9, 5, 1, 100,
		165, 168, 0x62, 9, 5, 1, 100,
		116, 116, 100, 9, 5, 3, 150,
		117, 117, 101, 14, 6, 12, 2000,
		119, 119, 101, 14, 6, 12, 2000,
		123, 123, 0x6b, 9, 5, 2, 100,
		125, 125, 0x45, 9, 5, 1, 100,
		174, 174, 153, 9, 5, 2, 150,
		189, 191, 173, 9, 5, 3, 150,
		192, 192, 192, 8, 5, 1, 100,
		251, 256, 192, 8, 5, 1, 100,
		198, 198, 287, 9, 5, 2, 150,
		220, 220, 210, 20, 0, 1, 0,
		221, 221, 211, 9, 5, 1, 100,
		222, 222, 212, 9, 5, 1, 100,
		223, 223, 210, 20, 0, 1, 0,
		224, 224, 213, 9, 5, 1, 100,
		225, 225, 214, 9, 5, 1, 100,
		226, 226, 210, 20, 0, 1, 0,
		227, 227, 216, 9, 5, 1, 100,
		228, 228, 217, 9, 5, 1, 100,
		234, 234, 210, 20, 0, 1, 0,
		235, 236, 217, 9, 5, 1, 100,
		240, 248, 240, 8, 5, 1, 100,
		250, 250, 0x51, 16, 5, 3, 200,
		271, 271, 231, 9, 5, 1, 100,
		273, 278, 233, 9, 5, 2, 100,
		284, 284, 215, 18, 0, 1, 0,
		292, 292, 252, 18, 5, 3, 200,
		296, 299, 252, 18, 5, 3, 200,
		300, 300, 0xfb, 17, 6, 30, 5000,
		301, 310, 0x104, 9, 6, 2, 200,
		311, 311, 0xfb, 9, 5, 2, 150,
		313, 313, 273, 9, 5, 4, 300,
		314, 314, 108, 9, 5, 1, 100,
		315, 315, 109, 9, 5, 1, 100,
		316, 316, 110, 9, 5, 1, 100,
		317, 317, 111, 9, 5, 1, 100,
		318, 318, 113, 9, 5, 1, 100,
		319, 319, 114, 9, 5, 1, 100,
		320, 320, 117, 9, 5, 1, 100,
		321, 321, 116, 9, 5, 1, 100,
		322, 322, 118, 9, 5, 1, 100,
		323, 323, 119, 9, 5, 1, 100,
		324, 324, 120, 9, 5, 1, 100,
		329, 329, 121, 9, 5, 1, 100,
		325, 325, 285, 9, 5, 3, 300,
		326, 326, 286, 9, 5, 3, 300,
		327, 327, 287, 9, 5, 3, 300,
		328, 328, 274, 6, 3, 1, 0,
	};

	// {kind, x, y}: where an attachment sits beside the ship, in px
	static final byte[] ANCHORS = {4, 14, 0, 5, 0, -14, 6, -4, -22, 7, -4, 22};

	// {attachment kind, first stage}: the companion, the partner, the two options
	static final byte[] ATTACHMENTS = {4, 0, 5, 2, 6, 3, 7, 3};

	// The player's weapons at each stage; by the last one every weapon behaviour is fired
	static final short[][] STAGE_WEAPONS = {
		{8},
		{8, 12, 13},
		{9, 12, 13, 14, 22},
		{10, 12, 13, 14, 22, 23, 29, 30},
		{8, 9, 10, 11, 12, 13, 14, 22, 23, 29, 30, 58, 59, 60, 61, 62, 63, 64, 65},
	};

	/**
	 * One entry per level, read at index level - 1 by startLevel.
	 */
	static final byte[] BACKDROPS = {1, 0, 0, 2, 2, 0, 0};
	static final byte[] LEVEL_TYPES = {0, 0, 0, 0, 2, 0, 0};

	// Maps as runs of columns {count, ceiling rows, floor rows, tile}
	static final short[][] LEVEL_RUNS = {
		{24, 0, 0, 1, 30, 1, 2, 1, 26, 2, 3, 1, 20, 1, 2, 64, 12, 0, 1, 1, 100, 0, 1, 65, 28, 2, 3, 1, 20, 1, 3, 1},
		{20, 0, 0, 1, 40, 2, 2, 1, 30, 3, 2, 64, 40, 2, 3, 1, 30, 1, 1, 1, 40, 2, 2, 64, 40, 1, 2, 1},
		{20, 0, 0, 1, 40, 3, 3, 1, 30, 2, 4, 1, 30, 3, 3, 1, 40, 2, 2, 1, 40, 3, 3, 1, 40, 1, 1, 1},
		{20, 0, 0, 1, 50, 2, 2, 1, 40, 1, 3, 1, 40, 2, 2, 1, 50, 1, 2, 1, 50, 2, 2, 1},
		{30, 0, 0, 1, 40, 1, 0, 1, 40, 0, 1, 1, 40, 0, 0, 1, 50, 1, 1, 1},
		{20, 0, 0, 1, 50, 2, 2, 1, 50, 1, 3, 1, 50, 2, 2, 1, 50, 1, 2, 1},
		{20, 0, 0, 1, 40, 2, 2, 1, 40, 3, 3, 1, 40, 2, 2, 1, 40, 1, 2, 1, 50, 1, 2, 1},
	};

	// Spawn entries {column, kind, row, flags}; flags 1: facing right (enters from the left),
	// 2: attached to the previous entry's entity
	static final short[][] LEVEL_SPAWNS = {
		{8, 17, 5, 0, 12, 17, 9, 0, 16, 68, 7, 0, 22, 83, 4, 0, 26, 94, 10, 0, 32, 71, 12, 0, 38, 70, 6, 0,
			44, 72, 8, 0, 50, 52, 11, 0, 56, 125, 5, 0, 62, 98, 3, 0, 64, 99, 8, 0, 66, 100, 5, 0,
			72, 108, 3, 0, 76, 109, 10, 0, 84, 116, 13, 0, 92, 92, 12, 0, 92, 199, 11, 2, 100, 250, 12, 1,
			110, 220, 6, 0, 120, 83, 3, 0, 124, 94, 11, 0, 130, 17, 6, 0, 140, 70, 4, 0, 150, 72, 9, 0,
			160, 68, 5, 0, 170, 125, 10, 0, 180, 71, 13, 0, 190, 220, 9, 0, 200, 52, 11, 0, 235, 56, 7, 0},
		{6, 101, 4, 0, 10, 102, 8, 0, 14, 103, 5, 0, 18, 104, 9, 0, 22, 105, 6, 0, 26, 106, 3, 0,
			32, 110, 10, 0, 36, 111, 9, 0, 40, 112, 4, 0, 44, 113, 5, 0, 50, 115, 7, 0, 54, 165, 5, 0,
			58, 166, 9, 0, 62, 167, 4, 0, 66, 168, 10, 0, 72, 123, 7, 0, 78, 57, 6, 0, 84, 73, 7, 0,
			92, 175, 11, 0, 96, 176, 11, 0, 100, 177, 3, 0, 104, 178, 2, 0, 110, 40, 11, 0, 116, 47, 13, 0,
			124, 192, 6, 0, 128, 251, 4, 0, 132, 252, 9, 0, 136, 253, 7, 0, 144, 223, 7, 1, 154, 320, 3, 0,
			160, 322, 5, 0, 170, 83, 8, 0, 180, 94, 5, 0, 190, 17, 9, 0, 215, 41, 7, 0},
		{6, 179, 11, 0, 10, 180, 3, 0, 14, 181, 11, 0, 18, 182, 3, 0, 22, 185, 11, 0, 26, 186, 3, 0,
			30, 187, 11, 0, 34, 189, 13, 0, 36, 190, 1, 0, 38, 191, 13, 0, 44, 84, 11, 0, 50, 174, 7, 0,
			56, 254, 5, 0, 60, 255, 8, 0, 64, 256, 6, 0, 70, 80, 9, 0, 76, 81, 6, 0, 82, 75, 5, 0,
			86, 76, 6, 1, 90, 77, 9, 0, 94, 78, 8, 0, 98, 79, 4, 0, 104, 323, 4, 0, 108, 324, 9, 0,
			112, 329, 10, 0, 118, 226, 5, 0, 126, 240, 3, 0, 130, 241, 4, 0, 134, 242, 3, 0, 138, 243, 4, 0,
			150, 83, 7, 0, 160, 17, 8, 0, 170, 57, 6, 0, 215, 74, 10, 1, 215, 42, 7, 0},
		{6, 244, 3, 0, 10, 245, 4, 0, 14, 246, 3, 0, 18, 247, 4, 0, 22, 248, 3, 0, 30, 234, 6, 0,
			40, 273, 4, 0, 40, 274, 5, 0, 40, 275, 6, 0, 40, 276, 7, 0, 40, 277, 8, 0, 40, 278, 9, 0,
			56, 50, 4, 0, 66, 43, 7, 0, 80, 83, 5, 0, 90, 94, 9, 0, 100, 70, 6, 0, 110, 72, 8, 0,
			120, 123, 7, 0, 130, 57, 5, 0, 140, 192, 7, 0, 150, 73, 6, 0, 160, 68, 4, 0, 170, 17, 9, 0,
			225, 48, 6, 0, 225, 49, 9, 0, 225, 44, 12, 0, 225, 313, 11, 0},
		{8, 311, 7, 0, 14, 198, 4, 0, 20, 83, 9, 0, 26, 94, 5, 0, 32, 311, 10, 0, 40, 198, 8, 0,
			48, 192, 6, 0, 56, 70, 4, 0, 64, 72, 9, 0, 80, 57, 7, 0, 90, 68, 6, 0, 100, 17, 10, 0,
			110, 324, 3, 0, 120, 83, 5, 0, 130, 94, 9, 0, 140, 73, 7, 0,
			175, 300, 2, 0, 175, 301, 4, 0, 175, 302, 5, 0, 175, 303, 6, 0, 175, 304, 7, 0, 175, 305, 8, 0,
			175, 306, 9, 0, 175, 307, 10, 0, 175, 308, 11, 0, 175, 309, 12, 0, 175, 310, 13, 0},
		{10, 72, 4, 0, 10, 53, 5, 2, 10, 297, 6, 2, 10, 298, 3, 2, 26, 72, 9, 0, 26, 54, 10, 2,
			26, 292, 8, 2, 26, 296, 11, 2, 26, 299, 7, 2, 40, 51, 0, 0, 50, 47, 12, 0, 60, 250, 11, 1,
			80, 174, 6, 0, 90, 81, 7, 0, 100, 70, 5, 0, 110, 83, 8, 0, 120, 94, 4, 0, 130, 57, 9, 0,
			140, 123, 7, 0, 150, 68, 6, 0, 195, 117, 14, 0, 195, 119, 0, 0},
		{6, 83, 5, 0, 12, 94, 9, 0, 18, 17, 4, 0, 24, 68, 10, 0, 32, 70, 6, 0, 40, 72, 8, 0,
			48, 57, 5, 0, 56, 192, 7, 0, 64, 73, 6, 0, 72, 125, 9, 0, 80, 174, 5, 0, 90, 43, 7, 0,
			100, 50, 4, 0, 110, 226, 6, 0, 120, 240, 3, 0, 130, 322, 5, 0, 140, 320, 4, 0, 150, 83, 8, 0,
			205, 55, 11, 0, 205, 45, 9, 2, 205, 46, 6, 2, 205, 82, 11, 0, 205, 44, 12, 0},
	};

	// sin of 0..90 degrees * 1000
	static final short[] SINE = {0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259,
		276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574,
		588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819,
		829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966,
		970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000};

	/**
	 * The tables and sprite frames are filled before SoundPlayer, TileRenderer and ActionHandler
	 * are created with this object.
	 */
	public GameWorld(Display display, Image logo) {
		this.display = display;
		this.logo = logo;
		// Each seven-value KINDS row covers a range of kinds, so row {6, 7, 0x09, 5, 0, 1, 0}
		// gives kinds 6 and 7 the same behaviour, set, category, hit points and score. A kind that
		// appears in two rows keeps the later row.
		for (int n = 0; n < KINDS.length; n += 7) {
			for (int k = KINDS[n]; k <= KINDS[n + 1]; k++) {
				behaviorIds[k] = KINDS[n + 2];
				animSetOf[k] = (byte) KINDS[n + 3];
				kindCategory[k] = (byte) KINDS[n + 4];
				kindHitPoints[k] = KINDS[n + 5];
				kindScore[k] = KINDS[n + 6];
			}
		}
		// ANCHORS triples set each attachment kind's offset in px from the ship's centre. Kind 4
		// sits 14 px ahead; kind 6 sits 4 px behind and 22 px above.
		for (int n = 0; n < ANCHORS.length; n += 3) {
			anchorX[ANCHORS[n]] = ANCHORS[n + 1];
			anchorY[ANCHORS[n]] = ANCHORS[n + 2];
		}
		// the second sheet-2 tile is the first one mirrored
		tileRemap[65] = 64;
		tileTransform[65] = Sprite.TRANS_MIRROR;
		animations = new Image[FRAMES.length][];
		for (int set = 0; set < FRAMES.length; set++) {
			Image strip = loadImage("/s.dat", set);
			// Each strip is cut into equal frames across its width, each frame the full strip
			// height. A 5-frame strip 60 px wide gives five 12 px frames, and integer division
			// drops any leftover pixels.
			int width = strip.getWidth() / FRAMES[set];
			animations[set] = new Image[FRAMES[set]];
			for (int f = 0; f < FRAMES[set]; f++) {
				animations[set][f] = Image.createImage(strip, f * width, 0, width, strip.getHeight(), Sprite.TRANS_NONE);
			}
		}
		spriteFrames = frameTables = animations;
		sound = new SoundPlayer(this);
		tiles = new TileRenderer(this);
		// This is the size of the column ring that update advances with (column + 1) %
		// columnCount, and halted uses it too. With a tile size of 12 it is 180 / 12 + 2 = 17.
		columnCount = screenWidth / tiles.tileSize + 2;
		actions = new ActionHandler(this);
	}

	/** One tick (unless paused or on a still screen), then the frame. */
	public final synchronized void paint(Graphics g) {
		// Ticks run only in modes 1 and 4. Mode 5 is set and left again inside switchAction, so
		// the title, game-over and paused states only redraw.
		if (!paused && (mode == 1 || mode == 4)) {
			update();
		}
		draw(g);
	}

	private void update() {
		// Computed before any handler runs. It is false while the ship is flown in (aiControl) or
		// on autopilot after a cleared level, and that also blocks firing below.
		running = mode == 1 && !aiControl && !autoPilot;
		for (int i = 0; i < entityCapacity; i++) {
			if (entityKinds[i] == 0) {
				continue;
			}
			// These three flags belong to one call: a handler sets them during execute, and they
			// are read just below for that slot only.
			autonomous = horizontalOverride = verticalOverride = false;
			actions.execute(i);
			// The handler may have freed the slot, and then no movement or ageing applies.
			if (entityKinds[i] == 0) {
				continue;
			}
			// ActionHandler steers the ship in until it sets no move: control returns
			if (i == 0 && aiControl && !autoPilot && !moveUp && !moveDown && !moveLeft && !moveRight) {
				aiControl = false;
			}
			// This is the scroll per tick in wu, or 0 while halted. With scrollSpeed 1 it is 1000,
			// one pixel.
			int s = halted() ? 0 : scrollSpeed * 1000;
			int vx = velX[i];
			// The first two flags make velX terrain-relative: an entity with velX 0 and autonomous
			// set drifts left at the scroll speed. verticalOverride replaces the x velocity
			// outright, so x follows the terrain.
			if (autonomous || horizontalOverride) {
				vx -= s;
			}
			if (verticalOverride) {
				vx = -s;
			}
			velX[i] = (short) vx;
			posX[i] += velX[i];
			posY[i] += velY[i];
			phase[i]++;
			// Slot 0's frame is not advanced here. Category 4 kinds, including the kinds 2 and 3
			// that kill leaves behind, play their frames once and are freed when the index wraps.
			if (i > 0 && ++animIndex[i] >= animations[animSetOf[entityKinds[i]]].length) {
				animIndex[i] = 0;
				if (kindCategory[entityKinds[i]] == 4) {
					removeEntity(i);
					continue;
				}
			}
			// hurt is cleared here and set again by collide after this loop. A handler therefore
			// sees a hit from the previous tick exactly once.
			hurt[i] = false;
			// At 0 hit points or below, the entity goes through kill, which handles score and
			// leftovers. Leaving the field only frees the slot, with no score.
			if (hitPoints[i] <= 0) {
				kill(i);
			}
			else if (culled(i)) {
				removeEntity(i);
			}
		}
		// Runs after every entity has moved, so hits use this tick's positions.
		collide();
		if (stageAdvanced) {
			stageAdvanced = false;
			refreshPending = true;
		}
		// Frees every entity with behaviour 289 (kind 51) once a handler reports the sequence
		// done.
		if (sequenceDone) {
			for (int i = 0; i < entityCapacity; i++) {
				if (behaviorIds[entityKinds[i]] == 289) {
					removeEntity(i);
				}
			}
			sequenceDone = false;
		}
		// Fires on every fourth tick of the player's phase, with at most one live entity per
		// weapon kind: a weapon whose last shot still exists is skipped. stageCount indexes the
		// five STAGE_WEAPONS rows, so it must stay in 0..4.
		if (running && moveFire && entityKinds[0] == 1 && phase[0] % 4 == 0) {
			short[] weapons = STAGE_WEAPONS[stageCount];
			for (int n = 0; n < weapons.length; n++) {
				if (countOf(weapons[n]) == 0) {
					// Shots start at the ship's front edge, half a frame width ahead of its
					// centre.
					spawn(posX[0] + halfWidth(0), posY[0], weapons[n]);
				}
			}
		}
		// pixelOffset counts pixels scrolled into the current column. With speed 1 and tile size
		// 12, every twelfth tick resets it, moves scrollColumn on by one and steps the ring index.
		if (!halted() && (pixelOffset += scrollSpeed) >= tiles.tileSize) {
			pixelOffset = 0;
			scrollColumn++;
			column = (column + 1) % columnCount;
		}
		short[] entries = LEVEL_SPAWNS[level - 1];
		int previous = -1;
		// Entries are ordered by column. The loop takes every entry whose column has been reached
		// and leaves spawnIndex at the next one, so entries that share a column spawn in the same
		// tick.
		for (; spawnIndex < entries.length && entries[spawnIndex] <= scrollColumn; spawnIndex += 4) {
			int flags = entries[spawnIndex + 3];
			// Flag 1 enters at the left edge (x 0); the rest enter at the right edge (180000 wu).
			// y is the centre of a 12 px row, so row 5 gives 5 * 12000 + 6000 = 66000 wu, which is
			// 66 px.
			int slot = spawn((flags & 1) != 0 ? 0 : viewWidth * 1000, entries[spawnIndex + 2] * 12000 + 6000, entries[spawnIndex + 1]);
			facingRight[slot] = hasDirection[slot] = (flags & 1) != 0;
			// previous is reset to -1 on every tick, so flag 2 links only to an entry spawned
			// earlier in the same call. The tables give each such entry the same column as its
			// parent.
			if ((flags & 2) != 0) {
				targetIndex[slot] = (short) previous;
			}
			previous = slot;
		}
		// The level is cleared when the scroll has stopped, every entry has spawned, the player is
		// alive and no entity of category 5 or above remains. The autopilot then takes the ship,
		// and its phase restarts from 0.
		if (mode == 1 && scrollStopped && spawnIndex >= entries.length && entityKinds[0] == 1 && enemies() == 0) {
			mode = 4;
			autoPilot = true;
			phase[0] = 0;
		}
		else if (mode == 4 && entityKinds[0] == 1 && velX[0] < 0) {
			// Once the autopilot has the ship moving with negative velX, the next level starts.
			// level % 7 + 1 wraps level 7 back to 1, and each wrap raises difficulty by 250,
			// capped at 1000.
			if (level == 7) {
				difficulty = Math.min(1000, difficulty + 250);
				extraDifficulty++;
			}
			startLevel(level % 7 + 1);
		}
		// Alternates between 0 and 1 on each tick.
		frameTick ^= 1;
	}

	/** The scroll halts while the camera is locked, and at the map's end. */
	private boolean halted() {
		// The scroll stops once the last map column is inside the ring. Level 1's runs give 24 +
		// 30 + 26 + 20 + 12 + 100 + 28 + 20 = 260 columns, so with 17 ring columns scrolling ends
		// at scrollColumn 243. The result is kept in scrollStopped for the level-clear check.
		scrollStopped = cameraLocked || scrollColumn + columnCount >= map.length;
		return scrollStopped;
	}

	/** Player weapons hurt enemies; enemies, their shots and solid terrain kill the player. */
	private void collide() {
		for (int w = 1; w < entityCapacity; w++) {
			// The inner loop runs only while w is a category 2 weapon. Once w hits and is freed,
			// its kind reads 0, the condition fails, and one shot damages at most one target.
			for (int t = 1; t < entityCapacity && kindCategory[entityKinds[w]] == 2; t++) {
				if (kindCategory[entityKinds[t]] >= 5 && touching(w, t)) {
					removeEntity(w);
					// Kind 300 takes no damage until swarmFree is set.
					if (entityKinds[t] != 300 || swarmFree) {
						hitPoints[t]--;
						hurt[t] = true;
					}
				}
			}
		}
		if (entityKinds[0] != 1) {
			return;
		}
		for (int t = 1; t < entityCapacity; t++) {
			int category = kindCategory[entityKinds[t]];
			// Touching any category 3 entity, or one of category 5 or above, sets the player's hit
			// points to 0. The next update's loop turns that into kill, after slot 0's handler has
			// run.
			if ((category == 3 || category >= 5) && touching(0, t)) {
				hitPoints[0] = 0;
			}
			else if (chasing && behaviorIds[entityKinds[t]] == 4 && touching(0, t)) {
				// Touching the behaviour-4 companion while chasing turns it back.
				reversing = true;
				chasing = false;
			}
		}
		// Tests the ship's four corners: c = 0..3 gives x signs -, +, -, + from c % 2 and y signs
		// -, -, +, + from c / 2. A solid tile under any corner is fatal.
		for (int c = 0; c < 4; c++) {
			if (probe(posX[0] + (c % 2 * 2 - 1) * halfWidth(0), posY[0] + (c / 2 * 2 - 1) * halfHeight(0), false) != 0) {
				hitPoints[0] = 0;
			}
		}
	}

	private boolean touching(int a, int b) {
		// Each box is one whole frame centred on the position. The strict comparisons in
		// rectsOverlap mean edges that only meet do not count.
		return rectsOverlap(posX[a] - halfWidth(a), posY[a] - halfHeight(a), posX[a] + halfWidth(a), posY[a] + halfHeight(a),
				posX[b] - halfWidth(b), posY[b] - halfHeight(b), posX[b] + halfWidth(b), posY[b] + halfHeight(b));
	}

	/** Off the play field to the left, above or below; shots also to the right, the rest a screen beyond it. */
	private boolean culled(int i) {
		// The player, the companion and any entity with a negative phase are never culled.
		if (i == 0 || behaviorIds[entityKinds[i]] == 4 || phase[i] < 0) {
			return false;
		}
		int category = kindCategory[entityKinds[i]];
		// Categories 2 and 3 are freed once their left edge passes 180000 wu; everything else may
		// go a second screen further, to 360000.
		return posX[i] + halfWidth(i) < 0 || posY[i] + halfHeight(i) < 0 || posY[i] - halfHeight(i) > viewHeight * 1000
				|| posX[i] - halfWidth(i) > viewWidth * 1000 * (category == 2 || category == 3 ? 1 : 2);
	}

	private void kill(int i) {
		int category = kindCategory[entityKinds[i]];
		// The player's death leaves kind 2 in its place and frees every attachment (behaviours 4,
		// 8 and 9).
		if (category == 1) {
			spawn(posX[i], posY[i], 2);
			sound.vibrate();
			for (int n = 1; n < entityCapacity; n++) {
				int code = behaviorIds[entityKinds[n]];
				if (code == 0x04 || code == 0x08 || code == 0x09) {
					removeEntity(n);
				}
			}
		}
		else if (category >= 5) {
			// Enemies add their kind's score and leave kind 3 behind; kind 41, for example, adds
			// 5000.
			progress += kindScore[entityKinds[i]];
			spawn(posX[i], posY[i], 3);
		}
		removeEntity(i);
		// When the last enemy goes, the camera unlocks and both boss values drop to 0, so the BOSS
		// readout stops drawing.
		if (category >= 5 && enemies() == 0) {
			cameraLocked = false;
			bossHitPoints = leaderHitPoints = 0;
		}
	}

	private int enemies() {
		int count = 0;
		for (int n = 0; n < entityCapacity; n++) {
			if (kindCategory[entityKinds[n]] >= 5) {
				count++;
			}
		}
		return count;
	}

	private void draw(Graphics g) {
		// The whole 176 by 220 frame is cleared. The title screen returns early; otherwise the
		// score lines sit below the play field at y 182 and 200.
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xffffff);
		if (mode == 0) {
			if (logo != null) {
				g.drawImage(logo, 88, 80, Graphics.HCENTER | Graphics.VCENTER);
			}
			g.drawString("PRESS FIRE", 88, 140, Graphics.TOP | Graphics.HCENTER);
			g.drawString("v" + version, 88, 196, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		g.drawString("SCORE " + progress, 2, 182, Graphics.TOP | Graphics.LEFT);
		g.drawString("SHIPS " + lives, 174, 182, Graphics.TOP | Graphics.RIGHT);
		g.drawString("STAGE " + (stageCount + 1), 2, 200, Graphics.TOP | Graphics.LEFT);
		if (bossHitPoints > 0 || leaderHitPoints > 0) {
			g.drawString("BOSS " + Math.max(bossHitPoints, leaderHitPoints), 174, 200, Graphics.TOP | Graphics.RIGHT);
		}
		g.setClip(0, 0, 176, viewHeight);
		tiles.render();
		tiles.drawView(g);
		// Drawn from the highest slot down, so slot 0, the player, is painted last and sits on
		// top.
		for (int i = entityCapacity - 1; i >= 0; i--) {
			if (entityKinds[i] != 0) {
				Image[] frames = animations[animSetOf[entityKinds[i]]];
				// A frame index out of range falls back to frame 0. Positions are divided by 1000
				// into pixels and used as the image centre; y needs no offset because the field
				// starts at the top.
				g.drawImage(frames[animIndex[i] < 0 || animIndex[i] >= frames.length ? 0 : animIndex[i]], posX[i] / 1000, posY[i] / 1000, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		if (paused || mode == 2) {
			g.setColor(0xffffff);
			g.drawString(paused ? "PAUSED" : "GAME OVER", 88, 80, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final synchronized void onKey(int key, boolean pressed, boolean fromCanvas) {
		// While paused, a press only resumes play and restarts the player; the key itself is
		// dropped.
		if (pressed && paused) {
			paused = false;
			sound.startPlayer();
			return;
		}
		int action = 0;
		// getGameAction can throw when the current displayable is not a Canvas or the key has no
		// game action. action then stays 0 and only the key-code checks below apply.
		try {
			action = ((Canvas) display.getCurrent()).getGameAction(key);
		}
		catch (Exception ignored) {
		}
		// ActionHandler's x names are mirrored: moveLeft flies right
		if (action == Canvas.UP) {
			moveUp = pressed;
		}
		else if (action == Canvas.DOWN) {
			moveDown = pressed;
		}
		else if (action == Canvas.RIGHT) {
			moveLeft = pressed;
		}
		else if (action == Canvas.LEFT) {
			moveRight = pressed;
		}
		else if (action == Canvas.FIRE) {
			// Fire counts as held only outside modes 0 and 2. The press that starts a game or
			// leaves the game-over screen does not also fire.
			moveFire = pressed && mode != 0 && mode != 2;
			if (pressed && mode == 0) {
				newGame();
			}
			else if (pressed && mode == 2) {
				mode = 0;
			}
		}
		else if (!pressed) {
			// Only presses go further; releases of the remaining keys end here.
			return;
		}
		else if (key == Canvas.KEY_NUM0) {
			reverseQueued = true;
		}
		else if (key == Canvas.KEY_POUND) {
			// Volume cycles 0, 1, 2, 3, 0. At 0 sound is off and the player stops; any other value
			// restarts the level's track, except on the title.
			sound.volume = (sound.volume + 1) % 4;
			sound.soundOn = sound.volume > 0;
			if (!sound.soundOn) {
				sound.stopPlayer();
			}
			else if (mode != 0) {
				sound.playTrack(level, true, true);
			}
		}
		else if (key == -6 && mode != 0 && mode != 2) {
			pause();
		}
		else if (key == -7 && mode != 2) {
			exitRequested = true;
		}
	}

	public final void pause() {
		paused = true;
		sound.stopPlayer();
	}

	public final void dispose() {
		animations = spriteFrames = frameTables = null;
		map = null;
		tiles = null;
		logo = null;
	}

	/**
	 * The player is placed before startLevel, which empties slots 1 and up but leaves slot 0
	 * standing.
	 */
	private void newGame() {
		lives = 3;
		autoPilot = false;
		progress = stageIndex = stageCount = difficulty = extraDifficulty = 0;
		spawnPlayer();
		startLevel(1);
	}

	private void spawnPlayer() {
		place(0, 0, viewHeight / 2 * 1000, 1);
		// Starts on the middle frame of set 0: (5 - 1) / 2 = 2.
		animIndex[0] = (byte) ((animations[0].length - 1) / 2);
		// ActionHandler flies the ship in until it stops setting moves (see update), and
		// refreshPending marks the attachments as due.
		aiControl = refreshPending = true;
	}

	/**
	 * Lives, score, stage and difficulty carry over. Everything else that belongs to one level is
	 * reset here before mode 1 starts the ticks.
	 */
	public final void startLevel(int number) {
		for (int i = 1; i < entityCapacity; i++) {
			entityKinds[i] = 0;
		}
		level = number;
		backdropMode = BACKDROPS[number - 1];
		levelType = LEVEL_TYPES[number - 1];
		scrollColumn = column = pixelOffset = spawnIndex = 0;
		cameraLocked = false;
		playerDir = 99;
		// These are all counters and readouts kept by the behaviours between calls, restarted from
		// 0 for the new level.
		waveCounter = shotTimer = patternRepeats = chainRemaining = bossHitPoints = leaderHitPoints = jitterIndex = 0;
		spawnerHidden = sequenceDone = false;
		shotPeriod = 64;
		maxPatternRepeats = 2;
		holdX = holdY = holdX2 = holdY2 = -1;
		waitingLeft = true;
		// -1 in these slot indexes means none. removeEntity ignores negative indexes, so passing
		// one on does nothing.
		focusIndex = partnerIndex = companionIndex = firstHomingTarget = secondHomingTarget = -1;
		tiles.invalidate();
		sound.playTrack(level, true, true);
		aiControl = refreshPending = true;
		mode = 1;
	}

	/** Mode 5 comes from the last frame of the player's explosion: a life is lost. */
	public final void switchAction(int m) {
		// Modes other than 5 are stored as given. With lives 1, mode 5 drops lives to 0 and ends
		// in mode 2; with lives 3 the ship respawns and play stays in mode 1.
		mode = m;
		if (m == 5) {
			lives--;
			if (lives > 0) {
				spawnPlayer();
				mode = 1;
			}
			else {
				mode = 2;
			}
		}
	}

	/** Spawns the stage's attachments that are missing. */
	public final void refresh() {
		// ATTACHMENTS pairs unlock by stageCount: kind 4 from stage 0, kind 5 from 2, and kinds 6
		// and 7 from 3. Only kinds with no live entity are spawned, so a repeated call adds no
		// duplicates.
		for (int n = 0; n < ATTACHMENTS.length; n += 2) {
			int kind = ATTACHMENTS[n];
			if (stageCount >= ATTACHMENTS[n + 1] && countOf(kind) == 0) {
				// Placed at the kind's anchor offset, converted from px to wu.
				int slot = spawn(posX[0] + anchorX[kind] * 1000, posY[0] + anchorY[kind] * 1000, kind);
				// Spawning the companion records its slot and clears its four state flags. The
				// partner's slot is recorded as well; kinds 6 and 7 keep no index.
				if (behaviorIds[kind] == 0x04) {
					companionIndex = slot;
					reversing = chasing = bouncing = reverseNext = false;
				}
				else if (behaviorIds[kind] == 0x08) {
					partnerIndex = slot;
				}
			}
		}
		refreshPending = false;
	}

	/** Image index of a pack of PNG images, each preceded by its length. */
	public final Image loadImage(String file, int index) {
		// The pack is a run of 4-byte big-endian lengths, each followed by that many bytes, and
		// the entries before index are skipped by their lengths. Any failure, including a missing
		// resource, returns null.
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(file));
			for (int n = 0; n < index; n++) {
				in.skipBytes(in.readInt());
			}
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			in.close();
			return Image.createImage(data, 0, data.length);
		}
		catch (Exception e) {
			return null;
		}
	}

	public final short[][] buildMap(int number, boolean unused) {
		// Runs are quadruples {count, ceiling, floor, tile}. Run {30, 1, 2, 1} makes 30 columns of
		// 15 rows with row 0 and rows 13 and 14 set to tile 1, and the rest left 0 (empty). The
		// first pass sums the counts to size the array.
		short[] runs = LEVEL_RUNS[number - 1];
		int columns = 0;
		for (int n = 0; n < runs.length; n += 4) {
			columns += runs[n];
		}
		short[][] built = new short[columns][15];
		int col = 0;
		for (int n = 0; n < runs.length; n += 4) {
			for (int c = 0; c < runs[n]; c++, col++) {
				for (int row = 0; row < 15; row++) {
					if (row < runs[n + 1] || row >= 15 - runs[n + 2]) {
						built[col][row] = runs[n + 3];
					}
				}
			}
		}
		return built;
	}

	// Slots

	public final int spawn(int x, int y, int kind) {
		// Takes the first free slot from 1 up. When all 60 are taken the loop ends at 60, the
		// spare slot.
		int slot = 1;
		while (slot < entityCapacity && entityKinds[slot] != 0) {
			slot++;
		}
		// The count is taken before the new entity is placed, so chainRemaining resets to 5 only
		// when no behaviour-0x6a entity is alive.
		if (behaviorIds[kind] == 0x6a) {
			int chained = 0;
			for (int n = 0; n < entityCapacity; n++) {
				if (behaviorIds[entityKinds[n]] == 0x6a) {
					chained++;
				}
			}
			if (chained == 0) {
				chainRemaining = 5;
			}
		}
		place(slot, x, y, kind);
		return slot;
	}

	/**
	 * Resets every per-slot field so nothing carries over from the slot's previous kind; hit
	 * points come from the kind table.
	 */
	private void place(int slot, int x, int y, int kind) {
		entityKinds[slot] = (short) kind;
		posX[slot] = x;
		posY[slot] = y;
		velX[slot] = velY[slot] = phase[slot] = 0;
		animIndex[slot] = 0;
		targetIndex[slot] = -1;
		facingRight[slot] = hasDirection[slot] = hurt[slot] = false;
		hitPoints[slot] = kindHitPoints[kind];
	}

	public final int spawnEntity(int x, int y, int kind) {
		return spawn(x, y, kind);
	}

	public final int spawnMoving(int x, int y, int vx, int vy, int kind, int parent) {
		// Velocity and parent are set after spawn because place clears them to 0 and -1.
		int slot = spawn(x, y, kind);
		velX[slot] = (short) vx;
		velY[slot] = (short) vy;
		targetIndex[slot] = (short) parent;
		return slot;
	}

	public final int spawnProjectile(int x, int y, int vx, int vy, int kind, int parent) {
		return spawnMoving(x, y, vx, vy, kind, parent);
	}

	public final int spawnEntityWithVelocity(int x, int y, int vx, int vy, int kind, int parent) {
		return spawnMoving(x, y, vx, vy, kind, parent);
	}

	public final void removeEntity(int i) {
		// Negative indexes, such as the -1 of an empty link, are ignored.
		if (i >= 0) {
			entityKinds[i] = 0;
		}
	}

	public final int countOf(int kind) {
		// Counts slots 0..59 only.
		int count = 0;
		for (int n = 0; n < entityCapacity; n++) {
			if (entityKinds[n] == kind) {
				count++;
			}
		}
		return count;
	}

	public final int countType(int kind) {
		return countOf(kind);
	}

	// Sizes: half a frame in wu, a whole frame in px

	public final int spriteWidth(int i) {
		return animations[animSetOf[entityKinds[i]]][0].getWidth();
	}

	public final int spriteHeight(int i) {
		return animations[animSetOf[entityKinds[i]]][0].getHeight();
	}

	/**
	 * Half the first frame's width in px times 1000, hence * 500: a 16 px frame gives 8000 wu.
	 */
	public final int halfWidth(int i) {
		return spriteWidth(i) * 500;
	}

	public final int halfHeight(int i) {
		return spriteHeight(i) * 500;
	}

	public final int tileWidth(int q) {
		return spriteWidth(q);
	}

	public final int tileHeight(int q) {
		return spriteHeight(q);
	}

	// Terrain

	/** Map cell under a screen point as col * 15 + row, or -1 outside the map. */
	private int cell(int x, int y) {
		// x is shifted by the pixels already scrolled into the first column. Cells are 12 px and
		// there are 15 rows, matching the 180 px field. For example, scrollColumn 10, pixelOffset
		// 5 and x 20000 give column 10 + floor(25000 / 12000) = 12.
		int col = scrollColumn + floor(x + pixelOffset * 1000, 12000);
		int row = floor(y, 12000);
		return map == null || col < 0 || col >= map.length || row < 0 || row >= 15 ? -1 : col * 15 + row;
	}

	private static int floor(int v, int d) {
		// Rounds towards minus infinity, so x -1 maps to cell -1 rather than 0: (-1 - 12000 + 1) /
		// 12000 = -1.
		return (v < 0 ? v - d + 1 : v) / d;
	}

	/** The tile under a point (raw), or its collision class: 0 empty, 1 solid. */
	public final int probe(int x, int y, boolean raw) {
		int c = cell(x, y);
		// A point outside the map reads as tile 0, so off-map probes are never solid.
		int tile = c < 0 ? 0 : map[c / 15][c % 15];
		// Any non-zero tile is collision class 1 unless the raw tile is asked for.
		return raw || tile == 0 ? tile : 1;
	}

	public final int tileAt(int x, int y, boolean raw) {
		return probe(x, y, raw);
	}

	public final int probeAt(int x, int y, boolean raw) {
		return probe(x, y, raw);
	}

	public final void setTile(int x, int y, short tile) {
		int c = cell(x, y);
		if (c >= 0) {
			map[c / 15][c % 15] = tile;
			// The new tile is also passed to the tile renderer.
			tiles.scrollColumns(x, y, tile, true);
		}
	}

	public static int toPixel(int wu) {
		return wu / 1000;
	}

	// Integer maths: angles in millidegrees, screen angles (0 right, 90000 down)

	public final short rand(int v) {
		// Only casts to short, keeping the low 16 bits.
		return (short) v;
	}

	public final short scaleSpeed(int v) {
		return rand(v);
	}

	public final short fixed(int v) {
		return rand(v);
	}

	public final int sin(int angle) {
		// Java's % keeps the sign, so negative angles are shifted up by 360000, and the result is
		// truncated to whole degrees. 210000 gives d 210, q 30, sign -1, so -SINE[30] = -500;
		// -90000 becomes 270000 and gives -1000.
		angle %= 360000;
		int d = (angle < 0 ? angle + 360000 : angle) / 1000;
		int q = d % 180;
		return (d < 180 ? 1 : -1) * SINE[q <= 90 ? q : 180 - q];
	}

	public final int cos(int angle) {
		return sin(angle + 90000);
	}

	public final int offsetX(int angle) {
		return cos(angle);
	}

	public final int offsetY(int angle) {
		return sin(angle);
	}

	public final int ramp(int amplitude, int rate, int t) {
		// With amplitude 3000, rate 5000 and t 6, sin(30000) is 500, so the result is 1500.
		return amplitude * sin(rate * t) / 1000;
	}

	public final int interpolate(int amplitude, int rate, int t) {
		return ramp(amplitude, rate, t);
	}

	public final int lerp(int amplitude, int rate, int t) {
		return ramp(amplitude, rate, t);
	}

	public static int mulFixed(int a, int b) {
		// Product of two per-mille values: mulFixed(500, 707) = 353.
		return a * b / 1000;
	}

	public static int scaleBy(int a, int b) {
		return mulFixed(a, b);
	}

	/**
	 * Whole-number percentage, truncated: percent(250, 30) = 75.
	 */
	public final int percent(int v, int p) {
		return v * p / 100;
	}

	/** atan of a slope in per-mille, 0..90000 millidegrees. */
	public static int arctan(int slope) {
		int d = 0;
		// Finds the smallest whole degree d with tan d >= slope / 1000, compared as SINE[d] * 1000
		// against slope * SINE[90 - d] in long. Slope 1000 stops at d 45 (707000 is not below
		// 707000), giving 45000. The loop runs at most 90 steps, so very steep slopes give 90000.
		while (d < 90 && 1000L * SINE[d] < (long) slope * SINE[90 - d]) {
			d++;
		}
		return d * 1000;
	}

	private int heading(int dx, int dy) {
		// dx 0 gives 90000, or 270000 when dy < 0, and a zero vector gives 90000. The quotient is
		// capped at Integer.MAX_VALUE. For dx -1000, dy -1000: arctan gives 45000, mirrored to
		// 135000, then 360000 - 135000 = 225000, up and left.
		int a = dx == 0 ? 90000 : arctan((int) Math.min((long) Math.abs(dy) * 1000 / Math.abs(dx), Integer.MAX_VALUE));
		if (dx < 0) {
			a = 180000 - a;
		}
		return dy < 0 ? 360000 - a : a;
	}

	private void head(int i, int angle, int speed) {
		// Each component is a per-mille share of speed cut to short, so speed must keep both
		// within ±32767.
		velX[i] = (short) (speed * cos(angle) / 1000);
		velY[i] = (short) (speed * sin(angle) / 1000);
	}

	public static boolean rectsOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
		return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
	}

	/** {vx, vy} of length speed from (x0, y0) towards (x1, y1). */
	public final int[] pathTo(int x0, int y0, int x1, int y1, int speed) {
		int a = heading(x1 - x0, y1 - y0);
		// Coinciding points give {0, 0} rather than a vector along heading's default of 90000.
		return x0 == x1 && y0 == y1 ? new int[2] : new int[] {speed * cos(a) / 1000, speed * sin(a) / 1000};
	}

	public final int[] findPath(int x0, int y0, int x1, int y1, int speed) {
		return pathTo(x0, y0, x1, y1, speed);
	}

	public final void steerTowards(int q, int target, int speed, int turn) {
		int a = heading(posX[target] - posX[q], posY[target] - posY[q]);
		if (velX[q] != 0 || velY[q] != 0) {
			int now = heading(velX[q], velY[q]);
			// diff is the signed shortest turn, in -180000..179999, clamped to ±turn. Moving at 0
			// towards a target at 350000 with turn 5000: diff = 890000 % 360000 - 180000 = -10000,
			// clamped to -5000, and sin and cos accept the negative heading. An entity at rest
			// turns straight to the target.
			int diff = (a - now + 540000) % 360000 - 180000;
			a = now + (diff > turn ? turn : diff < -turn ? -turn : diff);
		}
		head(q, a, speed);
	}

	/** 1 + the heading frame (8 a turn, clockwise from right) of i's velocity. */
	public final int animationLength(int i) {
		// Adding 22500 centres each 45000 sector on its direction. Heading 350000 gives 372500 /
		// 45000 = 8, and 8 % 8 = 0, so the result is 1; an entity at rest reads heading 90000 and
		// gives 3.
		return 1 + (heading(velX[i], velY[i]) + 22500) / 45000 % 8;
	}

	public final int frameCount(int q) {
		return animationLength(q);
	}

	/** Velocity of tick t of a move pattern: 4200 wu along 90000 - 45000 * pattern, a quarter turn every patternSteps[set] ticks. */
	public final void applyPattern(int set, int pattern, int t, boolean clockwise, int i) {
		// For set 0 (6 ticks per turn), pattern 1, clockwise and t 13, the angle is 45000 + 90000
		// * 2 = 225000. The velocity is then (-2969, -2969).
		head(i, 90000 - 45000 * pattern + (clockwise ? 90000 : -90000) * (t / patternSteps[set]), 4200);
	}

	public final void movePattern(int set, int pattern, int t, boolean clockwise, int q) {
		applyPattern(set, pattern, t, clockwise, q);
	}

	public final void playMovePattern(int set, int pattern, int t, boolean clockwise, int id) {
		applyPattern(set, pattern, t, clockwise, id);
	}
}
