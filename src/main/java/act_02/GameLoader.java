/*
 * Loads and releases the game's images, map files and packed data tables, storing them in static
 * fields and in the image arrays of the shared GameCanvas, and keeps save data in record stores. A
 * level load or a sprite reload runs on a background thread chosen by taskId, and finished tells
 * pollers when that thread is done. The packed-table readers share one cursor, readPos, over
 * rawData: each loader fills rawData, reads an offset header, positions each table with seekRecord
 * and then drops rawData. Drawing helpers clip and transform sprite regions, recolorImageBytes
 * edits PNG palettes before decoding, and computeAngleIndex turns a vector into a sineTable step.
 */
package act_02;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every loaded table lives in a static field, so each load replaces what the previous level loaded
 * for all readers at once. The per-level tables are read with the level number as the record
 * index; the shared tables are read with index -1.
 */
public class GameLoader implements Runnable {
	static Player musicPlayer;
	static GameCanvas game = null;
	static GameLoader instance = null;
	/**
	 * run clears this at its start and sets it at its end, so a poller sees true again once a
	 * background load has completed. This also happens for task ids that match no case.
	 */
	static boolean finished = false;
	/**
	 * Selects the work run does. With 2 it loads the level named by game.nextLevel, and with 11 it
	 * swaps the project images for sprite images. With -1 or any other value run only toggles
	 * finished.
	 */
	static int taskId = -1;
	static String[] stringList;
	static short[][] spawnPoints;
	static int[] slopes;
	static short[][] bossBuilds;
	static short[][][] bossSteps;
	static short[][] switchRows;
	static short[][] doorRows;
	static short[][] markerRows;
	static short[][] shooterRows;
	static short[][] pickupRows;
	static short[][] exitRows;
	static short[][] objMatrixI;
	static short[][] plateRows;
	static short[][] pathRows;
	static short[][] strapRows;
	static short[][] strapBlocks;
	static short[][] walkerRows;
	static int[] objIndices;
	static short[][] summonBuilds;
	/**
	 * Unlike the other object tables this is an instance field. loadObjectData reads it with index
	 * -1, so it does not change from level to level.
	 */
	short[][][] objVolume; 
	static short[][][] framePieces;
	static short[][] drawMatrixA;
	static short[][][] spriteFrames;
	static short[][][] spriteRegions;
	static byte[][][] spriteAnims;
	static short[][] spriteBoxSizes;
	static byte[][] spriteBoxOffsets;
	static byte[][] hitSeqIds;
	static byte[][][] hitSeqSteps;
	static byte[][][] hitRectTable;
	static byte[][] mapSpriteBoxOffsets;
	static byte[][] mapSpriteBoxSizes;
	static short[][][] animations;
	static byte[][] targetLinks;
	static String[] helpTexts;
	static String[] authorTexts;
	static short[][] mapCells;
	static short[][] mapCellsB;
	static short[][] mapCellsC;
	static short[][] mapCellsD;
	static short[][][] script;
	static short[][][] personBossScripts;
	static short[][][][] bossScripts;
	static short[][] personBossRows;
	static byte[][] stateAnimMap;
	/**
	 * saveGameInfo and loadGameInfo each walk this array's current length, so it must hold the
	 * same length when saving and when loading. While it is null, both methods fail into their
	 * catch blocks and return null or false.
	 */
	static byte[] saveBuffer;
	/**
	 * Guards the one-time creation of the offscreen buffers and shared images in loadLevelImages.
	 * It is cleared after the first level load and is never set back to true in this class.
	 */
	boolean firstRun = true;
	/**
	 * Shared by randomInt. No seed is given, so the sequence differs from run to run.
	 */
	static Random random = new Random();
	static short[][] mapSpriteRegions = {{0, 0, 35, 27, 35, 0, 17, 32, 52, 0, 18, 31, 70, 0, 20, 30, 90, 0, 16, 30, 120, 0, 8, 14, 106,
			1, 14, 28, 120, 14, 7, 8, 120, 22, 6, 7, 0, 27, 35, 28, 112, 29, 18, 25, 82, 30, 30, 30, 64, 31, 18, 34, 35,
			32, 29, 34, 0, 55, 33, 29, 81, 65, 29, 19, 119, 62, 14, 22, 65, 65, 16, 19, 33, 66, 32, 15, 0, 84, 45, 14,
			45, 84, 44, 14, 89, 84, 40, 14, 129, 84, 4, 10, 0, 98, 40, 13, 40, 98, 19, 15, 59, 98, 21, 16, 80, 98, 27,
			16, 107, 98, 11, 15, 118, 98, 12, 11, 0, 0, 12, 15, 12, 0, 12, 15, 24, 0, 12, 15, 36, 0, 19, 16, 55, 0, 17,
			16, 0, 15, 14, 15, 14, 15, 16, 14, 31, 16, 13, 16, 44, 16, 14, 15, 58, 16, 13, 13, 0, 30, 14, 19, 14, 29,
			16, 18, 30, 32, 16, 16, 46, 31, 17, 16, 0, 0, 59, 61, 59, 0, 30, 61, 89, 0, 30, 39, 119, 0, 29, 31, 148, 0,
			26, 24, 179, 0, 16, 30, 148, 27, 31, 36, 179, 30, 10, 11, 147, 31, 32, 32, 89, 39, 58, 24, 0, 0, 33, 36, 33,
			0, 29, 36, 62, 0, 21, 36, 83, 0, 27, 33, 110, 0, 17, 22, 127, 11, 6, 11, 110, 22, 9, 7, 119, 22, 13, 16, 29,
			0, 15, 108, 44, 0, 33, 18, 14, 17, 15, 91, 58, 19, 30, 31, 0, 25, 14, 38, 44, 27, 14, 81, 58, 50, 31, 59, 0,
			63, 14, 45, 0, 0, 57, 43, 57, 0, 52, 44, 109, 0, 56, 45, 165, 0, 24, 46, 0, 43, 55, 56, 55, 44, 50, 26, 105,
			45, 26, 25, 131, 45, 26, 30, 157, 46, 22, 32, 55, 70, 34, 25, 89, 70, 39, 21, 128, 75, 26, 19, 154, 78, 12,
			15, 0, 0, 30, 16, 30, 0, 30, 16, 60, 1, 9, 5, 60, 6, 9, 10, 0, 16, 21, 28, 21, 16, 31, 26, 52, 16, 18, 15,
			52, 31, 11, 11, 63, 31, 7, 5, 21, 42, 21, 26, 42, 42, 21, 16, 0, 44, 21, 29, 42, 58, 15, 15, 57, 58, 10, 11,
			21, 68, 18, 5, 0, 0, 49, 41, 49, 0, 35, 39, 84, 0, 28, 36, 84, 36, 25, 31, 49, 39, 34, 37, 0, 41, 45, 39,
			83, 67, 12, 27, 95, 67, 12, 17, 49, 76, 32, 35, 0, 80, 40, 34, 81, 94, 10, 16, 91, 94, 16, 9, 0, 0, 49, 60,
			49, 0, 47, 58, 96, 0, 43, 57, 139, 0, 23, 16, 139, 16, 12, 31, 139, 47, 8, 9, 0, 60, 66, 37, 66, 58, 72, 34,
			138, 72, 13, 20, 151, 64, 13, 28, 0, 97, 43, 45, 43, 97, 37, 38, 80, 92, 80, 27, 80, 119, 83, 25, 0, 73, 28,
			19, 28, 73, 26, 17, 57, 69, 8, 6, 54, 75, 12, 13, 0, 92, 20, 11, 21, 93, 17, 12},
		{0, 0, 39, 38, 39, 0, 36, 38, 75, 0, 37, 38, 112, 0, 33, 33, 145, 0, 33, 33, 178, 0, 33, 33, 211, 0, 33, 33,
			0, 38, 39, 39, 39, 38, 45, 38, 84, 38, 36, 38, 120, 33, 28, 45, 148, 33, 39, 44, 187, 33, 51, 44, 1, 77, 47,
			46, 48, 77, 29, 45, 77, 77, 35, 46, 112, 78, 45, 39, 157, 77, 51, 38, 208, 77, 30, 60, 0, 123, 41, 39, 41,
			123, 39, 32, 80, 123, 35, 34, 115, 117, 28, 19, 143, 117, 33, 17, 115, 136, 33, 17, 149, 135, 37, 16, 115,
			153, 22, 8, 127, 153, 24, 8, 188, 138, 34, 22},
		{0, 8, 32, 56, 32, 0, 32, 64, 64, 2, 32, 62, 96, 8, 32, 56, 128, 0, 36, 64},
		{0, 0, 36, 14, 36, 1, 27, 13, 63, 1, 31, 13, 94, 1, 30, 13, 124, 1, 12, 13, 0, 14, 32, 32, 32, 21, 26, 26,
			59, 14, 43, 26, 102, 14, 34, 26, 0, 51, 24, 27, 25, 47, 34, 33, 59, 40, 40, 13, 60, 53, 40, 27, 100, 40, 37,
			14, 100, 54, 37, 14, 100, 68, 37, 14, 0, 80, 48, 25, 48, 80, 44, 23, 92, 82, 39, 22, 0, 105, 30, 14, 48,
			103, 43, 21, 91, 104, 33, 20, 124, 104, 7, 13, 0, 129, 41, 34, 41, 131, 40, 32, 83, 124, 48, 31, 0, 163, 41,
			20, 38, 163, 43, 19, 84, 156, 19, 26, 103, 155, 21, 26, 124, 155, 16, 26, 30, 106, 13, 13},
		{0, 0, 23, 27, 0, 27, 19, 20, 0, 47, 21, 27},
		{0, 0, 32, 22, 32, 0, 20, 22, 52, 0, 26, 16, 78, 0, 4, 5, 78, 5, 4, 10, 52, 16, 15, 6, 67, 16, 9, 5, 0, 22,
			25, 15, 25, 22, 23, 15, 48, 22, 31, 11, 48, 33, 10, 4, 0, 37, 31, 19, 31, 37, 15, 19, 46, 37, 15, 5, 46, 42,
			15, 5, 46, 47, 5, 7, 61, 33, 21, 23, 0, 56, 29, 26, 29, 56, 8, 9, 37, 58, 18, 7, 55, 59, 7, 6, 63, 56, 19,
			9, 29, 65, 28, 17, 58, 66, 6, 8, 64, 66, 18, 8, 57, 74, 25, 8},
		{0, 0, 40, 30, 40, 0, 26, 31, 66, 0, 17, 28, 0, 30, 31, 31, 31, 31, 30, 22, 61, 31, 18, 13, 61, 45, 17, 15,
			31, 53, 13, 12},
		{0, 0, 26, 14, 0, 14, 25, 14, 26, 0, 22, 25, 48, 0, 23, 25, 71, 0, 25, 23, 96, 0, 10, 20, 106, 0, 10, 20},
		{0, 0, 83, 25, 83, 0, 82, 34, 0, 25, 83, 35, 83, 34, 43, 51, 126, 34, 38, 28, 0, 60, 83, 25, 126, 64, 6, 10,
			133, 66, 5, 6, 138, 62, 26, 34, 127, 76, 10, 10, 0, 85, 37, 42, 37, 85, 47, 31, 84, 85, 24, 31, 108, 86, 28,
			30, 136, 97, 15, 18, 151, 97, 11, 18, 0, 127, 35, 28, 37, 116, 55, 27, 92, 116, 29, 27, 121, 116, 21, 16,
			142, 116, 12, 16, 154, 115, 11, 15, 0, 155, 25, 11, 29, 155, 6, 10, 35, 143, 28, 29, 63, 143, 24, 29, 87,
			143, 15, 20, 102, 143, 15, 20, 117, 143, 9, 20, 126, 143, 17, 20, 121, 132, 19, 11, 141, 132, 10, 11, 154,
			130, 11, 14, 144, 144, 19, 15, 0, 166, 25, 16, 25, 166, 7, 7, 87, 163, 14, 14, 101, 163, 14, 14, 115, 163,
			14, 14, 129, 163, 11, 9, 130, 173, 8, 5, 144, 160, 5, 5, 140, 165, 10, 10, 150, 159, 15, 15, 0, 182, 22, 12,
			25, 173, 22, 21, 47, 173, 21, 21, 68, 173, 18, 21, 86, 178, 10, 16, 96, 178, 17, 16, 114, 178, 24, 16, 139,
			175, 26, 19},
		{0, 0, 28, 36, 28, 0, 28, 36, 56, 0, 49, 35, 105, 0, 17, 35, 122, 0, 16, 35, 138, 0, 43, 18, 0, 36, 28, 35,
			28, 36, 49, 36, 77, 35, 39, 33, 116, 35, 11, 33, 128, 35, 10, 32, 139, 32, 32, 18, 172, 33, 8, 17, 138, 50,
			22, 17, 160, 51, 21, 8, 161, 60, 18, 8, 0, 72, 24, 17, 24, 72, 23, 17, 48, 72, 27, 17, 78, 68, 32, 9, 75,
			77, 31, 12, 112, 68, 32, 8, 112, 77, 35, 11, 149, 69, 9, 16, 163, 73, 10, 9, 139, 18, 42, 14, 0, 0, 54, 37,
			54, 0, 41, 38, 95, 0, 27, 27, 122, 0, 24, 29, 96, 27, 14, 10, 113, 30, 30, 8, 0, 37, 52, 34, 52, 39, 35, 31,
			88, 52, 14, 17, 106, 56, 13, 13, 125, 52, 17, 17, 88, 40, 40, 10},
		{0, 0, 88, 57, 88, 0, 75, 55, 0, 57, 88, 57, 88, 55, 53, 59, 0, 114, 51, 61, 51, 114, 53, 61, 104, 114, 53,
			61, 0, 0, 47, 16, 47, 0, 47, 16, 0, 16, 35, 44, 35, 16, 35, 44, 70, 16, 16, 16, 70, 32, 16, 16, 70, 48, 16,
			16, 0, 0, 83, 25, 83, 0, 82, 34, 0, 25, 83, 35, 83, 34, 43, 51, 126, 34, 38, 28, 0, 60, 83, 25, 126, 64, 6,
			10, 133, 66, 5, 6, 138, 62, 26, 34, 127, 76, 10, 10, 0, 85, 37, 42, 37, 85, 47, 31, 84, 85, 24, 31, 108, 86,
			28, 30, 136, 97, 15, 18, 151, 97, 11, 18, 0, 127, 35, 28, 37, 116, 55, 27, 92, 116, 29, 27, 121, 116, 21,
			16, 142, 116, 12, 16, 154, 115, 11, 15, 0, 155, 25, 11, 29, 155, 6, 10, 35, 143, 28, 29, 63, 143, 24, 29,
			87, 143, 15, 20, 102, 143, 15, 20, 117, 143, 9, 20, 126, 143, 17, 20, 121, 132, 19, 11, 141, 132, 10, 11,
			154, 130, 11, 14, 144, 144, 19, 15, 0, 166, 25, 16, 25, 166, 7, 7, 87, 163, 14, 14, 101, 163, 14, 14, 115,
			163, 14, 14, 129, 163, 11, 9, 130, 173, 8, 5, 144, 160, 5, 5, 140, 165, 10, 10, 150, 159, 15, 15, 0, 182,
			22, 12, 25, 173, 22, 21, 47, 173, 21, 21, 68, 173, 18, 21, 86, 178, 10, 16, 96, 178, 17, 16, 114, 178, 24,
			16, 139, 175, 26, 19}};
	/**
	 * Paired by index with tileSheetToColors. recolorImageBytes indexes toColors with every
	 * fromColors index, so the second array must be at least as long as the first.
	 */
	static final int[] tileSheetFromColors = {11906345, 9733144, 8086288, 5915144, 4333824, 3758625, 5932098, 2175232, 16777158, 14605890, 8107363, 11921317, 2171177, 2697521, 3750210, 3223865, 1583393, 7570580, 2701617, 3228217, 2175273, 27466, 4344402, 4346442, 5925731, 1069650, 3223832, 4342288, 4329546, 7012459, 15716005, 8671834, 10842995, 13016204, 6500674, 4329521, 38143, 5399428, 7046317, 10270166, 8069425, 10828114, 14045828, 7026993, 16751814, 4340050, 6509171, 11902158, 8680348, 14075623};
	static final int[] tileSheetToColors = {11882281, 9711896, 8068112, 5901064, 4325387, 5920033, 8684098, 3219456, 16767430, 14579266, 11646307, 14804901, 2172457, 2698801, 3751746, 3225145, 1714456, 7574670, 2898217, 3424817, 2371873, 27395, 4346447, 4543042, 6056794, 1069606, 3219480, 4333840, 1773642, 2359403, 15705517, 8671867, 10843028, 13012131, 6500674, 3280962, 65471, 5407875, 7056810, 10278608, 8069485, 10828186, 13587158, 7024976, 16162047, 3752274, 5396339, 10265806, 7568796, 13028583};
	/**
	 * Each row holds a level number followed by an act image slot. Level 15 appears in three rows,
	 * so that level loads three slots.
	 */
	static final byte[][] levelActImages = {{15, 0}, {3, 9}, {23, 7}, {15, 12}, {15, 16}};
	static byte[] stepFlags = {-1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, -1};
	/**
	 * Each row holds three source colors, paired by index with the row of the same number in
	 * act9ToColors. Only row 0 of each table is used in this class.
	 */
	static final int[][] act9FromColors = {{13382400, 13408512, 16763904}, {13382400, 13408512, 16763904}, {13382400, 13408512, 16763904}};
	static final int[][] act9ToColors = {{6250335, 8816262, 13421772}, {10040268, 13395711, 13421823}, {6710784, 10066176, 13434624}};
	/**
	 * Holds 40 samples of a wave with amplitude 64 that starts at its peak, so 10 steps make a
	 * quarter turn and each step covers 9 degrees. computeAngleIndex compares squares of these
	 * values against a ratio scaled to 4096, which is 64 squared.
	 */
	static final byte[] sineTable = {64, 63, 61, 57, 52, 45, 37, 29, 20, 10, 0, -10, -20, -29, -37, -45, -52, -57, -61, -63, -64, -63, -61, -57, -52, -45, -37, -29, -20, -10, 0, 10, 20, 29, 37, 45, 52, 57, 61, 63};
	short[][] stateTable = {{0, 1120, 80}, {13, 705, 32}, {4, 784, 212}, {5, 192, 36}, {20, 944, 208}, {2, 212, 480}, {10, 960, 208}};
	static final short[][] swapPoints = {
		{1120, 160, 0, 1},
		null,
		{227, 560, 2, 0},
		null,
		{784, 272, 3, 0},
		{192, 96, 3, 0},
		null,
		null,
		null,
		null,
		{960, 288, 0, 1},
		null,
		null,
		{720, 112, 1, 0},
		null,
		null,
		{784, 288, 2, 1},
		null,
		null,
		null,
		null,
		null,
		{800, 272, 3, 1},
		null,
		null,
		{176, 96, 1, 1},
		null,
		null,
		null
	};

	static byte[][] actImageLevels = {{1, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28}, {9, 1, 11, 6, 5, 10, 15, 17, 18, 20, 26, 27, 22, 23}};
	/**
	 * Indexed by level number. The value names the tile sheet file /res/<value>.png, except for
	 * levels 20 to 23, which recolor sheet 1 instead.
	 */
	static final byte[] tileSheetIds = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2};
	static byte[] dirFlags = {-1, 0, -1, -1, 0};
	static final byte[][] animTable = {{0, 1, 1, 0, 2, 1, 3, 0, 4, 1, 5, 0}, {6, 0, 7, 1, 8, 0, 9, 1}, {10, 1, 11, 0, 12, 1, 13, 0, 14, 1}, {18, 1, 19, 0, 20, 1, 21, 0, 22, 1, 23, 0}, {24, 1, 25, 0, 26, 1, 27, 0, 28, 1, 29, 0, 30, 1, 31, 0}, {37, 1, 38, 0, 39, 1}, {42, 1, 43, 0, 44, 1, 45, 0, 46, 1}, {47, 1, 48, 0, 49, 1}, {50, 1, 51, 0, 52, 1, 53, 0}, {54, 1, 55, 0, 56, 1, 57, 0, 58, 1}, {59, 1, 60, 0, 61, 1}};
	static final String[] dialogTexts = {"Лион, вы опекун планеты Меркурия, у нас что-то пошло не так.", "Что  произошло? Где другие опекуны?", "Они не могут прийти...", "Как они могли, обмануть вас.", "Они, не виноваты, я имею в виду что-то пошло не так.", "Не волнуйтесь, я пойду осмотрюсь.", "Доктор, я вернулся.", "Что там?", "Венера не является его опекуном, она ответственная за диспетчерскую.", "Венера покинула свою должность без причины. Она не представляла, какие последствия будут, вам необходимо провести зачистку роботов.", "Лион, я получил сигнал от опекуна.", "Правда? Где он?", "Не уверены в точном месте, он находится где-то на Марсе.", "Вы можете отправить меня на сигнал?", "Я не могу отправить вас к конкретному месту. Вы можете только опираться на своё собственное чутьё.", "Опекун!", "Лион ... ... вы  пришли за мной?", "Да, мы должны вернуться на базу.", "           Я нашёл одного. ", "С помощью спутников мы можем найти других?", "На Сатурне какой-то аппарат делает волновые помехи, я не вижу место.", "Можно меня туда отправить?", "Да, но на Сатурне очень опасно.", "Я собираюсь уничтожить эти машины.", "У меня есть две новости, одна хорошая, другаю плохая. С какой начать?", "Конечно, с хорошей.", "Хорошая новость заключается в том, что спутниковые были восстановлены.", "Это хорошо, а плохая новость?", "Я видел через спутник, опекун Урана разрушает Венеру.", "Что? Опекун Урана, почему?", "Не знаю ... ...", "Я хочу узнать, зачем он это делает.", "Уран опекун, зачем вы это делайте?", "Вы здесь, а почему я должен вам рассказывать!", "Почему вы хотите это сделать?", "Я хочу чтобы вселенная была в моих руках.", "Отвратительно, из-за тебя могут пострадать люди!", "          Я его устранил.", "У меня уже голова болит, от этого.", "Я сейчас вас отправлю, за опекуном Сатурна.", "Опекун!", "Лион ... ... Марс опекун...!", "   Юпитер напал на опекуна?", "Что вы думаете?", "Вы сделаны на половину человек, наполовину машина, магнитические волны могут вас перевести на сторону зла.", "Что? У нас такая фатальная слабость?", "Не волнуйтесь, я уже думал об этой проблеме, я нашел вашего размещения в группе металла устойчивости к воздействию внешних радио шар, Марс был хранителем этих металлов, необходимо их найти.", "Значет мы сможем спасти опекуна Марса.", "А где он сейчас?", "Он сейчас на Сатурне, остановить его.", "B настоящее время цель заключается в том, чтобы найти опекуна Сатурна.", "Вы еще не нашли опекуна Сатурна?", "Нет, но он где-то на Венере ... ...", "Венера большая, мне будет очень сложна найти его.", "Опекун Плутона, один из высокопоставленных офицеров вооруженных сил, он тайно создал частную армию.", "Мы должны немедленно переместиться к Плутону.", "Плутон был однажды его бывших подчиненных.", "Он не в том, что мы его избили?", "Опекун Плутона использовал свои данные для создания группы солдат клонов в атаку на Юпитера.", "Вы готово, к сражению?", "Готов.", "Цель Плутон!", "Я тебе не ожидал увидеть!", "Ты нас предал!", "Многие люди пострадали из-за тебя.", "А теперь позвольте вам показать мою силу.", "Опекун!"};
	static byte lastStatus = -1;
	static final String[] endTexts = {"Спасибо за игру.", "Конец игры."};
	static final String[] blankTexts = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
	static final String[] hintTexts = {"4/6 => бег", "1/2/3 => прыгать", "1/2/3 => прыгать", "8 => присесть", "Нажмите на прыжок"};
	String[] hintTextsLocal = {"4/6 => бег", "1/2/3 => прыгать", "0", "8 => присесть", ""};
	static final String[] menuTexts = {"Расширение жизнь", "Оружие для укрепления", "Укрепление энергии", "В конце укрепления", "Максимальная стоимость жизни", "Поднять оружия пострадал", "Увеличение стоимости восстановления скорости Magic", "Вернуться к главному меню", "К * ключевым пропустить", "Музыка [нет]", "Музыка [да]", "Новая игра", "Продолжить", "Опции", "Помощь", "Автор", "Выход", "Вы проиграли", "Продолжить", "Музыка", "Помощь", "Выход", "Пожалуйста, подождите", "/res/string", "Пауза", "Продолжить", "Выход", "Музыка?", "Да", "Нет", "整个城市已经沦为一片废墟……"};
	short[][] sceneData = {{1, 16, 218, 4, 90}, {2, 16, 770, 4, 90}, {5, 114, 11, 4, 142}, {6, 140, 195, 4, 114}, {9, 70, 186, 4, 87}, {10, 84, 53, 4, 110}, {13, 67, 205, 4, 103}, {14, 140, 53, 4, 73}, {16, 224, 65, 4, 97}, {18, 150, 52, 4, 113}};
	static final short[][][] timerRows = {null, null, null, null, null, null, null, null, null, null, null, null, 
		{{352, 112, 0}, {608, 112, 0}, {832, 128, 0}, {480, 336, 0}}, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null};

	static final short[][][] nullSprites = {null, null, null, null, null, null, null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null};
	static final short[][] zones = {{13, 976, 208, 16, 48}, {13, 672, 32, 16, 80}};
	static final byte modeIdle = 0;
	static final byte modeRun = 1;
	static final byte modeJump = 2;
	static final byte modeFall = 3;
	static final byte modeHit = 4;
	static final byte modeDead = 5;
	static final byte modeWin = 6;
	static final byte modeSit = 7;
	static final byte modeAttack = 8;
	static final byte modeSpecial = 9;
	static final byte modeEnd = 10;
	static final short[][][] spriteDefs = {
		null,
		{{408, 32, 10, 5, 17, 12, 8},
		 {425, 32, 10, 5, 17, 12, 10},
		 {442, 32, 10, 5, 17, 12, 13},
		 {520, 32, 10, 5, 17, 12, 10},
		 {537, 32, 10, 5, 17, 12, 10},
		 {554, 32, 10, 5, 17, 12, 10}},
		{{120, 758, 0, 1, 16, 16},
		 {249, 664, 0, 1, 16, 16}},
		null,
		{{355, 138, 1, 1, 16, 16}},
		null,
		{{773, 115, 0, 1, 16, 16},
		 {952, 115, 0, 1, 16, 16}},
		null,
		{{1360, 256, 7, 3, 10, 29},
		 {755, 118, 0, 1, 16, 16},
		 {1189, 174, 1, 1, 16, 16}},
		{{208, 1031, 0, 1, 16, 16},
		 {240, 525, 11, 6, 96, 22},
		 {240, 621, 11, 6, 96, 22},
		 {199, 871, 28, 10, 32, 86},
		 {269, 871, 28, 10, 32, 86}},
		{{968, 106, 0, 1, 16, 16},
		 {1058, 131, 1, 1, 16, 16},
		 {1147, 106, 0, 1, 16, 16},
		 {441, 289, 29, 10, 32, 80},
		 {657, 273, 30, 10, 32, 64}},
		null,
		{{376, 320, 0, 1, 16, 15}},
		null,
		{{96, 544, 0, 1, 16, 15},
		 {128, 320, 15, 6, 160, 16},
		 {128, 256, 15, 6, 160, 16}},
		null,
		{{200, 48, 10, 5, 17, 12, 10},
		 {216, 48, 10, 5, 17, 12, 10},
		 {232, 48, 10, 5, 17, 12, 10},
		 {248, 48, 10, 5, 17, 12, 10},
		 {264, 48, 10, 5, 17, 12, 10},
		 {280, 48, 10, 5, 17, 12, 10},
		 {296, 48, 10, 5, 17, 12, 10},
		 {312, 48, 10, 5, 17, 12, 10},
		 {831, 137, 1, 1, 16, 16}},
		null,
		null,
		null,
		null,
		{{192, 672, 1, 1, 16, 16},
		 {192, 480, 1, 1, 16, 16},
		 {144, 320, 1, 1, 16, 16},
		 {224, 320, 1, 1, 16, 16},
		 {304, 320, 1, 1, 16, 16}},
		{{192, 268, 1, 1, 16, 16},
		 {496, 140, 1, 1, 16, 16},
		 {704, 140, 1, 1, 16, 16}},
		null,
		{{1008, 120, 0, 1, 16, 15}},
		{{448, 128, 1, 1, 16, 16},
		 {624, 128, 1, 1, 16, 16},
		 {816, 128, 1, 1, 16, 16},
		 {688, 320, 1, 1, 16, 16}},
		{{664, 48, 10, 5, 24, 17, 8},
		 {680, 48, 10, 5, 24, 17, 8},
		 {696, 48, 10, 5, 24, 17, 8},
		 {712, 48, 10, 5, 24, 17, 8},
		 {728, 48, 10, 5, 24, 17, 8}},
		null
	};
	static byte[] flagsA = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	static byte[] stageEvents = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	static byte[] counters = new byte[11];
	static byte[] hintFlags = {0, -1, -1, -1, -1};
	static final byte[] offsets = {0, 8, 6, 13, 2, 10, 5, 14, 16, 25, 21};
	static final short[][][] tileSpriteRows = {
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		{{288, 272, 1, 2}},
		null,
		null,
		null,
		{{256, 272, 0, 5}},
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		{{240, 208, 2, 8}},
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null
	};
	/**
	 * Holds the source palette colors replaced in hero images. Each heroToColors row supplies the
	 * eleven replacement colors, and heroToColors has four rows.
	 */
	static final int[] heroFromColors = {336526, 85685, 24800, 266302, 33008, 6332656, 10158594, 2113744, 2121968, 5412095, 2450609};
	static final int[][] heroToColors = {{5509651, 9838370, 12002857, 2035201, 15151156, 16411245, 16776960, 12002857, 15151156, 16411245, 15151156}, {3089670, 3089670, 6836750, 1250049, 8611602, 12293931, 65535, 6836750, 8611602, 12293931, 8611602}, {4391563, 4391563, 7802602, 1966652, 9647103, 11891711, 65535, 7802602, 9647103, 11891711, 9647103}, {80661, 80661, 157988, 72458, 107319, 3984492, 15885601, 157988, 107319, 3984492, 107319}};
	/**
	 * Holds the whole packed resource while one of the load*Data methods runs. Every read* helper
	 * indexes into it, and it is set back to null once the tables are built.
	 */
	byte[] rawData;
	/**
	 * Byte cursor into rawData. Each read helper advances it by the size it consumes, and
	 * seekRecord overwrites it.
	 */
	int readPos;
	/**
	 * Byte offsets into /res/StringData. loadStringData reads the help strings at offset 0 (entry
	 * 3) and the author strings at offset 936 (entry 4).
	 */
	static final int[] dataOffsets = {0, 0, 0, 0, 936};

	/**
	 * Takes the canvas from GameCanvas.getInstance, so the canvas must exist before a loader is
	 * built. The loader publishes itself as the static instance that startTask hands to its
	 * thread.
	 */
	GameLoader() {
		game = GameCanvas.getInstance();
		instance = this;
	}

	/**
	 * Returns the most recently constructed loader, or null if none has been built yet.
	 */
	static GameLoader getInstance() {
		return instance;
	}

	/**
	 * Sets the static taskId before starting the thread, because run reads it from there. instance
	 * must already be set, which the constructor does.
	 */
	void startTask(int id) {
		taskId = id;
		(new Thread(instance)).start();
	}

	public void run() {
		finished = false;
		switch (taskId) {
			// The old images are released before the new ones are loaded, so both sets are never
			// held together. The map data and object data then read the same game.nextLevel that
			// the images used.
			case 2:
				releaseGameImages();
				loadLevelImages(game.nextLevel);
				loadMapData(game.nextLevel);
				loadObjectData(game.nextLevel);
				break;
			// Clears the project images and then loads the role and act images that
			// loadSpriteImages provides.
			case 11:
				releaseProjectImages();
				loadSpriteImages();
				break;
		}
		finished = true;
	}

	/**
	 * Clears the slots filled by loadProjectImages and loadProjectImages2, together with
	 * tImages[12] and sImages[5], which loadProjectImages also sets. System.gc then asks the VM to
	 * reclaim the memory.
	 */
	private void releaseProjectImages() {
		for (int index = 0; index < game.projectImages.length; index++) {
			game.projectImages[index] = null;
		}
		game.tImages[12] = null;
		game.sImages[5] = null;
		System.gc();
	}

	/**
	 * Fills every roleImages slot from /res/sRole/<index>.png and a fixed set of act slots. Slot 0
	 * holds the plain body image; slots 18 to 21 hold copies recolored through the four
	 * heroToColors rows.
	 */
	private void loadSpriteImages() {
		System.gc();
		for (int index = 0; index < game.roleImages.length; index++) {
			game.roleImages[index] = loadImage(new StringBuffer().append("/res/sRole/").append(index).append(".png").toString());
		}
		game.actImages[0] = loadImage("/res/act/0.png");
		// Slots 18..21 hold the same body image in each of the four heroToColors, so every hero color
		// is available at once.
		game.actImages[18] = loadColoredImage("/res/act/0.png", heroFromColors, heroToColors[0], false);
		game.actImages[19] = loadColoredImage("/res/act/0.png", heroFromColors, heroToColors[1], false);
		game.actImages[20] = loadColoredImage("/res/act/0.png", heroFromColors, heroToColors[2], false);
		game.actImages[21] = loadColoredImage("/res/act/0.png", heroFromColors, heroToColors[3], false);
		game.actImages[3] = loadImage("/res/act/3.png");
		game.actImages[11] = loadImage("/res/act/11.png");
		game.actImages[12] = loadImage("/res/act/12.png");
		game.actImages[13] = loadImage("/res/act/13.png");
		game.actImages[14] = loadImage("/res/act/14.png");
		game.actImages[15] = loadImage("/res/act/15.png");
		game.actImages[16] = loadImage("/res/act/16.png");
		game.actImages[17] = loadImage("/res/act/17.png");
	}

	/**
	 * Clears the role, act, t and s image arrays and the tile sheet. It keeps the menu buffers,
	 * the other images, the dialog images and the gm images, so those survive a level change.
	 */
	void releaseGameImages() {
		for (int index = 0; index < game.roleImages.length; index++) {
			game.roleImages[index] = null;
		}
		for (int index = 0; index < game.actImages.length; index++) {
			game.actImages[index] = null;
		}
		for (int index = 0; index < game.tImages.length; index++) {
			game.tImages[index] = null;
		}
		for (int index = 0; index < game.sImages.length; index++) {
			game.sImages[index] = null;
		}
		game.roleImages[5] = null;
		game.tileSheet = null;
		System.gc();
	}

	/**
	 * Clears everything releaseGameImages does, plus the menu buffer and its Graphics,
	 * otherImages, gm images, dialog images, the digit image, the tip image and both result
	 * images.
	 */
	void releaseAllImages() {
		game.menuBuffer = null;
		game.menuGraphics = null;
		game.tileSheet = null;
		for (int index = 0; index < game.roleImages.length; index++) {
			game.roleImages[index] = null;
		}
		for (int index = 0; index < game.actImages.length; index++) {
			game.actImages[index] = null;
		}
		for (int index = 0; index < game.tImages.length; index++) {
			game.tImages[index] = null;
		}
		for (int index = 0; index < game.otherImages.length; index++) {
			game.otherImages[index] = null;
		}
		for (int index = 0; index < game.sImages.length; index++) {
			game.sImages[index] = null;
		}
		releaseGmImages();
		for (int index = 0; index < game.dialogImages.length; index++) {
			game.dialogImages[index] = null;
		}
		game.digitImage = null;
		game.tipImage = null;
		game.resultImages[0] = null;
		game.resultImages[1] = null;
		System.gc();
	}

	/**
	 * Loads the two logo images and then any missing menu backgrounds. loadMusic later sets both
	 * logo slots back to null.
	 */
	void loadLogos() {
		game.logoImages[0] = loadImage("/res/logo1.png");
		game.logoImages[1] = loadImage("/res/logo2.png");
		instance.loadMenuBackgrounds();
	}

	/**
	 * Loads only the slots that are still null, so calling it again does not reload backgrounds
	 * that are already present.
	 */
	void loadMenuBackgrounds() {
		for (int i = 0; i < game.menuBackgrounds.length; i++) {
			if (game.menuBackgrounds[i] == null) {
				game.menuBackgrounds[i] = loadImage(new StringBuffer().append("/res/menu/BG").append(i).append(".png").toString());
			}
		}
	}

	void loadTellImages() {
		for (int i = 0; i < game.tellImages.length; i++) {
			game.tellImages[i] = loadImage(new StringBuffer().append("/res/tell/tell").append(i).append(".png").toString());
		}
	}

	/**
	 * Reloads BG1 unconditionally, unlike loadMenuBackgrounds, which skips slots that are already
	 * filled.
	 */
	void loadOtherImages() {
		game.menuBackgrounds[1] = loadImage("/res/menu/BG1.png");
		game.otherImages[3] = loadImage("/res/oth3.png");
		game.otherImages[1] = loadImage("/res/oth1.png");
	}

	/**
	 * Loads every GM<index>.png slot and reloads menu backgrounds 1 to 4 without checking whether
	 * they are already present. releaseGmImages clears only the gm slots.
	 */
	void loadGmImages() {
		for (int index = 0; index < game.gmImages.length; index++) {
			game.gmImages[index] = loadImage(new StringBuffer().append("/res/gm/GM").append(index).append(".png").toString());
		}
		game.menuBackgrounds[1] = loadImage("/res/menu/BG1.png");
		game.menuBackgrounds[2] = loadImage("/res/menu/BG2.png");
		game.menuBackgrounds[3] = loadImage("/res/menu/BG3.png");
		game.menuBackgrounds[4] = loadImage("/res/menu/BG4.png");
	}

	void releaseGmImages() {
		for (int index = 0; index < game.gmImages.length; index++) {
			game.gmImages[index] = null;
		}
	}

	/**
	 * Loads role image 6 together with every dialog image, filling dialogImages by index from
	 * /res/dialog<index>.png.
	 */
	void loadDialogImages() {
		game.roleImages[6] = loadImage("/res/sRole/6.png");
		for (int index = 0; index < game.dialogImages.length; index++) {
			game.dialogImages[index] = instance.loadImage(new StringBuffer().append("/res/dialog").append(index).append(".png").toString());
		}
	}

	/**
	 * Loads project slots 0, 1, 4 and 5, plus t12 and s5. Slots 2 and 3 come from
	 * loadProjectImages2, and releaseProjectImages clears both sets.
	 */
	void loadProjectImages() {
		for (int index = 0; index < 2; index++) {
			game.projectImages[index] = instance.loadImage(new StringBuffer().append("/res/project/").append(index).append(".png").toString());
		}
		game.projectImages[4] = instance.loadImage("/res/project/4.png");
		game.projectImages[5] = instance.loadImage("/res/project/5.png");
		game.tImages[12] = instance.loadImage("/res/t12.png");
		game.sImages[5] = loadImage("/res/s5.png");
		System.gc();
	}

	void loadProjectImages2() {
		game.projectImages[2] = instance.loadImage("/res/project/2.png");
		game.projectImages[3] = instance.loadImage("/res/project/3.png");
		System.gc();   
	}

	/**
	 * Loads the win image only when result slot 1 is empty, so repeated calls decode it once.
	 */
	void loadWinImage() {
		if (game.resultImages[1] == null) {
			game.resultImages[1] = loadImage("/res/win.png");
		}
	}

	/**
	 * Builds the full image set for one level, ending with the tile sheet. Because it runs right
	 * after releaseGameImages in task 2, it must refill every slot the level draws from. The order
	 * matters: loadPlayerImages sets slot 0 and tImages[22] first, and the later loops take care
	 * not to override tImages[22].
	 */
	void loadLevelImages(int level) {
		if (firstRun) {
			// Both offscreen images are 176 by 220, the same screen size that the drawing helpers
			// pass to clipRect.
			game.menuBuffer = Image.createImage(176, 220);
			game.menuGraphics = game.menuBuffer.getGraphics();
			game.backImage = Image.createImage(176, 220);
			game.backGraphics = game.backImage.getGraphics();
			// oth0 is loaded only when the first level load is for level 0 or level 8. It is never
			// loaded later, because this block runs once.
			if (level == 0 || level == 8) {
				game.otherImages[0] = loadImage("/res/oth0.png");
			}
			game.otherImages[2] = loadImage("/res/oth2.png");
			game.digitImage = loadImage("/res/wudi.png");
			game.otherImages[4] = loadImage("/res/oth4.png");
			game.otherImages[5] = loadImage("/res/oth5.png");
			game.otherImages[6] = loadImage("/res/oth6.png");
			firstRun = false;
			System.gc();
		}
		// Runs before the t image loop because it sets tImages[22] to a version recolored for the
		// hero's form.
		loadPlayerImages(level);
		loadProjectImages();
		for (int i = 0; i < game.sImages.length; i++) {
			game.sImages[i] = loadImage(new StringBuffer().append("/res/s").append(i).append(".png").toString());
		}
		game.roleImages[5] = loadImage("/res/sRole/5.png");
		System.gc();
		// A level can match several levelActImages rows. Each match loads its act image and reloads slot
		// 8.
		for (int i = 0; i < levelActImages.length; i++) {
			if (level == levelActImages[i][0]) {
				byte actId = levelActImages[i][1];
				game.actImages[actId] = loadImage(new StringBuffer().append("/res/act/").append(actId).append(".png").toString());
				// Only the row for level 15 has slot 0. It reloads the plain body into slot 0,
				// replacing the image loadPlayerImages chose, and puts the heroToColors[0] recolor
				// into slot 5.
				if (actId == 0) {
					game.actImages[5] = loadColoredImage("/res/act/0.png", heroFromColors, heroToColors[0], false);
				}
				game.actImages[8] = loadImage("/res/act/8.png");
			}
		}
		System.gc();
		for (int i = 0; i < game.tImages.length; i++) {
			// Skipping 22 keeps the hero-specific image that loadPlayerImages placed there.
			if (i != 22) {
				game.tImages[i] = loadImage(new StringBuffer().append("/res/t").append(i).append(".png").toString());
			}
		}
		game.tipImage = loadImage("/res/tip.png");
		for (int i = 0; i < 2; i++) {
			// Entry 0 of each actImageLevels row is the image slot to load. The remaining entries are
			// the 1-based levels that need it, so level + 1 is compared.
			for (int j = 1; j < actImageLevels[i].length; j++) {
				// Worked example: for level 0 the comparison is against 1. Row 0 has 1 at j = 1,
				// so slot 1 is loaded plain. Row 1 also has 1 at j = 1, so slot 9 is loaded
				// recolored.
				if (actImageLevels[i][j] == level + 1) {
					// Slot 9 is recolored with act9FromColors and act9ToColors instead of being loaded
					// plain.
					if (actImageLevels[i][0] == 9) {
						System.out.println("333333333333333333333333333333");
						game.actImages[actImageLevels[i][0]] = loadColoredImage("/res/act/9.png", act9FromColors[0], act9ToColors[0], false);
					} else {
						game.actImages[actImageLevels[i][0]] = loadImage(new StringBuffer().append("/res/act/").append(actImageLevels[i][0]).append(".png").toString());
					}
				}
			}
		}
		System.gc();
		// Levels 20..23 recolor the shared tile sheet. Every other level picks its sheet through
		// tileSheetIds, which has 28 entries, so a level of 28 or more throws here.
		if (level >= 20 && level <= 23) {
			game.tileSheet = loadColoredImage("/res/1.png", tileSheetFromColors, tileSheetToColors, false);
		} else {
			// Worked example: level 5 reads tileSheetIds[5], which is 1, and so loads /res/1.png
			// without recoloring.
			game.tileSheet = loadImage(new StringBuffer().append("/res/").append(tileSheetIds[level]).append(".png").toString());
		}
		System.gc();
	}

	/**
	 * Loads the hero-dependent images. Slot 2 is loaded only for the nine listed levels, and only
	 * when it is empty. Slots 15 and 3 are loaded for every level.
	 */
	private void loadPlayerImages(int level) {
		if ((level == 0 || level == 13 || level == 2 || level == 10 || level == 4 || level == 5 || level == 16 || level == 22 || level == 25) && game.actImages[2] == null) {
			game.actImages[2] = loadImage("/res/act/2.png");
		}
		game.actImages[15] = loadImage("/res/act/15.png");
		game.actImages[3] = loadImage("/res/act/3.png");
		System.out.println(new StringBuffer().append("game.player1.type = ").append(game.heroA.formCode).toString());
		// The hero type chooses a recolored body image from heroToColors and one weapon image slot. A
		// type outside 0..4 leaves slot 0 and slot 22 as they were after release.
		switch (game.heroA.formCode) {
			// Form 0 uses the plain images. Forms 1 to 4 recolor the body and tImages[22] with
			// heroToColors[formCode - 1], then each loads one more act slot of its own.
			case 0:
				game.actImages[0] = loadImage("/res/act/0.png");
				game.tImages[22] = loadImage("/res/t22.png");
				game.actImages[3] = loadImage("/res/act/3.png");
				game.actImages[11] = loadImage("/res/act/11.png");
				break;
			case 1:
				game.actImages[0] = loadColoredImage("/res/act/0.png", heroFromColors, heroToColors[0], false);
				game.tImages[22] = loadColoredImage("/res/t22.png", heroFromColors, heroToColors[0], false);
				game.actImages[12] = loadImage("/res/act/12.png");
				game.actImages[16] = loadImage("/res/act/16.png");
				break;
			case 2:
				game.actImages[0] = loadColoredImage("/res/act/0.png", heroFromColors, heroToColors[1], false);
				game.tImages[22] = loadColoredImage("/res/t22.png", heroFromColors, heroToColors[1], false);
				game.actImages[14] = loadImage("/res/act/14.png");
				break;
			case 3:
				game.actImages[0] = loadColoredImage("/res/act/0.png", heroFromColors, heroToColors[2], false);
				game.tImages[22] = loadColoredImage("/res/t22.png", heroFromColors, heroToColors[2], false);
				game.actImages[17] = loadImage("/res/act/17.png");
				break;
			case 4:
				game.actImages[0] = loadColoredImage("/res/act/0.png", heroFromColors, heroToColors[3], false);
				game.tImages[22] = loadColoredImage("/res/t22.png", heroFromColors, heroToColors[3], false);
				game.actImages[13] = loadImage("/res/act/13.png");
				break;
		}
		System.gc();
	}

	/**
	 * Reads /res/data/newbig<level>.bin as big-endian fields in this order: a byte width, a byte
	 * height, then four blocks, each an int count followed by that many bytes. The cell block is
	 * split into rows of three. An IOException is only logged, which can leave the map fields
	 * partly replaced.
	 */
	void loadMapData(int level) {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/res/data/newbig").append(level).append(".bin").toString()));
			// readByte is signed, so a width or height above 127 is read as a negative number.
			game.mapWidth = stream.readByte();
			game.mapHeight = stream.readByte();
			int mapSize = stream.readInt(); // read map size
			game.mapData = new byte[mapSize];
			stream.readFully(game.mapData);
			int cellCount = stream.readInt(); // read cell count
			// Worked example: a cellCount of 12 gives 4 rows of 3 bytes. A count that is not a
			// multiple of 3 leaves its last one or two bytes in the stream, and those bytes then
			// become part of the next readInt.
			game.cellData = new byte[cellCount / 3][3];
			for (int i = 0; i < cellCount / 3; i++) {
				stream.readFully(game.cellData[i]);
			}
			int idsSize = stream.readInt(); // read ids size
			game.mapIds = new byte[idsSize];
			stream.readFully(game.mapIds);
			int lookupSize = stream.readInt(); // read lookup size
			game.mapLookup = new byte[lookupSize];
			stream.readFully(game.mapLookup);
			stream.close();
		} catch (IOException e) {
			System.out.println(new StringBuffer().append("readMapData error ex = ").append(e).toString());
		}
	}

	// maps a direction vector to one of the 40 steps of sineTable
	static int computeAngleIndex(int dx, int dy) {
		// A zero vector has no direction and maps to step 0.
		if (dx == 0 && dy == 0) return 0;
		// Steps run 0 to the right, 10 for negative dy, 20 to the left and 30 for positive dy.
		// With screen y growing downward, 10 points up.
		if (dx == 0) return dy < 0 ? 10 : 30;
		if (dy == 0) return dx < 0 ? 20 : 0;

		int absX = Math.abs(dx);
		int absY = Math.abs(dy);

		// Exact diagonals land on the odd multiples of 5 (45, 135, 225 and 315 degrees) without
		// searching.
		if (absX == absY) {
			if (dx > 0) return dy > 0 ? 35 : 5;
			return dy > 0 ? 25 : 15;
		}

		// Picks the five-step sector between the axis and the diagonal that holds the vector. lo
		// and hi bound the search, and in the lower-right sector hi is 40, which wraps to 0.
		int lo = 0, hi = 0;
		if (dx > 0) {
			if (dy > 0) {
				if (absX > absY) { lo = 35; hi = 40; }
				else { lo = 30; hi = 35; }
			} else {
				if (absX > absY) { lo = 0; hi = 5; }
				else { lo = 5; hi = 10; }
			}
		} else {
			if (dy > 0) {
				if (absX > absY) { lo = 20; hi = 25; }
				else { lo = 25; hi = 30; }
			} else {
				if (absX > absY) { lo = 15; hi = 20; }
				else { lo = 10; hi = 15; }
			}
		}

		int squareX = dx * dx;
		// ratio is the squared cosine of the angle scaled to 4096. For dx = 3 and dy = -1, 9 *
		// 4096 / 10 gives 3686.
		long ratio = (squareX << 12) / (squareX + dy * dy);
		long prev = sineTable[lo] * sineTable[lo];
		int idx = lo + 1;
		boolean valid = true;
		long cur;

		// Walks the sector until ratio falls between the squares of two neighbouring steps. The
		// product of the two differences is positive only when ratio lies strictly between prev
		// and cur, and an exact hit also stops the walk.
		do {
			// Passing step 39 wraps to step 0. Clearing valid stops the loop after this last
			// comparison.
			if (idx >= 40) {
				idx -= 40;
				valid = false;
			}
			cur = sineTable[idx] * sineTable[idx];
			if (ratio == cur || (cur - ratio) * (ratio - prev) > 0L) {
				break;
			}
			idx++;
			prev = cur;
		} while (idx <= hi && valid);
		// Keeps whichever of the two bracketing steps lies nearer to ratio. For dx = 3 and dy = -1
		// the walk stops at step 3 with cur = 3249 and prev = 3721. 3721 is nearer to 3686, so the
		// result is step 2, or 18 degrees, close to the true 18.4.
		if (Math.abs(cur - ratio) > Math.abs(prev - ratio)) {
			idx--;
		}
		// A wrapped search that steps back from 0 ends at -1, which becomes 39.
		if (idx < 0) idx += 40;
		return idx;
	}

	/**
	 * The unsigned shift clears the sign bit, so the remainder falls in 0 to bound - 1. A bound of
	 * 0 throws ArithmeticException.
	 */
	static int randomInt(int bound) {
		return (random.nextInt() >>> 1) % bound;
	}

	/**
	 * Drops both logo images, then builds a MIDI player from /res/music.mid. realize and prefetch
	 * obtain the player's resources before the first start. Any failure, including a missing
	 * resource, is only logged, which leaves musicPlayer as it was.
	 */
	void loadMusic() {
		game.logoImages[0] = null;
		game.logoImages[1] = null;
		InputStream resourceAsStream = getClass().getResourceAsStream("/res/music.mid");
		try {
			musicPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			resourceAsStream.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("loadMusic = ").append(e).toString());
		}
	}

	/**
	 * Needs musicPlayer from loadMusic. A loop count of -1 repeats the tune until stopMusic, and
	 * musicOn is set only when start does not throw.
	 */
	void playMusic() {
		try {
			musicPlayer.setLoopCount(-1);
			musicPlayer.start();
			game.musicOn = true;
		} catch (MediaException e) {
			System.out.println(new StringBuffer().append("playeMusic = ").append(e).toString());
		}
	}

	/**
	 * turnOff clears musicOn, while a false value stops playback and leaves the flag set.
	 */
	void stopMusic(boolean turnOff) {
		try {
			musicPlayer.stop();
			if (turnOff) {
				game.musicOn = false;
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("stopMusic = ").append(e).toString());
		}
	}

	/**
	 * With skipWrite true nothing is written and the method returns null. Otherwise it writes
	 * saveBuffer followed by one byte for levelId and one for keyCount into the record store named
	 * data, returns those bytes, and returns null after logging if any step fails.
	 */
	byte[] saveGameInfo(boolean skipWrite) {
		byte[] data = null;
		try {
			if (!skipWrite) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(buffer);
				for (int i = 0; i < saveBuffer.length; i++) {
					output.writeByte(saveBuffer[i]);
				}
				output.writeByte(game.levelId);
				output.writeByte(game.keyCount);
				data = buffer.toByteArray();
				RecordStore store = RecordStore.openRecordStore("data", true);
				// In an empty store addRecord creates the first record, which the record store
				// numbers 1. Later saves overwrite record 1, so the store keeps a single record.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
				store.closeRecordStore();
				buffer.close();
				output.close();

				return data;
			}
			return data;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("save info error = ").append(e).toString());
			return null;
		}
	}

	/**
	 * Reads the record that saveGameInfo wrote, in the same order. It returns false when the store
	 * is empty or any read fails. saveBuffer bytes read before a failure keep their new values.
	 */
	static boolean loadGameInfo() {
		try {
			RecordStore store = RecordStore.openRecordStore("data", true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return false;
			}
			ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(1));
			DataInputStream input = new DataInputStream(buffer);
			for (int i = 0; i < saveBuffer.length; i++) {
				saveBuffer[i] = input.readByte();
			}
			// Both levelId and nextLevel take the saved level, so a following task 2 loads that
			// level.
			game.levelId = game.nextLevel = input.readByte();
			game.keyCount = input.readByte();
			buffer.close();
			input.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("loadMapInfo error ").append(e).toString());
			return false;
		}
	}

	/**
	 * Reads the whole PNG resource into memory, rewrites its palette and decodes the edited bytes.
	 * The buffer is sized from available() and filled by one read, and any failure is logged and
	 * returns null.
	 */
	Image loadColoredImage(String path, int[] fromColors, int[] toColors, boolean allPixels) {
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream(path);
			byte[] data = new byte[resourceAsStream.available()];
			resourceAsStream.read(data);
			resourceAsStream.close();
			recolorImageBytes(data, fromColors, toColors, allPixels);
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("getColoredImage error ").append(e).toString());
			return null;
		}
	}

	/**
	 * Edits the palette of a PNG file held in memory and rewrites that chunk's CRC, so the image
	 * still decodes. A palette entry is three bytes, R, G and B, in the four-byte chunk type. Any
	 * exception, such as a missing palette that leaves chunkStart at 0 and makes index -4 throw,
	 * is logged, and the bytes are left as they were.
	 */
	void recolorImageBytes(byte[] bytes, int[] fromColors, int[] toColors, boolean allPixels) {
		try {
			int chunkStart = 0;
			int crc = -1;
			// locate the PNG "PLTE" chunk
			for (int p = 0; p < bytes.length; p++) {
				if (bytes[p] == 80 && bytes[p + 1] == 76 && bytes[p + 2] == 84 && bytes[p + 3] == 69) {
					chunkStart = p;
					break;
				}
			}

			// The chunk length sits in the four bytes before the chunk type, big-endian. For a
			// 16-entry palette it is 48, so dataLen / 3 gives 16 entries.
			int dataLen = (bytes[chunkStart - 4] & 0xff) << 24 | (bytes[chunkStart - 3] & 0xff) << 16 |
				(bytes[chunkStart - 2] & 0xff) << 8 | bytes[chunkStart - 1] & 0xff;

			if (!allPixels) {
				// Each source color is checked against every palette entry, in fromColors order.
				// An entry rewritten to a color that appears later in fromColors is rewritten
				// again when that later color is processed.
				for (int c = 0; c < fromColors.length; c++) {
					for (int q = 0; q < dataLen / 3; q++) {
						int offset = chunkStart + 4 + q * 3;
						int r = bytes[offset] & 0xff;
						int g = bytes[offset + 1] & 0xff;
						int b = bytes[offset + 2] & 0xff;
						// Worked example: a fromColors value of 0x102030 matches an entry with r =
						// 0x10, g = 0x20 and b = 0x30.
						if (r == (fromColors[c] >> 16 & 0xff) && g == (fromColors[c] >> 8 & 0xff) && b == (fromColors[c] & 0xff)) {
							bytes[offset] = (byte) (toColors[c] >> 16 & 0xff);
							bytes[offset + 1] = (byte) (toColors[c] >> 8 & 0xff);
							bytes[offset + 2] = (byte) (toColors[c] & 0xff);
						}
					}
				}
			} else {
				// With allPixels set, every palette entry takes toColors[0], which paints the
				// whole image in one color.
				for (int q = 0; q < dataLen / 3; q++) {
					int offset = chunkStart + 4 + q * 3;
					bytes[offset] = (byte) (toColors[0] >> 16 & 0xff);
					bytes[offset + 1] = (byte) (toColors[0] >> 8 & 0xff);
					bytes[offset + 2] = (byte) (toColors[0] & 0xff);
				}
			}

			// recompute the chunk CRC over type and data
			for (int p = chunkStart; p < chunkStart + dataLen + 4; p++) {
				// The CRC covers the chunk type and its data, dataLen + 4 bytes, but not the
				// length field. It starts from all ones.
				crc = crc32Update(bytes[p], crc);
			}

			// The final inversion completes the CRC-32 that PNG uses. The result is stored
			// big-endian in the four bytes that follow the chunk data.
			int inverted = ~crc;
			bytes[chunkStart + 4 + dataLen] = (byte) (inverted >> 24);
			bytes[chunkStart + 4 + dataLen + 1] = (byte) (inverted >> 16);
			bytes[chunkStart + 4 + dataLen + 2] = (byte) (inverted >> 8);
			bytes[chunkStart + 4 + dataLen + 3] = (byte) inverted;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("imgConvert error ").append(e).toString());
		}
	}

	/**
	 * Advances a CRC-32 by one byte, one bit at a time, using the reflected polynomial 0xEDB88320.
	 * The & binds tighter than ^, so only the low eight bits of b enter the sum.
	 */
	public int crc32Update(byte b, int crc) {
		int value = crc ^ b & 0xff;

		for (int bit = 0; bit < 8; bit++) {
			if ((value & 1) != 0) {
				value = value >>> 1 ^ 0xedb88320;
			} else {
				value >>>= 1;
			}
		}
		return value;
	}

	/**
	 * Writes the hero's state to the record store info1 in a fixed order that loadPlayerInfo reads
	 * back. Six single bytes come first, then two shorts, then the flag arrays and lastStatus.
	 * With the arrays at their initial lengths of 12, 12, 11 and 5, the record is 51 bytes. Any
	 * failure is logged and returns null.
	 */
	byte[] savePlayerInfo(Creature creature) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(buffer);
			// writeByte keeps only the low eight bits, and loading reads the value back signed.
			// lives, attack and hpBonus must therefore fit in -128 to 127 to survive the round
			// trip.
			output.writeByte(creature.lives);
			output.writeByte(creature.attack);
			output.writeByte(creature.hpBonus);
			// write(int) also stores only the low byte, so this field has the same size as its
			// neighbours.
			output.write(creature.formCode);
			output.writeByte(game.levelId);
			output.writeByte(game.nextLevel);
			output.writeShort(game.upgradePoints);
			output.writeShort(creature.hpRegen);
			for (int i = 0; i < flagsA.length; i++) {
				output.writeByte(flagsA[i]);
			}
			for (int i = 0; i < stageEvents.length; i++) {
				output.writeByte(stageEvents[i]);
			}
			for (int i = 0; i < counters.length; i++) {
				output.writeByte(counters[i]);
			}
			for (int i = 0; i < hintFlags.length; i++) {
				output.writeByte(hintFlags[i]);
			}
			output.writeByte(lastStatus);
			byte[] data = buffer.toByteArray();
			RecordStore store = RecordStore.openRecordStore("info1", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			buffer.close();
			output.close();

			return data;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("savePersonInfo error ").append(e).toString());
			return null;
		}
	}

	/**
	 * Restores the fields in the order savePlayerInfo wrote them. It returns false when the store
	 * is empty or any read fails, with no log, and fields read before a failure keep their new
	 * values.
	 */
	boolean loadPlayerInfo(Creature creature) {
		try {
			RecordStore store = RecordStore.openRecordStore("info1", true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return false;
			}
			byte[] record = store.getRecord(1);
			// The store is closed as soon as the record is copied out, so the parsing below runs
			// on the copy alone.
			store.closeRecordStore();
			ByteArrayInputStream buffer = new ByteArrayInputStream(record);
			DataInputStream input = new DataInputStream(buffer);
			creature.lives = input.readByte();
			creature.attack = (short) input.readByte();
			creature.hpBonus = (short) input.readByte();
			creature.formCode = input.readByte();
			game.levelId = input.readByte();
			game.nextLevel = input.readByte();
			game.upgradePoints = input.readShort();
			creature.hpRegen = input.readShort();
			
			System.out.println(new StringBuffer().append("sp =  ").append(game.levelId).append(" tempSp=  ").append(game.nextLevel).append(" life = ").append(creature.lives).toString());

			for (int i = 0; i < flagsA.length; i++) {
				flagsA[i] = input.readByte();
			}
			for (int i = 0; i < stageEvents.length; i++) {
				stageEvents[i] = input.readByte();
			}
			for (int i = 0; i < counters.length; i++) {
				counters[i] = input.readByte();
			}
			for (int i = 0; i < hintFlags.length; i++) {
				hintFlags[i] = input.readByte();
			}
			lastStatus = input.readByte();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Draws the region described by rect, read as x, y, width and height, through drawRegionFrame.
	 */
	static void drawSprite(Graphics graphics, short[] rect, int dstX, int dstY, int mode, Image image) {
		drawRegionFrame(graphics, rect[0], rect[1], rect[2], rect[3], dstX, dstY, mode, image);
	}

	static void drawSpriteClipped(Graphics graphics, short[] rect, int dstX, int dstY, int mode, Image image, short[] clip) {
		drawSpriteRegion(graphics, rect[0], rect[1], rect[2], rect[3], dstX, dstY, mode, image, clip);
	}

	/**
	 * Limits drawing to the intersection of clip and the destination box. Mode 0 draws unflipped
	 * and mode 1 draws mirrored; any other mode only sets the clip.
	 */
	static void drawSpriteRegion(Graphics graphics, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int mode, Image image, short[] clip) {
		short[] clipped = RectUtil.intersect(clip, new short[]{(short) dstX, (short) dstY, (short) srcW, (short) srcH});
		graphics.setClip(clipped[0], clipped[1], clipped[2], clipped[3]);
		switch (mode) {
			case 0:
				graphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
				break;
			case 1:
				graphics.drawRegion(image, srcX, srcY, srcW, srcH, 2, dstX, dstY, 20);
				graphics.clipRect(0, 0, 176, 220);
				break;
		}
	}

	/**
	 * The table swaps modes 0 and 1 and modes 2 and 3, which adds a horizontal mirror to the
	 * requested transform. mode must be 0 to 3, or the lookup throws.
	 */
	static void drawSpriteFlipped(Graphics graphics, short[] rect, int dstX, int dstY, int mode, Image image) {
		byte[] flips = {1, 0, 3, 2};
		drawRegionFrame(graphics, rect[0], rect[1], rect[2], rect[3], dstX, dstY, flips[mode], image);
	}

	/**
	 * The table swaps modes 0 and 2 and modes 1 and 3, which adds a vertical flip to the requested
	 * transform. mode must be 0 to 3.
	 */
	static void drawSpriteRotated(Graphics graphics, short[] rect, int dstX, int dstY, int mode, Image image) {
		byte[] rotations = {2, 3, 0, 1};
		drawRegionFrame(graphics, rect[0], rect[1], rect[2], rect[3], dstX, dstY, rotations[mode], image);
	}

	/**
	 * Sets the clip to the destination box so that only one frame of the sheet shows. Mode 0
	 * offsets the whole sheet so that the source corner lands at dstX and dstY. Modes 1 to 3 use
	 * drawRegion with the Sprite transforms for mirror (2), mirror with 180-degree rotation (1)
	 * and 180-degree rotation (3). Anchor 20 is TOP | LEFT, and an unknown mode draws nothing.
	 */
	static void drawRegionFrame(Graphics graphics, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int mode, Image image) {
		graphics.setClip(dstX, dstY, srcW, srcH);
		switch (mode) {
			case 0:
				graphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
				break;
			case 1:
				// clipRect intersects the clip with the 176 by 220 screen, so a box that extends
				// off screen is trimmed.
				graphics.clipRect(0, 0, 176, 220);
				graphics.drawRegion(image, srcX, srcY, srcW, srcH, 2, dstX, dstY, 20);
				break;
			case 2:
				graphics.clipRect(0, 0, 176, 220);
				graphics.drawRegion(image, srcX, srcY, srcW, srcH, 1, dstX, dstY, 20);
				break;
			case 3:
				graphics.clipRect(0, 0, 176, 220);
				graphics.drawRegion(image, srcX, srcY, srcW, srcH, 3, dstX, dstY, 20);
				break;
		}
	}

	/**
	 * Logs a failed load with its path and returns null. The slot receiving the image then stays
	 * empty rather than aborting the load sequence.
	 */
	Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("create image fail ex = ").append(e).append(" path = ").append(path).toString());
			return null;
		}
	}

	/**
	 * Skips skip bytes, then reads a big-endian short count and that many modified-UTF-8 strings,
	 * each with its own two-byte length. Any failure is logged and returns null. The path is
	 * resolved through the Runtime class, so it must be absolute.
	 */
	static String[] readStringArray(String path, int skip) {
		try {
			DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
			stream.skip(skip);
			String[] strings = new String[stream.readShort()];
			for (int index = 0; index < strings.length; index++) {
				strings[index] = stream.readUTF();
			}
			stream.close();
			return strings;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Read Dialog Error: ").append(e).append(" path = ").append(path).toString());
			return null;
		}
	}

	/**
	 * The length is one unsigned byte, so at most 255 big-endian ints are read. A record whose
	 * flag is 0 yields null.
	 */
	int[] readIntArray(int index, int start) {
		if (!seekRecord(index, start)) return null;
		int[] values = new int[readUnsignedByte()];
		for (int offset = 0; offset < values.length; offset++) {
			values[offset] = readInt();
		}
		return values;
	}

	/**
	 * Each row carries its own unsigned-byte length, so rows may differ in size and hold up to 255
	 * ints each.
	 */
	int[][] readIntMatrix(int index, int start) {
		if (!seekRecord(index, start)) return null;
		int[][] values = new int[readUnsignedByte()][];
		for (int offset = 0; offset < values.length; offset++) {
			values[offset] = new int[readUnsignedByte()];
			for (int inner = 0; inner < values[offset].length; inner++) {
				values[offset][inner] = readInt();
			}
		}
		return values;
	}

	/**
	 * Every level of nesting is prefixed by an unsigned-byte length, so each dimension holds at
	 * most 255 entries, and the leaf values are big-endian signed shorts.
	 */
	short[][][][] readShortCube4(int index, int start) {
		if (!seekRecord(index, start)) return null;
		short[][][][] cube = new short[readUnsignedByte()][][][];
		for (int i = 0; i < cube.length; i++) {
			cube[i] = new short[readUnsignedByte()][][];
			for (int j = 0; j < cube[i].length; j++) {
				int len = readUnsignedByte();
				cube[i][j] = new short[len][];
				for (int k = 0; k < cube[i][j].length; k++) {
					int len2 = readUnsignedByte();
					cube[i][j][k] = new short[len2];
					for (int l = 0; l < cube[i][j][k].length; l++) {
						cube[i][j][k][l] = readShort();
					}
				}
			}
		}
		return cube;
	}

	short[] readShortArray(int index, int start) {
		if (!seekRecord(index, start)) return null;
		short[] values = new short[readUnsignedByte()];
		for (int offset = 0; offset < values.length; offset++) {
			values[offset] = readShort();
		}
		return values;
	}

	short[][] readShortMatrix(int index, int start) {
		if (!seekRecord(index, start)) return null;
		short[][] values = new short[readUnsignedByte()][];
		for (int offset = 0; offset < values.length; offset++) {
			values[offset] = new short[readUnsignedByte()];
			for (int inner = 0; inner < values[offset].length; inner++) {
				values[offset][inner] = readShort();
			}
		}
		return values;
	}

	/**
	 * Performs the same steps as readShortMatrix, positioning through seekRecordChecked instead of
	 * seekRecord.
	 */
	short[][] readShortMatrixChecked(int index, int start) {
		if (!seekRecordChecked(index, start)) return null;
		short[][] values = new short[readUnsignedByte()][];
		for (int offset = 0; offset < values.length; offset++) {
			values[offset] = new short[readUnsignedByte()];
			for (int inner = 0; inner < values[offset].length; inner++) {
				values[offset][inner] = readShort();
			}
		}
		return values;
	}

	/**
	 * Rows are length-prefixed like the short matrices, but each value takes one signed byte.
	 */
	byte[][] readByteMatrix(int index, int start) {
		if (!seekRecord(index, start)) return null;
		byte[][] values = new byte[readUnsignedByte()][];
		for (int offset = 0; offset < values.length; offset++) {
			values[offset] = new byte[readUnsignedByte()];
			for (int inner = 0; inner < values[offset].length; inner++) {
				values[offset][inner] = readByte();
			}
		}
		return values;
	}

	/**
	 * Three length-prefixed levels with signed-short leaves. loadDrawData and loadPersonData read
	 * most of their shared tables through this method.
	 */
	short[][][] readShortCube3(int index, int start) {
		if (!seekRecord(index, start)) return null;
		short[][][] cube = new short[readUnsignedByte()][][];
		for (int i = 0; i < cube.length; i++) {
			cube[i] = new short[readUnsignedByte()][];
			for (int j = 0; j < cube[i].length; j++) {
				cube[i][j] = new short[readUnsignedByte()];
				for (int k = 0; k < cube[i][j].length; k++) {
					cube[i][j][k] = readShort();
				}
			}
		}
		return cube;
	}

	byte[][][] readByteCube3(int index, int start) {
		if (!seekRecord(index, start)) return null;
		byte[][][] cube = new byte[readUnsignedByte()][][];
		for (int i = 0; i < cube.length; i++) {
			cube[i] = new byte[readUnsignedByte()][];
			for (int j = 0; j < cube[i].length; j++) {
				cube[i][j] = new byte[readUnsignedByte()];
				for (int k = 0; k < cube[i][j].length; k++) {
					cube[i][j][k] = readByte();
				}
			}
		}
		return cube;
	}

	/**
	 * Moves readPos to the start of one table. Index -1 means the table begins right at start.
	 * Otherwise start holds a header: a count byte, count flag bytes and count big-endian ints.
	 * Worked example: with start 100 and a count of 3, the flags end at 104 and the ints at 116,
	 * and index 1 with an int of 40 moves to 156. An index at or beyond count throws, which is
	 * logged and returns false.
	 */
	boolean seekRecord(int index, int start) {
		try {
			readPos = start;
			if (index == -1) return true;
			int count = readUnsignedByte();
			byte[] flags = new byte[count];
			for (int i = 0; i < flags.length; i++) {
				flags[i] = readByte();
			}
			// A zero flag marks a record with no data for this index, so the caller returns null
			// instead of reading.
			if (flags[index] == 0) return false;
			int[] sizes = new int[count];
			for (int i = 0; i < sizes.length; i++) {
				sizes[i] = readInt();
			}
			// The int is added to the position just after the header, so it acts as an offset from
			// there rather than from start.
			readPos += sizes[index];
			return true;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Error in beforeReadProcess =  start = ").append(start).toString());
			return false;
		}
	}

	/**
	 * Follows the same header layout and returns the same results as seekRecord.
	 */
	boolean seekRecordChecked(int index, int start) {
		try {
			readPos = start;
			if (index == -1) return true;
			int count = readUnsignedByte();
			byte[] flags = new byte[count];
			for (int i = 0; i < flags.length; i++) {
				flags[i] = readByte();
			}
			if (flags[index] == 0) return false;
			int[] sizes = new int[count];
			for (int i = 0; i < sizes.length; i++) {
				sizes[i] = readInt();
			}
			readPos += sizes[index];
			return true;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Error in beforeReadProcess =  start = ").append(start).toString());
			return false;
		}
	}

	/**
	 * Reads /res/SpData entirely into rawData. Its first 20 ints are absolute offsets of the
	 * object tables, and each per-level table is found with the level number as its record index.
	 * A failure part way through is logged and leaves the tables read so far replaced.
	 */
	void loadObjectData(int level) {
		try {
			readPos = 0;
			DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/SpData"));
			rawData = new byte[stream.available()];
			stream.readFully(rawData);
			int[] indices = new int[20];
			for (int k = 0; k < indices.length; k++) {
				indices[k] = readInt();
			}
			spawnPoints = readShortMatrix(level, indices[0]);
			slopes = readIntArray(level, indices[1]);
			bossBuilds = readShortMatrix(level, indices[2]);
			bossSteps = readShortCube3(level, indices[3]);
			switchRows = readShortMatrix(level, indices[4]);
			doorRows = readShortMatrix(level, indices[5]);
			markerRows = readShortMatrix(level, indices[6]);
			shooterRows = readShortMatrix(level, indices[7]);
			// The offset list skips indices 8 and 11, so the table order here does not follow the
			// header order one to one.
			pickupRows = readShortMatrix(level, indices[9]);
			exitRows = readShortMatrix(level, indices[10]);
			plateRows = readShortMatrix(level, indices[12]);
			pathRows = readShortMatrix(level, indices[13]);
			strapRows = readShortMatrix(level, indices[14]);
			strapBlocks = readShortMatrix(level, indices[15]);
			walkerRows = readShortMatrix(level, indices[16]);
			objIndices = readIntArray(level, indices[17]);
			summonBuilds = readShortMatrix(level, indices[18]);
			// Index -1 skips the per-level header, so this table is read the same way for every
			// level.
			objVolume = readShortCube3(-1, indices[19]);
			// Every table has been copied into its own array by now, so the packed bytes are
			// released. Any later read* call would fail until a loader sets rawData again.
			rawData = null;
			stream.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("loadObjectData error ex = ").append(e).toString());
		}
	}

	/**
	 * Reads /res/DrawData, whose first 13 ints are offsets of drawing tables shared by all levels.
	 * Each table is read with index -1, which means the data begins right at its offset.
	 */
	void loadDrawData() {
		try {
			readPos = 0;
			DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/DrawData"));
			rawData = new byte[stream.available()];
			stream.readFully(rawData);
			int[] indices = new int[13];
			for (int i = 0; i < indices.length; i++) {
				indices[i] = readInt();
			}
			framePieces = readShortCube3(-1, indices[0]);
			drawMatrixA = readShortMatrixChecked(-1, indices[1]);
			spriteFrames = readShortCube3(-1, indices[2]);
			spriteRegions = readShortCube3(-1, indices[3]);
			spriteAnims = readByteCube3(-1, indices[4]);
			spriteBoxSizes = readShortMatrix(-1, indices[5]);
			spriteBoxOffsets = readByteMatrix(-1, indices[6]);
			hitSeqIds = readByteMatrix(-1, indices[7]);
			hitSeqSteps = readByteCube3(-1, indices[8]);
			hitRectTable = readByteCube3(-1, indices[9]);
			mapSpriteBoxOffsets = readByteMatrix(-1, indices[10]);
			mapSpriteBoxSizes = readByteMatrix(-1, indices[11]);
			animations = readShortCube3(-1, indices[12]);
			rawData = null;
			stream.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("loadDrawData error ex = ").append(e).toString());
		}
	}

	/**
	 * Reads /res/OtherData, whose header holds four ints. Only the table at the first offset is
	 * built here.
	 */
	void loadOtherData() {
		try {
			readPos = 0;
			DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/OtherData"));
			rawData = new byte[stream.available()];
			stream.readFully(rawData);
			int[] indices = new int[4];
			for (int i = 0; i < indices.length; i++) {
				indices[i] = readInt();
			}
			targetLinks = readByteMatrix(-1, indices[0]);
			rawData = null;
			stream.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("loadOtherData error ex = ").append(e).toString());
		}
	}

	/**
	 * Both string tables come from one file, read from the byte offsets in dataOffsets.
	 * readStringArray catches its own errors, so a failed table becomes null rather than reaching
	 * this catch.
	 */
	void loadStringData() {
		try {
			String path = "/res/StringData";
			helpTexts = readStringArray(path, dataOffsets[3]);
			authorTexts = readStringArray(path, dataOffsets[4]);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("loadStringData error ex = ").append(e).toString());
		}
	}

	/**
	 * Reads /res/PersonData, whose header holds eleven offsets. The tables at offsets 0, 2, 3, 6
	 * and 7 are built, all shared by every level, with bossScripts nested four deep.
	 */
	void loadPersonData() {
		try {
			readPos = 0;
			DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/PersonData"));
			rawData = new byte[stream.available()];
			stream.readFully(rawData);
			int[] indices = new int[11];
			for (int i = 0; i < 11; i++) {
				indices[i] = readInt();
			}
			script = readShortCube3(-1, indices[0]);
			personBossScripts = readShortCube3(-1, indices[2]);
			bossScripts = readShortCube4(-1, indices[3]);
			personBossRows = readShortMatrix(-1, indices[6]);
			stateAnimMap = readByteMatrix(-1, indices[7]);
			rawData = null;
			stream.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("loadPersonData error ex = ").append(e).toString());
		}
	}

	/**
	 * Joins eight bytes, most significant first. The long casts come before the shifts, because an
	 * int cannot be shifted by 32 or more.
	 */
	long readLong() {
		return (long) (rawData[readPos++] & 0xff) << 56 |
			   (long) (rawData[readPos++] & 0xff) << 48 |
			   (long) (rawData[readPos++] & 0xff) << 40 |
			   (long) (rawData[readPos++] & 0xff) << 32 |
			   (long) (rawData[readPos++] & 0xff) << 24 |
			   (long) (rawData[readPos++] & 0xff) << 16 |
			   (long) (rawData[readPos++] & 0xff) << 8 |
			   (long) (rawData[readPos++] & 0xff);
	}

	/**
	 * Big-endian: the bytes 00 00 01 02 give 258. Masking with 0xff stops negative bytes from
	 * spreading sign bits into higher positions.
	 */
	int readInt() {
		return (rawData[readPos++] & 0xff) << 24 |
			   (rawData[readPos++] & 0xff) << 16 |
			   (rawData[readPos++] & 0xff) << 8 |
			   (rawData[readPos++] & 0xff);
	}

	/**
	 * The two bytes combine big-endian, and the cast back to short restores the sign, so FF FE
	 * reads as -2.
	 */
	short readShort() {
		return (short) ((rawData[readPos++] & 0xff) << 8 |
				(rawData[readPos++] & 0xff));
	}

	/**
	 * Returns the byte signed, from -128 to 127, which suits stored values but not lengths.
	 */
	byte readByte() {
		return rawData[readPos++];
	}

	/**
	 * Lengths and counts use this unsigned form, so a stored 0xFF means 255 rather than -1.
	 */
	int readUnsignedByte() {
		return rawData[readPos++] & 0xff;
	}
}
