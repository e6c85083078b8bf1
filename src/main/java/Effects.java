/*
 * Keeps a shared list of short-lived visual effects, each an int array holding position, frame,
 * type, flip flag and scale. addEffect appends an entry that starts at frame 0. drawEffects,
 * called once per drawn frame, looks up each entry's tables in Data, queues its current frame
 * through GameImages, then advances the frame. It drops an entry once its frames run out or when
 * its type or image is not found.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final public class Effects
{
    /**
     * Static, so each constructor call overwrites the single owner that all instances share.
     */
    static Game owner;

    /**
     * FIELD_ values are positions within an entry array; EFFECT_ values are compared against the
     * entry's type slot.
     */
    public static final byte

    FIELD_X = 0,
    FIELD_Y = 1,
    FIELD_FRAME = 2,
    FIELD_TYPE = 3,
    FIELD_FLIP = 4,
    FIELD_SCALE = 5,
    EFFECT_0 = 0,
    EFFECT_1 = 1,
    EFFECT_2 = 2,
    EFFECT_3 = 3,
    EFFECT_4 = 4,
    EFFECT_5 = 5,
    EFFECT_6 = 6,
    EFFECT_7 = 7,
    EFFECT_8 = 8,
    EFFECT_9 = 9,
    EFFECT_10 = 10,
    EFFECT_11 = 11,
    EFFECT_12 = 12,
    EFFECT_13 = 13,
    EFFECT_14 = 14,
    EFFECT_15 = 15,
    EFFECT_16 = 16,
    EFFECT_17 = 17,
    EFFECT_18 = 18,
    EFFECT_20 = 20,
    EFFECT_21 = 21,
    EFFECT_22 = 22,
    EFFECT_23 = 23,
    EFFECT_24 = 24,
    EFFECT_25 = 25,
    EFFECT_26 = 26,
    EFFECT_27 = 27,
    EFFECT_28 = 28,
    EFFECT_29 = 29,
    EFFECT_30 = 30,
    EFFECT_31 = 31,
    EFFECT_32 = 32,
    EFFECT_33 = 33,
    EFFECT_34 = 34,
    EFFECT_35 = 35,
    EFFECT_36 = 36,
    EFFECT_37 = 37;
    /**
     * Holds int[] entries built by addEffect; entries are removed only inside drawEffects.
     */
    public static Vector effects = new Vector();

    public Effects(Game owner)
    {
        this.owner = owner;
    }

    public static void drawEffects(Graphics g)
    {
        for (int i = 0; i < effects.size(); i++)
        {

            int w = 0;
            int h = 0;
            int x, y;
            x = y = 0;
            int frame = 0;
            int imgIndex = -1;
            int len = 0;
            int[] efeito = (int[]) effects.elementAt(i);
            byte idx = Game.indexOf((byte) efeito[3], Data.effectIds);
            if (idx == -1)
            {
                // Stepping i back after a removal makes the loop's increment land on the element
                // that slid into slot i: removing index 1 of 3 leaves i at 1, which is now the old
                // index 2.
                effects.removeElementAt(i);
                i--;
                continue;
            }
            short name = Game.findImageIndex("eft" + efeito[3]);
            if (name == -1)
            {
                effects.removeElementAt(i);
                i--;
                continue;
            }
            int sizeMul = efeito[5];
            byte maxFrame = Data.effectMeta[idx][0][efeito[2]][0];

            // For type 23, while the frame counter is 0 to 3, the drawn frame is Game.randomInt(2)
            // instead of the table value.
            if (efeito[3] == EFFECT_23 && efeito[2] <= 3)
            {
                maxFrame = (byte) Game.randomInt(2);
            }

            // a flipped effect toggles the lowest transform bit
            byte transform = efeito[4] == 1 ? (byte) (1 ^ Data.effectMeta[idx][0][efeito[2]][1]) : Data.effectMeta[idx][0][efeito[2]][1];
            // Table offsets are negated, so a stored 5 shifts the image by -5; the flip flag later
            // picks column 3 when unflipped and column 4 otherwise.
            int offx = (byte) (Data.effectMeta[idx][0][efeito[2]][3] * -1);
            int offx2 = (byte) (Data.effectMeta[idx][0][efeito[2]][4] * -1);
            int offy = (byte) (Data.effectMeta[idx][0][efeito[2]][5] * -1);

            // draw the current effect frame
            if (Data.effectBodies[idx] == null)
            {
                // With no row tables the whole image is queued; with only effectBodies the frame maps
                // to an image; with effectFrames as well the frame is drawn from parts.
                int newX = efeito[4] == 0 ? offx : offx2;
                GameImages.queueImageSize(name, efeito[0] + newX, efeito[1] + offy, 36, transform, sizeMul);
            } else if (Data.effectFrames[idx] == null)
            {
                int newX = efeito[4] == 0 ? offx : offx2;
                GameImages.queueImageBytes(name, efeito[0] + newX, efeito[1] + offy, Data.effectBodies[idx][maxFrame], 36, transform, sizeMul);
            } else
            {
                int newX = efeito[4] == 0 ? offx : offx2;
                GameImages.drawByteFrameParts(name, Data.effectFrames[idx], Data.effectBodies[idx], efeito[0] + newX, efeito[1] + offy, (byte) maxFrame, transform != 0, sizeMul);
            }

            // The frame is drawn before this check, so a type with four frame rows draws frames 0
            // to 3 and is removed right after the last one.
            efeito[2]++;
            if (efeito[2] >= Data.effectMeta[idx][0].length)
            {
                effects.removeElementAt(i);
                i--;
                continue;
            }
        }
    }

    // entry layout: x, y, current frame, effect type, flip flag, scale
    public static void addEffect(int x, int y, int num, int rotate, int upByHead)
    {
        // upByHead is stored in the scale slot and passed to the draw calls as sizeMul.
        effects.addElement(new int[]
                {
                    x, y, 0, num, rotate, upByHead
                });
    }
}
