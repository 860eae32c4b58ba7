package app.ui;

import app.game.GameCanvas;

import javax.microedition.lcdui.Graphics;

import java.util.Vector;

/**
 * A contiguous, single-colour segment of text used for inline colour markup.
 *
 * <p>Text is wrapped into {@link #lines} at construction time. When a block's
 * last line does not fill the full column width (leaving {@link #spare} pixels
 * after the last character), the next block can continue on the same visual row
 * if it fits within the spare area.
 *
 * <p>Instances are linked through their {@code spare} fields during construction
 * (each block passes {@code previous.spare} and {@code previous.textWidth} as
 * {@code remainingWidth} / {@code prevWidth} to the next block's constructor).
 * {@link #assignIndices} then assigns the global line numbers used by
 * {@link #drawLines} to compute which lines are visible.
 *
 * <p>Markup syntax: {@code #r...#} = red, {@code #b...#} = black, any other tag = white.
 * Tags close with another {@code #}.
 */
public final class TextBlock {
    int[] lineIndices;  // global line number of each wrapped line in `lines`
    int color;
    String[] lines;     // wrapped lines for this block

    int textWidth;      // pixel width of the last line (used to compute spare)
    int spare;          // unfilled width on the last line; passed to the next block

    /**
     * Constructor — wraps {@code text} into lines and computes spare width.
     *
     * @param color          RGB colour for this block's text
     * @param text           raw text segment (no colour tags — already stripped)
     * @param remainingWidth spare pixels on the last line of the previous block;
     *                       pass {@code 0} for the first block
     * @param prevWidth      pixel width of the last line of text in the previous block;
     *                       pass {@code 0} for the first block
     * @param maxWidth       full available pixel width of the widget column
     * @param hPadding       horizontal inset on each side
     */
    private TextBlock(int color, String text,
                      int remainingWidth, int prevWidth,
                      int maxWidth, int hPadding) {
        this.color = color;

        Vector wrapped = new Vector();
        String continuation = null;

        // If the previous block left no usable spare area (< 12 px), wrap this
        // block's text to the full width (maxWidth - 2*hPadding - 2).
        if (remainingWidth < 12) {
            GameCanvas.wrapText(wrapped, text, maxWidth - (hPadding << 1) - 2);
        } else {

            // The first wrapped line is treated as a continuation of the previous
            // row's spare area (joined on the same visual line).
            GameCanvas.wrapText(wrapped, text, remainingWidth);
            continuation = (String) wrapped.elementAt(0);
        }

        if (remainingWidth < 12) {
            // previous spare was too narrow to be useful
            this.lines = new String[wrapped.size()];
            wrapped.copyInto(this.lines);
        } else if (wrapped.size() > 1) {
            // Strip the continuation line from the front of text, then re-wrap
            // the remainder at full width after the kept continuation line.
            text = text.substring(continuation.length(), text.length());
            wrapped.removeAllElements();
            wrapped.addElement(continuation);
            GameCanvas.wrapText(wrapped, text, maxWidth - (hPadding << 1) - 2);
            this.lines = new String[wrapped.size()];
            wrapped.copyInto(this.lines);
        } else {
            // The continuation line absorbed the entire text; just keep it.
            this.lines = new String[]{continuation};
        }
        wrapped.removeAllElements();

        // Compute this block's pixel width on its final line, accounting for
        // the prevWidth offset when the block has only one line.
        if (text.length() > 0 && text.charAt(text.length() - 1) == 10) {
            this.textWidth = maxWidth;  // block ended with explicit newline — full width used
        } else if (lines.length == 1) {
            // A single line shares its row with the previous block's text, so the widths add. For
            // example, 60 px before plus a 40 px line gives 100.
            this.textWidth = GameCanvas.stringWidth(lines[lines.length - 1]) + prevWidth;
        } else {
            this.textWidth = GameCanvas.stringWidth(lines[lines.length - 1]);
        }

        // Spare = free pixels at the right edge of the last line. Used by the
        // NEXT block to decide how to wrap its first line.
        this.spare = (maxWidth - this.textWidth - (hPadding << 1)) - 2;
        // spare 0 is the signal that no row is shared. assignIndices, parseLines and drawLines all
        // test for it.
        if (this.spare < 12) {
            // < 12 px is too narrow to reuse; zero out.
            this.textWidth = 0;
            this.spare = 0;
        }
    }

    /**
     * Maps a colour-tag character to its RGB value.
     *
     * @param colorChar colour-tag character
     * @return 24-bit RGB colour
     */
    private static int colorOf(char colorChar) {
        // Any other character, including a second '#', falls through to white.
        if (colorChar == 'r') {
            return 0xFF0000;
        }
        if (colorChar == 'b') {
            return 0x000000;
        }
        return 0xFFFFFF;
    }

    /**
     * Parses a markup-annotated string into a {@link Vector} of {@link TextBlock}s.
     *
     * <p>The parser walks the string looking for {@code #<colour><text>#} patterns.
     * Each colour-tagged section becomes its own block; the default-coloured text
     * before / between colour spans becomes one or more additional blocks.
     *
     * <p>Behaviour at edge cases :
     * <ul>
     *   <li>An error while parsing the tags is printed; the unparsed rest is
     *       still appended as a default-coloured block.</li>
     *   <li>Empty trailing text is not appended.</li>
     *   <li>If appending the trailing block fails, {@code out} is emptied and
     *       holds a single block with the whole input text.</li>
     * </ul>
     *
     * @param input   raw markup string (colour tags wrap each coloured section)
     * @param color   colour for plain (untagged) runs of text
     * @param hPadding horizontal inset for each block (forwarded to the constructor)
     * @param width   maximum block width in pixels
     * @param out     caller-supplied vector — populated with the parsed blocks
     * @return total line count after all blocks have been laid out
     */
    static int parseLines(String input, int color, int hPadding,
                                 int width, Vector out) {
        String full = new String(input);  // saved for fallback path
        TextBlock prev = null;             // last block created (its spare/textWidth feed the next)
        String remaining = input;

        try {
            int hashIdx;
            // Outer loop: peel off any leading default-coloured run before the first '#'.
            while ((hashIdx = remaining.indexOf(35)) != -1) {
                if (hashIdx != 0) {
                    prev = new TextBlock(color,
                            remaining.substring(0, hashIdx),
                            prev != null ? prev.spare : 0,
                            prev != null ? prev.textWidth : 0,
                            width, hPadding);
                    out.addElement(prev);
                }
                // Inner: handle one '#<color><text>#' coloured span.
                int tagColor = colorOf(remaining.charAt(hashIdx + 1));
                // If this line ran, a later failure leaves remaining starting after the colour
                // char. That rest is appended below as plain text.
                remaining = remaining.substring(hashIdx + 2, remaining.length());  // strip '#', color char
                int closeIdx = remaining.indexOf(35);
                String coloredText = remaining.substring(0, closeIdx);
                prev = new TextBlock(tagColor, coloredText,
                        prev != null ? prev.spare : 0,
                        prev != null ? prev.textWidth : 0,
                        width, hPadding);
                out.addElement(prev);
                remaining = remaining.substring(closeIdx + 1, remaining.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A null or empty tail adds no block, so input ending exactly on a closing '#' yields
            // no trailing block.
            if (remaining == null || remaining.length() <= 0) {
            } else {
                out.addElement(new TextBlock(color, remaining,
                        prev != null ? prev.spare : 0,
                        prev != null ? prev.textWidth : 0,
                        width, hPadding));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The caller's vector drops the blocks added so far and keeps only this one, which the
            // count below is computed from.
            out.removeAllElements();

            out.addElement(new TextBlock(color, full, 0, 0, width, hPadding));
        }

        // Assign sequential line indices across all blocks. A block with spare
        // width leaves its last index to be shared with the next block; if the
        // final block has spare width, that shared row is counted back here.
        int totalLines = 0;
        TextBlock lastBlock = null;
        for (int i = 0; i < out.size(); i++) {
            lastBlock = (TextBlock) out.elementAt(i);
            // Each call returns the next start index. A block with spare returns one less, so the
            // next block's first line shares that row.
            totalLines = lastBlock.assignIndices(totalLines);
        }

        // For example, two single-line blocks with spare both get index 0, and the loop returns 0.
        // This adds the open last row, giving 1.
        if (lastBlock != null && lastBlock.spare > 0) {
            totalLines++;
        }

        return totalLines;
    }

    /**
     * Draws all visible lines across all blocks, colour-switching per block.
     *
     * <p>Lines outside the window {@code [startLine, startLine + lineCount)} are
     * skipped. After each drawn non-empty line, {@code y} advances by
     * {@code lineHeight}.
     *
     * @param originX    left margin (absolute screen x)
     * @param startY     top edge of the visible window
     * @param startLine  index of the first line to draw (0-based across all blocks)
     * @param lineCount  number of lines to draw
     * @param lineHeight pixel height of one line
     * @param blocks     parsed blocks (output of {@link #parseLines})
     * @param g          graphics context
     */
    static void drawLines(int originX, int startY, int startLine, int lineCount, int lineHeight, Vector blocks, Graphics g) {
        int y = startY;
        int x = originX;
        int total = blocks.size();

        for (int i = 0; i < total; i++) {
            TextBlock block = (TextBlock) blocks.elementAt(i);
            int blockLineCount = block.lineIndices.length;
            g.setColor(block.color);
            boolean anyVisible = false;
            int savedX = 0;

            for (int j = 0; j < blockLineCount; j++) {
                int globalLineIdx = block.lineIndices[j];
                // Visibility is tested per global index, so each part of a shared row is drawn
                // only if that row is in the window.
                if (globalLineIdx >= startLine && globalLineIdx < startLine + lineCount) {
                    g.drawString(block.lines[j], x, y, 20);  // 20 = top-left anchor
                    // An empty line draws nothing and leaves y where it was.
                    if (block.lines[j].length() != 0) {
                        y += lineHeight;
                    }
                    anyVisible = true;
                    savedX = x;   // x of the last drawn row (for spare-row reuse)
                    x = originX;  // next line starts at the left edge
                }
            }

            if (anyVisible && block.spare > 0) {
                // This steps back onto the last row and moves x past its text, so the next block's
                // first line continues on the same row. For example, a line drawn at x 60 that is
                // 40 px wide puts the next block at 100.
                y -= lineHeight;
                x = savedX + GameCanvas.stringWidth(block.lines[blockLineCount - 1]);
            }
        }

    }

    /**
     * Assigns sequential line indices to this block's wrapped lines.
     * Returns the next available index after this block.
     *
     * <p>If this block's last line has spare width (i.e. it didn't fill the
     * column), the next block continues on that row — so subtract 1
     * here so the next block reuses the same line index for its first wrapped line.
     */
    private int assignIndices(int startIdx) {
        this.lineIndices = new int[this.lines.length];
        for (int i = 0; i < this.lines.length; i++) {
            lineIndices[i] = startIdx++;
        }

        // Returning one less makes the next block's first line reuse this block's last index.
        return this.spare == 0 ? startIdx : startIdx - 1;
    }

    /**
     * Returns a debug string: {@code "lineIdx:text"} per line, separated by newlines.
     */
    @Override
    public final String toString() {
        // This needs assignIndices to have run and at least one line to exist.
        String s = this.lineIndices[0] + ":" + this.lines[0];
        for (int i = 1; i < this.lines.length; i++) {
            s = s + "\n" + this.lineIndices[i] + ":" + this.lines[i];
        }
        return s + " ";
    }
}
