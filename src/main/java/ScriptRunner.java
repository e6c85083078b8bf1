/*
 * Interprets one event script. Header lines set the event's type, its completion-flag id and its
 * trigger condition. Command lines are collected and built into a tree of nested blocks. On each
 * update call, checkCollision tests the current npc's probe point against the trigger; once it
 * fires, runBlock runs the command at the current position of each sequence block, or every ready
 * command in a sync block. A command finishes when gotoLabel receives its label, which marks it
 * ended and moves the enclosing positions forward; timed commands hand that label to an npc or the
 * camera instead of finishing at once. Conditions and assignments use a small expression language
 * over literals, event flags and named game values, handled by the static evaluators near the end,
 * which share two static flags.
 */
import java.util.Vector;

public class ScriptRunner
{

    /**
     * Block keywords. buildBlock turns each opener and its matching closer into a nested block
     * whose first leaf is the opener line and whose last leaf is the closer line.
     */
    static final String KW_IF = "if";
    static final String KW_ELSE = "else";
    static final String KW_END_IF = "endIf";
    static final String KW_SYNC = "sync";
    static final String KW_END_SYNC = "endSync";

    /**
     * A loop block tests its condition again each time it reaches endLoop, and it ends by
     * completing its endLoop leaf.
     */
    static final String KW_LOOP = "loop";
    static final String KW_END_LOOP = "endLoop";


    /**
     * Leaf states: executeCommand moves a leaf from ready to go when it starts it, and updateBlock
     * sets it to end when gotoLabel reaches its label. executeCommand acts only on ready leaves,
     * so running the same position on every frame does not repeat a command.
     */
    static final String STATE_READY = "ready";
    static final String STATE_GO = "go";
    static final String STATE_END = "end";
    /**
     * Values stored as text in a block's element 0. runBlock and updateBlock compare against the
     * literals 0 and 1, so these constants must keep those numbers.
     */
    static final int BLOCK_SYNC = 0;
    static final int BLOCK_SEQUENCE = 1;
    // 节点格式：[类型, 状态, 当前位置, 子节点...]
    private Vector scriptTree = new Vector();

    public String eventType;
    /**
     * Index into GameState.flags of this event's completion flag. update, advance and complete use
     * it only when it is zero or more, so a negative id leaves the event without a flag. Without
     * an id line the field stays 0, and flags[0] is used.
     */
    public int eventId;
    /**
     * Set by the wait command from its second argument. It is static, so every runner shares one
     * value.
     */
    static int waitFrames;
    /**
     * Trigger kinds chosen by parseCondition and tested in checkCollision. AREA fires when the
     * probe point enters areaBounds, and NEXT_AREA does the same with the point pushed ahead of
     * the facing direction. SPRITE fires on a held key while the point lies on a listed visible
     * npc. NULL fires on the first aligned check, and NONE matches no case, so it never fires.
     */
    public static final int CONDITION_NONE = -1;
    public static final int CONDITION_AREA = 0;
    public static final int CONDITION_SPRITE = 1;
    public static final int CONDITION_NULL = 2;
    public static final int CONDITION_NEXT_AREA = 3;

    /**
     * Its default of 0 equals CONDITION_AREA until a condition line is parsed.
     */
    private int conditionType;

    private int[] spriteIds;

    /**
     * Passed as the second rectangle to GameImages.rectsOverlap. parseCondition subtracts 1 from
     * the first value.
     */
    private int[] areaBounds;

    /**
     * Latched true when the trigger fires. It is cleared when the root block ends or when complete
     * writes a positive status. While it is true, update runs the script instead of checking the
     * trigger.
     */
    boolean conditionMet;


    /**
     * Edge latch for area triggers. While it is true, the trigger waits for the probe point to be
     * outside the area; only after that can entering the area fire. Because it starts true, a
     * player already standing inside must leave first. A key-free trigger re-arms itself when it
     * fires, so it fires once per entry.
     */
    boolean armed = true;

    /**
     * For area triggers, true makes firing also require MainCanvas.keyHeld. A sprite condition
     * resets it to false, so a keyOK line has an effect only when it comes after the condition
     * line.
     */
    public boolean keyOk;


    /**
     * Command lines collected by parseLine. buildScript copies them into the tree and sets this
     * field to null. So every command line must be parsed before buildScript runs, and buildScript
     * can run only once.
     */
    Vector pendingLines = null;

    /**
     * Text of the last command that executeCommand started. It is shared by all runners.
     */
    static String lastCommand = "null";
    /**
     * Scene change that setScene stores through schedule. The complete command applies it through
     * applyPending, so a setScene takes effect only when the event completes.
     */
    static int pendingSceneId,pendingX,pendingY,pendingDirection;
    static boolean hasPending;
    /**
     * breakPending is set, together with battleResult 1, by breakBattle, and complete clears it.
     */
    static boolean pendingVisible, breakPending;
    static boolean running; // a triggered event is under way (Game.onEventTriggered/finishEvent)

    /**
     * Starts with an empty line buffer for parseLine. scriptTree stays an empty Vector until
     * buildScript runs.
     */
    public ScriptRunner()
    {
        pendingLines = new Vector();
    }

    /**
     * Builds the root as a sequence block with an empty label prefix, so top-level labels read |3,
     * |4 and so on. With no collected lines it prints an error and leaves scriptTree empty.
     */
    public void buildScript()
    {
        if (pendingLines.size() == 0)
        {
            System.out.println("script error!!!");
            return;
        }
        String[] temp = new String[pendingLines.size()];
        pendingLines.copyInto(temp);
        pendingLines.removeAllElements();
        pendingLines = null;
        scriptTree = buildBlock(temp, 0, temp.length, "", 1);

    }

    /**
     * Hook that parseLine calls with each kept command line before storing it. Its body is empty.
     */
    public void onCommandLine(String s)
    {

    }

    /**
     * Per-frame driver. It skips a completed event, tests the trigger until it fires, and then
     * runs one step of the tree per call. When the root ends, the trigger is released. Unless
     * complete has set a nonzero flag, the whole tree is also reset, so the event can fire again.
     */
    public void update()
    {
        if (eventId >= 0)
        {
            if (GameState.flags[eventId] != 0)
            {
                return;
            }
        }
        // Tested again after checkCollision, so the script's first step runs in the same call that
        // fires the trigger.
        if (!conditionMet)
        {
            checkCollision();
        }
        if (conditionMet)
        {
            runBlock(scriptTree);
            if (((String)scriptTree.elementAt(1)).equals(STATE_END))
            {
                conditionMet = false;
                // A completed event keeps its ended tree. The flag check at the top then stops it
                // on every later call.
                if (eventId < 0 || GameState.flags[eventId] == 0)
                {
                    resetBlock(scriptTree);
                }
            }
        }
    }

    /**
     * Runs one step like update, but without testing the trigger. The end handling is the same as
     * in update.
     */
    public void advance()
    {
        if (eventId >= 0)
        {
            if (GameState.flags[eventId] != 0)
            {
                return;
            }
        }
        runBlock(scriptTree);
        if (((String)scriptTree.elementAt(1)).equals(STATE_END))
        {
            conditionMet = false;
            if (eventId < 0 || GameState.flags[eventId] == 0)
            {
                resetBlock(scriptTree);
            }
        }
    }

    /**
     * Reads a comma list whose first item picks the trigger kind. parseLine passes a token that
     * was already split on spaces, so indexOf(' ') is -1 and the substring keeps the whole token.
     * Example: area,5,10,32,16 gives areaBounds {4, 10, 32, 16}. An unknown kind sets
     * CONDITION_NONE, which no case in checkCollision handles.
     */
    private void parseCondition(String s)
    {
        s = s.substring(s.indexOf(' ') + 1, s.length());
        String[] tempConditionList = splitArgs(s, ",");
        String type = tempConditionList[0];
        if (type.equals("area"))
        {
            conditionType = CONDITION_AREA;
            areaBounds = new int[]
                         { parseInt(tempConditionList[1]) - 1, parseInt(tempConditionList[2]), parseInt(tempConditionList[3]), parseInt(tempConditionList[4]) };
        }
        else if (type.equals("nextArea"))
        {
            conditionType = CONDITION_NEXT_AREA;
            areaBounds = new int[]
                         { parseInt(tempConditionList[1]) - 1, parseInt(tempConditionList[2]), parseInt(tempConditionList[3]), parseInt(tempConditionList[4]) };
        }
        else if (type.equals("sprite"))
        {
            // Every item after the kind is an npc index. For example, sprite,3,7 watches npcs 3
            // and 7.
            spriteIds = new int[tempConditionList.length - 1];
            for (int i = 0; i < spriteIds.length; ++i)
            {
                spriteIds[i] = parseInt(tempConditionList[i + 1]);
            }
            conditionType = CONDITION_SPRITE;
            keyOk = false;
        }
        else if (type.equals("null"))
        {
            conditionType = CONDITION_NULL;
        }
        else
        {
            conditionType = CONDITION_NONE;
        }
    }

    /**
     * Does anything only when input is enabled and the current npc's posX equals anchorX and its
     * posY equals anchorY + 1; otherwise this call does nothing. The probe point starts at the
     * anchor. When a trigger fires, the method calls Game.onEventTriggered and clears
     * Game.hideMonsters.
     */
    private void checkCollision()
    {
        if (!GameState.inputEnabled)
        {
            return;
        }
        int x = Game.npcs[Game.currentNpc].anchorX;
        int y = Game.npcs[Game.currentNpc].anchorY;
        if (Game.npcs[Game.currentNpc].posX ==
            x&&Game.npcs[Game.currentNpc].posY ==
            y+1)
        {
            // For sprite and next-area triggers, the probe moves ahead by direction: 0 gives (+8,
            // -24), 1 gives (+24, -8), 2 gives (+8, +8) and 3 gives (-8, -8). Any other direction
            // leaves the probe at the anchor.
            if (conditionType == CONDITION_SPRITE || conditionType == CONDITION_NEXT_AREA)
            {
                switch (Game.npcs[Game.currentNpc].direction)
                {
                case 0:
                    x += 8;
                    y -= 24;
                    break;
                case 1:
                    x += 24;
                    y -= 8;
                    break;
                case 2:
                    x += 8;
                    y += 8;
                    break;
                case 3:
                    x -= 8;
                    y -= 8;
                    break;
                default:
                    break;
                }
            }
            switch (conditionType)
            {
            case CONDITION_NEXT_AREA:
            case CONDITION_AREA:
                // While armed, a probe outside the area disarms the trigger. A later call with the
                // probe inside can then fire it.
                if (armed)
                {
                    if (!GameImages.rectsOverlap(x, y, 0, 0,
                                      areaBounds[0], areaBounds[1], areaBounds[2],
                                      areaBounds[3]))
                    {
                        armed = false;
                    }
                }
                else
                {
                    if (GameImages.rectsOverlap(x, y, 0, 0,
                                     areaBounds[0], areaBounds[1], areaBounds[2],
                                     areaBounds[3]))
                    {
                        // A key-free trigger re-arms when it fires, so it fires again only after
                        // the probe leaves and comes back. A key trigger stays disarmed, so
                        // holding the key while standing inside fires it again once the event has
                        // ended. Without the key, it waits and does not fire.
                        if (!keyOk)
                        {
                            armed = true;
                            conditionMet = true;
                            Game.onEventTriggered();
                            Game.hideMonsters = false;
                        }
                        else
                        {
                            if (MainCanvas.keyHeld)
                            {
                                conditionMet = true;
                                Game.onEventTriggered();
                                Game.hideMonsters = false;
                            }

                        }

                    }
                }
                break;
            case CONDITION_SPRITE:
                // A sprite trigger needs the key held. It fires on the first listed npc that is
                // visible and whose 16 by 16 box at posX, posY overlaps the zero-size probe, and
                // it sets that npc's interactPending.
                if (spriteIds == null)
                {
                    return;
                }
                if (MainCanvas.keyHeld == false)
                {
                    return;
                }
                for (int i = 0; i < spriteIds.length; i++)
                {
                    if ( (Game.npcs[spriteIds[i]].visible)
                            &&
                            GameImages.rectsOverlap(
                                x, y, 0, 0,
                                Game.npcs[spriteIds[i]].posX,
                                Game.npcs[spriteIds[i]].posY, 16,
                                16))
                    {
                        conditionMet = true;
                        Game.npcs[spriteIds[i]].interactPending = true;
                        Game.onEventTriggered();
                        Game.hideMonsters = false;
                        break;
                    }
                }
                break;
            // A null condition fires on the first call in which the npc is aligned and input is
            // on.
            case CONDITION_NULL:
                conditionMet = true;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Sorts one raw line by its first word. The type, id, condition and keyOK lines set header
     * fields from the second space-separated word. Any other line is kept only if its first word
     * contains a dot. That word is dropped, and the trimmed rest, if not empty, is queued for
     * buildScript. Example: x.1 wait 0,20 stores wait 0,20.
     */
    public void parseLine(String s)
    {
        String head = firstWord(s);
        if (head.equals("type"))
        {
            eventType = splitArgs(s, " ")[
                        1].trim();
        }
        else if (head.equals("id"))
        {
            eventId = parseInt(splitArgs(s, " ")[1]);
        }
        else if (head.equals("condition"))
        {
            parseCondition(splitArgs(s, " ")[1]);
        }
        else if (head.equals("keyOK"))
        {
            keyOk = splitArgs(s, " ")[
                    1].equals("true");
        }
        else
        {
            if (head.indexOf(".") != -1)
            {
                s = s.substring(s.indexOf(" ") + 1, s.length()).trim();
                if (!s.equals(""))
                {
                    onCommandLine(s);
                    pendingLines.addElement(s);
                }
            }
        }
    }


    /**
     * Removes every space character but leaves other white space. Conditions are stripped this way
     * before evalCondition, so a > 1 and a>1 read the same.
     */
    private static String stripSpaces(String argString)
    {
        StringBuffer end = new StringBuffer();
        for (int i = 0; i < argString.length(); i++)
        {
            char c = argString.charAt(i);
            if (c != ' ')
            {
                end.append(c);
            }
        }
        return end.toString();
    }


    /**
     * Builds a block from the lines at offset up to, but not including, length; length is an end
     * index, not a count. A nested block (offset above 0) first stores its opener argString[offset
     * - 1] as the leaf at index 3. Each element's label is the parent label plus |n, where n
     * equals that element's index in this Vector, so updateBlock can follow a label by index.
     * Example: root lines wait, if x, a, endIf give |3 for wait and |4 for the if block, whose
     * leaves are |4|3, |4|4 and |4|5.
     */
    private Vector buildBlock(String[] argString, int offset, int length, String blockId,
                              int blockType)
    {
        int id = 3;
        Vector v = new Vector();
        v.addElement(blockType + "");
        v.addElement(STATE_READY);
        v.addElement("3");
        if (offset >
            0)
        {	v.addElement(new String[]
                         { argString[offset - 1], STATE_READY, blockId + "|" + (id++)});
        }
        for (int i = offset; i < length; i++)
        {
            String lineId = blockId + "|" + (
                                id++);
            String keyword = firstWord(argString[i]);
            // The end bound endIndex + 1 includes the closer as the nested block's last leaf, and
            // i then jumps to the closer so those lines are not added again. Every opener needs a
            // matching closer of the same kind, because findMatchingEnd counts only that kind.
            if (compareTokens(keyword, "{") == 0)
            {
                int endIndex = findMatchingEnd(argString, i, "{", "}");
                v.addElement(buildBlock(argString, i + 1, endIndex + 1, lineId, 1));
                i = endIndex;
            }
            else if (compareTokens(keyword, KW_IF) == 0)
            {
                int endIndex = findMatchingEnd(argString, i, KW_IF, KW_END_IF);
                v.addElement(buildBlock(argString, i + 1, endIndex + 1, lineId, 1));
                i = endIndex;
            }
            else if (compareTokens(keyword, KW_LOOP) == 0)
            {
                int endIndex = findMatchingEnd(argString, i, KW_LOOP, KW_END_LOOP);
                v.addElement(buildBlock(argString, i + 1, endIndex + 1, lineId, 1));
                i = endIndex;
            }
            else if (compareTokens(keyword, KW_SYNC) == 0)
            {
                int endIndex = findMatchingEnd(argString, i, KW_SYNC, KW_END_SYNC);
                // A sync body becomes a type-0 block whose elements run side by side. Every other
                // opener makes a type-1 sequence.
                v.addElement(buildBlock(argString, i + 1, endIndex + 1, lineId, 0));
                i = endIndex;
            }
            else
            {
                v.addElement(new String[]
                             { argString[i], STATE_READY, lineId});
            }
        }
        return v;
    }


    /**
     * Scans direct elements from index 3 and returns the index of the first leaf whose first word
     * is else. Nested blocks are skipped, so an else inside an inner if is not found here. Returns
     * -1 when there is none.
     */
    private int findElseIndex(Vector block)
    {
        for (int j = 3; j < block.size(); ++j)
        {
            Object item = block.elementAt(j);
            if (item instanceof Vector)
            {
                continue;
            }
            String[] line = (String[])item;
            String token = firstWord(line[0]);
            if (compareTokens(token, KW_ELSE) == 0)
            {
                return j;
            }
        }
        return -1;
    }


    /**
     * Starts at the opener itself, so depth becomes 1 there. Same-kind openers count depth up and
     * closers count it down, and the method returns the index where depth comes back to 0, or -1
     * if it never does. Example: loop, loop, endLoop, endLoop searched from index 0 returns 3.
     */
    private int findMatchingEnd(String[] tokens, int startIdx, String openKw, String closeKw)
    {
        int depth = 0;
        for (int i = startIdx; i < tokens.length; ++i)
        {
            String tok = tokens[i];
            String word = firstWord(tokens[i]);
            if (compareTokens(word, openKw) == 0)
            {
                ++depth;
            }
            else if (compareTokens(word, closeKw) == 0)
            {
                --depth;
                if (depth == 0)
                {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Completion entry point. It marks the leaf named by label as ended and advances positions
     * along its path from the root. executeCommand calls it for commands that finish at once; for
     * timed commands the label goes out through setCallback instead.
     */
    public void gotoLabel(String label)
    {
        updateBlock(scriptTree, label);
    }

    /**
     * Reads the first |n segment of label as an index into block and passes the rest of the label
     * to the child. It returns end when this block has finished, which tells the parent to
     * advance. Example: label |4|5 on the root picks element 4 and calls that child with |5.
     */
    private String updateBlock(Vector block, String label)
    {
        int size = block.size();
        if (size <= 0)
        {
            return STATE_END;
        }
        // Searching from index 1 skips the leading bar. A last segment has no further bar, so it
        // runs to the end of the label.
        int nextDelim = label.indexOf('|', 1);
        if (nextDelim == -1)
        {
            nextDelim = label.length();
        }
        int blockType = parseInt((String)block.elementAt(0));
        int targetIdx = parseInt(label.substring(1, nextDelim));
        Object item;
        switch (blockType)
        {
        case 0://类型同步
        {
            // A sync block ends only when every element from 4 to size - 2 has ended; the opener
            // at 3 and the closer at size - 1 are not counted. The targeted element is updated
            // first, and its new state is what gets counted.
            String resultState = (String)STATE_END;
            for (int i = 4; i < size - 1; ++i)
            {
                item = block.elementAt(i);
                if (item instanceof Vector)
                {
                    Vector child = (Vector)item;
                    if (i == targetIdx)
                    {
                        String childResult = updateBlock(child, label.substring(nextDelim, label.length()));
                        if (!childResult.equals((String)STATE_END))
                        {
                            resultState = (String)STATE_READY;
                        }
                    }
                    else if (!((String)
                                   child.elementAt(1)).equals(STATE_END))
                    {
                        resultState = (String)STATE_READY;
                    }
                }
                else
                {
                    String[] stepLine = (String[])item;
                    if (i == targetIdx)
                    {
                        stepLine[1] = STATE_END;
                    }
                    if (!stepLine[1].equals(STATE_END))
                    {
                        resultState = (String)STATE_READY;
                    }
                }
            }
            // Stores the result, so runBlock stops running this block once it is end.
            block.setElementAt(resultState, 1);
            return resultState;
        }
        case 1://类型继续回报
        {
            // The counter at element 2 goes up by one; it is not set from targetIdx, so a label is
            // expected to name the element at the current position. The block ends when the
            // finished element is its last one: the closer or, for the root, its last line.
            item = block.elementAt(targetIdx);
            if (item instanceof Vector)
            {
                Vector child = (Vector)item;
                String childResult = updateBlock(child, label.substring(nextDelim, label.length()));
                if (childResult.equals(STATE_END))
                {
                    String newPos = parseInt((String)
                                              block.elementAt(2)) + 1 + "";
                    block.setElementAt(newPos, 2);
                    if (targetIdx == size - 1)
                    {
                        block.setElementAt(STATE_END, 1);
                        return (String)STATE_END;
                    }
                    else
                    {
                        return (String)STATE_READY;
                    }
                }
                else
                {
                    return (String)STATE_READY;
                }
            }
            else
            {
                // A leaf is finishing: the position moves past it and the leaf is marked end.
                String newPos = parseInt((String)
                                          block.elementAt(2)) + 1 + "";
                block.setElementAt(newPos, 2);

                String[] stepLine = (String[])block.elementAt(targetIdx);
                stepLine[1] = (String)STATE_END;

                if (targetIdx == size - 1)
                {
                    block.setElementAt(STATE_END, 1);
                    return (String)STATE_END;
                }
                else
                {
                    return (String)STATE_READY;
                }
            }
        }
        default:
            return STATE_END;
        }
    }

    /**
     * Runs one step of block and skips ended or empty blocks. A sync block visits every element
     * between its opener and its closer on each call. A sequence block acts only on the element at
     * its position. Control keywords adjust that position and recurse at once, so they use no
     * extra frame. A plain command is started and then waits for gotoLabel.
     */
    private void runBlock(Vector block)
    {
        int size = block.size();

        if (size <= 0)
        {
            return ;
        }
        if ( ( (String)block.elementAt(1)).equals(STATE_END))
        {
            return ;
        }
        int blockType = parseInt((String)block.elementAt(0));

        Object item;
        switch (blockType)
        {
        case 0://同步类型
            // The loop covers 4 to size - 2, so neither the opener nor the endSync closer is run.
            for (int i = 4; i < size - 1; ++i)
            {
                item = block.elementAt(i);
                if (item instanceof Vector)
                {
                    runBlock( (Vector)item);
                }
                else
                {
                    executeCommand( (String[])item);
                }
            }
            break;
        case 1://继续类型
            int position = parseInt((String)block.elementAt(2));
            item = block.elementAt(position);
            if (item instanceof Vector)
            {
                runBlock( (Vector)item);
            }
            else
            {
                String lineText = ( (String[])item)[
                                  0];
                String keyword = firstWord(lineText);
                // The loop opener, reached at position 3 both on entry and when endLoop sends
                // control back. A true condition resets the whole block, putting every leaf back
                // to ready, and steps into the body. A false one jumps to the endLoop leaf and
                // completes it, which ends the block so the parent moves on. Example: loop temp<3
                // repeats its body until temp reaches 3.
                if (keyword.equals(KW_LOOP))
                {
                    lineText = stripSpaces(argsOf(lineText));
                    if (evalCondition(lineText))
                    {
                        resetBlock(block);
                        position = position + 1;
                        block.setElementAt(position + "", 2);
                        runBlock(block);

                    }
                    else
                    {
                        position = block.size() - 1;
                        block.setElementAt(position + "", 2);
                        gotoLabel( ( (String[])block.elementAt
                                     (position))[2]);

                        return;
                    }
                }
                else if (keyword.equals(KW_IF))
                {
                    // A true condition steps into the then-part at position + 1. A false one
                    // resumes just after the first direct else leaf. If there is no else, it
                    // completes the endIf leaf, which ends the block.
                    lineText = (String)argsOf(lineText);
                    if (evalCondition(stripSpaces(lineText)))
                    {
                        position = position + 1;
                    }
                    else
                    {
                        position = findElseIndex(block);
                        if (position == -1)
                        {
                            position = block.size() - 1;
                            block.setElementAt(position + "", 2);
                            gotoLabel( ( (String[])block.elementAt
                                         (position))[2]);

                            return;
                        }
                        else
                        {
                            position = position + 1;
                        }
                    }
                    block.setElementAt(position + "", 2);
                    runBlock(block);
                }
                else if (keyword.equals(KW_SYNC) ||
                         keyword.equals("{"))
                {
                    // An opener with no condition is stepped over, and the body starts in the same
                    // call.
                    position = parseInt((String)block.elementAt(2));
                    position = position + 1;
                    block.setElementAt(position + "", 2);
                    runBlock(block);
                }
                else if (keyword.equals(KW_ELSE))
                {
                    // Reaching else means the then-part has finished, so the else-part is skipped
                    // by completing the closer, which ends the block.
                    position = block.size() - 1;
                    block.setElementAt(position + "", 2);
                    gotoLabel( ( (String[])block.elementAt(position
                                                           ))[2]);

                }
                else if (keyword.equals(KW_END_SYNC) ||
                         keyword.equals("}") ||
                         keyword.equals(KW_END_IF))
                {
                    // Completing the closer ends this block in updateBlock. That end result moves
                    // the parent's position forward.
                    int curPos = parseInt((String)block.elementAt(2));

                    curPos = curPos + 1;
                    block.setElementAt(curPos + "", 2);

                    gotoLabel( ( (String[])item)[
                               2]);

                }
                else if (keyword.equals(KW_END_LOOP))
                {
                    // Returns to the opener, so the loop condition is tested again in this same
                    // call. Body leaves stay end until a true condition resets them.
                    int curPos = 3;
                    block.setElementAt(curPos + "", 2);
                    runBlock(block);
                }
                else
                {
                    executeCommand( (String[])item);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Puts a block and every descendant back to its start: state ready, position 3 and every leaf
     * ready. Element 0, the block type, is kept. update uses this to make an event repeatable, and
     * a true loop condition uses it to rerun the body.
     */
    private void resetBlock(Vector block)
    {
        for (int i = 0; i < block.size(); ++i)
        {
            Object item = block.elementAt(i);
            switch (i)
            {
            case 0:
                break;
            case 1:
                block.setElementAt(STATE_READY, 1);
                break;
            case 2:
                block.setElementAt("3", 2);
                break;
            default:
                if (item instanceof Vector)
                {
                    resetBlock( (Vector)item);
                }
                else
                {
                    ( (String[])item)[1] = STATE_READY;
                }
                break;
            }
        }
    }


    /**
     * words holds the line text, its state and its label. Only a ready leaf is started, and it is
     * set to go before anything is done. Most commands read only the second space-separated word
     * and split it on commas. So their arguments cannot contain spaces, and because split drops
     * empty items, an empty argument shifts later ones left. Commands that return early wait for
     * their label to come back. Every other command, unknown ones included, reaches gotoLabel at
     * the end.
     */
    private void executeCommand(String[] words)
    {
        if (words[1].equals(STATE_READY))
        {
            lastCommand = words[0];

            words[1] = STATE_GO;
            String command = firstWord(words[0]);
            if (command.equals("ctrl"))
            {
                // Turns player input on or off. checkCollision does nothing while input is off.
                GameState.inputEnabled = parseBool(splitArgs(words[0], " ")[
                                            1]);
                clearMoveState();
            }
            else if (command.equals("set"))
            {
                // set name,expr stores the value of expr through assignValue. For example, set
                // event[4],1 sets flag 4 to 1.
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                                             1], ",");
                assignValue(argList[0], argList[1]);
            }
            else if (command.equals("setNpcInitPos"))
            {
                // Only the text between the brackets of the first item is used, as the npc index,
                // for example 2 in x[2]. The next three items must be literal numbers, because
                // parseShort reads them, and they fill spawnTable entries 0, 1 and 2.
                String[] argListx = splitArgs(splitArgs(words[0], " ")[
                                              1], ",");
                int start = argListx[0].indexOf("[");
                int end = argListx[0].indexOf("]");
                String arrayIdx = argListx[0].substring(start + 1, end);
                int npcId = parseInt( (String)arrayIdx);
                GameState.spawnTable[npcId][0] = parseShort(argListx[1]);
                GameState.spawnTable[npcId][1] = parseShort(argListx[2]);

                GameState.spawnTable[npcId][2] = parseShort(argListx[3]);
            }

            else if (command.equals("debug"))
            {
                // Shows the whole text after the first space, spaces included, with its
                // placeholders expanded.
                int posX = words[0].indexOf(" ");
                String lineText = (String)words[0].substring(posX, words[0].length()).trim();
                MainCanvas.showDialogNext(new String[]
                {
                                      expandTemplate(lineText)});

            }
            else if (command.equals("complete"))
            {
                // The status goes into the event's flag as a byte, and a positive status also
                // releases the trigger. For example, complete 1 makes update and advance skip the
                // event from then on, while complete 0 leaves it able to fire again. A scene
                // scheduled by setScene is applied here, a battle break is cleared and
                // Game.finishEvent runs.
                int status = parseInt(splitArgs(words[0], " ")[
                                      1]);
                if (eventId >= 0)
                {
                    GameState.flags[eventId] = (byte)status;
                    if (status > 0)
                    {
                        conditionMet = false;
                    }
                }
                if( hasPending ) applyPending();

                if( breakPending )
                {
                	breakPending = false;
                }
                Game.finishEvent();
            }
            else if (command.equals("move"))
            {
                // move npc,x,y starts a walk and hands this runner and the line's label to the
                // npc. The method returns before gotoLabel, so the leaf stays in go until
                // gotoLabel receives that label.
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                                             1], ",");
                int npcId = parseInt( (String)argList[0]);
                int posX = parseInt( (String)argList[1]);
                int posY = parseInt( (String)argList[2]);

                Game.npcs[npcId].setCallback(this, (String)
                                                    words[2]);
                Game.npcs[npcId].startMoveTo(posX, posY);
                return;
            }
            else if (command.equals("wait"))
            {
                // The second item becomes the shared waitFrames value, and the command finishes at
                // once.
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                                             1], ",");
                waitFrames = parseInt( (String)argList[1]);
            }
            else if (command.equals("npcAppear"))
            {
                // The npc index is read from item 0, x and y from items 2 and 3, and the direction
                // name from item 4. The npc's pending action is set to -1 before it is placed.
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int npcId = parseInt( (String)argList[0]);
                int posX = parseInt( (String)argList[2]);
                int posY = parseInt( (String)argList[3]);
                int direction = Npc.parseDirection(argList[4]);
                Game.npcs[npcId].setPendingAction((byte) -
                                                           1);
                Game.npcs[npcId].placeAt(
                    posX, posY, direction);
            }
            else if (command.equals("npcDisappear"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int npcId = parseInt( (String)argList[0]);
                Game.npcs[npcId].hide();
            }
            else if (command.equals("setDir"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int npcId = parseInt( (String)argList[0]);
                int dirIdx = Npc.parseDirection(argList[
                                          1]);
                Game.npcs[npcId].setDirection(dirIdx);
            }
            else if (command.equals("setFace"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int npcId = parseInt( (String)argList[0]);
                int effectId = parseInt(argList[1]);
                // Only effects 0 to 7 are applied, and those wait for the callback. Any other
                // value changes nothing and finishes at once.
                if (effectId >= 0 && effectId <= 7)
                {
                    Game.npcs[npcId].setEffectId(
                        effectId);
                    Game.npcs[npcId].setCallback(
                        this, (String)words[2]);
                    return;
                }
            }
            else if (command.equals("step"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int npcId = parseInt( (String)argList[0]);
                boolean turnBack = parseBool(argList[1]);
                int stepCount = parseInt( (String)argList[2]);
                boolean isCamera = parseBool(argList[3]);
                // When the fourth item is true, the current npc is used instead of the given
                // index.
                if (isCamera)
                {
                    npcId = Game.currentNpc;
                }
                Game.npcs[npcId].startWait(turnBack,
                                                      stepCount);
                Game.npcs[npcId].setCallback(
                    this, (String)words[2]);
                return;
            }
            else if (command.equals("showAction"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int npcId = parseInt( (String)argList[0]);
                byte actionIdx = (byte)parseInt( (String) argList[1]);
                Game.npcs[npcId].queueAction(actionIdx);
                Game.npcs[npcId].setCallback(
                    this, (String)words[2]);
                return;
            }
            else if (command.equals("showText"))
            {
                // Items 0 to 2 are the position flag, the key type and the name. Items from 3 on
                // are joined again with commas, because splitting on commas broke the text apart.
                // Example: 0,1,Guide,Hi,there shows Hi,there.
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int topFlag = parseInt( (String)argList[0]);
                int isKeyType = parseInt( (String)argList[1]);
                String name = argList[2];
                StringBuffer builder = new StringBuffer();
                for (int i = 3; i < argList.length; i++)
                {
                    builder.append(argList[i]);
                    if (i == argList.length - 1)
                    {
                        continue;
                    }
                    builder.append(",");
                }
                MainCanvas.showText( (byte)topFlag, (byte)isKeyType,
                              name, expandTemplate(builder.toString()),
                              false);
                clearMoveState();
            }
            else if (command.equals("showBattleText"))
            {
                // Uses the same layout as showText, but passes true as the last argument to
                // MainCanvas.showText and does not clear the move state.
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                                             1], ",");
                int isBoss = parseInt( (String)argList[0]);
                int useHeadImage = parseInt( (String)argList[1]);
                String text = (String)argList[2];

                StringBuffer builder = new StringBuffer();
                for (int i = 3; i < argList.length; i++)
                {
                    builder.append(argList[i]);
                    if (i == argList.length - 1)
                    {
                        continue;
                    }
                    builder.append(",");
                }
                MainCanvas.showText(isBoss, (byte)useHeadImage,
                              text, expandTemplate(builder.toString()),
                              true);
            }
            else if (command.equals("showChoice"))
            {
                // The first item is the cancellable flag and the second the prompt. Each remaining
                // item becomes one menu entry, so two items give an empty menu.
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                boolean cancellable = parseBool(argList[0]);
                String text = (String)argList[1];
                String[] menu = new String[argList.length - 2];
                for (int i = 0; i < menu.length; i++)
                {
                    menu[i] = argList[i + 2];
                }
                Game.showDialog(expandTemplate(text),menu, cancellable);
                clearMoveState();
            }
            else if (command.equals("setScene"))
            {
                // Only records the target through schedule. The scene changes when complete runs.
                String[] argList = splitArgs(splitArgs(words[0], " ")[1], ",");
                int sceneId = parseInt(argList[0]);
                int x = parseInt(argList[1]);
                int y = parseInt(argList[2]);
                int direction = Npc.parseDirection(argList[3]);
                boolean visible = parseBool(argList [4]);

                schedule( sceneId, x, y, direction , visible );

                clearMoveState();
            }
            else if (command.equals("setCamera"))
            {
                // One item makes that npc the current one and leaves the camera unfixed. Two items
                // fix the camera at x, y. Either way the camera receives the label and
                // GameMap.pendingCallback is raised, so this step waits like move.
                Game.cameraFixed = false;
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                if (argList.length == 1)
                {
                    Game.currentNpc = (byte)parseInt( (String)argList[0]);
                }
                else
                {
                    int x = parseInt( (String)argList[0]);
                    int y = parseInt( (String)argList[1]);
                    Game.cameraX = x;
                    Game.cameraY = y;
                    Game.cameraFixed = true;
                }
                Game.camera.setPendingCallback(this, (String)
                                                  words[2]);
                GameMap.pendingCallback = true;
                clearMoveState();

                return;
            }
            else if (command.equals("gameOver"))
            {
                Game.startGame();
            }
            else if (command.equals("setTeam"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                byte[] team = new byte[argList.length];
                for (int i = 0; i < team.length; i++)
                {
                    team[i] = (byte)parseInt( (String)argList[
                            i]);
                }
                Game.partyMembers = team;
            }
            else if (command.equals("initEmy"))
            {

                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int enemyId = parseInt(argList[0]);
                Game.addEnemy(enemyId);
            }
            else if (command.equals("setBattle"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                boolean noEscape = parseBool(argList[0]);
                boolean allowRetreat = parseBool(argList[1]);
                // A third item of null stores -1 as the battle event id; otherwise the number is
                // stored as a byte.
                if (argList[2].equals("null"))
                {
                    BattleController.battleEventId = -1;
                }
                else
                {
                    BattleController.battleEventId= (byte)parseInt(argList[2]);
                }
                Game.setBattle(noEscape, allowRetreat);
                clearMoveState();
            }
            else if (command.equals("breakBattle"))
            {
                // Through requestBreak, battleResult becomes 1, which is the value the isWin
                // condition tests.
                requestBreak();
            }
            else if (command.equals("addLog"))
            {
                MainCanvas.logIndex = (short)parseInt(splitArgs(words[0], " ")[
                                            1]);
            }
            else if (command.equals("delLog"))
            {
                String s = splitArgs(words[0], " ")[
                           1];
            }
            else if (command.equals("changeSkill"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                // true adds the skill through Game.learnSkill; anything else rebuilds the list
                // without any copy of skillId. Example: {3, 5, 3} with skillId 3 becomes {5}. If
                // no skill is kept, kept stays null and skillIds becomes null.
                boolean addSkill = argList[0].equals("true");
                int chId = parseInt( (String)argList[1]);
                int skillId = parseInt(argList[2]);
                Fighter f = Game.fighters[chId];
                if (addSkill) {
                    Game.learnSkill(f, skillId);
                } else if (f.skillIds != null) {
                    byte[] kept = null;
                    for (int i = 0; i < f.skillIds.length; i++) {
                        if (f.skillIds[i] != skillId) kept = Game.appendByte(kept, f.skillIds[i]);
                    }
                    f.skillIds = kept;
                }
            }
            else if (command.equals("changeEquip"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                // Only an add action does anything: it awards the equipment through
                // Game.awardEquip.
                if (argList[0].equals("add"))
                {
                    int equipId = parseInt( (String)argList[1]);
                    int ownerId = parseInt( (String)argList[2]);
                    Game.awardEquip(equipId);
                }
            }
            else if (command.equals("changeItem"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                                             1], ",");
                if (argList[0].equals("add"))
                {
                    int itemId = parseInt( (String)argList[1]);
                    int count = parseInt( (String)argList[2]);
                    Game.awardItem(itemId ,count);
                }
            }
            else if (command.equals("changeExp"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                if (argList[0].equals("add"))
                {
                    int targetChar = parseInt( (String)argList[1]);
                    int expAmount = parseInt( (String)argList[2]);
                    Game.fighters[targetChar].exp += expAmount;
                }
            }
            else if (command.equals("changeMoney"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                // add gains the amount, and any other first word subtracts it.
                boolean isGain = argList[0].equals("add");
                int amount = parseInt( (String)argList[1]);
                Game.addMoney(isGain ? amount : -amount);
            }
            else if (command.equals("showEffect"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int type = parseInt(argList[0]);
                // The position is moved right and up by half a tile width. Any nonzero flip is
                // passed as 1, and the last argument is the shifted y plus 40.
                int x = parseInt(argList[1]) + GameMap.tileWidth / 2;
                int y = parseInt(argList[2]) - GameMap.tileWidth / 2;
                int flip = parseInt(argList[3]);
                Effects.addEffect(x, y, type,
                                   (flip == 0) ? 0 : 1, (y +
                                    40));
            }
            else if (command.equals("random"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int min = parseInt(argList[1]);
                int max = parseInt(argList[2]);
                // The drawn number is passed as text, and assignValue parses it back through
                // evalArith.
                int value = Game.randomRange(min, max);
                assignValue(argList[0],(value+""));
            }
            else if (command.equals("showCG"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                                             1], ",");
                int cgIndex = parseInt(argList[0]);
                // Passes an empty int array to GameImages.releaseImagesExcept, then selects the CG
                // and turns CG display on. CGEnd turns the display off.
                GameImages.releaseImagesExcept(new int[0]);
                GameMap.cgIndex = (byte)cgIndex;
                GameMap.showingCG = true;

            }
            else if (command.equals("CGEnd"))
            {
            	GameMap.showingCG = false;
            }
            else if (command.equals("aside"))
            {
                int posX = words[0].indexOf(" ");
                String lineText = (String)words[0].substring(posX, words[0].length()).trim();
                // Expands placeholders twice, then passes the text together with 11 to
                // MainCanvas.wrapText.
                MainCanvas.showDialogNext(MainCanvas.wrapText(expandTemplate(expandTemplate(lineText)), 11));
            }
            else if (command.equals("changeSpeed"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int npcId = parseInt( (String)argList[0]);
                int speed = parseInt( (String)argList[1]);

                Game.npcs[npcId].setSpeedLevel(speed);
            }
            else if (command.equals("changeFrequency"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                                             1], ",");
                int npcId = parseInt( (String)argList[0]);
                int frequency = parseInt( (String)argList[1]);

                Game.npcs[npcId].setFrequencyLevel(frequency);

            }
            else if (command.equals("buyEquip"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                // Each item is a shop entry id stored as a byte. The canvas then switches to state
                // 36 with the first slot selected. buyItem does the same with state 38, and
                // sellItem switches to state 34 without a list.
                byte[] bagItems = new byte[argList.length];
                for (int i = 0; i < argList.length; i++)
                {
                    bagItems[i] = (byte)parseInt( (String)argList[i]);
                }
                MainCanvas.mainCanvas.setShopItems(bagItems);
                MainCanvas.setState((byte) 36);
                MainCanvas.mainCanvas.selectedSlot = 0;
                clearMoveState();
            }else if(command.equals("buyItem"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[1], ",");
                byte[] shopItems = new byte[argList.length];
                for (int i = 0; i < argList.length; i++)
                {
                    shopItems[i] = (byte) parseInt((String) argList[i]);
                }
                MainCanvas.mainCanvas.setShopItems(shopItems);
                MainCanvas.setState((byte) 38);
                MainCanvas.mainCanvas.selectedSlot = 0;
                clearMoveState();
            }else if(command.equals("sellItem")){
                MainCanvas.setState((byte) 34);
                MainCanvas.mainCanvas.selectedSlot = 0;
                clearMoveState();
            }else if(command.equals("rest")){

            }else if(command.equals("save")){
                // Opens canvas state 11. rest and action have empty bodies, so they finish at once
                // like any other command.
                MainCanvas.setState((byte) 11);
            }else if(command.equals("action")){
            }
            else if (command.equals("changeLevel"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                                             1], ",");
                int chId = parseInt( (String)argList[0]);
                int levelValue = parseInt( (String)argList[
                        1]);
                Game.fighters[chId].level = (byte)levelValue;
            }
            else if (command.equals("changeBGM"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int bgmIndex = parseInt( (String)argList[0]);
                int loopFlag = parseInt( (String)argList[
                        1]);
                // A loop flag of 0 releases the MIDI player instead of playing. Any other value
                // plays track bgmIndex with that flag.
                if (loopFlag == 0)
                {
                    MidiPlayer.releasePlayer();
                }
                else
                {
                    MidiPlayer.playMidi(bgmIndex ,loopFlag);
                }
            }
            else if (command.equals("randomEquip") || command.equals("randomItem"))
            {
            }
            else if (command.equals("chargePoint"))
            {
            	int itemId = parseInt( splitArgs(words[0], " ")[1]);
            	// Sends point 0 through PayPointSender only while its first remaining count is
            	// nonzero.
            	if (PayPointSender.smsRemaining[0] != 0)
            	{
            		PayPointSender.sendPoint( 0 );
                }
            }
            else if (command.equals("showGame"))
            {
                boolean showMap = parseBool(splitArgs(words[0], " ")[
                                            1]);
                Game.showMap = showMap;
            }
            else if (command.equals("screenFlash"))
            {
                boolean isFlash = parseBool(splitArgs(words[0], " ")[
                        1]);
                Game.fadeOutPending = isFlash;
            }
            else if (command.equals("setStatus"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int chId = parseInt( (String)argList[0]);
                byte statusValue = (byte)parseInt( (String)argList[1]);
                Game.npcs[chId].setPendingAction(statusValue);
            }
            else if (command.equals("changeBomb"))
            {
                boolean flag = parseBool(splitArgs(words[0], " ")[
                                         1]);
                // Stores the inverse, so changeBomb true clears Game.frozen.
                Game.frozen = !flag;
            }
            else if (command.equals("screenWhite"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int duration = parseInt(argList[0]);
                int colorFlag = parseInt( (String)argList[1]);
                // Colour flag 0 gives 0x00FFFFFF, and any other value gives 0x00FF0000.
                int color = (colorFlag == 0) ? 0x00FFFFFF : 0x00FF0000;
                Game.startFlash(duration, color);
            }
            else if (command.equals("setPricePro"))
            {
                int scaleValue = parseInt(splitArgs(words[0], " ")[
                                          1]);
                MainCanvas.priceScale = scaleValue;
            }
            else if (command.equals("shake"))
            {
                Game.shakeTicks = parseInt( splitArgs(words[0], " ")[1]);
            }
            else if (command.equals("stopBattle"))
            {
                boolean flag = parseBool(splitArgs(words[0], " ")[
                                         1]);
                BattleController.paused = flag;
            }
            else if (command.equals("fullHp"))
            {
                for (int i = 0; i < Game.fighters.length; i++)
                {
                    Game.fighters[i].hp = Game.fighters[i].maxHp; // syncFighters refills mp and rage only
                }
                Game.syncFighters();
            }
            else if (command.equals("shopMax"))
            {
                int maxValue = parseInt(splitArgs(words[0], " ")[1]);
                MainCanvas.shopMax = (byte)maxValue;

            }
            else if (command.equals("setRunXY"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int npcId = parseInt( (String)argList[0]);
                // Items after the npc index are x, y pairs. Example: 2,10,20,30,40 gives npc 2 the
                // points (10, 20) and (30, 40). An odd trailing item is dropped by the integer
                // division.
                Game.npcs[npcId].patrolPoints =
                    new short[ (argList.length - 1) / 2][2];
                for (int i = 0; i < Game.npcs[npcId].patrolPoints.length; i++)
                {
                    Game.npcs[npcId].patrolPoints[i][0] =
                        (short) parseInt( (String)argList[1 + 2 * i + 0]);
                    Game.npcs[npcId].patrolPoints[i][1] =
                        (short) parseInt( (String)argList[1 + 2 * i + 1]);
                }
            }
            else if (command.equals("changeModle"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[1], ",");
                int npcId = parseInt((String) argList[0]);
                int modelId = parseInt((String) argList[1]);
                // The sprite type is looked up with Game.indexOf in Data.spriteIds. The image is
                // found by the name s followed by the model id, for example s12.
                Game.npcs[npcId].spriteType = Game.indexOf((byte) modelId, Data.spriteIds);
                Game.npcs[npcId].imageIndex = Game.findImageIndex("s"+modelId);
            }
            else if (command.equals("setDecState"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                                             1], ",");
				int decId = parseInt( (String)argList[0]);
				int decState = parseInt( (String)argList[1]);
                // Writes slot 4 of an event-data row, the slot that the decState[...] name reads.
                // setArrayValue cannot write decState, so this command is the way to change it.
                GameMap.eventData[decId][4] = (short) decState;
            }
            else if (command.equals("setMotion"))
            {
                String[] argList = splitArgs(splitArgs(words[0], " ")[
                        1], ",");
                int chId = parseInt( (String)argList[0]);
                int motionId = parseInt( (String)argList[1]);
                Game.npcs[chId].motionType = (byte)motionId;
            }
            else if (command.equals("startGame"))
            {

                // Only sets Game.chasing. It does not call Game.startGame, which gameOver calls.
                Game.chasing = true;
            }
            else if (command.equals("initType"))
            {
                // Replaces the type table with 20 zeros. setType and the type[...] name read and
                // write this table.
                Game.types = new byte[20];
            }
            else if (command.equals("setType"))
                {
                    String[] argList = splitArgs(splitArgs(words[0], " ")[
                                                 1], ",");
                    int typeIdx = parseInt( (String)argList[0]);
                    int flagCount = parseInt( (String)argList[1]);
                    Game.types[typeIdx] = (byte)flagCount;
                }
            else if(command.equals("toGuessNum")){
            	// The minigame's state field is set before the canvas switches state. toChess
            	// works the same way.
            	Game.guessState = 4;
            	MainCanvas.setState((byte)0xE7);
            }
            else if(command.equals("toChess")){
            	Game.chessState = 0;
                MainCanvas.setState((byte)0xE6);

            }
            // Finishes every command that did not return early.
            gotoLabel(words[2]);
        }
    }

    /**
     * Called by commands such as ctrl, showText, showChoice, setScene, setCamera, setBattle and
     * the shop commands. If the current npc's pending action is -2, it becomes -1 and the pause
     * timer is zeroed; any other value is left as it is.
     */
    public static void clearMoveState()
    {
        if (Game.npcs[Game.currentNpc].pendingAction ==
            (byte) - 2)
        {
            Game.npcs[Game.currentNpc].setPendingAction((byte) -
                                                               1);
            Game.npcs[Game.currentNpc].pauseTimer = 0;
        }
    }

    /**
     * Stores a scene change for later. Calling it again before applyPending replaces the earlier
     * target.
     */
    public static void schedule(int sceneId, int x, int y, int direction, boolean visible)
    {
    	pendingSceneId=sceneId;pendingX=x;pendingY=y;pendingDirection=direction;
        hasPending = true;
        pendingVisible = visible;
    }

    /**
     * Sets the arrival position, direction and visibility first, then switches scene, then clears
     * the pending mark.
     */
    public static void applyPending()
    {
    	Game.setTarget(pendingX, pendingY, pendingDirection,
    	        pendingVisible);
            Game.gotoScene(pendingSceneId);
            hasPending = false;
    }

    /**
     * Sets breakPending and sets battleResult to 1, the value parseBool reports as isWin.
     */
    public static void requestBreak()
    {
        breakPending = true;
        BattleController.battleResult = 1;
    }

    /**
     * Splits on every occurrence of delimiter. Each piece is trimmed, with a carriage return
     * before a delimiter or at the end dropped, and empty pieces are discarded. Example: split of
     * " a,,b\r" on "," gives {a, b}. The result can be empty but is not null.
     */
    public static String[] split(String line, String delimiter)
    {
        String[] result = null;
        Vector buffer = new Vector();
        int offset = 0;
        boolean found = false;
        while (found == false)
        {
            int markerIdx = line.indexOf(delimiter, offset);
            if (markerIdx == -1)
            {
                markerIdx = line.length();
                found = true;
            }
            int sliceEnd = markerIdx;
            if (markerIdx > 0 && line.charAt(markerIdx - 1) == 13)
            {
                sliceEnd = markerIdx - 1;
            }
            String slice = line.substring(offset, sliceEnd).trim();
            if (!slice.equals(""))
            {
                buffer.addElement(slice);
            }
            offset = markerIdx + 1;
        }
        result = new String[buffer.size()];
        buffer.copyInto(result);
        buffer = null;
        return result;
    }

    /**
     * Returns the text before the first space, or the whole line when there is no space. A line
     * that starts with a space gives an empty word.
     */
    private String firstWord(String line)
    {
        String result;
        if (line.indexOf(' ') != -1)
        {
            result = line.substring(0,line.indexOf(' '));
        }
        else
        {
            result = line.substring(0, line.length());
        }
        return result;
    }

    public static String[] splitArgs(String line, String delimiter)
    {
        return split(line, delimiter);
    }

    /**
     * Runs one step with no trigger or flag checks. Once the root has ended, it clears
     * GameState.activeScript and returns true.
     */
    public boolean stepAndCheckEnd()
    {
        runBlock(scriptTree);
        if (((String)scriptTree.elementAt(1)).equals(STATE_END))
        {
            GameState.activeScript = null;
            return true;
        }
        return false;
    }

    /**
     * Accepts named values and array entries as well as literals, through parseIntValue.
     */
    public static int parseInt(String text)
    {
        return parseIntValue(text);
    }

    /**
     * Accepts literal numbers only; Short.parseShort throws NumberFormatException on anything
     * else.
     */
    public static short parseShort(String text)
    {
        return (short)Short.parseShort(text);
    }

    /**
     * Returns 0 for equal tokens and 1 otherwise, so callers test == 0 for a match.
     */
    private int compareTokens(String token1, String token2)
    {
        return token1.equals(token2) ?
               0 : 1;
    }

    /**
     * Returns the text from the first space, that space included, up to a carriage return or the
     * end. Callers strip spaces before evaluating it.
     */
    private String argsOf(String line)
    {
        int startPos = line.indexOf(' ');
        int endPos = line.indexOf('\r');
        if (endPos == -1) {
            endPos = line.length();
        }
        return line.substring(startPos, endPos);
    }

    /**
     * Returns the first & (and) or @ (or) that lies outside parentheses, ignoring index 0.
     * Splitting there makes everything to the right one operand, with no precedence: a&b@c reads
     * as a and (b or c).
     */
    private static int findLogicalOp(String expr)
    {
        int nesting = 0;
        for (int i = 0; i < expr.length(); ++i)
        {
            char ch = expr.charAt(i);
            if (ch == '(')
            {
                ++nesting;
            }
            else if (ch == ')')
            {
                --nesting;
            }
            boolean atTopLevel =  (i > 0) && (nesting == 0);
            if (atTopLevel && (ch == '&' || ch == '@'))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares two int operands around the last of > < = ~ in the text, where ~ means not equal.
     * Operators are one character, and each side goes through parseIntValue, so it must be a
     * literal, a named value or an array entry, not arithmetic. Example: event[3]=1 is true when
     * flag 3 is 1. Text with no operator is read as a boolean name. If it contains ! anywhere, its
     * first character is dropped and the result is negated.
     */
    private static boolean evalComparison(String expr)
    {
        boolean result = false;
        int opIdx = -1;
        int i = 0;
        while (i < expr.length())
        {
            char ch = expr.charAt(i);
            if (ch == '>' || ch == '<' || ch == '=' || ch == '~')
            {
                opIdx = i;
            }
            ++i;
        }
        if (opIdx == -1)
        {
            boolean negated = expr.indexOf('!') != -1;
            if (negated)
            {
                result = !parseBool(expr.substring(1, expr.length()));
            }
            else
            {
                result = parseBool(expr);
            }
        }
        else
        {
            String lhs = expr.substring(0, opIdx);
            String rhs = expr.substring(opIdx + 1, expr.length());
            switch (expr.charAt(opIdx))
            {
            case '>':
                result = parseIntValue(lhs) > parseIntValue(rhs);
                break;
            case '<':
                result = parseIntValue(lhs) < parseIntValue(rhs);
                break;
            case '=':
                result = parseIntValue(lhs) == parseIntValue(rhs);
                break;
            case '~':
                result = parseIntValue(lhs) != parseIntValue(rhs);
            }
        }
        return result;
    }
    /**
     * Output of unwrapExpr. It is static, so evalCondition copies it into a local right after the
     * call, before a recursive call can overwrite it.
     */
    private static boolean notPrefix = false;

    /**
     * Strips leading ! marks and one pair of parentheses that enclose all the rest. If the first (
     * closes before the last character, the text is returned unchanged. With an odd count of ! the
     * parentheses are kept and notPrefix is set; with an even count both the marks and the
     * parentheses are dropped. Example: !(a>1) gives (a>1) with notPrefix true, and !!(a>1) gives
     * a>1. Marks with no parenthesis after them are left for evalComparison.
     */
    private static String unwrapExpr(String text, int start, int end)
    {
        text = text.substring(start, end);
        int innerLevel = 0;
        int i = 0;
        notPrefix = false;
        int postfixLen = 0;
        while (i < text.length() && text.charAt(i) == '!' && i == postfixLen)
        {
            ++postfixLen;
            ++i;
        }
        if (text.charAt(postfixLen) == '(')
        {
            ++innerLevel;
            i = postfixLen + 1;
            while (i < text.length())
            {
                char ch = text.charAt(i);
                if (ch == '(')
                {
                    ++innerLevel;
                }
                else if (ch == ')')
                {
                    --innerLevel;
                }
                if (innerLevel == 0 && i < text.length() - 1)
                {
                    return text;
                }
                ++i;
            }
            notPrefix = postfixLen % 2 != 0;
            if (notPrefix)
            {
                return text.substring(postfixLen, text.length());
            }
            return text.substring(postfixLen + 1 , text.length() - 1);
        }
        return text;
    }

    /**
     * Evaluates a condition whose spaces were already removed. After unwrapping, the text is split
     * at the first top-level & or @, and both sides are evaluated before they are combined.
     * Without such an operator, a leftover parenthesis marks a kept negated group, which is
     * evaluated again and negated; anything else is a single comparison. Example:
     * (temp>1)&event[2]=0 splits into temp>1 and event[2]=0.
     */
    public static synchronized boolean evalCondition(String expr)
    {
        boolean result = false;
        expr = unwrapExpr(expr, 0, expr.length());
        boolean isNegated = notPrefix;
        int opIdx = findLogicalOp(expr);
        if (opIdx == -1)
        {
            boolean isCompound = false;
            int i = 0;
            while (i < expr.length())
            {
                char ch = expr.charAt(i);
                if (ch == '&' || ch == '@' || ch == '(')
                {
                    isCompound = true;
                    break;
                }
                ++i;
            }
            if (isCompound)
            {
                return isNegated ?
                       !evalCondition(expr) : evalCondition(expr);
            }
            else
            {
                return isNegated
                       ? !evalComparison(expr) : evalComparison(expr);
            }
        }
        boolean lhs = evalCondition(expr.substring(0, opIdx));
        char op = expr.charAt(opIdx);
        boolean rhs = evalCondition(expr.substring(opIdx + 1, expr.length()));
        switch (op)
        {
        case '@':
            result = lhs || rhs;
            break;
        case '&':
            result = lhs && rhs;
            break;
        default:
            break;
        }
        return result;
    }
    /**
     * Output of unwrapValue. evalArith copies it right after the call, just as evalCondition
     * copies notPrefix.
     */
    private static boolean caretPrefix = false;

    /**
     * Strips leading ^ marks and one pair of parentheses that enclose the rest; caretPrefix
     * reports whether any ^ was seen, so any number of ^ counts as one negation. With a ^ present
     * the parentheses are kept, so the caller negates the whole group. Example: ^^5 gives 5 with
     * caretPrefix true, and (2+3) gives 2+3.
     */
    private static String unwrapValue(String text, int start, int end)
    {
        text = text.substring(start, end);
        int parenDepth = 0;
        int i = 0;
        caretPrefix = false;
        int caretLen = 0;
        while (i < text.length() && text.charAt(i) == '^' &&
               i == caretLen)
        {
            ++caretLen;
            caretPrefix = true;
            ++i;
        }
        char current = text.charAt(caretLen);
        if (current == '(')
        {
            ++parenDepth;
            i = caretLen + 1;
            while (i < text.length())
            {
                current = text.charAt(i);
                if (current == '(')
                {
                    ++parenDepth;
                }
                else if (current == ')')
                {
                    --parenDepth;
                }

                if (parenDepth == 0 && i < text.length() - 1)
                {
                    return text;
                }
                ++i;
            }
            if (caretPrefix)
            {
                return text.substring(caretLen, text.length());
            }
            return text.substring(caretLen + 1, text.length() - 1);
        }
        if (caretPrefix)
        {
            return text.substring(caretLen, text.length());
        }
        return text;
    }

    // the last top-level + or -, else the last * / %: left to right, products first
    private static int findArithOp(String expr)
    {
        // Example: 2*3+4 splits at + into 2*3 and 4, giving 10. 8-2-1 splits at the last - into
        // 8-2 and 1, giving 5.
        int nesting = 0, sum = -1, product = -1;
        for (int i = 0; i < expr.length(); ++i)
        {
            char ch = expr.charAt(i);
            if (ch == '(')
            {
                ++nesting;
            }
            else
            {
                if (ch == ')')
                {
                    --nesting;
                }
            }
            if (nesting == 0)
            {
                if (ch == '+' || ch == '-')
                {
                    sum = i;
                }
                else if (ch == '*' || ch == '/' || ch == '%')
                {
                    product = i;
                }
            }
        }
        return sum != -1 ? sum : product;
    }

    /**
     * Evaluates an int expression: unwrap it, split it at the operator findArithOp picks, and
     * evaluate both sides recursively. Without an operator, a leftover ^ or parenthesis marks a
     * kept negated group, which is evaluated again and negated; otherwise the text is one value
     * for parseIntValue. A leading - is taken as a binary operator, so negation is written with ^,
     * as in ^3. Division and remainder follow Java int rules.
     */
    private static synchronized int evalArith(String expr)
    {
        int result = 0;
        expr = unwrapValue(expr, 0, expr.length());
        boolean isNegated = caretPrefix;
        int opIdx = findArithOp(expr);
        if (opIdx == -1)
        {
            boolean isCompound = false;
            int i = 0;
            while (i < expr.length())
            {
                char ch = expr.charAt(i);
                if (ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%' ||
                    ch == '^' || ch == '(')
                {
                    isCompound = true;
                    break;
                }
                ++i;
            }
            if (isCompound)
            {
                return isNegated ?
                       -evalArith(expr) : evalArith(expr);
            }
            else
            {
                return isNegated
                       ? -parseIntValue(expr) : parseIntValue(expr);
            }
        }
        int lhs = evalArith(expr.substring(0, opIdx));
        char op = expr.charAt(opIdx);
        int rhs = evalArith(expr.substring(opIdx + 1, expr.length()));
        switch (op)
        {
        case '+':
            result = lhs + rhs;
            break;
        case '-':
            result = lhs - rhs;
            break;
        case '*':
            result = lhs * rhs;
            break;
        case '/':
            result = lhs / rhs;
            break;
        case '%':
            result = lhs % rhs;
        default:
            break;
        }
        return result;
    }

    /**
     * Recognises trimmed names: true, false, KEY_OK (the key is held now), isWin (battleResult is
     * 1) and isWinGuess. Anything else is false.
     */
    private static boolean parseBool(String text)
    {
        text = text.trim();
        if (text.equals("true"))
        {
            return true;
        }
        if (text.equals("false"))
        {
            return false;
        }
        if (text.equals("KEY_OK"))
        {
            return MainCanvas.keyHeld;
        }
        if (text.equals("isWin"))
        {
            return BattleController.battleResult == 1;
        }
        if (text.equals("isWinGuess"))
        {
            return Game.guessWon;
        }
        return false;
    }

    /**
     * Supplies the values for <str ...> placeholders. Only ac has a value, the literal str1; any
     * other name puts an error marker into the text.
     */
    private String strValue(String text)
    {
        text = text.trim();
        if (text.equals("ac"))
        {
            return "str1";
        }
        return "!!!error string!!!";
    }

    /**
     * Splits name[index] into {name, index text}, using the first [ and the first ]. Returns null
     * when there is no [. The index text is later read with parseIntValue, so event[temp] is
     * indexed by the value of temp.
     */
    public static String[] splitArrayRef(String variable)
    {
        int leftBracket = variable.indexOf("[");
        if (leftBracket == -1)
        {
            return null;
        }
        int rightBracket = variable.indexOf("]");
        return new String[]
               { variable.substring(0,
                                      leftBracket), variable.substring(leftBracket
                + 1, rightBracket)};
    }

    /**
     * The read side of the named arrays: event reads GameState.flags, decState reads slot 4 of
     * GameMap.eventData, and type reads Game.types. Any other table prints an error and returns
     * Integer.MAX_VALUE, as unknown names do in parseIntValue.
     */
    private static int getArrayValue(String[] parts)
    {
        String tableName = parts[0];
        int index = parseIntValue(parts[1]);
        if (tableName.equals("event"))
        {
            return GameState.flags[index];
        }
        else if (tableName.equals("decState"))
        {
            return GameMap.eventData[index][4];
        }
        else
            if (tableName.equals("type") )
            {
                return Game.types[index];
            }
        System.out.println("get array value error !!!   " + tableName);
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the second value of the first short[] pair whose first value equals key. Returns 0
     * when pairs is null or has no match, so a stored 0 and a missing key look the same.
     */
    public static int lookupPair(Vector pairs, int key)
    {
        if (pairs == null)
        {
            return 0;
        }
        int i;
        for (i = 0; i < pairs.size(); i++)
        {
            short[] pair = (short[])pairs.elementAt(i);
            if (pair[0] == key)
            {
                return pair[1];
            }
        }
        return 0;
    }

    /**
     * The write side: only event and type can be written, each as a byte, so values outside -128
     * to 127 wrap. For example, 200 is stored as -56. Other tables print an error and change
     * nothing.
     */
    private void setArrayValue(String[] parts, int value)
    {
        String tableName = parts[0];
        int index = parseIntValue(parts[1]);
        if (tableName.equals("event"))
        {
            GameState.flags[index] = (byte)value;
        }
        else if (tableName.equals("type"))
        {
            Game.types[index] = (byte)value;
        }
        else
        {
            System.out.println("set array value error !!!    " + tableName);
        }
    }

    /**
     * Tries a decimal literal first. If that fails, the text may be an array entry or one of the
     * names below, with choice matched in any letter case. Anything else prints an error and gives
     * Integer.MAX_VALUE.
     */
    private static int parseIntValue(String value)
    {
        value = value.trim();
        int result = 0;
        try
        {
            result = Integer.parseInt(value);
        }
        catch (NumberFormatException exception)
        {
            String[] parts = splitArrayRef(value);
            if (parts !=
                null)
            {
                return getArrayValue(parts);
            }
            if (value.equals("temp"))
            {
                return GameState.temp;
            }
            if (value.toLowerCase().equals("choice"))
            {
                return MainCanvas.dialogSelected;
            }
            if (value.equals("battleResult"))
            {
                return BattleController.battleResult;
            }
            if (value.equals("money"))
            {
                return Game.gold;
            }
            if (value.equals("turn"))
            {
                return Game.turn;
            }
            if (value.equals("curTurn"))
            {
                return Game.curTurn;
            }
            if (value.equals("winChessNum"))
            {
                return Game.chessResult;
            }
            System.out.println("get int value error !!!     " + value);
            result = Integer.MAX_VALUE;
        }
        return result;
    }

    /**
     * Evaluates value with evalArith and stores the result in an array entry or in temp, turn or
     * curTurn; turn and curTurn are cast to byte. Other names are accepted, but nothing is stored.
     */
    private void assignValue(String key, String value)
    {
        String[] list = splitArrayRef(key);
        int numericValue = evalArith(value);
        if (list != null)
        {
            setArrayValue(list, numericValue);
            return;
        }
        if (key.equals("temp"))
        {
            GameState.temp = evalArith(value);
        }
        else if (key.equals("turn"))
        {
            Game.turn = (byte)evalArith(value);
        }
        else if (key.equals("curTurn"))
        {
            Game.curTurn = (byte)evalArith(value);
        }

    }

    /**
     * Copies template and replaces each <kind name> placeholder: int writes parseIntValue(name),
     * str writes strValue(name), and any other kind drops the placeholder. Example: Gold <int
     * money> becomes Gold followed by the value of Game.gold. Text after a < that has no closing >
     * is dropped.
     */
    private String expandTemplate(String template)
    {
        StringBuffer builder = new StringBuffer();
        boolean inLiteral = true;
        StringBuffer fragment = new StringBuffer();
        for (int i = 0; i < template.length(); i++)
        {
            char c = template.charAt(i);
            if (c == '<')
            {
                inLiteral = false;
            }
            else if (c == '>')
            {
                inLiteral = true;
                String[] fields = splitArgs(fragment.toString(), " ");
                if (fields[0].equals("int"))
                {
                    builder.append(parseIntValue(
                        fields[1]));
                }
                else if (fields[0].equals("str"))
                {
                    builder.append(
                        strValue(fields[1]));
                }
                fragment = new StringBuffer();
            }
            else if (inLiteral)
            {
                builder.append(c);
            }
            else
            {
                fragment.append(c);
            }
        }
        return builder.toString();
    }
}
