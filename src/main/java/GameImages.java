/*
 * Loads and caches the game's PNG images and runs a deferred draw queue for them and for simple
 * shapes and text. Images are picked by integer id: ids below BANK_SIZE index imageNames and load
 * lazily into imageCache, ids from BANK_SIZE up to 999 come from banks filled by loadImageBank
 * from one packed resource, and ids from 1000 on come from bigImageCache. The queue methods first
 * test a rectangle against a 240x320 view offset by GameMap.viewX and GameMap.viewY. If it passes,
 * they fill one slot across a set of parallel arrays and append that slot's index to drawOrder,
 * and drawQueued later renders a slot in screen coordinates. Table-based sine and cosine, an
 * integer square root and digit-strip number drawing are also provided.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameImages {
	/**
	 * The position of a name in this array is its image id, and getImage loads
	 * "/images/<name>.png" for it, so inserting or reordering names changes which picture every
	 * later id refers to.
	 */
	public static final String[] imageNames = {"bbg1","bbg3","bbg4","bing","bomb","bt_actbar","bt_arrow1","bt_arrow2","bt_head","bt_headbox","bt_line","bt_mainbox","bt_menuword","bt_num1","bt_num2","bt_uinum","cg1","cg2","cg3","cg4","chesspiece","cp","cword","eft1","eft10","eft11","eft12","eft13","eft14","eft15","eft16","eft17","eft18","eft19","eft2","eft20","eft21","eft22","eft23","eft24","eft25","eft26","eft27","eft28","eft29","eft3","eft30","eft31","eft32","eft33","eft34","eft35","eft36","eft37","eft4","eft5","eft6","eft7","eft8","eft9","equicon","ex0","ex1","ex2","ex3","ex4","ex5","f0","f1","f10","f11","f12","f13","f14","f15","f16","f17","f18","f19","f2","f20","f21","f3","f4","f5","f6","f7","f8","f9","guess","head1","head2","head3","head4","head5","head6","head7","head8","i_bashou","i_caodui","i_caoren","i_cd","i_chazi","i_chezi","i_chu01","i_chu02","i_chuang","i_chuang1","i_chuang2","i_dao","i_dimian","i_dl","i_dl1","i_dunpai","i_fangzih","i_fangziv","i_fire","i_gz","i_hongshu","i_house","i_hp1","i_hp2","i_hua1","i_hua2","i_huolu","i_huolu2","i_jg","i_jian","i_jing","i_jiudian","i_leitai","i_liushu","i_lvshu","i_madai","i_mc","i_midao","i_mingju","i_mt","i_pb1","i_pb2","i_pf","i_qz","i_qz2","i_rukou","i_shitou","i_shixiang","i_shiy","i_shu","i_sl","i_sp1","i_sp2","i_sy","i_szt","i_t","i_taoshu","i_tingzi","i_wqj","i_xiangzi","i_xl","i_yaobao","i_yaojia","i_yijia","i_yingzi","i_zhuzi","i_zp1","i_zp2","i_zt1","i_zt2","iscon","itemicon","loading","maparrow1","maparrow2","menuarrow","menuword","mi_tiemen1","mi_tiemen2","miao","money","moneyicon","more_word","noescape","nu","openimg","s0","s1","s10","s11","s12","s13","s14","s15","s16","s17","s18","s19","s2","s20","s21","s22","s23","s24","s25","s26","s27","s28","s29","s3","s30","s31","s32","s33","s34","s35","s36","s37","s38","s39","s4","s40","s41","s42","s43","s44","s45","s5","s6","s7","s8","s9","sk1","sk11","sk12","sk13","sk14","sk15","sk16","sk17","sk18","sk2","sk3","sk4","sk6","sk7","sk8","sk9","snows","sp","ui_arrow1","ui_arrow2","ui_back","ui_bar1","ui_expbar","ui_head","ui_info","ui_line","ui_name","ui_roleequicon","ui_sel","ui_selection","ui_skillIcon","ui_tile1","ui_tile2","ui_title","ui_use","ui_vaule","ui_vauleicon","ui_word","ui_word1","ui_word2","ui_word3","ui_more","menuzhu","head9","cg5","ui_word4"};
	/**
	 * Each IMG_n constant equals its position in imageNames, so the constants stay right only
	 * while the array order is kept.
	 */
	public static final short IMG_0 = 0;
	public static final short IMG_1 = 1;
	public static final short IMG_2 = 2;
	public static final short IMG_3 = 3;
	public static final short IMG_4 = 4;
	public static final short IMG_5 = 5;
	public static final short IMG_6 = 6;
	public static final short IMG_7 = 7;
	public static final short IMG_8 = 8;
	public static final short IMG_9 = 9;
	public static final short IMG_10 = 10;
	public static final short IMG_11 = 11;
	public static final short IMG_12 = 12;
	public static final short IMG_13 = 13;
	public static final short IMG_14 = 14;
	public static final short IMG_15 = 15;
	public static final short IMG_16 = 16;
	public static final short IMG_17 = 17;
	public static final short IMG_18 = 18;
	public static final short IMG_19 = 19;
	public static final short IMG_20 = 20;
	public static final short IMG_21 = 21;
	public static final short IMG_22 = 22;
	public static final short IMG_23 = 23;
	public static final short IMG_24 = 24;
	public static final short IMG_25 = 25;
	public static final short IMG_26 = 26;
	public static final short IMG_27 = 27;
	public static final short IMG_28 = 28;
	public static final short IMG_29 = 29;
	public static final short IMG_30 = 30;
	public static final short IMG_31 = 31;
	public static final short IMG_32 = 32;
	public static final short IMG_33 = 33;
	public static final short IMG_34 = 34;
	public static final short IMG_35 = 35;
	public static final short IMG_36 = 36;
	public static final short IMG_37 = 37;
	public static final short IMG_38 = 38;
	public static final short IMG_39 = 39;
	public static final short IMG_40 = 40;
	public static final short IMG_41 = 41;
	public static final short IMG_42 = 42;
	public static final short IMG_43 = 43;
	public static final short IMG_44 = 44;
	public static final short IMG_45 = 45;
	public static final short IMG_46 = 46;
	public static final short IMG_47 = 47;
	public static final short IMG_48 = 48;
	public static final short IMG_49 = 49;
	public static final short IMG_50 = 50;
	public static final short IMG_51 = 51;
	public static final short IMG_52 = 52;
	public static final short IMG_53 = 53;
	public static final short IMG_54 = 54;
	public static final short IMG_55 = 55;
	public static final short IMG_56 = 56;
	public static final short IMG_57 = 57;
	public static final short IMG_58 = 58;
	public static final short IMG_59 = 59;
	public static final short IMG_60 = 60;
	public static final short IMG_61 = 61;
	public static final short IMG_62 = 62;
	public static final short IMG_63 = 63;
	public static final short IMG_64 = 64;
	public static final short IMG_65 = 65;
	public static final short IMG_66 = 66;
	public static final short IMG_67 = 67;
	public static final short IMG_68 = 68;
	public static final short IMG_69 = 69;
	public static final short IMG_70 = 70;
	public static final short IMG_71 = 71;
	public static final short IMG_72 = 72;
	public static final short IMG_73 = 73;
	public static final short IMG_74 = 74;
	public static final short IMG_75 = 75;
	public static final short IMG_76 = 76;
	public static final short IMG_77 = 77;
	public static final short IMG_78 = 78;
	public static final short IMG_79 = 79;
	public static final short IMG_80 = 80;
	public static final short IMG_81 = 81;
	public static final short IMG_82 = 82;
	public static final short IMG_83 = 83;
	public static final short IMG_84 = 84;
	public static final short IMG_85 = 85;
	public static final short IMG_86 = 86;
	public static final short IMG_87 = 87;
	public static final short IMG_88 = 88;
	public static final short IMG_89 = 89;
	public static final short IMG_90 = 90;
	public static final short IMG_91 = 91;
	public static final short IMG_92 = 92;
	public static final short IMG_93 = 93;
	public static final short IMG_94 = 94;
	public static final short IMG_95 = 95;
	public static final short IMG_96 = 96;
	public static final short IMG_97 = 97;
	public static final short IMG_98 = 98;
	public static final short IMG_99 = 99;
	public static final short IMG_100 = 100;
	public static final short IMG_101 = 101;
	public static final short IMG_102 = 102;
	public static final short IMG_103 = 103;
	public static final short IMG_104 = 104;
	public static final short IMG_105 = 105;
	public static final short IMG_106 = 106;
	public static final short IMG_107 = 107;
	public static final short IMG_108 = 108;
	public static final short IMG_109 = 109;
	public static final short IMG_110 = 110;
	public static final short IMG_111 = 111;
	public static final short IMG_112 = 112;
	public static final short IMG_113 = 113;
	public static final short IMG_114 = 114;
	public static final short IMG_115 = 115;
	public static final short IMG_116 = 116;
	public static final short IMG_117 = 117;
	public static final short IMG_118 = 118;
	public static final short IMG_119 = 119;
	public static final short IMG_120 = 120;
	public static final short IMG_121 = 121;
	public static final short IMG_122 = 122;
	public static final short IMG_123 = 123;
	public static final short IMG_124 = 124;
	public static final short IMG_125 = 125;
	public static final short IMG_126 = 126;
	public static final short IMG_127 = 127;
	public static final short IMG_128 = 128;
	public static final short IMG_129 = 129;
	public static final short IMG_130 = 130;
	public static final short IMG_131 = 131;
	public static final short IMG_132 = 132;
	public static final short IMG_133 = 133;
	public static final short IMG_134 = 134;
	public static final short IMG_135 = 135;
	public static final short IMG_136 = 136;
	public static final short IMG_137 = 137;
	public static final short IMG_138 = 138;
	public static final short IMG_139 = 139;
	public static final short IMG_140 = 140;
	public static final short IMG_141 = 141;
	public static final short IMG_142 = 142;
	public static final short IMG_143 = 143;
	public static final short IMG_144 = 144;
	public static final short IMG_145 = 145;
	public static final short IMG_146 = 146;
	public static final short IMG_147 = 147;
	public static final short IMG_148 = 148;
	public static final short IMG_149 = 149;
	public static final short IMG_150 = 150;
	public static final short IMG_151 = 151;
	public static final short IMG_152 = 152;
	public static final short IMG_153 = 153;
	public static final short IMG_154 = 154;
	public static final short IMG_155 = 155;
	public static final short IMG_156 = 156;
	public static final short IMG_157 = 157;
	public static final short IMG_158 = 158;
	public static final short IMG_159 = 159;
	public static final short IMG_160 = 160;
	public static final short IMG_161 = 161;
	public static final short IMG_162 = 162;
	public static final short IMG_163 = 163;
	public static final short IMG_164 = 164;
	public static final short IMG_165 = 165;
	public static final short IMG_166 = 166;
	public static final short IMG_167 = 167;
	public static final short IMG_168 = 168;
	public static final short IMG_169 = 169;
	public static final short IMG_170 = 170;
	public static final short IMG_171 = 171;
	public static final short IMG_172 = 172;
	public static final short IMG_173 = 173;
	public static final short IMG_174 = 174;
	public static final short IMG_175 = 175;
	public static final short IMG_176 = 176;
	public static final short IMG_177 = 177;
	public static final short IMG_178 = 178;
	public static final short IMG_179 = 179;
	public static final short IMG_180 = 180;
	public static final short IMG_181 = 181;
	public static final short IMG_182 = 182;
	public static final short IMG_183 = 183;
	public static final short IMG_184 = 184;
	public static final short IMG_185 = 185;
	public static final short IMG_186 = 186;
	public static final short IMG_187 = 187;
	public static final short IMG_188 = 188;
	public static final short IMG_189 = 189;
	public static final short IMG_190 = 190;
	public static final short IMG_191 = 191;
	public static final short IMG_192 = 192;
	public static final short IMG_193 = 193;
	public static final short IMG_194 = 194;
	public static final short IMG_195 = 195;
	public static final short IMG_196 = 196;
	public static final short IMG_197 = 197;
	public static final short IMG_198 = 198;
	public static final short IMG_199 = 199;
	public static final short IMG_200 = 200;
	public static final short IMG_201 = 201;
	public static final short IMG_202 = 202;
	public static final short IMG_203 = 203;
	public static final short IMG_204 = 204;
	public static final short IMG_205 = 205;
	public static final short IMG_206 = 206;
	public static final short IMG_207 = 207;
	public static final short IMG_208 = 208;
	public static final short IMG_209 = 209;
	public static final short IMG_210 = 210;
	public static final short IMG_211 = 211;
	public static final short IMG_212 = 212;
	public static final short IMG_213 = 213;
	public static final short IMG_214 = 214;
	public static final short IMG_215 = 215;
	public static final short IMG_216 = 216;
	public static final short IMG_217 = 217;
	public static final short IMG_218 = 218;
	public static final short IMG_219 = 219;
	public static final short IMG_220 = 220;
	public static final short IMG_221 = 221;
	public static final short IMG_222 = 222;
	public static final short IMG_223 = 223;
	public static final short IMG_224 = 224;
	public static final short IMG_225 = 225;
	public static final short IMG_226 = 226;
	public static final short IMG_227 = 227;
	public static final short IMG_228 = 228;
	public static final short IMG_229 = 229;
	public static final short IMG_230 = 230;
	public static final short IMG_231 = 231;
	public static final short IMG_232 = 232;
	public static final short IMG_233 = 233;
	public static final short IMG_234 = 234;
	public static final short IMG_235 = 235;
	public static final short IMG_236 = 236;
	public static final short IMG_237 = 237;
	public static final short IMG_238 = 238;
	public static final short IMG_239 = 239;
	public static final short IMG_240 = 240;
	public static final short IMG_241 = 241;
	public static final short IMG_242 = 242;
	public static final short IMG_243 = 243;
	public static final short IMG_244 = 244;
	public static final short IMG_245 = 245;
	public static final short IMG_246 = 246;
	public static final short IMG_247 = 247;
	public static final short IMG_248 = 248;
	public static final short IMG_249 = 249;
	public static final short IMG_250 = 250;
	public static final short IMG_251 = 251;
	public static final short IMG_252 = 252;
	public static final short IMG_253 = 253;
	public static final short IMG_254 = 254;
	public static final short IMG_255 = 255;
	public static final short IMG_256 = 256;
	public static final short IMG_257 = 257;
	public static final short IMG_258 = 258;
	public static final short IMG_259 = 259;
	public static final short IMG_260 = 260;
	public static final short IMG_261 = 261;
	public static final short IMG_262 = 262;
	public static final short IMG_263 = 263;
	public static final short IMG_264 = 264;
	public static final short IMG_265 = 265;
	public static final short IMG_266 = 266;
	public static final short IMG_267 = 267;
	public static final short IMG_268 = 268;
	public static final short IMG_269 = 269;
	public static final short IMG_270 = 270;
	public static final short IMG_271 = 271;
	public static final short IMG_272 = 272;
	public static final short IMG_273 = 273;
	public static final short IMG_274 = 274;
	public static final short IMG_275 = 275;
	
	/**
	 * These add up to the MIDP Graphics anchor values 20 (LEFT|TOP), 36 (LEFT|BOTTOM) and 33
	 * (HCENTER|BOTTOM), the values that inView and drawQueued test for.
	 */
	public static final int ANCHOR_LEFT_TOP   = Graphics.LEFT   | Graphics.TOP;
	public static final int ANCHOR_LEFT_BOTTOM   = Graphics.LEFT   | Graphics.BOTTOM;
	public static final int ANCHOR_HCENTER_BOTTOM  = Graphics.HCENTER   | Graphics.BOTTOM;
	/**
	 * Ids at or above this value go to the banks, and getBankImage divides an id by it to pick the
	 * bank and takes the remainder as the slot. For example, id 605 is bank 2, slot 5.
	 */
	public static final int BANK_SIZE = 300;
	/**
	 * A null entry means the image is not loaded yet, and getImage fills it on first use.
	 * bigImageCache is indexed by id % 1000 in drawImageRegion.
	 */
	private static Image[] imageCache = new Image[ imageNames.length ];
	private static Image[] bigImageCache = new Image[ imageNames.length ];
	/**
	 * Three banks, each an array that loadImageBank replaces as a whole, so bank ids run from
	 * BANK_SIZE through 3 * BANK_SIZE - 1.
	 */
	private static Image[][] imageBanks = new Image[3][];
	 public static final byte BYTE_A0 = (byte) 0;
	 public static final byte BYTE_A1 = (byte) 1;
	 public static final byte BYTE_A2 = (byte) 2;
	 public static final byte BYTE_A3 = (byte) 3;	 
	 public static final byte BYTE_B0 = (byte) 0;
	 public static final byte BYTE_B1 = (byte) 1;
	 public static final byte BYTE_B2 = (byte) 2;
	 public static final byte BYTE_B3 = (byte) 3; 
     public static final byte BYTE_B4 = (byte) 4;
     public static final byte BYTE_B5 = (byte) 5;
     /**
      * Number of draw slots, and the length of every per-slot array and of drawOrder.
      */
     public static final int SLOT_COUNT = 600;
     /**
      * Index of the next slot a queue call writes. enqueueSlot advances it and wraps it to 0 at
      * SLOT_COUNT.
      */
     static int queueHead;
     /**
      * drawOrder holds slot indices in the order they were queued, and drawOrderCount is the
      * number of entries used. drawOrder has SLOT_COUNT entries, so more than that many enqueues
      * without drawOrderCount going back to zero would run past its end.
      */
     public static int[] drawOrder;
     public static short drawOrderCount;
	 /**
	  * Parallel per-slot fields: the source region within an image, the world position, the shape
	  * size, the arc values, delay and image id. Each queue method writes only the fields its
	  * operation uses.
	  */
	 static short[] cropX, cropY, cropW, cropH, posX, posY, rectW, rectH, arcW, arcH, delay, imageIndex;
	 static int[] anchor;
	 static byte[] flip;
	 static boolean[] fillShape;
	 static int[] color;
	 static String[] text;
	 /**
	  * Operation code read by drawQueued: 0 round rectangle, 1 rectangle, 2 arc, 4 text, 5 image
	  * region. Code 3 and any other value draw nothing.
	  */
	 static byte[] opKind;
	 public static final byte BYTE_15 = (byte) 15;
	 public static final byte BYTE_14 = (byte) 14;
	 public static final byte BYTE_13 = (byte) 13;
	 public static final byte BYTE_12 = (byte) 12;
	 public static final byte BYTE_11 = (byte) 11;
	 public static final byte BYTE_10 = (byte) 10;
	 public static final byte BYTE_9 = (byte) 9;
	 public static final byte BYTE_8 = (byte) 8;
	 public static final byte BYTE_7 = (byte) 7;
	 public static final byte BYTE_6 = (byte) 6;
	 public static final byte BYTE_5 = (byte) 5;
	 public static final byte BYTE_4 = (byte) 4;
	 public static final byte BYTE_3 = (byte) 3;
	 public static final byte BYTE_2 = (byte) 2;
	 public static final byte BYTE_1 = (byte) 1;
	 public static final byte BYTE_0 = (byte) 0;
	 // sine of 0..90 degrees in 10 degree steps, scaled by 1000
	 public static final int[] rotationTable = {
			0,174,342,500,643,766,866,940,985,1000
		};
	 public static final int INT_1 = 1;
	 public static final int INT_3 = 3;
	 public static final int INT_0 = 0;
	 public static final int INT_2 = 2;

	 /**
	  * Succeeds when Game.randomInt(100) is less than or equal to percent, so a percent of 100 or
	  * more succeeds for any result up to 100.
	  */
	 public static boolean rollPercent(int percent)
	 {
	 	if(Game.randomInt(100) <= percent)
	     {
	     	return true;
	     }
	     return false;
	 }
	
	 // Newton iteration on x * 10000, starting from x * 10000
	 public static final long integerSqrt(long x)
	    {
	        // Zero and negative input give 0. For positive x, x * 10000 must fit in a long.
	        if(x > 0L)
	        {
	            long l2 = x * 10000L;
	            long l3 = l2;
	            long l1;
	            do
	            {
	                l1 = l3;
	                // Newton step for the root of l2, starting from l2 itself. The guesses fall
	                // until a step no longer lowers them, and the last lower guess is returned.
	                // That value is the truncated square root of x * 10000, which is 100 times the
	                // root of x. For example, x = 4 gives 200.
	                l3 = (l2 / l3 + l3) / 2L;
	            } while(l3 < l1);
	            return l1;
	        } else
	        {
	            return 0L;
	        }
	    }

	    /**
	     * Works on i % 360. Up to 180 degrees the distance from 90 is folded into a table index,
	     * so 30 gives |90-30|/10 = 6 and index 3, which is 500. Above 180 the distance from 270 is
	     * used and the result is negated, so 200 gives index 2, which is -342. The result is sin
	     * times 1000 in 10 degree steps.
	     */
	    public int sineDegrees(int i)
	    {
	        if(180 - i % 360 >= 0)
	            return rotationTable[9 - Math.abs(90 - i % 360) / 10];
	        else
	            return -1 * rotationTable[9 - Math.abs(270 - i % 360) / 10];
	    }

	    /**
	     * Angles strictly between 90 and 270 give negative values. 120 gives index (120-90)/10 =
	     * 3, which is -500, and 210 gives 9 - 30/10 = 6, which is -866. Up to 90, index 9 - a/10
	     * is used, so 60 gives 500. From 270 on, index a % 90 / 10 is used, so 300 gives 500.
	     */
	    public int cosineDegrees(int i)
	    {
	        if(90 - i % 360 < 0 && i % 360 - 270 < 0)
	            if(180 - i % 360 >= 0)
	                return -1 * rotationTable[(i % 360 - 90) / 10];
	            else
	                return -1 * rotationTable[9 - i % 360 % 90 / 10];
	        if(90 - i % 360 >= 0)
	            return rotationTable[9 - i % 360 / 10];
	        else
	            return rotationTable[i % 360 % 90 / 10];
	    }
	    /**
	     * Bank = code / BANK_SIZE and slot = code % BANK_SIZE. The slot holds null if that bank
	     * was never loaded for that position.
	     */
	    public static Image getBankImage(int code, int ofs)
	    {
	        return imageBanks[code / BANK_SIZE][code % BANK_SIZE];
	    }
	    /**
	     * Returns a new blank mutable image of the given size from the MIDP Image class.
	     */
	    public static Image createImage(int width, int height) {
	    	return Image.createImage(width, height);
	    }
	    /**
	     * On any load failure this prints the name and stack trace and returns null. getImage then
	     * stores that null, so the next request tries the file again.
	     */
	    public static Image loadImage(String imgName) {
	    	try {
				return Image.createImage("/images/" + imgName + ".png");
			} catch (Exception ex) {
				System.out.println("imgName:" + imgName);
				ex.printStackTrace();
			}
			return null;
	    }
		/**
		 * Dropping the cached reference makes the next getImage for this id read the PNG again.
		 */
		public static void releaseImage( int imageIdx )
		{
			imageCache[ imageIdx ] = null;
		}
		  /**
		   * Every imageCache index not listed in keeps is released. Each keep is compared with
		   * each index, so the cost is image count times keeps length. An empty keeps array
		   * releases all images.
		   */
		  public static void releaseImagesExcept(int[] keeps)
		    {
		        for(int i = 0; i < imageCache.length; i++)
		        {
		            boolean isReleaseable = true;
		            for(int j = 0; j < keeps.length; j++)
		                if(keeps[j] == i)
		                {
		                    isReleaseable = false;
		                    break;
		                }

		            if(isReleaseable)
		                releaseImage(i);
		        }

		    }
		  
		  
		  /**
		   * Same pattern for the three banks: every bank whose index is not in keeps has its whole
		   * array dropped, and getBankImage for those ids then fails until the bank is loaded
		   * again.
		   */
		  public static void releaseBankExcept(int[] keeps)
		    {
		        for(int i = 0; i < imageBanks.length; i++)
		        {
		            boolean isReleaseable = true;
		            for(int j = 0; j < keeps.length; j++)
		                if(keeps[j] == i)
		                {
		                    isReleaseable = false;
		                    break;
		                }

		            if(isReleaseable)
		                imageBanks[i] = null;
		        }

		    }

		 /**
		  * Text is queued with no visibility test, and type is stored as given, so callers pass 4
		  * for drawQueued to render it as text. The position is in world coordinates.
		  */
		 public static void queueText(byte type, String t, int x, int y, int anc, int c, int delay)
		    {
		        text[queueHead] = t;
		        opKind[queueHead] = type;
		        posX[queueHead] = (short)x;
		        posY[queueHead] = (short)y;
		        anchor[queueHead] = anc;
		        color[queueHead] = c;
		        GameImages.delay[queueHead] = (short)delay;
		        enqueueSlot();
		    }
		 /**
		  * Queued only if inView accepts the rectangle for this anchor. drawQueued draws code 0 as
		  * a round rectangle and code 2 as an arc; for an arc, arcw and arch are the start and
		  * sweep angles passed to Graphics.
		  */
		 public static void queueRoundRect(byte type, int x, int y, int w, int h, int arcw, int arch, boolean fill, int anc, int col, int delay)
		 {
			 if(inView(x,y,w,h,anc)){
				 opKind[queueHead] = type;
			     posX[queueHead] = (short)x;
			     posY[queueHead] = (short)y;
			     rectW[queueHead] = (short)w;
			     rectH[queueHead] = (short)h;
			     arcW[queueHead] = (short)arcw;
			     arcH[queueHead] = (short)arch;
			     fillShape[queueHead] = fill;
			     anchor[queueHead] = anc;
			     color[queueHead] = col;
			     GameImages.delay[queueHead] = (short)delay;
			     enqueueSlot();
			 }
		 }
		 /**
		  * The fill flag decides between fillRect and drawRect when the slot is drawn as code 1.
		  * Off-view rectangles use no slot.
		  */
		 public static void queueFilledRect(byte type, int x, int y, int w, int h, boolean fillRect, int anc, int c, int delay)
		    {
		        if(inView(x, y, w, h, anc))
		        {
		            opKind[queueHead] = type;
		            posX[queueHead] = (short)x;
		            posY[queueHead] = (short)y;
		            rectW[queueHead] = (short)w;
		            rectH[queueHead] = (short)h;
		            anchor[queueHead] = anc;
		            color[queueHead] = c;
		            fillShape[queueHead] = fillRect;
		            GameImages.delay[queueHead] = (short)delay;
		            enqueueSlot();
		        }
		    }
		 /**
		  * Stores position, size, anchor and colour under a caller-chosen code. It does not set
		  * the fill flag or the arc fields.
		  */
		 public static void queueRectShape(byte type, int x, int y, int w, int h, int anc, int c, int delay)
		    {
		        if(inView(x, y, w, h, anc))
		        {
		            opKind[queueHead] = type;
		            posX[queueHead] = (short)x;
		            posY[queueHead] = (short)y;
		            rectW[queueHead] = (short)w;
		            rectH[queueHead] = (short)h;
		            anchor[queueHead] = anc;
		            color[queueHead] = c;
		            GameImages.delay[queueHead] = (short)delay;
		            enqueueSlot();
		        }
		    }
		 /**
		  * Uses the whole image as the region. getImage can load the PNG during queuing, and imgId
		  * must be a plain imageNames index because getImage indexes imageCache directly.
		  */
		 public static void queueImageSize(int imgId, int x, int y, int anc, byte flop, int delay)
		    {
		        if(inView(x, y, getImage(imgId).getWidth(), getImage(imgId).getHeight(), anc))
		        {
		            imageIndex[queueHead] = (short)imgId;
		            posX[queueHead] = (short)x;
		            posY[queueHead] = (short)y;
		            cropX[queueHead] = 0;
		            cropY[queueHead] = 0;
		            cropW[queueHead] = (short)getImage(imgId).getWidth();
		            cropH[queueHead] = (short)getImage(imgId).getHeight();
		            anchor[queueHead] = anc;
		            flip[queueHead] = flop;
		            GameImages.delay[queueHead] = (short)delay;
		            opKind[queueHead] = 5;
		            enqueueSlot();
		        }
		    }
		 /**
		  * No visibility test is made here. Only the image id, position, cropX, anchor, flip and
		  * delay are written, and the code is the caller's type.
		  */
		 public static void queueImageRaw(byte type, byte imgId, int x, int y, int cx, int anc, byte flop, int delay)
		    {
		        imageIndex[queueHead] = imgId;
		        posX[queueHead] = (short)x;
		        posY[queueHead] = (short)y;
		        cropX[queueHead] = (short)cx;
		        anchor[queueHead] = anc;
		        flip[queueHead] = flop;
		        GameImages.delay[queueHead] = (short)delay;
		        opKind[queueHead] = type;
		        enqueueSlot();
		    }
		 /**
		  * Visibility is tested with the region size rather than the full image size, and the
		  * region stays in image pixels for drawImageRegion to clip.
		  */
		 public static void queueImageCrop(int imgId, int x, int y, int cx, int cy, int cw, int ch, int anc, byte flop, int delay)
		    {
		        if(inView(x, y, cw, ch, anc))
		        {
		            imageIndex[queueHead] = (short)imgId;
		            posX[queueHead] = (short)x;
		            posY[queueHead] = (short)y;
		            cropX[queueHead] = (short)cx;
		            cropY[queueHead] = (short)cy;
		            cropW[queueHead] = (short)cw;
		            cropH[queueHead] = (short)ch;
		            anchor[queueHead] = anc;
		            flip[queueHead] = flop;
		            GameImages.delay[queueHead] = (short)delay;
		            opKind[queueHead] = 5;
		            enqueueSlot();
		        }
		    }
		 /**
		  * Converts to view coordinates by subtracting GameMap.viewX and GameMap.viewY, and treats
		  * the view as 240x320. With anchor 20 (LEFT|TOP), a shape is kept when any part overlaps
		  * the view, so x - viewX of -31 with w = 32 passes while -32 fails. With anchor 36
		  * (LEFT|BOTTOM), y is the bottom edge and must lie between 0 and 320 + h. Any other
		  * anchor returns false, so nothing is queued.
		  */
		 public static final boolean inView(int x, int y, int w, int h, int anc)
		    {
		        switch(anc)
		        {
		        case 20: 
		            if(x - GameMap.viewX > -w && x - GameMap.viewX < 240 && y - GameMap.viewY > -h && y - GameMap.viewY < 320)
		                return true;
		            break;

		        case 36: 
		            if(x - GameMap.viewX > -w && x - GameMap.viewX < 240 && y - GameMap.viewY > 0 && y - GameMap.viewY < 320 + h)
		                return true;
		            break;
		        }
		        return false;
		    }

		    /**
		     * The y values are bottom edges and become top edges by subtracting the heights, and
		     * then an axis-aligned test with strict bounds follows. Rectangles that only touch do
		     * not overlap. For example, a at x 0 width 10 and b at x 10 fail bx < ax + aw.
		     */
		    public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
		    {
		        ay -= ah;
		        by -= bh;
		        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
		    }
		    /**
		     * The clip is reset to the full 240x320 screen first, so a clip left by an earlier
		     * region draw cannot cut off the text.
		     */
		    public static void drawClippedText(Graphics g, String text, int x, int y, int anc, int color)
		    {
		        g.setClip(0, 0, 240, 320);
		        g.setColor(color);
		        g.drawString(text, x, y, anc);
		    }

		    /**
		     * Uses five consecutive slots: four copies in the outline colour shifted one pixel
		     * right, left, down and up, then the text in its own colour. The text slot is queued
		     * last, so when slots are drawn in drawOrder order it lies over the outline.
		     */
		    public static void queueTextOutline(byte type, String t, int x, int y, int anc, int outlineClr, int textClr, int delay)
		    {
		        text[queueHead] = t;
		        opKind[queueHead] = type;
		        posX[queueHead] = (short)(x + 1);
		        posY[queueHead] = (short)y;
		        anchor[queueHead] = anc;
		        color[queueHead] = outlineClr;
		        GameImages.delay[queueHead] = (short)delay;
		        enqueueSlot();
		        text[queueHead] = t;
		        opKind[queueHead] = type;
		        posX[queueHead] = (short)(x - 1);
		        posY[queueHead] = (short)y;
		        anchor[queueHead] = anc;
		        color[queueHead] = outlineClr;
		        GameImages.delay[queueHead] = (short)delay;
		        enqueueSlot();
		        text[queueHead] = t;
		        opKind[queueHead] = type;
		        posX[queueHead] = (short)x;
		        posY[queueHead] = (short)(y + 1);
		        anchor[queueHead] = anc;
		        color[queueHead] = outlineClr;
		        GameImages.delay[queueHead] = (short)delay;
		        enqueueSlot();
		        text[queueHead] = t;
		        opKind[queueHead] = type;
		        posX[queueHead] = (short)x;
		        posY[queueHead] = (short)(y - 1);
		        anchor[queueHead] = anc;
		        color[queueHead] = outlineClr;
		        GameImages.delay[queueHead] = (short)delay;
		        enqueueSlot();
		        text[queueHead] = t;
		        opKind[queueHead] = type;
		        posX[queueHead] = (short)x;
		        posY[queueHead] = (short)y;
		        anchor[queueHead] = anc;
		        color[queueHead] = textClr;
		        GameImages.delay[queueHead] = (short)delay;
		        enqueueSlot();
		    }
		    /**
		     * Allocates every per-slot array at SLOT_COUNT length and starts the queue empty at
		     * slot 0. Every queue method depends on these arrays existing.
		     */
		    static
		    {
		    	queueHead = 0;
		    	drawOrder = new int[SLOT_COUNT];
		    	drawOrderCount = 0;
		    	cropX = new short[SLOT_COUNT];
		    	cropY = new short[SLOT_COUNT];
		    	cropW = new short[SLOT_COUNT];
		    	cropH = new short[SLOT_COUNT];
		    	posX = new short[SLOT_COUNT];
		    	posY = new short[SLOT_COUNT];
		    	rectW = new short[SLOT_COUNT];
		    	rectH = new short[SLOT_COUNT];
		    	arcW = new short[SLOT_COUNT];
		    	arcH = new short[SLOT_COUNT];
		    	delay = new short[SLOT_COUNT];
		    	imageIndex = new short[SLOT_COUNT];
		    	anchor = new int[SLOT_COUNT];
		    	flip = new byte[SLOT_COUNT];
		    	fillShape = new boolean[SLOT_COUNT];
		    	color = new int[SLOT_COUNT];
		    	text = new String[SLOT_COUNT];
		    	opKind = new byte[SLOT_COUNT];
		    }
		    /**
		     * src holds four bytes, read unsigned, for the region's x, y, width and height in the
		     * source image, so each value ranges from 0 to 255. The slot is drawn as an image
		     * region (code 5).
		     */
		    public static void queueImageBytes(int imgId, int x, int y, byte src[], int anc, byte flop, int delay)
		    {
		        if(inView(x, y, src[2], src[3], anc))
		        {
		            imageIndex[queueHead] = (short)imgId;
		            posX[queueHead] = (short)x;
		            posY[queueHead] = (short)y;
		            cropX[queueHead] = (short)unsignedByte(src[0]);
		            cropY[queueHead] = (short)unsignedByte(src[1]);
		            cropW[queueHead] = (short)unsignedByte(src[2]);
		            cropH[queueHead] = (short)unsignedByte(src[3]);
		            anchor[queueHead] = anc;
		            flip[queueHead] = flop;
		            GameImages.delay[queueHead] = (short)delay;
		            opKind[queueHead] = 5;
		            enqueueSlot();
		        }
		    }
		    /**
		     * Same as queueImageBytes, but the region values are shorts copied as they are, which
		     * allows sizes above 255.
		     */
		    public static void queueImageShorts(int imgId, int x, int y, short src[], int anc, byte flop, int delay)
		    {
		        if(inView(x, y, src[2], src[3], anc))
		        {
		            imageIndex[queueHead] = (short)imgId;
		            posX[queueHead] = (short)x;
		            posY[queueHead] = (short)y;
		            cropX[queueHead] = src[0];
		            cropY[queueHead] = src[1];
		            cropW[queueHead] = src[2];
		            cropH[queueHead] = src[3];
		            anchor[queueHead] = anc;
		            flip[queueHead] = flop;
		            GameImages.delay[queueHead] = (short)delay;
		            opKind[queueHead] = 5;
		            enqueueSlot();
		        }
		    }
		    /**
		     * Int variant. Each region value is cast to short when stored, so values outside the
		     * short range wrap.
		     */
		    public static void queueImageInts(int imgId, int x, int y, int src[], int anc, byte flop, int delay)
		    {
		        if(inView(x, y, src[2], src[3], anc))
		        {
		            imageIndex[queueHead] = (short)imgId;
		            posX[queueHead] = (short)x;
		            posY[queueHead] = (short)y;
		            cropX[queueHead] = (short)src[0];
		            cropY[queueHead] = (short)src[1];
		            cropW[queueHead] = (short)src[2];
		            cropH[queueHead] = (short)src[3];
		            anchor[queueHead] = anc;
		            flip[queueHead] = flop;
		            GameImages.delay[queueHead] = (short)delay;
		            opKind[queueHead] = 5;
		            enqueueSlot();
		        }
		    }
		    // slots form a ring buffer of SLOT_COUNT entries
		    private static void enqueueSlot()
		    {
		        // Records the slot just written and then moves queueHead on. After 600 slots,
		        // queueHead reuses slot 0 and overwrites what was stored there.
		        drawOrder[drawOrderCount++] = queueHead;
		        if(++queueHead == SLOT_COUNT)
		            queueHead = 0;
		    }
		    /**
		     * Renders one slot by its index. The world position is turned into screen coordinates
		     * by subtracting the view offset taken at draw time, not at queue time. The shape
		     * cases reset the clip to the full screen, and when the anchor is not LEFT|TOP they
		     * treat y as the bottom edge and subtract the height.
		     */
		    public static void drawQueued(Graphics g, int qIdx)
		    {
		        int rx = posX[qIdx] - GameMap.viewX;
		        int ry = posY[qIdx] - GameMap.viewY;
		        switch(opKind[qIdx])
		        {
		        case 4: 
		            // Text anchored HCENTER|BOTTOM is moved down by half the font height. The
		            // string reference is cleared after drawing so the slot does not keep it
		            // alive.
		            drawClippedText(g, text[qIdx], rx, ry + (anchor[qIdx] != ANCHOR_HCENTER_BOTTOM ? 0 : MainCanvas.fontHeight / 2), anchor[qIdx], color[qIdx]);
		            text[qIdx] = null;
		            break;

		        case 0: 
		            g.setClip(0, 0, 240, 320);
		            int vy = ry;
		            if(anchor[qIdx] != ANCHOR_LEFT_TOP)
		                vy -= rectH[qIdx];
		            g.setColor(color[qIdx]);
		            if(fillShape[qIdx])
		                g.fillRoundRect(rx, vy, rectW[qIdx], rectH[qIdx], arcW[qIdx], arcH[qIdx]);
		            else
		                g.drawRoundRect(rx, vy, rectW[qIdx], rectH[qIdx], arcW[qIdx], arcH[qIdx]);
		            break;

		        case 1: 
		            g.setClip(0, 0, 240, 320);
		            vy = ry;
		            if(anchor[qIdx] != ANCHOR_LEFT_TOP)
		                vy -= rectH[qIdx];
		            g.setColor(color[qIdx]);
		            if(fillShape[qIdx])
		                g.fillRect(rx, vy, rectW[qIdx], rectH[qIdx]);
		            else
		                g.drawRect(rx, vy, rectW[qIdx], rectH[qIdx]);
		            break;

		        case 2: 
		            g.setClip(0, 0, 240, 320);
		            vy = ry;
		            if(anchor[qIdx] != ANCHOR_LEFT_TOP)
		                vy -= rectH[qIdx];
		            g.setColor(color[qIdx]);
		            if(fillShape[qIdx])
		                g.fillArc(rx, vy, rectW[qIdx], rectH[qIdx], arcW[qIdx], arcH[qIdx]);
		            else
		                g.drawArc(rx, vy, rectW[qIdx], rectH[qIdx], arcW[qIdx], arcH[qIdx]);
		            break;

		        case 5: 
		            // Image slots pass the stored region and flip code to drawImageRegion, which
		            // clips the region to the image and maps the flip code to a Sprite transform.
		            drawImageRegion(g, imageIndex[qIdx], rx, ry, cropX[qIdx], cropY[qIdx], cropW[qIdx], cropH[qIdx], anchor[qIdx], flip[qIdx]);
		            break;
		        case 3:
		        default:
		        	break;
		        }
		    }
		    /**
		     * Maps a signed byte to 0..255. For example, -1 becomes 255 and 127 stays 127.
		     */
		    public static int unsignedByte(byte b)
		    {
		        int result = b;
		        if(b < 0)
		            result += 256;
		        return result;
		    }

		    /**
		     * Shifts flags right by bit and tests the lowest bit. For example, flags 5 (binary
		     * 101) with bit 2 gives true, and with bit 1 gives false.
		     */
		    public static boolean testBit(short flags, byte bit)
		    {
		        return (flags >> bit & 1) == 1;
		    }

		    // each frame part is 5 values: sprite index, x, y, mirrored x, flip
		    public static void drawByteFrameParts(short imgId, byte frames[][], byte sprData[][], int x, int y, int frm, boolean fp, int delay)
		    {
		        // Each 5-value part is queued as a byte-region image with anchor 36, so its
		        // offsets place the part's bottom-left corner. When fp is set, the mirrored x
		        // offset is used and bit 0 of the flip code is toggled: 0 becomes 1 (horizontal
		        // mirror) and 2 becomes 3. The part's first value selects the 4-byte region in
		        // sprData.
		        byte frm_data[] = frames[frm];
		        for(int i = 0; i < frm_data.length; i += 5)
		            queueImageBytes(imgId, x + frm_data[i + (fp ? 3 : 1)], y + frm_data[i + 2], sprData[frm_data[i]], 36, (byte)(fp ? frm_data[i + 4] ^ 1 : frm_data[i + 4]), delay);

		    }

		    /**
		     * Same walk as drawByteFrameParts for frames stored as shorts, which allows offsets
		     * and sprite indices beyond the byte range. Regions still come from byte records.
		     */
		    public static void drawShortFrameParts(short imgId, short frames[][], byte sprData[][], int x, int y, int frm, boolean fp, int delay)
		    {
		        short frm_data[] = frames[frm];
		        for(int i = 0; i < frm_data.length; i += 5)
		            queueImageBytes(imgId, x + frm_data[i + (fp ? 3 : 1)], y + frm_data[i + 2], sprData[frm_data[i]], 36, (byte)(fp ? frm_data[i + 4] ^ 1 : frm_data[i + 4]), delay);

		    }
		    // package layout: 'A' marker, file count, file names, offset table, image data;
		    // requested images are read in file order
		    public static void loadImageBank(String src[], int bankIdx)
		    {
		        // If the first big-endian short is not 'A', the method returns before touching the
		        // bank. Each name is read as a one-byte length (0..255) followed by that many
		        // UTF-8 bytes.
		        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/imgMapPackage.dat"));
		        String fileNames[] = null;
		        byte imgData[] = null;
		        short fileCount = 0;
		        try
		        {
		            char flag = (char)readShort(is);
		            if(flag != 'A')
		            {
		                System.out.println("map file format error");
		                return;
		            }
		            fileCount = readShort(is);
		            fileNames = new String[fileCount];
		            for(int i = 0; i < fileNames.length; i++)
		            {
		                imgData = new byte[is.read()];
		                is.readFully(imgData);
		                fileNames[i] = new String(imgData, "UTF-8");
		            }

		        }
		        catch(Exception e)
		        {
		            e.printStackTrace();
		        }
		        // The bank's old array is dropped before any image data is read, so the previous
		        // images in this bank are released even if a later read fails.
		        imageBanks[bankIdx] = null;
		        imageBanks[bankIdx] = new Image[src.length];
		        int true_show[] = new int[src.length];
		        int true_file[] = new int[src.length];
		        // For each requested name, its index in the package is stored twice: true_show
		        // keeps it per request slot, and true_file is sorted next. If a name matches
		        // several entries, the last match wins. A name with no match keeps the default 0.
		        for(int i = 0; i < src.length; i++)
		        {
		            for(int i2 = 0; i2 < fileNames.length; i2++)
		                if(src[i].equals(fileNames[i2]))
		                {
		                    true_show[i] = i2;
		                    true_file[i] = i2;
		                }

		        }

		        // Sorts the file indices in ascending order with an exchange sort. The XOR swap
		        // only runs when the two values differ. The stream can only move forward, so
		        // images must be read in file order.
		        for(int i = 0; i < true_file.length; i++)
		        {
		            for(int i2 = i + 1; i2 < true_file.length; i2++)
		                if(true_file[i] > true_file[i2])
		                {
		                    true_file[i] ^= true_file[i2];
		                    true_file[i2] = true_file[i] ^ true_file[i2];
		                    true_file[i] ^= true_file[i2];
		                }

		        }

		        try
		        {
		            // The offset table holds two big-endian ints per package file: the start and
		            // end of its data, counted from the first byte after the table.
		            int index[] = new int[(int)fileCount << 1];
		            for(int i = 0; i < index.length; i++)
		                index[i] = readInt(is);

		            int readPos = 0;
		            for(int i = 0; i < true_file.length; i++)
		            {
		                // Skips from the current position to the file's start, reads end minus
		                // start bytes, and then sets readPos to the end. For example, with files
		                // at 0..100 and 250..400, the second read skips 150 bytes and reads 150.
		                int temp2 = index[true_file[i] * 2], imgLen = index[true_file[i] * 2 + 1] - temp2;
		                int tempSkip = temp2 - readPos;
		                imgData = new byte[imgLen];
		                is.skipBytes(tempSkip);
		                is.readFully(imgData, 0, imgLen);
		                // The decoded image goes into the first request slot whose file index
		                // matches, so the bank keeps the order of src, not the package order.
		                for(int i2 = 0; i2 < true_show.length; i2++)
		                    if(true_show[i2] == true_file[i])
		                    {
		                        imageBanks[bankIdx][i2] = Image.createImage(imgData, 0, imgData.length);
		                        break;
		                    }

		                readPos = imgLen + temp2;
		            }

		            is.close();
		        }
		        catch(Exception e)
		        {
		            e.printStackTrace();
		        }
		    }
		    
		    // ids 300..999 come from the banks, ids from 1000 on from bigImageCache
		    public static void drawImageRegion(Graphics g, int imgId, int x, int y, int regionX, int regionY, int region_width, int region_height, int anchor, int transform)
		    {
		        // Picks the source by id range. Ids below BANK_SIZE go through getImage, ids from
		        // BANK_SIZE to 999 through getBankImage, and larger ids through bigImageCache.
		        Image src;
		        if(imgId >= BANK_SIZE){
		        	if(imgId < 1000){
		        		src = getBankImage(imgId, 0);
		        	}else{
		        		src = bigImageCache[imgId%1000];
		        	}
		        }else {
		        	src = getImage(imgId);
		        }
		        // Maps flip codes to MIDP Sprite transforms: 1 becomes TRANS_MIRROR (2), 2 becomes
		        // TRANS_MIRROR_ROT180 (1), which flips vertically, and 3 becomes TRANS_ROT180 (3),
		        // which flips both ways. Any other code draws untransformed.
		        int t = 0;
		        switch(transform)
		        {
		        case 1:
		            t = 2;
		            break;

		        case 2:
		            t = 1;
		            break;

		        case 3:
		            t = 3;
		            break;
		        }
		        // An empty region or a negative region origin draws nothing. A region running past
		        // the image edge is cut back, so an image 100 wide with regionX 80 and width 40
		        // draws 20 pixels.
		        if(region_width <= 0 || region_height <= 0 || regionX < 0 || regionY < 0)
		            return;
		        if(regionX + region_width > src.getWidth())
		            region_width = src.getWidth() - regionX;
		        if(regionY + region_height > src.getHeight())
		            region_height = src.getHeight() - regionY;
		        g.drawRegion(src, regionX, regionY, region_width, region_height, t, x, y, anchor);
		    }

		    // align 1 draws right-aligned, starting from the last digit at x
		    public static void drawNumber(int num, int imgId, int row, int x, int y, int charWidth, int charHeight, int spacing, int align, int delay)
		    {
		        // Glyphs come from a strip with one column per digit, and row picks the strip
		        // line, so digit d is cropped at d * charWidth, row * charHeight. Left-to-right
		        // mode takes the leading digit with a power of ten: 507 with charWidth 8 and
		        // spacing 1 queues 5 at x, 0 at x + 9 and 7 at x + 18.
		        if(align != 1)
		        {
		            int tmp = num;
				    int state  = digitCount(tmp) - 1;
				    int temp = 0;
		            for(; state >= 0; state--)
		            {
		                queueImageCrop(imgId, x + temp, y, (tmp / powerOf( 10, state)) * charWidth, row * charHeight, charWidth, charHeight, 36, (byte)0, delay);
		                tmp = tmp % powerOf( 10, state);

		                temp += charWidth + spacing;
		            }
		        } else
		        {
		            // Right-aligned mode draws the last digit at x and recurses on num / 10 one
		            // step to the left. So 507 puts 7 at x, 0 at x - 9 and 5 at x - 18. Zero draws
		            // a single 0.
		            queueImageCrop(imgId, x, y, (num % 10) * charWidth, row * charHeight, charWidth, charHeight, 36, (byte)0, delay);
		            if(num / 10 > 0)
		                drawNumber(num / 10, imgId, row, x - charWidth - spacing, y, charWidth, charHeight, spacing, 1, delay);
		        }
		    }

		    /**
		     * Counts decimal digits by repeated division. Zero counts as one digit, and 507 gives
		     * 3.
		     */
		    static int digitCount(int num)
		    {
		        int digCount;
		        for(digCount = 1; num / 10 > 0; num /= 10)
		            digCount++;

		        return digCount;
		    }

		    /**
		     * Integer power by repeated multiplication. A non-positive b gives 1, and large
		     * results wrap silently in int.
		     */
		    static int powerOf(int a, int b)
		    {
		        int result = 1;
		        for(int count = 0; count < b; count++)
		            result *= a;

		        return result;
		    }

		    /**
		     * Builds a big-endian int from four reads, the first byte being the most significant.
		     */
		    public static final int readInt(InputStream in)
		        throws Exception
		    {
		        return in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
		    }

		    /**
		     * Builds a big-endian short from two reads. For example, bytes 0x00 and 0x41 give 65,
		     * which is the 'A' that loadImageBank checks.
		     */
		    public static final short readShort(InputStream in)
		        throws Exception
		    {
		        return (short)(in.read() << 8 | in.read());
		    }

		    /**
		     * Lazy cache: the first call for an id loads the PNG named at that index in
		     * imageNames, and later calls reuse it until a release clears the slot. A failed load
		     * returns null and is retried next time.
		     */
		    public static Image getImage(int imgId)
		    {
		        Image result = imageCache[imgId];
		        if(result == null)
		        {
		            imageCache[imgId] = loadImage(imageNames[imgId]);
		            result = imageCache[imgId];
		        }
		        return result;
		    }

		    // sine of 0..90 degrees in 16.16 fixed point
		    private static final int[] sineTable = {
		        0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252,
		        11380, 12504, 13625, 14742, 15854, 16961, 18064, 19160, 20251, 21336,
		        22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772,
		        32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243,
		        42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460,
		        50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175,
		        56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183,
		        61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331,
		        64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526,
		        65536
		    };

		    /**
		     * Adding 3600 before the modulo brings angles down to -3600 into 0..359. The quadrant
		     * is then folded onto the 0..90 table: for example, -30 becomes 330, which returns
		     * -sineTable[30] = -32767, about -0.5 in 16.16 form. The resolution is one degree.
		     */
		    public static int sineFixed(int angle)
		    {
		        angle = (angle + 3600) % 360;
		        if(angle <= 90)
		            return sineTable[angle];
		        if(angle <= 180)
		            return sineTable[180 - angle];
		        if(angle <= 270)
		            return -sineTable[angle - 180];
		        else
		            return -sineTable[360 - angle];
		    }
}
